/*
 * Binds an Android Surface to the base EGL window surface and keeps it; valid is set true whatever
 * the third argument.
 */
package unnamed;

import android.view.Surface;

public final class SurfaceWindow extends EglWindowSurface {
    public Surface surface;
    public boolean valid;

    public SurfaceWindow(EglCore renderCtx, Surface sur, boolean valid) {
        super(renderCtx);
        this.createWindowSurface(sur);
        this.surface = sur;
        this.valid = true;
    }
}
