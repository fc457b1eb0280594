package unnamed;

import android.view.Surface;

public final class SurfaceWindow extends SurfaceBase {
    public Surface surface;
    public boolean valid;

    public SurfaceWindow(RenderContext renderCtx, Surface sur, boolean valid) {
        super(renderCtx);
        this.createWindowSurface(sur);
        this.surface = sur;
        // valid is always set true, whatever argument is passed.
        this.valid = true;
    }
}
