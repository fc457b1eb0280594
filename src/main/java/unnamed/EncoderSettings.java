package unnamed;

import jp.co.dalrizo.openrec.MediaPlayer;
import jp.co.dalrizo.openrec.Openrec;

/**
 * Format of the game audio fed to the encoder: its sample rate and channel count.
 * OpenRecController sets both from the first game audio frame of a recording.
 */
public final class EncoderSettings {
  private static EncoderSettings instance;
  /**
   * These are RecordConfig defaults until OpenRecController sets the format of the first frame.
   */
  private int sampleRate = RecordConfig.sampleRate;
  private int channelCount = RecordConfig.channelCount;

  /**
   * Lazy creation under a lock, so concurrent first calls get one instance.
   */
  public static synchronized EncoderSettings getInstance() {
    if (instance == null) {
      instance = new EncoderSettings();
    }
    return instance;
  }

  /**
   * Makes the settings exist before the first audio arrives; the format stays as last set.
   */
  public static void initialize() {
    // Later calls keep any values already set.
    getInstance();
  }

  /**
   * The decoded PCM of a game MediaPlayer is fed to the encoder as game audio.
   */
  public static void attachPlayer(MediaPlayer player) {
    player.setOnSampleDataListener(new MediaPlayer.OnMediaPlayerSampleDataListener() {
      @Override
      public void onSampleData(MediaPlayer mediaPlayer, byte[] buffer, long position, int frameCount, int channelCount) {
        // This passes RecordConfig.sampleRate rather than a rate from the player, together with
        // the player's channel count. position is multiplied by 1000 in long arithmetic.
        Openrec.onAudioFrame(buffer, RecordConfig.sampleRate, channelCount, position * 1000L);
      }
    });
  }

  public final void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }

  public final void setChannelCount(int channelCount) {
    this.channelCount = channelCount;
  }

  public final int getSampleRate() {
    return sampleRate;
  }

  public final int getChannelCount() {
    return channelCount;
  }
}
