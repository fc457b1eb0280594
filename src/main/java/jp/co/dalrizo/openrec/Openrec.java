package jp.co.dalrizo.openrec;

import android.app.Activity;

import jp.co.dalrizo.openrec.util.RequestUtils.VideoType;
import unnamed.OpenRecController;
import unnamed.RecordConfig;

/**
 * Static entry points of the recording SDK. The game engine calls them through JNI, the SDK's
 * screens and services through reflection (those must stay static and must not be overloaded).
 * init creates the one controller that the other calls go to.
 */
public final class Openrec {
	/**
	 * Null until init; every instance call through it before init throws NullPointerException.
	 */
	private static OpenRecController sController;

	private Openrec() {
	}

	// ---- called by the engine ----

	/**
	 * configUrl is the base URL of the device list (it ends with '/').
	 */
	public static void init(Activity activity, String devKey, String privateDevKey,
			String s3AccessKey, String s3SecretKey, String configUrl, boolean debug) {
		RecordConfig.outputName = devKey;
		RecordConfig.outputPath = privateDevKey;
		RecordConfig.debugEnabled = debug;
		// The controller takes the S3 keys and the config URL as one array, in this order.
		sController = new OpenRecController(activity, new String[]{s3AccessKey, s3SecretKey, configUrl});
	}

	public static int getDeviceTier() {
		return sController.getDeviceTier();
	}

	/**
	 * Static on the controller, so it works before init.
	 */
	public static void setGameEngineVersion(String engineName, String version) {
		OpenRecController.setGameEngineVersion(engineName, version);
	}

	public static void showHomePage() {
		sController.showHomePage();
	}

	public static void showHomePageWithConditions(String conditionsJson) {
		sController.showHomePageWithConditions(conditionsJson);
	}

	public static void showVideoPage() {
		sController.showVideoPage();
	}

	public static void showPlayingRecView() {
		sController.showPlayingRecView();
	}

	public static void setCompositeMode(int mode) {
		sController.setCompositeMode(mode);
	}

	public static void setMicEnabled(boolean enabled) {
		sController.setMicEnabled(enabled);
	}

	public static void setCentered(boolean centered) {
		sController.setCentered(centered);
	}

	/**
	 * Starts a recording: the session files, the rec icon and the face camera or voice recorder;
	 * the recorder then starts the capture (startCaptureInternal).
	 */
	public static void configureRecording(boolean useAudioTrack, boolean faceCamera, int cameraPosition,
			boolean showRecIcon, int recIconPosition) {
		sController.configureRecording(useAudioTrack, faceCamera, cameraPosition, showRecIcon, recIconPosition);
	}

	public static void stopRecording() {
		sController.stopRec();
	}

	/**
	 * GL thread, before the game draws a frame (into the recording FBO).
	 */
	public static void beginFrame() {
		sController.beginFrame(0, 0);
	}

	/**
	 * GL thread, after the game drew a frame: shows it and hands it to the encoder.
	 */
	public static void endFrame() {
		// The frame is shown on the screen first, then queued to the encoder thread.
		sController.endFrame(0, 0, 0, 0);
		sController.recordFrame();
	}

	/**
	 * Game audio: 16-bit PCM at the given sample rate and channel count.
	 */
	public static void onAudioFrame(byte[] pcm, int sampleRate, int channels, long timestampUs) {
		sController.onAudioFrame(pcm, sampleRate, channels, timestampUs);
	}

	public static void setTitle(String title) {
		sController.setTitle(title);
	}

	public static void setNickname(String nickname) {
		sController.setNickname(nickname);
	}

	public static void setLevel(int level) {
		sController.setLevel(level);
	}

	public static void setScore(long score) {
		sController.setScore(score);
	}

	public static void setMeta(String key, String displayValue) {
		sController.setMeta(key, displayValue);
	}

	public static void setMetaWithValue(String key, String displayValue, int numericValue) {
		sController.setMetaWithValue(key, displayValue, numericValue);
	}

	public static void setMetaTags(String metaTags) {
		sController.setMetaTags(metaTags);
	}

	public static void setPlayerId(String playerId) {
		sController.setPlayerId(playerId);
	}

	public static void setPrivate(boolean privateMode) {
		sController.setPrivate(privateMode);
	}

	public static void setNicoKeys(String clientId, String clientSecret, String callbackUrl) {
		// The three niconico keys go to the controller as one array, in this order.
		sController.setNicoKeys(new String[]{clientId, clientSecret, callbackUrl});
	}

	public static void setUploadListener(VideoUploadProgressListener listener) {
		sController.setUploadListener(listener);
	}

	public static void retryUpload() {
		sController.retryUpload();
	}

	public static void dumpLogcat() {
		OpenRecController.dumpLogcat();
	}

	// ---- called by the SDK itself ----

	public static String getPhoneInfoPath() {
		// Named getPhoneInfoPath for its callers; it returns the controller's config path.
		return sController.getConfigPath();
	}

	public static void writeAudioSamples(int source, byte[] pcm, long timestampUs) {
		sController.writeAudio(source, pcm, timestampUs);
	}

	public static void startCaptureInternal() {
		sController.startPlaying();
	}

	public static void onUiShown() {
		sController.setRecxShown(true);
		// The controller is always updated; NativeInterface is skipped while
		// RecordConfig.recordingState is 3.
		if (RecordConfig.recordingState != 3) {
			NativeInterface.recxShown();
		}
	}

	public static void onUiHidden() {
		sController.setRecxShown(false);
		if (RecordConfig.recordingState != 3) {
			NativeInterface.recxHidden();
		}
	}

	public static void recxFaceCameraSettingShown() {
		sController.sendFaceCameraSettingShown();
		if (RecordConfig.recordingState != 3) {
			NativeInterface.recxFaceCameraSettingShown();
		}
	}

	public static void recxFaceCameraSettingHidden(String type) {
		sController.sendFaceCameraSettingHidden(type);
		if (RecordConfig.recordingState != 3) {
			// type must hold a decimal integer, or parseInt throws NumberFormatException after the
			// controller was already told.
			NativeInterface.recxFaceCameraSettingHidden(Integer.parseInt(type));
		}
	}

	public static void clearMetadata() {
		sController.clearMeta();
	}

	public static void onVideoWillUpload(String path, int type) {
		sController.notifyVideoWillUpload(path, toVideoType(type));
	}

	public static void onVideoUploadProgressed(String path, int type, float progress) {
		sController.notifyVideoUploadProgressed(path, toVideoType(type), progress);
	}

	public static void onVideoFinishedUploading(String path, int type, boolean succeeded) {
		sController.notifyVideoFinishedUploading(path, toVideoType(type), succeeded);
	}

	/**
	 * Package-private, unlike the other entry points.
	 */
	static void requestS3Keys() {
		OpenRecController.notifyObtainKeys();
	}

	/**
	 * Returns null when no VideoType has this int value, and the notify calls then get a null
	 * type.
	 */
	private static VideoType toVideoType(int value) {
		for (VideoType type : VideoType.values()) {
			if (type.getIntValue() == value) {
				return type;
			}
		}
		return null;
	}
}
