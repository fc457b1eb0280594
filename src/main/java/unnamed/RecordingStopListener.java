/*
 * Reacts to the encoder stopping: in recording state 3 it reports "not recording" through the
 * controller, and in any other state it notifies native code that recording has stopped.
 */
package unnamed;

import jp.co.dalrizo.openrec.NativeInterface;
import jp.co.dalrizo.openrec.TextureMovieEncoder;

final class RecordingStopListener implements TextureMovieEncoder.RecordingStopStateListener {
  final OpenRecController owner;

  RecordingStopListener(OpenRecController controller) {
    owner = controller;
  }

  @Override
  public final void onRecordingStop() {
    if (RecordConfig.recordingState == 3) {
      owner.sendRecordingState(false);
    } else {
      NativeInterface.recxRecordingStopped();
    }
  }
}
