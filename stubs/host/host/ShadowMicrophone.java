// The device's microphone (android.media.AudioRecord's native part) on the host. The minimum buffer is a
// quarter second in whole frames at any rate (Robolectric 4.18.1's ShadowAudioRecord leaves out the
// channel count, so 16-bit stereo at 44.1 kHz gets 22050 bytes, which is no whole number of frames).
// Samples are paced by Robolectric's clock: from startRecording on, the clock's elapsed time is how many
// frames the microphone has taken; a read gives no more than that (a blocking read waits for the clock to
// give one frame at least; the app reads byte arrays) and each sample is a 441 Hz tone of amplitude 1000 at its frame's time.
package host;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioRecord.class)
public class ShadowMicrophone {
	public static final int TONE_HZ = 441;
	public static final int AMPLITUDE = 1000;
	/** a blocking read waits this long in real time for the clock, then gives nothing */
	private static final long WAIT_MS = 200;

	@RealObject
	private AudioRecord record;
	private volatile boolean recording;
	private long startNanos;
	private long framesRead;

	/** The tone's sample at a frame of a recording at that rate. */
	public static short sample(long frame, int sampleRate) {
		return (short) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * (frame % sampleRate) / sampleRate));
	}

	@Implementation
	protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
		int bytes = bytesPerSample(audioFormat);
		return bytes < 0 ? AudioRecord.ERROR_BAD_VALUE : sampleRate / 4 * channelCount * bytes;
	}

	@Implementation
	protected int native_start(int syncEvent, int sessionId) {
		synchronized (this) {
			startNanos = SystemClock.elapsedRealtimeNanos();
			framesRead = 0;
			recording = true;
		}
		return AudioRecord.SUCCESS;
	}

	@Implementation
	protected void native_stop() {
		recording = false;
	}

	@Implementation
	protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
		ByteBuffer out = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
		return fill(out, size / frameBytes(), blocking) * frameBytes();
	}

	/** Puts up to max frames of what the clock has given into out (16-bit, or 8-bit or float as asked). */
	private int fill(ByteBuffer out, int max, boolean blocking) {
		long end = System.currentTimeMillis() + WAIT_MS;
		int n;
		long first;
		while (true) {
			synchronized (this) {
				long taken = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000L * record.getSampleRate() / 1000000L;
				n = (int) Math.max(0, Math.min(max, taken - framesRead));
				first = framesRead;
				framesRead += n;
			}
			// A blocking read returns once any frame is ready, or with none after WAIT_MS; a
			// device's blocking read waits until it has the whole size asked.
			if (n > 0 || !blocking || !recording || System.currentTimeMillis() > end) {
				break;
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				break;
			}
		}
		int format = record.getAudioFormat();
		for (int f = 0; f < n; f++) {
			short s = sample(first + f, record.getSampleRate());
			for (int c = 0; c < record.getChannelCount(); c++) {
				if (format == AudioFormat.ENCODING_PCM_8BIT) {
					out.put((byte) ((s >> 8) + 128));
				} else if (format == AudioFormat.ENCODING_PCM_FLOAT) {
					out.putFloat(s / 32768f);
				} else {
					out.putShort(s);
				}
			}
		}
		return n;
	}

	private int frameBytes() {
		return record.getChannelCount() * bytesPerSample(record.getAudioFormat());
	}

	private static int bytesPerSample(int audioFormat) {
		switch (audioFormat) {
			case AudioFormat.ENCODING_PCM_8BIT:
				return 1;
			case AudioFormat.ENCODING_PCM_16BIT:
			case AudioFormat.ENCODING_DEFAULT:
				return 2;
			case AudioFormat.ENCODING_PCM_FLOAT:
				return 4;
			default:
				return -1;
		}
	}
}
