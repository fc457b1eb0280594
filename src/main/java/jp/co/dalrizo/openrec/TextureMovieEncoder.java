package jp.co.dalrizo.openrec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.EglCore;
import unnamed.EncoderSettings;
import unnamed.FrameTask;
import unnamed.Logger;
import unnamed.OpenRecController;
import unnamed.RecordConfig;
import unnamed.SurfaceWindow;
import unnamed.VideoEncoder;
import unnamed.YuvConvertTask;

/**
 * Records the game screen and sound into the export file. Everything runs on the encoder's own
 * thread: the game's frames (FrameTask draws the game's FBO into the H.264 encoder's surface
 * through an EGL context shared with the game's), the face camera frames, and the AAC encoder
 * fed from the microphone (-3) and the game (-1) on the video's clock, both on one Muxer.
 */
public class TextureMovieEncoder implements FaceCameraCallback, Handler.Callback {

	/**
	 * Called on the encoder thread once stop() has finished, even if nothing was recording.
	 */
	public interface RecordingStopStateListener {
		public void onRecordingStop();
	}

	private static final int MSG_START = 0;
	private static final int MSG_STOP = 1;
	// sent by FrameTask after each frame: collect the encoded output
	private static final int MSG_DRAIN = 2;
	/**
	 * Sent by recordFrame: draw the latest game frame into the encoder surface.
	 */
	private static final int MSG_FRAME = 3;
	private static final String AUDIO_MIME = "audio/mp4a-latm";
	private static final int CHANNELS = 2;
	/**
	 * Bytes per frame of stereo 16-bit PCM: 2 bytes × 2 channels = 4.
	 */
	private static final int FRAME_BYTES = 2 * CHANNELS;
	/**
	 * Longest video side; smaller screens are never scaled up.
	 */
	private static final int MAX_VIDEO_SIDE = 1280;

	/**
	 * The latest instance; the static GL-thread calls go through it.
	 */
	private static TextureMovieEncoder sCurrent;

	private final OpenRecController controller;
	private final HandlerThread thread;
	private final Handler handler;
	private final int screenWidth;
	private final int screenHeight;
	private final int videoWidth;
	private final int videoHeight;
	private volatile boolean fboReady = false;
	/**
	 * Written on the GL thread in recordFrame, read on the encoder thread when its EGL context is
	 * first made.
	 */
	private volatile EGLContext sharedContext;

	private volatile boolean recording = false;
	private volatile boolean paused = false;
	/**
	 * Set by FrameTask while a frame is drawn; recordFrame drops and counts frames until it
	 * clears.
	 */
	private volatile boolean drawingFrame = false;
	private boolean noDelay = false;

	private VideoEncoder videoEncoder;
	private EglCore eglCore;
	private SurfaceWindow windowSurface;

	private MediaCodec audioCodec;
	private int audioTrack = -1;
	private long audioFrames = 0;
	/**
	 * PCM waiting to be mixed, one queue per source; every access locks the stream itself.
	 */
	private final ByteArrayOutputStream micPcm = new ByteArrayOutputStream();
	private final ByteArrayOutputStream gamePcm = new ByteArrayOutputStream();

	private volatile boolean faceCameraEnabled = false;
	private boolean faceCameraInitialized = false;
	private boolean hasCameraFrame = false;
	private boolean cameraFrameDrawn = false;
	private int[] cameraPixels;
	private Bitmap cameraBitmap;
	private int cameraWidth;
	private int cameraHeight;
	private int cameraLeft;
	private int cameraTop;

	public TextureMovieEncoder(Activity activity, OpenRecController controller) {
		this.controller = controller;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Example: 1920x1080 gives scale 1280/1920 and 1280x720; 854x480 keeps scale 1 and becomes
		// 848x480.
		float scale = Math.min(1.0f, (float) MAX_VIDEO_SIDE / Math.max(screenWidth, screenHeight));
		// the H.264 encoder takes whole 16-pixel blocks
		videoWidth = (int) (screenWidth * scale) & ~15;
		videoHeight = (int) (screenHeight * scale) & ~15;
		// a new init: the last encoder's thread ends
		if (sCurrent != null) {
			// The old thread finishes the messages already due, then ends.
			sCurrent.quit();
		}
		thread = new HandlerThread("TextureMovieEncoder");
		thread.start();
		handler = new Handler(thread.getLooper(), this);
		sCurrent = this;
	}

	/**
	 * GL thread, before the game draws its frame: the frame goes into the recording FBO.
	 */
	public static void beginFrame() {
		TextureMovieEncoder e = sCurrent;
		// Retried on every frame until NativeInterface.Init reports success.
		if (e != null && !e.fboReady) {
			e.fboReady = NativeInterface.Init(e.screenWidth, e.screenHeight, 0, e.videoWidth, e.videoHeight);
		}
		NativeInterface.BeginDispDraw();
	}

	/**
	 * GL thread, after the game drew its frame: the FBO is shown on the screen.
	 */
	public static void endFrame() {
		NativeInterface.DrawScreen();
	}

	public final boolean isRecording() {
		return recording;
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * Pauses: the recording clock stops until resume().
	 */
	public final void pause() {
		// Only a running, unpaused recording pauses, so beginPause and endPause stay paired.
		if (recording && !paused) {
			RecordConfig.beginPause();
			paused = true;
		}
	}

	/**
	 * Resumes after pause().
	 */
	public final void resume() {
		if (paused) {
			RecordConfig.endPause();
			paused = false;
		}
	}

	public final void quit() {
		thread.quitSafely();
	}

	/**
	 * GL thread, after each game frame: the encoder thread records it unless it is still drawing
	 * the last one.
	 */
	public final void recordFrame() {
		if (!recording || paused) {
			return;
		}
		if (drawingFrame) {
			RecordConfig.droppedFrames++;
			return;
		}
		// Taken each frame, but used only when the encoder thread first builds its EGL context,
		// which shares the game's textures.
		sharedContext = EGL14.eglGetCurrentContext();
		handler.sendEmptyMessage(MSG_FRAME);
	}

	public final void startRecording(boolean faceCamera) {
		if (recording) {
			return;
		}
		// Set before MSG_START is handled; the handler runs messages in order, so later frame
		// messages find start() done.
		recording = true;
		paused = false;
		faceCameraEnabled = faceCamera;
		handler.sendEmptyMessage(MSG_START);
	}

	/**
	 * 16-bit PCM from the microphone (-3, the recording format) or the game (-1, the format in
	 * EncoderSettings); the encoder timestamps it on the video's clock.
	 */
	public final void writeAudio(int source, byte[] pcm, long timestampUs) {
		// Audio is taken only under useDefaultSettings, the same condition under which start()
		// creates the AAC encoder.
		if (!recording || paused || !RecordConfig.useDefaultSettings) {
			return;
		}
		// Any source other than -1 goes to the microphone queue.
		ByteArrayOutputStream queue = source == -1 ? gamePcm : micPcm;
		if (source == -1) {
			EncoderSettings settings = EncoderSettings.getInstance();
			// Game audio is converted before queuing, so both queues hold the same format and mix
			// byte for byte.
			pcm = toRecordingFormat(pcm, settings.getSampleRate(), settings.getChannelCount());
		}
		synchronized (queue) {
			queue.write(pcm, 0, pcm.length);
		}
	}

	public final void stopRecording(RecordingStopStateListener listener) {
		if (!recording) {
			return;
		}
		// Cleared at once so recordFrame and writeAudio stop feeding; MSG_STOP runs after the
		// messages already queued.
		recording = false;
		handler.obtainMessage(MSG_STOP, listener).sendToTarget();
	}

	@Override
	public void onFaceCameraCallback(byte[] frame, int left, int top, int width, int height) {
		// the camera reuses its buffer: convert a copy
		if (recording && faceCameraEnabled) {
			handler.post(new YuvConvertTask(this, width, height, frame.clone(), left, top));
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_START:
				start();
				break;
			case MSG_STOP:
				stop((RecordingStopStateListener) msg.obj);
				break;
			case MSG_DRAIN:
				if (videoEncoder != null) {
					videoEncoder.drainEncoder(false);
					if (audioCodec != null) {
						// Feeds up to the later of the clock and the queued PCM: at 48000 Hz, 0.5
						// s gives 24000, but 30000 queued frames win.
						feedAudio(Math.max(clockFrames(), queuedFrames()));
						drainAudio(false);
					}
				}
				break;
			case MSG_FRAME:
				try {
					// The EGL context and surface are made on the first frame, when the game's
					// context is known.
					if (videoEncoder != null && windowSurface == null) {
						eglCore = new EglCore(sharedContext);
						windowSurface = new SurfaceWindow(eglCore, videoEncoder.inputSurface, true);
					}
					new FrameTask(this).run();
				} catch (RuntimeException e) {
					Logger.error("encoder surface: " + e);
				}
				break;
		}
		return true;
	}

	private void start() {
		try {
			RecordConfig.resetTimer();
			RecordConfig.frameCounter = 0;
			RecordConfig.droppedFrames = 0;
			faceCameraInitialized = false;
			hasCameraFrame = false;
			cameraPixels = null;
			cameraBitmap = null;
			// A new export file for each recording, opened on the encoder thread.
			videoEncoder = new VideoEncoder(videoWidth, videoHeight, new File(controller.prepareExportPath()));
			if (RecordConfig.useDefaultSettings) {
				startAudio();
			}
		} catch (IOException e) {
			Logger.error("encoder start: " + e);
			// Later messages find videoEncoder null after this release and do nothing.
			recording = false;
			release();
		}
	}

	private void startAudio() throws IOException {
		// Stereo AAC-LC at RecordConfig.sampleRate, 128 kbit/s.
		MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, RecordConfig.sampleRate, CHANNELS);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
		audioCodec = MediaCodec.createEncoderByType(AUDIO_MIME);
		audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		audioCodec.start();
		audioTrack = -1;
		audioFrames = 0;
		// The video drain waits on this thread until the muxer has both tracks, so the audio
		// track goes in first: silence is encoded until the encoder gives its format.
		for (int i = 0; i < 50 && audioTrack < 0; i++) {
			// Each round adds 1024 frames from the queues or silence; 50 rounds are 51200 frames,
			// about 1.07 s at 48000 Hz.
			feedAudio(audioFrames + 1024);
			drainAudio(false);
		}
	}

	private void stop(RecordingStopStateListener listener) {
		if (videoEncoder != null) {
			try {
				// The video track ends before audio gets its end of stream.
				videoEncoder.drainEncoder(true);
				videoEncoder.muxer.finishTrack();
				if (audioCodec != null) {
					// Audio is padded up to the recording's end before the end-of-stream buffer.
					feedAudio(Math.max(clockFrames(), queuedFrames()));
					int index = audioInput();
					// If no input buffer frees up within 10 ms, no end of stream is queued and
					// drainAudio(true) stops after 100 empty waits.
					if (index >= 0) {
						// The end-of-stream buffer is empty and stamped at the frames fed: 96000
						// frames at 48000 Hz gives 2000000 µs.
						audioCodec.queueInputBuffer(index, 0, 0, audioFrames * 1000000L / RecordConfig.sampleRate,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					}
					drainAudio(true);
					// One finishTrack for each track that was added.
					videoEncoder.muxer.finishTrack();
				}
				videoEncoder.muxer.release();
			} catch (RuntimeException e) {
				Logger.error("encoder stop: " + e);
			}
			// Reached after an exception too, so codecs and surfaces are released.
			release();
		}
		if (listener != null) {
			listener.onRecordingStop();
		}
	}

	private void release() {
		if (windowSurface != null) {
			windowSurface.releaseSurface();
			windowSurface = null;
		}
		if (eglCore != null) {
			eglCore.release();
			eglCore = null;
		}
		if (videoEncoder != null) {
			videoEncoder.codec.stop();
			videoEncoder.codec.release();
			videoEncoder.inputSurface.release();
			videoEncoder = null;
		}
		if (audioCodec != null) {
			audioCodec.stop();
			audioCodec.release();
			audioCodec = null;
		}
		// Leftover PCM is dropped so the next recording starts empty.
		synchronized (micPcm) {
			micPcm.reset();
		}
		synchronized (gamePcm) {
			gamePcm.reset();
		}
	}

	/** The frame count once all the PCM queued so far is in. */
	private long queuedFrames() {
		// The only place holding both locks, always mic first; other code takes one at a time.
		synchronized (micPcm) {
			synchronized (gamePcm) {
				// The longer queue counts; the shorter one is padded with silence when mixed.
				return audioFrames + Math.max(micPcm.size(), gamePcm.size()) / FRAME_BYTES;
			}
		}
	}

	private static long clockFrames() {
		// The elapsed value is divided by 1000, then scaled to frames: 2500000000 at 44100 Hz
		// gives 2500000 × 44100 / 1000000 = 110250.
		return RecordConfig.getElapsedTime(System.nanoTime()) / 1000L * RecordConfig.sampleRate / 1000000L;
	}

	/**
	 * A free input buffer of the audio codec: the codec frees its input as its output is taken.
	 */
	private int audioInput() {
		// Tries without waiting first; otherwise drains output and waits up to 10 ms (10000 µs).
		int index = audioCodec.dequeueInputBuffer(0);
		if (index < 0) {
			drainAudio(false);
			index = audioCodec.dequeueInputBuffer(10000L);
		}
		return index;
	}

	/**
	 * Queues PCM up to the given frame count: the microphone and the game mixed, silence where
	 * neither has sent anything.
	 */
	private void feedAudio(long untilFrame) {
		while (audioFrames < untilFrame) {
			int index = audioInput();
			// No free buffer: stop here; the rest is fed on a later drain.
			if (index < 0) {
				return;
			}
			ByteBuffer in = audioCodec.getInputBuffer(index);
			in.clear();
			// Whole frames, capped by buffer room and frames owed: a 4096-byte buffer with 3000
			// owed takes 1024 frames.
			int bytes = (int) Math.min(in.remaining() / FRAME_BYTES, untilFrame - audioFrames) * FRAME_BYTES;
			byte[] mic = take(micPcm, bytes);
			byte[] game = take(gamePcm, bytes);
			for (int i = 0; i < bytes; i += 2) {
				// Little-endian 16-bit samples are added, and the sum is clamped instead of
				// wrapping: 30000 + 10000 gives 32767.
				int s = (short) ((mic[i] & 0xff) | (mic[i + 1] << 8)) + (short) ((game[i] & 0xff) | (game[i + 1] << 8));
				s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
				mic[i] = (byte) s;
				mic[i + 1] = (byte) (s >> 8);
			}
			in.put(mic);
			// Timestamp from the frames fed so far: 48000 frames at 48000 Hz is 1000000 µs.
			audioCodec.queueInputBuffer(index, 0, bytes, audioFrames * 1000000L / RecordConfig.sampleRate, 0);
			audioFrames += bytes / FRAME_BYTES;
		}
	}

	private void drainAudio(boolean endOfStream) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int waits = 0;
		while (true) {
			// Waits up to 10 ms at end of stream or before the track exists; otherwise it polls
			// without blocking.
			int index = audioCodec.dequeueOutputBuffer(info, endOfStream || audioTrack < 0 ? 10000L : 0L);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// Outside end of stream an empty poll returns at once; at end of stream it gives
				// up after 100 empty waits.
				if (!endOfStream || ++waits > 100) {
					return;
				}
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The audio track is added when the codec reports its format; waiters are
				// signalled once the muxer reports it has started.
				audioTrack = videoEncoder.muxer.addTrack(audioCodec.getOutputFormat());
				videoEncoder.muxer.start();
				if (videoEncoder.muxer.isStarted()) {
					videoEncoder.muxer.signal();
				}
			} else if (index >= 0) {
				ByteBuffer data = audioCodec.getOutputBuffer(index);
				// the codec config reaches the muxer with the format; samples before its start are dropped
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size != 0
						&& videoEncoder.muxer.isStarted()) {
					data.position(info.offset);
					data.limit(info.offset + info.size);
					videoEncoder.muxer.writeSample(audioTrack, data, info);
				}
				// Every output buffer goes back to the codec, written or not.
				audioCodec.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return;
				}
			}
		}
	}

	/**
	 * The first length bytes of the queue, padded with silence.
	 */
	private static byte[] take(ByteArrayOutputStream queue, int length) {
		synchronized (queue) {
			// Copies the whole queue and writes the rest back, so each take costs the full queue
			// size.
			byte[] all = queue.toByteArray();
			int n = Math.min(length, all.length);
			queue.reset();
			queue.write(all, n, all.length - n);
			// Always length bytes; the part past what was queued stays zero, which is silence.
			byte[] out = new byte[length];
			System.arraycopy(all, 0, out, 0, n);
			return out;
		}
	}

	/**
	 * Game PCM to the recording format (RecordConfig.sampleRate, stereo), nearest sample.
	 */
	private static byte[] toRecordingFormat(byte[] pcm, int sampleRate, int channels) {
		if (sampleRate == RecordConfig.sampleRate && channels == CHANNELS) {
			// The same array comes back when it is already in the recording format.
			return pcm;
		}
		// Example: 2048 bytes of mono at 22050 Hz are 1024 frames, becoming 2048 frames at 44100
		// Hz.
		int frames = (int) ((long) (pcm.length / (2 * channels)) * RecordConfig.sampleRate / sampleRate);
		byte[] out = new byte[frames * FRAME_BYTES];
		for (int i = 0; i < frames; i++) {
			// Output frame i takes source frame i × sampleRate / RecordConfig.sampleRate, rounded
			// down.
			int from = (int) ((long) i * sampleRate / RecordConfig.sampleRate) * channels;
			for (int c = 0; c < CHANNELS; c++) {
				// A mono source feeds both channels; past two channels only the first two are
				// used.
				int p = (from + Math.min(c, channels - 1)) * 2;
				out[i * FRAME_BYTES + c * 2] = pcm[p];
				out[i * FRAME_BYTES + c * 2 + 1] = pcm[p + 1];
			}
		}
		return out;
	}

	// ---- state read and written by FrameTask and YuvConvertTask ----

	public static SurfaceWindow getWindowSurface(TextureMovieEncoder e) {
		return e.windowSurface;
	}

	public static void setDrawingFrame(TextureMovieEncoder e, boolean drawing) {
		e.drawingFrame = drawing;
	}

	public static boolean isNoDelay(TextureMovieEncoder e) {
		return e.noDelay;
	}

	public static void prepareFrame(TextureMovieEncoder e) {
		RecordConfig.frameCounter++;
	}

	public static Handler getHandler(TextureMovieEncoder e) {
		return e.handler;
	}

	public static boolean isFaceCameraEnabled(TextureMovieEncoder e) {
		return e.faceCameraEnabled;
	}

	public static boolean isFaceCameraInitialized(TextureMovieEncoder e) {
		return e.faceCameraInitialized;
	}

	public static void setFaceCameraInitialized(TextureMovieEncoder e, boolean initialized) {
		e.faceCameraInitialized = initialized;
	}

	/**
	 * The face camera's display orientation.
	 */
	public static int getFaceCameraParam(TextureMovieEncoder e) {
		return e.controller.getFaceCameraState();
	}

	public static boolean hasCameraFrame(TextureMovieEncoder e) {
		return e.hasCameraFrame;
	}

	public static void setHasCameraFrame(TextureMovieEncoder e, boolean has) {
		e.hasCameraFrame = has;
	}

	public static void setCameraFrameDrawn(TextureMovieEncoder e, boolean drawn) {
		e.cameraFrameDrawn = drawn;
	}

	public static int[] getCameraPixels(TextureMovieEncoder e) {
		return e.cameraPixels;
	}

	public static void setCameraPixels(TextureMovieEncoder e, int[] pixels) {
		e.cameraPixels = pixels;
	}

	public static Bitmap getCameraBitmap(TextureMovieEncoder e) {
		return e.cameraBitmap;
	}

	public static void setCameraBitmap(TextureMovieEncoder e, Bitmap bitmap) {
		e.cameraBitmap = bitmap;
	}

	public static int getCameraWidth(TextureMovieEncoder e) {
		return e.cameraWidth;
	}

	public static void setCameraWidth(TextureMovieEncoder e, int width) {
		e.cameraWidth = width;
	}

	public static int getCameraHeight(TextureMovieEncoder e) {
		return e.cameraHeight;
	}

	public static void setCameraHeight(TextureMovieEncoder e, int height) {
		e.cameraHeight = height;
	}

	/**
	 * The face camera view's left on the screen.
	 */
	public static int getCameraLeft(TextureMovieEncoder e) {
		return e.cameraLeft;
	}

	public static void setCameraLeft(TextureMovieEncoder e, int left) {
		e.cameraLeft = left;
	}

	/**
	 * The face camera view's top on the screen.
	 */
	public static int getCameraTop(TextureMovieEncoder e) {
		return e.cameraTop;
	}

	public static void setCameraTop(TextureMovieEncoder e, int top) {
		e.cameraTop = top;
	}
}
