/*
 * Host stand-in (see README): keeps the presentation time that the caller gives a window surface,
 * for the frame that its next eglSwapBuffers hands to an encoder (HostEGL14).
 */
package host;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class HostEGLExt {

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
        HostEGL14.setPresentationTime(surface, timeNs);
        return true;
    }
}
