/*
 * Host stand-in (see README): a SurfaceTexture reports the time of the last frame that a host
 * decoder rendered to it, as a device's does.
 */
package host;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;

@Implements(SurfaceTexture.class)
public class HostSurfaceTexture extends ShadowSurfaceTexture {

    private volatile long timestampNs;

    void setTimestamp(long timestampNs) {
        this.timestampNs = timestampNs;
    }

    @Implementation
    protected long getTimestamp() {
        return timestampNs;
    }
}
