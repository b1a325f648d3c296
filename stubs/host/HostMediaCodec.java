/*
 * Host stand-in for a device's codecs (see README), on top of Robolectric's copy-through MediaCodec:
 * buffers large enough for what the host's extractor and the project queue; a decoder that renders
 * to a Surface makes that Surface's SurfaceTexture report the frame at its time; an encoder's input
 * surface takes one frame for each eglSwapBuffers on a window surface made from it (see HostEGL14).
 * The frames carry no picture, as the GL stand-in draws nothing.
 */
package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {

    private static final int BUFFER_SIZE = 1 << 20;
    private static final Map<Surface, HostMediaCodec> INPUT_SURFACES =
            Collections.synchronizedMap(new WeakHashMap<Surface, HostMediaCodec>());

    // Robolectric's codecs have ten buffers
    private final long[] outputTimesUs = new long[10];
    private Surface outputSurface;
    private long lastFrameUs;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        CodecConfig config = new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                outputSurface = surface;
            }
        });
        synchronized (HostMediaCodec.class) {
            addEncoder(name, config);
            addDecoder(name, config);
            super.__constructor__(name, nameIsType, encoder);
        }
    }

    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        if (index >= 0) {
            outputTimesUs[index] = info.presentationTimeUs;
        }
        return index;
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render) {
            render(outputTimesUs[index]);
        }
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        render(renderTimestampNs / 1000);
    }

    /** Hands a decoded frame to the SurfaceTexture behind the output surface. */
    private void render(long timeUs) {
        if (outputSurface == null) {
            return;
        }
        SurfaceTexture texture = ((ShadowSurface) Shadow.extract(outputSurface)).getSurfaceTexture();
        if (texture == null) {
            return;
        }
        ((HostSurfaceTexture) Shadow.extract(texture)).setTimestamp(timeUs * 1000);
        Handler handler = ReflectionHelpers.getField(texture, "mOnFrameAvailableHandler");
        if (handler == null) {
            return;
        }
        if (handler.getLooper() == Looper.getMainLooper()) {
            // A device's main looper runs on its own; here the test's thread runs it, and may be
            // waiting for this very frame, so the listener is called at once.
            handler.dispatchMessage(handler.obtainMessage());
        } else {
            handler.sendMessage(handler.obtainMessage());
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        INPUT_SURFACES.put(surface, this);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queueFrame(lastFrameUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** The encoder whose input surface this is, or null. */
    static HostMediaCodec forInputSurface(Object surface) {
        return INPUT_SURFACES.get(surface);
    }

    /** Queues one frame drawn on the input surface, waiting as a device does while the encoder is full. */
    void queueFrame(long timeUs, int flags) {
        int index = native_dequeueInputBuffer(TimeUnit.SECONDS.toMicros(5));
        if (index < 0) {
            return;
        }
        int size = flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM ? 0 : 1;
        lastFrameUs = timeUs;
        native_queueInputBuffer(index, 0, size, timeUs,
                size == 0 ? flags : flags | MediaCodec.BUFFER_FLAG_KEY_FRAME);
    }
}
