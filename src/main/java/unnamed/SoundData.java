/*
 * Describes one sound sample read from a byte range of a file descriptor and, on load, decodes its
 * audio track to 16-bit PCM held in memory. The constructor only records the source and sets state
 * 1; load runs the extractor and decoder, checks rate and channel count, then fills data, size,
 * frame geometry and duration and sets state 3; release sets state 2. The PCM bytes and their
 * layout are then read through the getters.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SoundData {
  public static final String TAG = SoundData.class.getSimpleName();
  private int format = AudioFormat.ENCODING_PCM_16BIT;
  private FileDescriptor fd = null;
  private int state = 3;
  private int numChannels = 2;
  private long offset = 0;
  private int frameSize;
  private long duration;
  private String url;
  private volatile int refCount = 0;
  private byte[] data = null;
  private int frameCount;
  private int size = 0;
  private int sampleId = 0;
  private long length = 0;
  private int sampleRate;
  
  @Override
  protected void finalize() {
  }
  
  public SoundData(int sampleID, FileDescriptor fd, long offset, long length) {
      this.sampleId = sampleID;
      this.state = 1;
      this.fd = fd;
      this.offset = offset;
      this.length = length;
      String logMsg = "create sampleID=" + this.sampleId + ", fd=" + this.fd + "d, offset=" + this.offset + ", length=" + this.length;
  }
  
  public final int getSampleId() {
    return this.sampleId;
  }
  
  public final int getNumChannels() {
    return this.numChannels;
  }
  
  public final int getSampleRate() {
    return this.sampleRate;
  }
  
  public final int getFormat() {
    return this.format;
  }
  
  public final int getSize() {
    return this.size;
  }
  
  public final int getState() {
    return this.state;
  }
  
  public final byte[] getData() {
    return this.data;
  }
  
  public final int getFrameCount() {
    return this.frameCount;
  }
  
  public final int getFrameSize() {
    return this.frameSize;
  }
  
  /**
   * Returns 0 on success and -1 when no audio track is found, the rate exceeds 48000 Hz, the
   * channel count is not 1 or 2, or decoding yields nothing; on failure no fields change.
   */
  public final int load() {
    int audioTrackIndex = -1;
    MediaExtractor extractor = createExtractor(this.fd, this.offset, this.length);
    int numTracks = extractor.getTrackCount();

    for (int i = 0; i < numTracks; i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mime = format.getString(MediaFormat.KEY_MIME);
        // Every audio track is selected, and audioTrackIndex ends as the last one found.
        if (mime.startsWith("audio")) {
            audioTrackIndex = i;
            extractor.selectTrack(i);
        }
    }
    
    if (audioTrackIndex == -1) {
        return -1;
    }
       
    // The format is read from the track of the extractor's current sample rather than from
    // audioTrackIndex.
    MediaFormat format = extractor.getTrackFormat(extractor.getSampleTrackIndex());
    int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    int numChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    String logMsg = "sampleRate = " + sampleRate + ", numChannels = " + numChannels;
    if (sampleRate > 48000) {
        String errMsg = "Sample rate (" + sampleRate + ") out of range";
        return -1;
    }


    if (numChannels <= 0 || numChannels > 2) {
        String errMsg = "Sample channel count (" + numChannels + ") out of range";
        return -1;
    }
    
    byte[] decoded = decodeAll(extractor);
    extractor.release();
    if (decoded == null) {
        return -1;
    }
    
    logMsg = "load sample length = " + decoded.length;
    this.data = decoded;
    this.size = decoded.length;
    this.sampleRate = sampleRate;
    this.numChannels = numChannels;
    this.format = AudioFormat.ENCODING_PCM_16BIT;
    // 16-bit PCM uses 2 bytes per channel. Example: stereo at 44100 Hz with 176400 bytes gives
    // frameSize 4, frameCount 44100 and duration 1e9 ns, one second.
    this.frameSize = this.numChannels * 2;
    this.frameCount = this.size / this.frameSize;
    this.duration = (long) ((1.0D * (double) this.frameCount / (double) sampleRate) * 1.0E9D);
    this.state = 3;
    return 0;
  }
  
  public final void release() {
    this.state = 2;
  }
  
  /**
   * If setDataSource throws IOException, the error is printed and the extractor is still returned
   * without a source.
   */
  private static MediaExtractor createExtractor(FileDescriptor fd, long offset, long size) {
    MediaExtractor extractor = null;

    try {
        extractor = new MediaExtractor();
        extractor.setDataSource(fd, offset, size);
    } catch (IOException e) {
        e.printStackTrace();
    }
    return extractor;
  }
  
  /**
   * Feeds extractor samples into a decoder and collects every output buffer into one growing
   * array, blocking without timeout on both queues; returns null if no output arrives before end
   * of stream. IOException from creating the decoder is rethrown unchecked.
   */
  private static byte[] decodeAll(MediaExtractor extractor) {
    try {
      MediaFormat format = extractor.getTrackFormat(extractor.getSampleTrackIndex());
      MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      
      decoder.configure(format, null, null, 0);
      decoder.start();

      ByteBuffer[] decInputBuffers = decoder.getInputBuffers();
      ByteBuffer[] decOutputBuffers = decoder.getOutputBuffers();
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

      boolean end = false;
      byte[] dec = null;

      while (true) {
          if (!end) {
              int decInIndex = decoder.dequeueInputBuffer(-1);
              if (decInIndex >= 0) {
                  int sampleSize = extractor.readSampleData(decInputBuffers[decInIndex], 0);
                  // A negative size means the extractor is exhausted; an empty input flagged
                  // end-of-stream tells the decoder to finish, and no further input is queued.
                  if (sampleSize < 0) {
                      decoder.queueInputBuffer(decInIndex, 0, 0, 0,
                              MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                      end = true;
                  } else {
                      decoder.queueInputBuffer(decInIndex, 0, sampleSize,
                              extractor.getSampleTime(), 0);
                      extractor.advance();
                  }
              }
          }
          int decOutIndex = decoder.dequeueOutputBuffer(info, -1);
          // Starts from the accumulated bytes so status-only results keep what was decoded so far.
          byte[] decoded = dec;
          switch (decOutIndex) {
             case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                  decOutputBuffers = decoder.getOutputBuffers();
                  break;
              case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                  // ignore, only format of audio
                  break;
              case MediaCodec.INFO_TRY_AGAIN_LATER:
                  // ignore
                  break;
              default:
                  ByteBuffer out = decOutputBuffers[decOutIndex];
                  byte[] buf = new byte[info.size];
                  out.get(buf);
                  if (dec == null) {
                      decoded = buf.clone();
                  } else {
                      // Each output chunk grows the result by allocating a new array and copying
                      // old and new bytes: 1000 accumulated plus 400 new gives 1400.
                      decoded = new byte[dec.length + buf.length];
                      System.arraycopy(dec, 0, decoded, 0, dec.length);
                      System.arraycopy(buf, 0, decoded, dec.length, buf.length);
                  }
                  // Clearing resets position and limit so the buffer can be refilled before it
                  // goes back to the codec.
                  out.clear();
                  decoder.releaseOutputBuffer(decOutIndex, true);
                  break;
          }

          /* Stop at end of stream */
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
             // The codec is stopped and released only here, and the accumulated bytes are
             // returned.
             decoder.stop();
             decoder.release();
             return decoded;
          }
          dec = decoded;
      }
    } catch (IOException e) {
      // sneakyThrow throws e itself; the throw keyword only lets the method end without a return.
      throw SoundData.<RuntimeException>sneakyThrow(e);
    }
  }
  
  
  @Override
  public String toString() {
      return "Sample [mSize=" + this.size + ", mRefCount=" + this.refCount + ", mSampleID=" + this.sampleId + ", mSampleRate=" + this.sampleRate + ", mState=" + this.state + ", mNumChannels=" + this.numChannels + ", mFormat=" + this.format + ", mFd=" + this.fd + ", mOffset=" + this.offset + ", mLength=" + this.length + ", mUrl=" + this.url + ", mData=" + this.data + ", mFrameCount=" + this.frameCount + ", mFrameSize=" + this.frameSize + ", mTime=" + this.duration + "]";
}

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original checked exception propagates
      // unchanged.
      throw (T) thrown;
  }
}
