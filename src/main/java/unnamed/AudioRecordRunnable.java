/*
 * Runs the capture loop for an AudioCapture, raised to urgent-audio thread priority. It polls
 * until the shared recorder leaves the uninitialized state, starts it, then reads into the owner's
 * buffer for as long as the owner's recording flag is true. When the flag is cleared, the recorder
 * is stopped, released and cleared from the owner.
 */
package unnamed;

import android.media.AudioRecord;

import jp.co.dalrizo.openrec.Openrec;

final class AudioRecordRunnable implements Runnable {
  final AudioCapture owner;

  AudioRecordRunnable(AudioCapture capture) {
    owner = capture;
  }

  @Override
  public final void run() {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
label0:
    {
      // Polls every 100 ms until the recorder is initialized; interrupts are ignored.
      while (owner.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)
        try {
          Thread.sleep(100L);
        } catch (InterruptedException e) { }
      owner.audioRecord.startRecording();
      do
      {
        if (!owner.recording)
          break label0;
        owner.bytesRead = owner.audioRecord.read(owner.buffer, 0, owner.buffer.length);
        // Zero or negative reads (AudioRecord error codes) are skipped; a positive read is copied
        // to exactly bytesRead bytes, so leftover tail bytes from an earlier, longer read are not
        // sent, and it is stamped with the current time in microseconds.
        if (owner.bytesRead > 0)
          Openrec.writeAudioSamples(-3, java.util.Arrays.copyOf(owner.buffer, owner.bytesRead), System.nanoTime() / 1000L);
      } while (true);
    }
    // Reached only when the recording flag is seen false; nulling the field afterwards means a
    // second pass finds nothing to stop or release.
    if (owner.audioRecord != null)
    {
      owner.audioRecord.stop();
      owner.audioRecord.release();
      owner.audioRecord = null;
    }
  }
}
