package com.lansosdk.box;

/**
 * An event handed to a RenderThread through RenderHandler; it runs on that thread as soon as the
 * handler receives it.
 */
interface RenderEvent extends Runnable {
}
