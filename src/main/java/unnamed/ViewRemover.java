/*
 * Takes the face camera view down on a posted thread, using the method that matches how it was
 * attached, then clears the controller's references. When no face camera is set, it does nothing.
 */
package unnamed;

import android.widget.FrameLayout;

final class ViewRemover implements Runnable {
  final OpenRecController owner;

  ViewRemover(OpenRecController controller) {
    owner = controller;
  }

  @Override
  public final void run() {
    if (owner.faceCamera != null) {
      // A centered camera was added through the WindowManager, so its callback is detached and it
      // is removed there; otherwise it is removed from its parent FrameLayout.
      if (owner.centered) {
        owner.faceCamera.setOnFaceCameraCallback(null);
        owner.activity.getWindowManager().removeView(owner.faceCameraContainer);
        owner.faceCamera = null;
        owner.faceCameraContainer = null;
      } else {
        ((FrameLayout) owner.faceCameraContainer.getParent()).removeView(owner.faceCameraContainer);
        owner.faceCamera = null;
        owner.faceCameraContainer = null;
      }
    }
  }
}
