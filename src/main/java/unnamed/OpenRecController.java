/*
 * Controls game-screen recording: it gathers video metadata and settings, starts, pauses and stops
 * the TextureMovieEncoder, can capture the microphone on its own thread, and places a face-camera
 * view over the activity. UI screens and upload retries are reached by reflection through
 * invokeStatic, so a class or method that cannot be found turns the call into a no-op. initUnity
 * looks for the Unity player and sets RecordConfig.recordingState, which decides whether recording
 * and upload events go to UnitySendMessage or to NativeInterface. Device support is judged from a
 * JSON device list that ConfigDownloadTask fetches when the file is missing or was not fetched
 * today; filterDeviceList matches it against Build fields, orientation, SDK level and engine
 * version. Shared state lives in static RecordConfig fields and the db_openrec shared preferences,
 * where saveRecordingSession stores the start time that prepareExportPath turns into the export
 * file name.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dalrizo.openrec.Condition;
import jp.co.dalrizo.openrec.FaceCamera;
import jp.co.dalrizo.openrec.FileUtil;
import jp.co.dalrizo.openrec.NativeInterface;
import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.TextureMovieEncoder;
import jp.co.dalrizo.openrec.VideoUploadProgressListener;
import jp.co.dalrizo.openrec.util.RequestUtils.VideoType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OpenRecController
{
	/**
	 * Static, so it is shared by every controller. onAudioFrame clears it after the first frame
	 * that arrives while recording, and no code in this class sets it back to true.
	 */
	public static boolean firstAudioFrame = true;

	/**
	 * Set by showFaceCameraOverlay or showFaceCameraInContent. getFaceCameraState dereferences it,
	 * so it stays null until one of those has run.
	 */
	FaceCamera          faceCamera;
	FrameLayout         faceCameraContainer;
	Activity            activity;
	/**
	 * Created lazily by startAudioCapture and kept for reuse. stopRec only clears its recording
	 * flag and does not drop the instance.
	 */
	private AudioCapture audioCapture;

	private TextureMovieEncoder encoder;

	/**
	 * Shared EncoderSettings instance that receives the game audio sample rate and channel count.
	 */
	private EncoderSettings settings;

	private String     title     = "";
	private String     nickname  = "";
	/**
	 * Both score and level hold -1 until a setter runs, and that value is passed on as is.
	 */
	private long       score     = -1;
	private int        level     = -1;
	/**
	 * Stays null until setMeta or setMetaWithValue runs. showVideoPage sends a null here as an
	 * empty string.
	 */
	private JSONObject metaData  = null;
	private String     playerId  = "";
	private String     metaTags  = "";
	/**
	 * Indexes 0, 1 and 2 become the client id, client secret and callback URL bundle values in
	 * showVideoPage.
	 */
	private String[]   nicoKeys  = {"", "", ""};
	/**
	 * Both are resolved by initUnity and stay null when the Unity player class or its
	 * UnitySendMessage method is not found.
	 */
	private Class unityClass         = null;
	private Method unitySendMessage = null;

	/**
	 * Position indexes that toGravity turns into Gravity flags for the face camera and the record
	 * icon.
	 */
	private int         cameraPosition        = 0;
	private boolean     showRecIcon  = true;
	private int         recIconPosition      = 1;
	private VideoUploadProgressListener uploadListener       = null;
	private boolean     useFaceCamera    = false;
	private boolean     micEnabled       = false;
	/**
	 * When true, computeVerticalOffset and computeHorizontalOffset subtract half the screen size
	 * from their results.
	 */
	boolean     centered         = false;
	private boolean     privateMode      = false;
	/**
	 * The value 2 makes stopRec remove the view on the UI thread, makes saveRecordingSession pass
	 * rec mode 0 and start the face camera through EncoderRunnable, and lets startPlaying capture
	 * the microphone.
	 */
	int         compositeMode    = 1;
	/**
	 * Both zoom values are kept within [0, 2] by their setters, and an out-of-range value resets
	 * to 1.
	 */
	private float       zoomX            = 1.0f;
	private float       zoom             = 1.0f;

	/**
	 * 0 until getDeviceTier searches for GLES 3; it is then set to 1, or to 2 when the library is
	 * found under a lib64 directory.
	 */
	private int         glVersionMode       = 0;
	/**
	 * Cache for loadNativeLibrary: after the first load attempt, nativeLoaded is the answer for
	 * every later path that exists.
	 */
	private boolean     nativeLoadAttempted = false;
	private boolean     nativeLoaded        = false;

	/**
	 * args counts only when it has exactly three elements; any other length leaves the
	 * RecordConfig paths and URL prefix as they were. The third element is joined directly to
	 * "devices_list/...", so it needs its trailing separator.
	 */
	public OpenRecController(Activity activity, String[] args) {
		this.activity = activity;
		this.settings = EncoderSettings.getInstance();
		this.encoder  = new TextureMovieEncoder(activity, this);
		if (args != null && args.length == 3) {
			RecordConfig.tempDir   = args[0];
			RecordConfig.tempFile  = args[1];
			RecordConfig.deviceListUrlPrefix  = args[2] + "devices_list/white_black_list_android_";
		}
		// Runs before any event can be sent, so RecordConfig.recordingState already names the
		// callback path.
		initUnity();

		// The date is formatted with Locale.US so that its digits compare reliably with the stored
		// upload_version_date.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis()));
		PrefStore prefs = new PrefStore(this.activity);
		String versionDate = prefs.prefs.getString("upload_version_date", null);
		String configPath  = getConfigPath();
		// This derives the export path from the stored start time, and creates the directory that
		// the config is downloaded into.
		prepareExportPath();
		// Downloads when the config file is missing, when no download date is stored, or when that
		// date is not today. The date is written only after a successful download, so a failed
		// attempt is retried on the next construction.
		if (!new File(configPath).exists() || TextUtils.isEmpty(versionDate) || !versionDate.equals(today)) {
			ConfigDownloadTask task = new ConfigDownloadTask(prefs, today);
			String[] taskArgs = new String[2];
			// URL is the prefix plus the version returned by getVersion plus ".json", and the
			// destination is the same path getConfigPath gives.
			taskArgs[0] = RecordConfig.deviceListUrlPrefix + getVersion() + ".json";
			taskArgs[1] = configPath;
			task.execute(taskArgs);
		}
	}

	public final Activity getActivity() {
		return this.activity;
	}

	public final void setTitle(String title) {
		this.title = title;
		Logger.debug("meta info : " + title);
	}

	public final void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final void setScore(long score) {
		this.score = score;
	}

	/**
	 * Stores {displayValue, numericValue} under key. A second call with the same key replaces the
	 * earlier entry, including one made by setMeta.
	 */
	public final void setMetaWithValue(String key, String displayValue, int numericValue) {
		try {
			JSONObject v = new JSONObject();
			v.put("displayValue", displayValue);
			v.put("numericValue", numericValue);
			if (this.metaData == null) {
				this.metaData = new JSONObject();
			}
			this.metaData.put(key, v);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as setMetaWithValue but without numericValue. The JSON object is created on first use.
	 */
	public final void setMeta(String key, String displayValue) {
		try {
			JSONObject v = new JSONObject();
			v.put("displayValue", displayValue);
			if (this.metaData == null) {
				this.metaData = new JSONObject();
			}
			this.metaData.put(key, v);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final void clearMeta() {
		this.metaData = null;
	}

	public final void setPlayerId(String playerId) {
		this.playerId = playerId;
	}

	public final void setPrivate(boolean privateMode) {
		this.privateMode = privateMode;
	}

	/**
	 * Hands the two RecordConfig values set by the constructor to RetryUploadService through
	 * reflection.
	 */
	public static void notifyObtainKeys() {
		invokeStatic("jp.co.dalrizo.openrec.service.RetryUploadService", "onObtainKeys",
				new Class[]{String.class, String.class},
				new Object[]{RecordConfig.tempDir, RecordConfig.tempFile});
	}

	/**
	 * State becomes 3 only when both the class and the method resolve. State becomes 2 only when
	 * the class is missing. A class without the method leaves the state unchanged.
	 */
	private void initUnity() {
		try {
			this.unityClass         = loadClass("com.unity3d.player.UnityPlayer");
			if (this.unityClass != null) {
				this.unitySendMessage = findMethod(this.unityClass, "UnitySendMessage",
						new Class[]{String.class, String.class, String.class});
				if (this.unitySendMessage != null) {
					// 3: running under Unity, callbacks go through UnitySendMessage
					RecordConfig.recordingState = 3;
				}
			} else {
				// 2: no Unity player, callbacks go through NativeInterface
				RecordConfig.recordingState = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless the Unity path was selected. Start and stop map to the two
	 * RecordController messages.
	 */
	void sendRecordingState(boolean recording) {
		if (RecordConfig.recordingState != 3) return;
		try {
			if (this.unitySendMessage != null) {
				this.unitySendMessage.invoke(this.unityClass, "RecordController",
						recording ? "RecxRecordingStarted" : "RecxRecordingStopped", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setRecxShown(boolean shown) {
		if (RecordConfig.recordingState != 3) return;
		try {
			if (this.unitySendMessage != null) {
				this.unitySendMessage.invoke(this.unityClass, "RecordController",
						shown ? "recxShown" : "recxHidden", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void sendFaceCameraSettingHidden(String message) {
		if (RecordConfig.recordingState != 3) return;
		try {
			if (this.unitySendMessage != null) {
				this.unitySendMessage.invoke(this.unityClass, "RecordController",
						"recxFaceCameraSettingHidden", message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void sendFaceCameraSettingShown() {
		if (RecordConfig.recordingState != 3) return;
		try {
			if (this.unitySendMessage != null) {
				this.unitySendMessage.invoke(this.unityClass, "RecordController",
						"recxFaceCameraSettingShown", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null array or one with fewer than three elements is ignored. Otherwise the caller's array
	 * itself is kept, not a copy.
	 */
	public final void setNicoKeys(String[] nicoKeyArray) {
		if (nicoKeyArray == null || nicoKeyArray.length < 3) return;
		this.nicoKeys = nicoKeyArray;
		// The middle key is masked in the log.
		Logger.debug("niconico key : " + this.nicoKeys[0] + ",***," + this.nicoKeys[2]);
	}

	/**
	 * Private mode sends RecordConfig.outputPath as dev_key, and public mode sends
	 * RecordConfig.outputName.
	 */
	public final void showHomePage() {
		String devKey = this.privateMode ? RecordConfig.outputPath : RecordConfig.outputName;
		Logger.debug("show home page : " + devKey);
		Bundle args = new Bundle();
		args.putString("dev_key", devKey);
		args.putString("nickname", this.nickname != null ? this.nickname : "");
		args.putString("player_id", this.playerId);
		args.putInt("level", this.level);
		args.putBoolean("private", this.privateMode);
		invokeStatic("jp.co.dalrizo.openrec.ui.HomeActivity", "showHomeView",
				new Class[]{Context.class, Bundle.class},
				new Object[]{this.activity, args});
	}

	/**
	 * initUnity runs again so the state reflects the current runtime. A forced retry happens only
	 * outside the Unity path.
	 */
	public final void retryUpload() {
		initUnity();
		if (RecordConfig.recordingState != 3) {
			uploadForceRetry();
		}
	}

	public final void uploadForceRetry() {
		invokeStatic("jp.co.dalrizo.openrec.service.RetryUploadService", "uploadForceRetry",
				new Class[]{Context.class},
				new Object[]{this.activity});
	}

	/**
	 * Passes the condition's toString result unchanged as the "conditions" bundle value.
	 */
	public final void showHomeWithCondition(Condition condition) {
		showHomePageWithConditions(condition.toString());
	}

	/**
	 * 1 means recording, 2 means microphone only, and 0 means neither. useFaceCamera takes
	 * precedence over micEnabled.
	 */
	private static int recordMode(boolean useFaceCamera, boolean micEnabled) {
		if (useFaceCamera) return 1;
		if (micEnabled) return 2;
		return 0;
	}

	/**
	 * Builds the same bundle as showHomePage plus the conditions string.
	 */
	public final void showHomePageWithConditions(String conditionsJson) {
		String devKey = this.privateMode ? RecordConfig.outputPath : RecordConfig.outputName;
		Logger.debug("show home page : " + devKey);
		Bundle args = new Bundle();
		args.putString("dev_key", devKey);
		args.putString("nickname", this.nickname != null ? this.nickname : "");
		args.putString("player_id", this.playerId);
		args.putInt("level", this.level);
		args.putString("conditions", conditionsJson);
		args.putBoolean("private", this.privateMode);
		invokeStatic("jp.co.dalrizo.openrec.ui.HomeActivity", "showHomeView",
				new Class[]{Context.class, Bundle.class},
				new Object[]{this.activity, args});
	}

	/**
	 * Gathers every recording setting and all metadata into one bundle for the post-video screen.
	 * Each nullable string is replaced with "" before it goes in.
	 */
	public final void showVideoPage() {
		String devKey = this.privateMode ? RecordConfig.outputPath : RecordConfig.outputName;
		Logger.debug("show video page : " + devKey + ", " + RecordConfig.tempDir   + " , "
				+ "***" + " , " + this.nicoKeys[0] + " , "
				+ "***" + " , " + this.nicoKeys[2] + " , "
				+ this.title     + ", metatags: " + this.metaTags);
		Bundle args = new Bundle();
		args.putString("dev_key",           devKey           == null ? "" : devKey);
		args.putString("s3_access_key",     RecordConfig.tempDir    == null ? "" : RecordConfig.tempDir);
		args.putString("s3_secret_key",     RecordConfig.tempFile   == null ? "" : RecordConfig.tempFile);
		args.putString("nico_client_id",    this.nicoKeys[0] == null ? "" : this.nicoKeys[0]);
		args.putString("nico_client_secret",this.nicoKeys[1] == null ? "" : this.nicoKeys[1]);
		args.putString("nico_callback_url", this.nicoKeys[2] == null ? "" : this.nicoKeys[2]);
		args.putString("title",             this.title       == null ? "" : this.title);
		args.putString("nickname",          this.nickname    == null ? "" : this.nickname);
		args.putString("metaTags",          this.metaTags    == null ? "" : this.metaTags);
		args.putString("player_id",         this.playerId);
		args.putLong("score",               this.score);
		args.putInt("level",                this.level);
		args.putString("meta_data",         this.metaData    == null ? "" : this.metaData.toString());
		args.putBoolean("private",          this.privateMode);
		args.putInt("composite_mode",       this.compositeMode);
		// Example: useFaceCamera false with micEnabled true gives rec_mode 2.
		args.putInt("rec_mode",             recordMode(this.useFaceCamera, this.micEnabled));
		invokeStatic("jp.co.dalrizo.openrec.ui.PostVideoActivity", "showPostVideoView",
				new Class[]{Context.class, Bundle.class},
				new Object[]{this.activity, args});
	}

	/**
	 * Returns null when ExternalCall or its getVersion method is missing or the invoke fails. A
	 * non-String result makes the cast throw ClassCastException.
	 */
	public final String getVersion() {
		Object version = null;
		Class cls = loadClass("jp.co.dalrizo.openrec.util.ExternalCall");
		Method m = cls != null ? findMethod(cls, "getVersion", new Class[]{Context.class}) : null;
		if (m != null) {
			try {
				version = m.invoke(cls, this.activity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (String) version;
	}

	/**
	 * Uses the same per-package directory, named by the package name's hashCode, that
	 * prepareExportPath creates.
	 */
	public final String getConfigPath() {
		return Environment.getExternalStorageDirectory() + "/openrec/"
				+ this.activity.getPackageName().hashCode()
				+ File.separator + "white_black_list_android.json";
	}

	/**
	 * Returns 0 for devices that are not supported, 1 for white-listed devices and 2 for the rest.
	 * A "specific" entry containing "oldprocess" skips the GLES 3 check. Example: no specific
	 * entry, libGLESv3 found under /system/lib64, no black-list match and a white-list match give
	 * glVersionMode 2 and a result of 1.
	 */
	public final int getDeviceTier() {
		ArrayList specificList = filterDeviceList(this.activity, "specific list");
		boolean hasGlEs3 = true;
		if (specificList.size() > 0) {
			for (int i = 0; i < specificList.size(); i++) {
				// The "specific" value is split on "|" so one entry can carry several flags.
				String[] parts = optString((JSONObject) specificList.get(i), "specific").split("\\|", 0);
				for (String part : parts) {
					if (part.equals("oldprocess")) {
						hasGlEs3 = false;
						break;
					}
				}
			}
		}
		if (hasGlEs3) {
			float glVersion;
			this.glVersionMode = 1;
			// The paths are tried in order, but loadNativeLibrary loads only once. After the first
			// path that exists, every later existing path returns that first result.
			if (loadNativeLibrary("/system/lib/libGLESv3.so")) {
				glVersion = 3.0f;
			} else if (loadNativeLibrary("/system/lib64/libGLESv3.so")) {
				glVersion = 3.0f;
				this.glVersionMode = 2;
			} else if (loadNativeLibrary("/vendor/lib/egl/libGLESv3.so")) {
				glVersion = 3.0f;
			} else if (loadNativeLibrary("/vendor/lib64/egl/libGLESv3.so")) {
				glVersion = 3.0f;
				this.glVersionMode = 2;
			} else if (loadNativeLibrary("/system/lib/egl/libGLESv3.so")) {
				glVersion = 3.0f;
			} else if (loadNativeLibrary("/system/lib64/egl/libGLESv3.so")) {
				glVersion = 3.0f;
				this.glVersionMode = 2;
			} else {
				glVersion = 2.0f;
			}
			// A device that passes the GL check can still be refused by the black list below.
			if (glVersion < 3.0d) {
				return 0;
			}
		}
		// The black list is checked before the white list, so a device on both gets 0.
		if (filterDeviceList(this.activity, "black list").size() > 0) {
			return 0;
		}
		return filterDeviceList(this.activity, "white list").size() > 0 ? 1 : 2;
	}

	/**
	 * A null or empty name, or any lookup failure, gives null instead of an exception.
	 */
	private static Class loadClass(String name) {
		if (name == null || name.length() <= 0) return null;
		try {
			return Class.forName(name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only public methods are found, and a missing method is printed and returned as null.
	 */
	private static Method findMethod(Class cls, String name, Class[] paramTypes) {
		if (cls == null || name == null || name.length() <= 0) return null;
		try {
			return cls.getMethod(name, paramTypes);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Invokes a static method with a null-safe lookup. Failures at any step are swallowed, so
	 * callers get no sign that nothing happened.
	 */
	private static void invokeStatic(String className, String methodName,
	                                  Class[] paramTypes, Object[] args) {
		Class cls = loadClass(className);
		if (cls == null) return;
		Method m = findMethod(cls, methodName, paramTypes);
		if (m == null) return;
		try {
			m.invoke(cls, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean isRecording() {
		return this.encoder.isRecording();
	}

	public final boolean isPaused() {
		return this.encoder.isPaused();
	}

	public final void resumeRecording() {
		this.encoder.resume();
	}

	/**
	 * source -1 is what onAudioFrame passes for game audio.
	 */
	public final void writeAudio(int source, byte[] pcm, long timestampUs) {
		this.encoder.writeAudio(source, pcm, timestampUs);
	}

	public final void setGameAudioSampleRate(int sampleRate) {
		this.settings.setSampleRate(sampleRate);
	}

	public final void setGameAudioChannelCount(int channelCount) {
		this.settings.setChannelCount(channelCount);
	}

	public final void pauseRecording() {
		this.encoder.pause();
	}

	/**
	 * The audio thread's flag is cleared before the encoder stops, so the capture loop can end. In
	 * composite mode 2 the view is removed on the UI thread, because views may be changed only
	 * there.
	 */
	public final void stopRec() {
		if (this.audioCapture != null) {
			this.audioCapture.recording = false;
		}
		this.encoder.stopRecording(new RecordingStopListener(this));
		if (this.compositeMode == 2) {
			ViewRemover r = new ViewRemover(this);
			this.activity.runOnUiThread(r);
		}
		invokeStatic("jp.co.dalrizo.openrec.ui.PlayingRecFragment", "stopRec",
				new Class[]{Activity.class}, new Object[]{this.activity});
	}

	public final void releaseEncoder() {
		this.encoder.quit();
	}

	/**
	 * Both frame hooks ignore their arguments and forward to the static encoder calls.
	 */
	public final void beginFrame(int width, int height) {
		TextureMovieEncoder.beginFrame();
	}

	public final void endFrame(int width, int height, int frameCount, int level) {
		TextureMovieEncoder.endFrame();
	}

	/**
	 * The start event goes out before the encoder starts: UnitySendMessage under Unity,
	 * NativeInterface otherwise.
	 */
	void startRecording(boolean faceCam, boolean faceCamMode) {
		if (RecordConfig.recordingState == 3) {
			sendRecordingState(true);
		} else {
			NativeInterface.recxRecordingStarted();
		}
		this.encoder.startRecording(faceCamMode);
	}

	public final void recordFrame() {
		this.encoder.recordFrame();
	}

	public final void setMicEnabled(boolean micEnabled) {
		this.micEnabled = micEnabled;
	}

	public final void setRecordingFlags(boolean useFaceCamera, int cameraPosition) {
		this.useFaceCamera = useFaceCamera;
		this.cameraPosition    = cameraPosition;
	}

	public final void setPlaybackMode(boolean showRecIcon, int recIconPosition) {
		this.showRecIcon = showRecIcon;
		this.recIconPosition          = recIconPosition;
	}

	public final void setCentered(boolean centered) {
		this.centered = centered;
	}

	/**
	 * The first audio frame received while recording only sets the game audio's sample rate and
	 * channel count. Every other frame is passed to writeAudio as the game's (-1), at timestamp 0.
	 */
	public final void onAudioFrame(byte[] pcm, int sampleRate, int channels, long timestampUs) {
		// Frames that arrive before recording starts are not treated as the first frame; they go
		// straight to writeAudio.
		if (this.encoder.isRecording() && firstAudioFrame) {
			setGameAudioSampleRate(sampleRate);
			setGameAudioChannelCount(channels);
			firstAudioFrame = false;
		} else {
			this.writeAudio(-1, pcm, 0L);
		}
	}

	/**
	 * Deletes the previous session's export file and its face-camera files, stores a new start
	 * time and the modes, then tells PlayingRecFragment to start through reflection.
	 */
	public final void saveRecordingSession() {
		String oldPath = this.activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE)
				.getString("openrec_record_path", null);
		if (oldPath != null) {
			File f = new File(oldPath);
			if (f.exists()) {
				f.delete();
			}
		}
		// Reads the same key again. The file is gone, but the stored path is still used below to
		// derive the face-camera file names.
		String path = this.activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE)
				.getString("openrec_record_path", null);
		// Example: "X_export.mp4" becomes "X_playing_facecam.mp4" and "X_playing_facecam-0.mp4".
		Pattern p = Pattern.compile("_export.mp4");
		if (path != null) {
			Matcher m = p.matcher(path);
			File f = new File(m.replaceFirst("_playing_facecam.mp4"));
			if (f.exists()) f.delete();
			f = new File(m.replaceFirst("_playing_facecam-0.mp4"));
			if (f.exists()) f.delete();
		}
		SharedPreferences prefs = this.activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
				.format(new Date(System.currentTimeMillis()));
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the start time is stored before prepareExportPath next
		// reads it.
		editor.putString("openrec_record_start_time", timestamp);
		editor.commit();
		editor = this.activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE).edit();
		editor.putInt("composite_mode", this.compositeMode);
		editor.putInt("rec_mode", recordMode(this.useFaceCamera, this.micEnabled));
		editor.commit();
		int recMode;
		// In composite mode 2 the fragment gets rec mode 0, and the face camera, when enabled, is
		// started through EncoderRunnable on the UI thread.
		if (this.compositeMode == 2) {
			recMode = 0;
			if (this.useFaceCamera) {
				EncoderRunnable r = new EncoderRunnable(this, this.encoder, this.cameraPosition);
				this.activity.runOnUiThread(r);
			}
		} else {
			recMode = recordMode(this.useFaceCamera, this.micEnabled);
		}
		invokeStatic("jp.co.dalrizo.openrec.ui.PlayingRecFragment", "startRec",
				new Class[]{Activity.class, int.class, int.class, boolean.class, int.class, boolean.class},
				new Object[]{this.activity, recMode, toGravity(this.cameraPosition),
						this.showRecIcon, toGravity(this.recIconPosition), this.centered});
	}

	/**
	 * When useFaceCamera is set, starting is handed to the UI thread and the audio path below is
	 * skipped.
	 */
	public final void startPlaying() {
		// startRecording and audio capture are not reached on this path.
		if (this.useFaceCamera) {
			this.activity.runOnUiThread(new FinishRunnable(this));
			return;
		}
		startRecording(RecordConfig.useDefaultSettings, false);
		// Microphone capture runs here only in composite mode 2 with the mic enabled.
		// RecordConfig.stopping is set first.
		if (this.micEnabled && this.compositeMode == 2) {
			RecordConfig.stopping = true;
			startAudioCapture();
		}
	}

	/**
	 * The AudioRecord is built once with stereo 16-bit PCM and the minimum buffer size for the
	 * chosen rate, then reused. Each call sets the recording flag and starts a new reading thread.
	 */
	final void startAudioCapture() {
		if (this.audioCapture == null) {
			this.audioCapture = new AudioCapture();
		}
		AudioCapture ac = this.audioCapture;
		if (ac.audioRecord == null) {
			// A paused RecordConfig forces 44100 Hz; otherwise RecordConfig.sampleRate is used.
			if (RecordConfig.paused) {
				ac.sampleRate = 44100;
			} else {
				ac.sampleRate = RecordConfig.sampleRate;
			}
			ac.bufferSize = AudioRecord.getMinBufferSize(
					ac.sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			ac.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, ac.sampleRate, AudioFormat.CHANNEL_IN_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, ac.bufferSize);
			ac.buffer = new byte[ac.bufferSize];
		}
		ac.recording = true;
		new Thread(new AudioRecordRunnable(ac)).start();
	}

	/**
	 * Stores the recording flags and then runs saveRecordingSession at once, which deletes the
	 * previous files and records a new start time.
	 */
	public final void configureRecording(boolean useDefaultSettings, boolean useFaceCamera,
	                                      int cameraPosition, boolean showRecIcon,
	                                      int recIconPosition) {
		RecordConfig.useDefaultSettings = useDefaultSettings;
		this.useFaceCamera = useFaceCamera;
		this.cameraPosition    = cameraPosition;
		this.showRecIcon = showRecIcon;
		this.recIconPosition  = recIconPosition;
		saveRecordingSession();
	}

	public final void showPlayingRecView() {
		invokeStatic("jp.co.dalrizo.openrec.ui.PlayingRecFragment", "showPlayingRecView",
				new Class[]{Activity.class, DialogInterface.OnDismissListener.class},
				new Object[]{this.activity, null});
	}

	// Maps a position index to android.view.Gravity flags (default TOP|LEFT)
	static int toGravity(int hand) {
		switch (hand) {
			case 1:  return Gravity.TOP | Gravity.RIGHT;
			case 2:  return Gravity.BOTTOM | Gravity.LEFT;
			case 3:  return Gravity.BOTTOM | Gravity.RIGHT;
			case 4:  return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			case 5:  return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			case 6:  return Gravity.CENTER_VERTICAL | Gravity.LEFT;
			case 7:  return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			default: return Gravity.TOP | Gravity.LEFT;
		}
	}

	public final void setMetaTags(String metaTags) {
		this.metaTags = metaTags;
	}

	/**
	 * Runs "logcat -d -v time", which dumps the current log and exits, and writes each line to a
	 * UTF-8 file under /openrec/logs/ named by the current Asia/Tokyo time.
	 */
	public static void dumpLogcat() {
		FileOutputStream fos = null;
		try {
			ArrayList args = new ArrayList();
			args.add("logcat");
			args.add("-d");
			args.add("-v");
			args.add("time");
			Process process = Runtime.getRuntime().exec(
					(String[]) args.toArray(new String[args.size()]));
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), 1024);
			File sdcard = Environment.getExternalStorageDirectory();
			File dir = new File(sdcard.getAbsolutePath() + "/openrec/logs/");
			// mkdir creates only the last directory level, so the parent must already exist.
			dir.mkdir();
			Time now = new Time("Asia/Tokyo");
			now.setToNow();
			// Time.month is zero-based, hence the +1.
			String filename = "log_" + now.year + "_" + (now.month + 1) + "_"
					+ now.monthDay + "_" + now.hour + "_" + now.minute
					+ "_" + now.second + ".txt";
			File logFile = new File(dir, filename);
			fos = new FileOutputStream(logFile);
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(fos, "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					writer.write(line);
					writer.newLine();
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// failures before the log file is open are silent
			if (fos != null) {
				e.printStackTrace();
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
					// close failures are ignored
				}
			}
		}
	}

	/**
	 * A path that does not exist returns false without using the cache. Only the first existing
	 * path is passed to System.load, and UnsatisfiedLinkError is treated as a failed load.
	 */
	private boolean loadNativeLibrary(String path) {
		if (!new File(path).exists()) return false;
		if (this.nativeLoadAttempted) return this.nativeLoaded;
		this.nativeLoadAttempted = true;
		try {
			System.load(path);
			this.nativeLoaded = true;
			return true;
		} catch (UnsatisfiedLinkError e) {
			this.nativeLoaded = false;
			return false;
		}
	}

	public final void setUploadListener(VideoUploadProgressListener listener) {
		this.uploadListener = listener;
	}

	/**
	 * The Java listener is told first. Then Unity gets "path;type", or NativeInterface gets the
	 * same values as arguments.
	 */
	public final void notifyVideoWillUpload(String path, VideoType type) {
		if (this.uploadListener != null) {
			this.uploadListener.onVideoWillUpload(path, type);
		}
		if (RecordConfig.recordingState == 3) {
			if (RecordConfig.recordingState != 3) return;
			try {
				if (this.unitySendMessage != null) {
					this.unitySendMessage.invoke(this.unityClass, "RecordController",
							"videoWillUpload", String.format("%s;%s", path, String.valueOf(type.getIntValue())));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			NativeInterface.videoWillUpload(path, type.getIntValue());
		}
	}

	/**
	 * Unity message format is "path;type;progress". Example: path a.mp4, type value 1 and progress
	 * 0.5 give "a.mp4;1;0.5".
	 */
	public final void notifyVideoUploadProgressed(String path, VideoType type, float progress) {
		if (this.uploadListener != null) {
			this.uploadListener.onVideoUploadProgressed(path, type, progress);
		}
		if (RecordConfig.recordingState == 3) {
			if (RecordConfig.recordingState != 3) return;
			try {
				if (this.unitySendMessage != null) {
					this.unitySendMessage.invoke(this.unityClass, "RecordController",
							"videoUploadProgressed",
							String.format("%s;%s;%s", path, String.valueOf(type.getIntValue()), Float.toString(progress)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			NativeInterface.videoUploadProgressed(path, type.getIntValue(), progress);
		}
	}

	/**
	 * succeeded is sent to Unity as 1 or 0 in the third field.
	 */
	public final void notifyVideoFinishedUploading(String path, VideoType type, boolean succeeded) {
		if (this.uploadListener != null) {
			this.uploadListener.onVideoFinishedUploading(path, type, succeeded);
		}
		if (RecordConfig.recordingState == 3) {
			if (RecordConfig.recordingState != 3) return;
			try {
				if (this.unitySendMessage != null) {
					this.unitySendMessage.invoke(this.unityClass, "RecordController",
							"videoFinishedUploading",
							String.format("%s;%s;%s", path, String.valueOf(type.getIntValue()), String.valueOf(succeeded ? 1 : 0)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			NativeInterface.videoFinishedUploading(path, type.getIntValue(), succeeded);
		}
	}

	/**
	 * Builds <external storage>/openrec/<package hash>/<start time>_export.mp4, creating the
	 * directory when needed, and stores the path under openrec_record_path. When no start time is
	 * stored yet, the name becomes "null_export.mp4".
	 */
	public final String prepareExportPath() {
		SharedPreferences prefs = this.activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
		prefs.getString("openrec_record_path", null);
		File sdcard = Environment.getExternalStorageDirectory();
		File dir = new File(sdcard + "/openrec/" + this.activity.getPackageName().hashCode());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String path = dir + File.separator
				+ this.activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE)
				.getString("openrec_record_start_time", null) + "_export.mp4";
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("openrec_record_path", path);
		editor.commit();
		return path;
	}

	/**
	 * Throws NullPointerException when no face camera has been shown.
	 */
	public final int getFaceCameraState() {
		return this.faceCamera.getDisplayOrientation();
	}

	// Face camera in a system overlay window (TYPE_PHONE)
	void showFaceCameraOverlay(TextureMovieEncoder callback, int gravity) {
		try {
			WindowManager windowManager = this.activity.getWindowManager();
			// The window wraps its content and is translucent. Its x and y are offsets from the
			// centre because the gravity is CENTER.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
			DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();
			// Square side length from FaceCamera, used for the offsets of both placement methods.
			int size = (int) FaceCamera.getQuarterShortSide(this.activity);
			int top = computeVerticalOffset(this.activity, gravity, size);
			int left = computeHorizontalOffset(this.activity, gravity, size);
			params.y = top;
			params.x = left;
			params.gravity = Gravity.CENTER;
			this.faceCameraContainer = new FrameLayout(this.activity);
			// A padding of about one dp over a white background draws a thin border around the
			// preview.
			int border = (int) (dm.density * 1.0f);
			this.faceCameraContainer.setPadding(border, border, border, border);
			int color = this.activity.getResources().getColor(android.R.color.white);
			this.faceCameraContainer.setBackgroundColor(color);
			// The container is added to the window before FaceCamera.create receives it.
			windowManager.addView(this.faceCameraContainer, params);
			this.faceCamera = FaceCamera.create(this.faceCameraContainer, this.activity, true);
			this.faceCamera.setOnFaceCameraCallback(callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Face camera as a full-screen layer over the activity content
	void showFaceCameraInContent(TextureMovieEncoder callback, int gravity) {
		try {
			DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();
			int size = (int) FaceCamera.getQuarterShortSide(this.activity);
			int top = computeVerticalOffset(this.activity, gravity, size);
			int left = computeHorizontalOffset(this.activity, gravity, size);
			int border = (int) (dm.density * 1.0f);
			this.faceCameraContainer = new FrameLayout(this.activity);
			FrameLayout frame = new FrameLayout(this.activity);
			frame.setPadding(border, border, border, border);
			frame.setBackgroundColor(this.activity.getResources().getColor(android.R.color.white));
			// The size and the offsets come from the same side length that the overlay uses.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size + border, border + size);
			params.topMargin = top;
			params.leftMargin = left;
			this.faceCamera = FaceCamera.create(frame, this.activity, false);
			this.faceCamera.setOnFaceCameraCallback(callback);
			this.faceCameraContainer.addView(frame, params);
			this.faceCameraContainer.setBackgroundColor(Color.TRANSPARENT);
			((FrameLayout) this.activity.findViewById(android.R.id.content))
					.addView(this.faceCameraContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to 10 dp from the top. Example: density 2, heightPixels 1920, view 480 and BOTTOM
	 * give 1920 − 20 − 480 = 1420; with centered set this becomes 1420 − 960 = 460, an offset from
	 * the middle as the overlay's CENTER gravity expects.
	 */
	private int computeVerticalOffset(Context context, int gravity, int viewHeight) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int offset = (int) (dm.density * 10.0f);
		// The mask keeps the vertical gravity bits, so TOP|RIGHT is tested only as TOP here.
		if ((gravity & 0xf0) == Gravity.BOTTOM) {
			offset = dm.heightPixels - offset - viewHeight;
		} else if ((gravity & 0xf0) == Gravity.CENTER_VERTICAL) {
			offset = (dm.heightPixels - viewHeight) / 2;
		}
		if (this.centered) {
			offset -= dm.heightPixels / 2;
		}
		return offset;
	}

	/**
	 * Mirrors computeVerticalOffset on the horizontal axis with widthPixels, defaulting to 10 dp
	 * from the left.
	 */
	final int computeHorizontalOffset(Context context, int gravity, int viewWidth) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int offset = (int) (dm.density * 10.0f);
		// The mask keeps the horizontal bits. Example: TOP|RIGHT masks to RIGHT.
		if ((gravity & 0xf) == Gravity.RIGHT) {
			offset = dm.widthPixels - offset - viewWidth;
		} else if ((gravity & 0xf) == Gravity.CENTER_HORIZONTAL) {
			offset = (dm.widthPixels - viewWidth) / 2;
		}
		if (this.centered) {
			offset -= dm.widthPixels / 2;
		}
		return offset;
	}

	/**
	 * A missing key, or any other getString failure, gives null, which matches() treats as a
	 * wildcard.
	 */
	private static String optString(JSONObject json, String key) {
		try {
			return json.getString(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A missing key or a value that does not parse as an integer gives defaultValue.
	 */
	private static int optInt(JSONObject json, String key, int defaultValue) {
		try {
			String val = json.getString(key);
			return val != "*" ? Integer.valueOf(val) : defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * A null or "*" pattern matches any value, and otherwise the match is exact and
	 * case-sensitive.
	 */
	private static boolean matches(String value, String pattern) {
		return pattern == null || pattern.equals("*") || value.equals(pattern);
	}

	/**
	 * Returns the entries of the named JSON array whose brand, device, model, orientation, SDK
	 * range and engine filter all fit this device. An empty list means the file is missing or no
	 * entry matches.
	 */
	public static ArrayList filterDeviceList(Activity context, String listName) {
		String orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? "landscape" : "portrait";
		// When the phone info file is missing, ExternalCall copies one there through reflection
		// before it is read.
		String phoneInfoPath = Openrec.getPhoneInfoPath();
		if (!new File(phoneInfoPath).exists()) {
			Class cls = loadClass("jp.co.dalrizo.openrec.util.ExternalCall");
			Method m = cls != null ? findMethod(cls, "copyPhoneInfosToSdcard",
					new Class[]{Context.class, String.class}) : null;
			if (m != null) {
				try {
					m.invoke(cls, context, phoneInfoPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		ArrayList result = new ArrayList();
		// Still missing after the copy attempt, so no entry matches.
		if (!new File(phoneInfoPath).exists()) return result;
		try {
			String content = FileUtil.readFile(phoneInfoPath, "utf-8");
			JSONArray list = new JSONObject(content).getJSONArray(listName);
			for (int i = 0; i < list.length(); i++) {
				JSONObject entry = list.getJSONObject(i);
				if (!matches(Build.BRAND,  optString(entry, "brand")))  continue;
				if (!matches(Build.DEVICE, optString(entry, "device"))) continue;
				if (!matches(Build.MODEL,  optString(entry, "model")))  continue;
				if (!matches(orientation,  optString(entry, "orientation"))) continue;
				// The defaults of -999 and 999 leave the SDK range open when a bound is missing or
				// is not a number.
				if (Build.VERSION.SDK_INT < optInt(entry, "min version", -999)) continue;
				if (Build.VERSION.SDK_INT > optInt(entry, "maxVersion",  999))  continue;
				boolean passes = true;
				try {
					JSONObject engine = entry.getJSONObject("game engine");
					if (engine != null) {
						// An entry without "game engine" throws inside the try, so passes stays
						// true. Of less, more and equal, only the first one present is checked
						// against RecordConfig.gameEngineVersion.
						passes = matches(RecordConfig.gameEngineName, optString(engine, "name"));
						if (passes) {
							String less  = optString(engine, "less");
							String more  = optString(engine, "more");
							String equal = optString(engine, "equal");
							if (less != null) {
								passes = RecordConfig.gameEngineVersion < Float.valueOf(less);
							} else if (more != null) {
								passes = RecordConfig.gameEngineVersion > Float.valueOf(more);
							} else if (equal != null) {
								passes = RecordConfig.gameEngineVersion == Float.valueOf(equal);
							}
						}
					}
				} catch (Exception ignored) {
					// a missing or malformed engine entry does not exclude the device
				}
				if (passes) {
					result.add(entry);
				}
			}
		} catch (Exception e) {
			// A read or parse failure is logged, and the entries matched so far are returned.
			Log.d("InnerController", e.getMessage());
		}
		return result;
	}

	public final void setCompositeMode(int mode) {
		this.compositeMode = mode;
	}

	/**
	 * Values below 0 or above 2 reset zoom to 1.
	 */
	public final void setZoom(float zoom) {
		if (zoom < 0.0f || zoom > 2.0f) {
			this.zoom = 1.0f;
		} else {
			this.zoom = zoom;
		}
	}

	public final float getZoom() {
		return this.zoom;
	}

	public final void setZoomX(float zoomX) {
		if (zoomX < 0.0f || zoomX > 2.0f) {
			this.zoomX = 1.0f;
		} else {
			this.zoomX = zoomX;
		}
	}

	public final float getZoomX() {
		return this.zoomX;
	}

	/**
	 * Keeps only major.minor as a float: "5.6.3" gives 5.6, and "2018" gives 2018.0.
	 * filterDeviceList compares this value with the less, more and equal entries.
	 */
	public static void setGameEngineVersion(String engineName, String versionString) {
		RecordConfig.gameEngineName = engineName;
		float scale = 1.0f;
		String[] parts = versionString.split("\\.", 0);
		if (parts.length == 1) {
			scale = Float.valueOf(parts[0]);
		} else if (parts.length > 1) {
			scale = Float.valueOf(parts[0] + "." + parts[1]);
		}
		RecordConfig.gameEngineVersion = scale;
	}

	/**
	 * Fetches the device list in the background and records the download date on the main thread
	 * once it succeeds.
	 */
	final class ConfigDownloadTask extends AsyncTask<String, Void, Boolean> {
		private String    versionDate;
		private PrefStore prefStore;

		public ConfigDownloadTask(PrefStore prefStore, String versionDate) {
			this.versionDate = versionDate;
			this.prefStore   = prefStore;
		}

		@Override
		protected final Boolean doInBackground(String... args) {
			// args[0] is the URL and args[1] the destination path, as built in the constructor.
			return downloadFile(args[0], args[1]);
		}

		@Override
		protected final void onPostExecute(Boolean downloaded) {
			super.onPostExecute(downloaded);
			// Only a successful download stamps the date, so a failed one is tried again later.
			if (downloaded) {
				PrefStore store = this.prefStore;
				String date = this.versionDate;
				SharedPreferences.Editor editor = store.prefs.edit();
				editor.putString("upload_version_date", date);
				editor.commit();
			}
		}

		/**
		 * Copies the response body in 1 KB chunks. The result is true once the copy finishes, even
		 * if closing fails; any exception before that, including an HTTP error status that makes
		 * getInputStream throw, gives false.
		 */
		private boolean downloadFile(String urlString, String destPath) {
			InputStream  in  = null;
			FileOutputStream out = null;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
				conn.connect();
				in  = conn.getInputStream();
				out = new FileOutputStream(destPath);
				byte[] buf = new byte[1024];
				for (int n = in.read(buf); n != -1; n = in.read(buf)) {
					out.write(buf, 0, n);
				}
				try {
					if (in != null) in.close();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e2) {
					e2.printStackTrace();
					return false;
				}
				return false;
			}
		}
	}
}
