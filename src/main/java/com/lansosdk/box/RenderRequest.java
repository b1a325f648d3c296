package com.lansosdk.box;

/**
 * Work handed to a RenderThread through RenderHandler; it runs on that thread before the next
 * frame is drawn.
 */
interface RenderRequest extends Runnable {
}
