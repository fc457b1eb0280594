package unnamed;

import java.lang.ref.WeakReference;

import jp.co.dalrizo.openrec.FaceCamera;

/**
 * Releases the face camera before a crashing thread dies, then hands the throwable to the handler
 * that was the default when this was built.
 */
public final class FaceCameraCrashHandler implements java.lang.Thread.UncaughtExceptionHandler {
  final WeakReference<FaceCamera> camera;
  private final java.lang.Thread.UncaughtExceptionHandler defaultHandler;

  public FaceCameraCrashHandler(FaceCamera faceCamera) {
    // Held weakly: each face camera chains a handler, and the chain lives as long as the process.
    camera = new WeakReference<FaceCamera>(faceCamera);
    // Captured at construction; null when no handler was installed before.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable throwable) {
    FaceCamera faceCamera = camera.get();
    if (faceCamera != null && FaceCamera.getCamera(faceCamera) != null) {
      FaceCamera.getCamera(faceCamera).release();
      FaceCamera.clearCamera(faceCamera, null);
    }
    if (defaultHandler != null) {
      defaultHandler.uncaughtException(thread, throwable);
    }
  }
}
