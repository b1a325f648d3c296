/*
 * Reads the current framebuffer as RGBA bytes one frame late, alternating between two pixel-pack
 * buffers so the copy started for one frame is mapped on the next call. With no ES 3 context it
 * reads synchronously into a fresh buffer and returns the one from the previous call, keeping the
 * same one-frame delay. Calls must run on the thread with the GL context, at the size given to the
 * constructor.
 */
package com.lansosdk.box;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 用两个PBO异步读取当前画面的RGBA像素: 每次readPixels()发起本帧的读取, 返回上一次读取的像素,
 * 所以结果晚一帧, 第一次返回null. 不是OpenGL ES 3的环境没有PBO, 改用glReadPixels, 同样晚一帧.
 * 每次返回新的ByteBuffer, 可以交给其他线程.
 */
final class PboReader {

	private final int width;
	private final int height;
	private final int size;
	private final boolean usePbo;
	private final int[] pbos = new int[2];
	private int index = 0;
	private boolean first = true;
	private ByteBuffer pending = null;

	PboReader(int width, int height) {
		this.width = width;
		this.height = height;
		// Four bytes per RGBA pixel, so 720x1280 gives 3,686,400 bytes per buffer.
		this.size = width * height * 4;
		String version = GLES20.glGetString(GLES20.GL_VERSION);
		// ES 3 contexts report a version string beginning "OpenGL ES 3"; anything else, or null,
		// takes the glReadPixels path.
		usePbo = version != null && version.startsWith("OpenGL ES 3");
		if (usePbo) {
			GLES30.glGenBuffers(2, pbos, 0);
			for (int pbo : pbos) {
				GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo);
				GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, size, null, GLES30.GL_STREAM_READ);
			}
			GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
		}
	}

	/**
	 * 读取当前帧, 返回上一帧的像素(位置在0), 第一次调用返回null.
	 */
	ByteBuffer readPixels() {
		ByteBuffer out = null;
		if (usePbo) {
			int previous = 1 - index;
			GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbos[index]);
			// With a pack buffer bound, the last argument is a byte offset into it, so the pixels
			// go to the PBO instead of client memory.
			GLES30.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 0);
			if (!first) {
				GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbos[previous]);
				// Maps the other buffer, whose read was issued on the previous call.
				ByteBuffer mapped = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, size,
						GLES30.GL_MAP_READ_BIT);
				if (mapped != null) {
					out = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
					// The bytes are copied out so the mapping can be released and the result can
					// outlive it.
					out.put(mapped);
					out.rewind();
					GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
				}
			}
			GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
			// index alternates between 0 and 1: call one fills pbos[0], and call two fills pbos[1]
			// and returns pbos[0]'s pixels.
			index = previous;
			first = false;
		} else {
			ByteBuffer current = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, current);
			current.rewind();
			// Hands back the previous call's buffer, which is null on the first call.
			out = pending;
			pending = current;
		}
		return out;
	}
}
