/*
 * Runs on a posted thread to show the face camera for an encoder, choosing the overlay placement
 * when the controller is centered and in-content placement otherwise; in both cases the gravity
 * comes from the stored index.
 */
package unnamed;

import jp.co.dalrizo.openrec.TextureMovieEncoder;

final class EncoderRunnable implements Runnable {
  final OpenRecController owner;
  final TextureMovieEncoder encoder;
  final int index;

  EncoderRunnable(OpenRecController controller, TextureMovieEncoder movieEncoder,
      int i) {
    owner = controller;
    encoder = movieEncoder;
    index = i;
  }

  @Override
  public final void run() {
    if (owner.centered) {
      owner.showFaceCameraOverlay(encoder, OpenRecController.toGravity(index));
    } else {
      owner.showFaceCameraInContent(encoder, OpenRecController.toGravity(index));
    }
  }
}
