/*
 * Starts recording with the default-settings flag, and in composite mode 2 also marks the
 * recording as stopping and starts audio capture.
 */
package unnamed;

final class FinishRunnable implements Runnable {
  final OpenRecController owner;

  FinishRunnable(OpenRecController controller) {
    owner = controller;
  }

  @Override
  public final void run() {
    owner.startRecording(RecordConfig.useDefaultSettings, owner.compositeMode == 2);
    if (owner.compositeMode == 2) {
      RecordConfig.stopping = true;
      owner.startAudioCapture();
    }
  }
}
