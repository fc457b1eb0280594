/*
 * Sets up EGL for recording. It initializes the default display, picks an RGBA 8888 GLES 2 config
 * that can render into a MediaCodec input surface, and creates a GLES 2 context that shares
 * objects with the given context, or shares none if that is null. Each failed step throws
 * RuntimeException. release unbinds the current context, destroys it and terminates the display.
 */
package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * EGL display, recordable config and GLES 2 context for the encoder thread. The context shares
 * its objects (the game's FBO texture) with the context passed in.
 */
public final class EglCore {
  // EGL_RECORDABLE_ANDROID: the config can draw into a MediaCodec input surface
  private static final int EGL_RECORDABLE_ANDROID = 0x3142;
  public EGLDisplay eglDisplay;
  public EGLConfig eglConfig;
  public EGLContext eglContext;

  public EglCore(EGLContext sharedContext) {
    eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int version[] = new int[2];
    // The major and minor versions land in version[0] and version[1].
    if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
      throw new RuntimeException("unable to initialize EGL14");
    }
    int attribs[] = {
        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
    };
    EGLConfig configs[] = new EGLConfig[1];
    int num[] = new int[1];
    // Asks for at most one config; num[0] reports whether any matched.
    if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, num, 0) || num[0] < 1) {
      throw new RuntimeException("no recordable EGL config");
    }
    eglConfig = configs[0];
    int contextAttribs[] = {
        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE
    };
    eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig,
        sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
    // Checks the EGL error code as well as null, so a failed creation is not mistaken for success.
    if (eglContext == null || EGL14.eglGetError() != EGL14.EGL_SUCCESS) {
      throw new RuntimeException("eglCreateContext failed");
    }
  }

  public final void release() {
    // Unbinding first lets the context be destroyed right away rather than when it stops being
    // current.
    EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
    EGL14.eglDestroyContext(eglDisplay, eglContext);
    EGL14.eglReleaseThread();
    EGL14.eglTerminate(eglDisplay);
  }
}
