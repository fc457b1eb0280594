/*
 * Holds the microphone-capture state that a recording thread reads and updates; construction sets
 * 44100 Hz, not recording, and initializes encoder settings.
 */
package unnamed;

import android.media.AudioRecord;

public final class AudioCapture {
  int sampleRate;
  int bytesRead;
  int bufferSize;
  boolean recording;
  AudioRecord audioRecord;
  byte buffer[];

  public AudioCapture() {
    sampleRate = 44100;
    recording = false;
    EncoderSettings.initialize();
  }
}
