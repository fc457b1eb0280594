package unnamed;

import android.widget.FrameLayout;

final class ViewRemover implements Runnable {
  final OpenRecController owner;

  ViewRemover(OpenRecController openreccontroller) {
    owner = openreccontroller;
  }

  @Override
  public final void run() {
    // Centered overlays were added to the WindowManager, others to a FrameLayout parent, so
    // removal differs.
    if (owner.faceCamera != null) {
      if (owner.centered) {
        owner.faceCamera.setOnFaceCameraCallback(null);
        owner.activity.getWindowManager().removeView(owner.overlayLayout);
        OpenRecController.access$4100(owner, null);
        OpenRecController.access$4200(owner, null);
      } else {
        ((FrameLayout) owner.overlayLayout.getParent()).removeView(owner.overlayLayout);
        OpenRecController.access$4100(owner, null);
        OpenRecController.access$4200(owner, null);
      }
    }
  }
}
