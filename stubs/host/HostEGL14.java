/*
 * Host stand-in for a device's EGL window surfaces (see README). Robolectric's EGL14 gives every
 * window surface one handle; here each gets its own, and eglSwapBuffers on one made from an
 * encoder's input surface queues one frame into that encoder, at the time last given by
 * EGLExt.eglPresentationTimeANDROID (HostEGLExt).
 */
package host;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(EGL14.class)
public class HostEGL14 extends ShadowEGL14 {

    private static final AtomicLong HANDLES = new AtomicLong(1000);
    private static final Map<Long, Object> WINDOWS = new ConcurrentHashMap<>();
    private static final Map<Long, Long> PRESENTATION_TIMES_NS = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
            int[] attribs, int offset) {
        long handle = HANDLES.incrementAndGet();
        WINDOWS.put(handle, window);
        return ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window = WINDOWS.get(surface.getNativeHandle());
        HostMediaCodec encoder = window == null ? null : HostMediaCodec.forInputSurface(window);
        if (encoder != null) {
            encoder.queueFrame(PRESENTATION_TIMES_NS.getOrDefault(surface.getNativeHandle(), 0L) / 1000, 0);
        }
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        WINDOWS.remove(surface.getNativeHandle());
        PRESENTATION_TIMES_NS.remove(surface.getNativeHandle());
        return true;
    }

    static void setPresentationTime(EGLSurface surface, long timeNs) {
        PRESENTATION_TIMES_NS.put(surface.getNativeHandle(), timeNs);
    }
}
