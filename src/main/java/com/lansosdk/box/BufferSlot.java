/*
 * Immutable once built: the constructor sets all three final fields, and nothing else writes them.
 */
package com.lansosdk.box;

import java.nio.IntBuffer;

/**
 * 解码队列中的一帧: 时间戳和ARGB像素; endMarker为true时是结尾标记, buffer为null.
 */
final class BufferSlot {
	final long timestamp;
	final IntBuffer buffer;
	final boolean endMarker;

	BufferSlot(long timestamp, IntBuffer buffer, boolean endMarker) {
		this.timestamp = timestamp;
		this.buffer = buffer;
		this.endMarker = endMarker;
	}
}
