/*
 * Wraps a single EGL window surface on top of an EglCore's display, config and context.
 * createWindowSurface must run before makeCurrent, swapBuffers or setPresentationTime, and only
 * once until releaseSurface puts the surface back to EGL_NO_SURFACE. Creation failures throw; a
 * failed swap is logged and returned as false.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

class EglWindowSurface {
  protected EglCore core;
  private EGLSurface eglSurface;
  /**
   * -1 means unknown; reset to -1 whenever the surface is released.
   */
  private int cachedWidth;
  private int cachedHeight;

  protected EglWindowSurface(EglCore eglCore) {
    eglSurface = EGL14.EGL_NO_SURFACE;
    cachedWidth = -1;
    cachedHeight = -1;
    core = eglCore;
  }

  public final void createWindowSurface(Object surface) {
    if (eglSurface != EGL14.EGL_NO_SURFACE) {
      throw new IllegalStateException("surface already created");
    }
    EGLSurface surf;
    // EGL window surfaces accept only a Surface or a SurfaceTexture; anything else is rejected
    // before any EGL call.
    if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
      throw new RuntimeException("invalid surface: " + surface);
    }
    // An attribute list containing only the terminator requests default surface attributes.
    int attribs[] = {
        EGL14.EGL_NONE
    };
    surf = EGL14.eglCreateWindowSurface(core.eglDisplay, core.eglConfig, surface, attribs, 0);
    // The EGL error code is checked before the null check, so a failure is reported with its hex
    // code.
    int error = EGL14.eglGetError();
    if (error != EGL14.EGL_SUCCESS) {
      throw new RuntimeException("eglCreateWindowSurface: EGL error: 0x" + Integer.toHexString(error));
    }
    if (surf == null) {
      throw new RuntimeException("surface was null");
    }
    eglSurface = surf;
  }

  public final void releaseSurface() {
    EGL14.eglDestroySurface(core.eglDisplay, eglSurface);
    eglSurface = EGL14.EGL_NO_SURFACE;
    cachedHeight = -1;
    cachedWidth = -1;
  }

  public final void makeCurrent() {
    // Only logs; eglMakeCurrent below still runs and throws if it fails.
    if (core.eglDisplay == EGL14.EGL_NO_DISPLAY) {
      Logger.debug("NOTE: makeCurrent w/o display");
    }
    // The same surface is bound for both drawing and reading.
    if (!EGL14.eglMakeCurrent(core.eglDisplay, eglSurface, eglSurface, core.eglContext)) {
      throw new RuntimeException("eglMakeCurrent failed");
    } else {
      return;
    }
  }

  public final boolean swapBuffers() {
    boolean result;
    result = EGL14.eglSwapBuffers(core.eglDisplay, eglSurface);
    if (!result) {
      Logger.debug("WARNING: swapBuffers() failed");
    }
    return result;
  }

  /**
   * Stamps the next swapped frame with a timestamp in nanoseconds; call before swapBuffers().
   */
  public final void setPresentationTime(long presentationTimeNsecs) {
    EGLExt.eglPresentationTimeANDROID(core.eglDisplay, eglSurface, presentationTimeNsecs);
  }
}
