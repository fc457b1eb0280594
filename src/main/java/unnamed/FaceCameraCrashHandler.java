package unnamed;

import jp.co.dalrizo.openrec.FaceCamera;

/**
 * Releases the face camera before a crashing thread dies, then hands the throwable to the handler
 * that was the default when this was built.
 */
public final class FaceCameraCrashHandler implements java.lang.Thread.UncaughtExceptionHandler {
  final FaceCamera camera;
  private final java.lang.Thread.UncaughtExceptionHandler defaultHandler;

  public FaceCameraCrashHandler(FaceCamera faceCamera) {
    camera = faceCamera;
    // Captured at construction; null when no handler was installed before.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable throwable) {
    if (FaceCamera.getCamera(camera) != null) {
      FaceCamera.getCamera(camera).release();
      FaceCamera.clearCamera(camera, null);
    }
    if (defaultHandler != null) {
      defaultHandler.uncaughtException(thread, throwable);
    }
  }
}
