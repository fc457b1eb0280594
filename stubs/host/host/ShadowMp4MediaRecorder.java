// Stand-in for the device's MediaRecorder: Robolectric's shadow keeps the settings and the
// state; here stop() writes the MP4 file the app set, of what was recorded for the time the
// recorder ran on Robolectric's clock: the microphone's samples (plain PCM, silence at the rate
// and channels set) and, when a camera is the video source, its frames (plain frames at the
// size and frame rate set), with PlainTrack's sample entries, as the host has no codecs.
package host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMp4MediaRecorder extends ShadowMediaRecorder {
	/** the samples of the microphone in one MP4 sample */
	private static final int FRAMES_PER_SAMPLE = 1024;
	private long startMs;

	@Override
	@Implementation
	protected void start() {
		super.start();
		startMs = SystemClock.uptimeMillis();
	}

	@Override
	@Implementation
	protected void stop() {
		super.stop();
		long timeUs = (SystemClock.uptimeMillis() - startMs) * 1000;
		List<PlainTrack> tracks = new ArrayList<PlainTrack>();
		if (getVideoSource() == MediaRecorder.VideoSource.CAMERA || getVideoSource() == MediaRecorder.VideoSource.SURFACE) {
			int frameRate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
			PlainTrack video = PlainTrack.video(getVideoWidth(), getVideoHeight(), frameRate);
			ByteBuffer frame = ByteBuffer.allocate(getVideoWidth() * getVideoHeight() * 3);
			for (long t = 0; t < timeUs; t += 1000000L / frameRate) {
				video.add(frame.duplicate(), t);
			}
			tracks.add(video);
		}
		// An audio track is written even when no audio source was set; MediaRecorder then records
		// video only.
		int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
		int channels = getAudioChannels() > 0 ? getAudioChannels() : 1;
		PlainTrack audio = PlainTrack.audio(rate, channels);
		long frames = timeUs * rate / 1000000L;
		for (long f = 0; f < frames; f += FRAMES_PER_SAMPLE) {
			audio.add(ByteBuffer.allocate((int) Math.min(FRAMES_PER_SAMPLE, frames - f) * channels * 2), f * 1000000L / rate);
		}
		tracks.add(audio);
		try {
			PlainTrack.write(tracks, getOutputPath() != null ? new FileOutputStream(getOutputPath()) : new FileOutputStream(getOutputFileDescriptor()));
			System.out.println("recorder: wrote " + (getOutputPath() != null ? getOutputPath() : "a descriptor") + " (" + tracks.size() + " track(s), " + timeUs / 1000 + " ms)");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
