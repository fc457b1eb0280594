/*
 * Drives the SDK's public Openrec calls the way a game engine would, then checks what they leave
 * behind: requests seen by host.ApiServer, strings collected in host.Engine.calls, and
 * preferences, files and started intents. Before each test, setUp clears the shared Engine.calls
 * list, starts a fresh server and builds a plain Activity as the game, and most tests then call
 * init with that activity. Where the SDK works off the test thread, the tests poll with short real
 * sleeps and a 10-second deadline, idling Robolectric's main looper or advancing its clock so
 * posted work and timestamps move on.
 */
package jp.co.dalrizo.openrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.service.RetryUploadService;
import jp.co.dalrizo.openrec.service.RetryUploadServieProc;
import jp.co.dalrizo.openrec.ui.HomeActivity;
import jp.co.dalrizo.openrec.ui.PostVideoActivity;
import jp.co.dalrizo.openrec.util.RequestUtils;
import jp.co.dalrizo.openrec.util.RequestUtils.VideoType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;

import host.ApiServer;
import host.Engine;
import host.ShadowNativeInterface;

/**
 * The SDK's jobs driven through Openrec as the engine calls it, against host.ApiServer and the
 * engine stand-in (host.ShadowNativeInterface).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenrecTest {
	private ApiServer server;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		// Engine.calls is static and outlives each test, so it is emptied first, since tests
		// compare it to exact lists.
		Engine.calls.clear();
		server = ApiServer.start();
		game = Robolectric.setupActivity(Activity.class);
	}

	private void init() {
		// Relies on the activity setUp built, so it must run after setUp.
		Openrec.init(game, "dev", "private-dev", "s3-access", "s3-secret", ApiServer.HOST, false);
	}

	@Test
	public void deviceListIsFetchedDailyAndRatesTheDevice() throws Exception {
		// The specific list carries "oldprocess" after a bar, the black list is empty, and the
		// white list names this build's model with a minimum version of 21.
		server.deviceList = "{\"specific list\":[{\"specific\":\"x|oldprocess\"}],\"black list\":[],"
				+ "\"white list\":[{\"model\":\"" + Build.MODEL + "\",\"min version\":\"21\"}]}";
		// Counted before init so that the once-a-day check below is measured against requests made
		// earlier.
		int fetched = fetches();
		init();
		File list = new File(Openrec.getPhoneInfoPath());
		// the SDK's today, on Robolectric's clock
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ShadowSystem.currentTimeMillis()));
		long end = System.currentTimeMillis() + 10000;
		// The test takes the SDK storing today's date under upload_version_date as the sign that
		// the fetch is done; each round idles the main looper so that work posted there can run.
		while (!today.equals(game.getSharedPreferences("jp.co.dalrizo.openrec.system", 0).getString("upload_version_date", null))) {
			assertTrue("device list fetched", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The list file at getPhoneInfoPath must hold the server's body unchanged.
		assertEquals(server.deviceList, new String(Files.readAllBytes(list.toPath()), "UTF-8"));
		// A second init on the same day must add no new request.
		init();
		assertEquals("once a day", fetched + 1, fetches());

		// "oldprocess" skips the GLES 3 trial; the white list names this model
		assertEquals(1, Openrec.getDeviceTier());
		// The black list names this device's brand while the white list matches every model, and
		// the tier must come out as 0.
		write(list, "{\"specific list\":[{\"specific\":\"oldprocess\"}],\"black list\":[{\"brand\":\"" + Build.BRAND
				+ "\"}],\"white list\":[{\"model\":\"*\"}]}");
		assertEquals(0, Openrec.getDeviceTier());
		write(list, "{\"specific list\":[{\"specific\":\"oldprocess\"}],\"black list\":[],"
				+ "\"white list\":[{\"game engine\":{\"name\":\"cocos2d-x\",\"less\":\"3.0\"}}]}");
		// Each getDeviceTier call reflects the file as last written, and the engine version
		// decides the white-list match: 2.2.6, below the "less" bound of 3.0, gives 1, while 3.2.1
		// gives 2.
		Openrec.setGameEngineVersion("cocos2d-x", "2.2.6");
		assertEquals(1, Openrec.getDeviceTier());
		Openrec.setGameEngineVersion("cocos2d-x", "3.2.1");
		assertEquals(2, Openrec.getDeviceTier());
		// a malformed list reads as empty lists: the GLES 3 trial runs, and the host has no GLES 3
		write(list, "{\"specific list\":[{\"specific\":\"oldprocess\"}");
		assertEquals(0, Openrec.getDeviceTier());
	}

	@Test
	public void recModeDialogTellsTheEngine() throws Exception {
		init();
		Openrec.showPlayingRecView();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) game.getFragmentManager().findFragmentByTag("rec_dialog");
		assertEquals(Arrays.asList("recxFaceCameraSettingShown"), Engine.calls);
		View view = dialog.getView();
		((View) view.findViewById(R.id.rec_dialog_playing_rec_toggle).getParent()).performClick();
		view.findViewById(R.id.rec_dialog_yes).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("recxFaceCameraSettingShown", "recxFaceCameraSettingHidden 1"), Engine.calls);
		assertNull(game.getFragmentManager().findFragmentByTag("rec_dialog"));
	}

	@Test
	public void theExportHoldsAllTheGameAudio() throws Exception {
		// Registers 100000 free blocks on external storage so that low free space cannot stop this
		// recording.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		init();
		Openrec.configureRecording(true, false, 0, false, 0);
		// Lets the work that configureRecording posted to the main looper run before any audio
		// arrives.
		shadowOf(Looper.getMainLooper()).idle();
		// the game's first audio call gives its format (44.1 kHz stereo, the recording's)
		Openrec.onAudioFrame(new byte[0], 44100, 2, 0);
		frame();
		// a second of game audio before the last frame, as long on the clock; half a second after it that
		// the game gives ahead of the clock, just before it stops
		Openrec.onAudioFrame(pcm(0x0123, 44100), 44100, 2, 0);
		SystemClock.sleep(1000);
		frame();
		// 22050 frames is half a second of audio, given after the last frame and just before
		// stopRecording.
		Openrec.onAudioFrame(pcm(0x0456, 22050), 44100, 2, 0);
		Openrec.stopRecording();
		long end = System.currentTimeMillis() + 10000;
		// Stopping completes off the test thread, so the test waits until the engine has heard
		// recxRecordingStopped, without idling the looper.
		while (!Engine.calls.contains("recxRecordingStopped")) {
			assertTrue("stopped: " + Engine.calls, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		// The export's path is read from the db_openrec preference openrec_record_path.
		byte[] export = Files.readAllBytes(new File(game.getSharedPreferences("db_openrec", 0)
				.getString("openrec_record_path", "")).toPath());
		// Both counts must be exact, so every frame of the second and of the half second is found
		// in the export, with none lost or repeated.
		assertEquals(44100, frames(export, pcm(0x0123, 1)));
		assertEquals(22050, frames(export, pcm(0x0456, 1)));
	}

	@Test
	public void uploadCallbacksReachTheListenerAndTheEngine() {
		init();
		final List<String> heard = new ArrayList<String>();
		// The listener records each callback as text, so order and arguments can be compared as
		// one list.
		Openrec.setUploadListener(new VideoUploadProgressListener() {
			@Override
			public void onVideoWillUpload(String path, VideoType type) {
				heard.add("will " + path + " " + type);
			}

			@Override
			public void onVideoUploadProgressed(String path, VideoType type, float progress) {
				heard.add("progressed " + path + " " + type + " " + progress);
			}

			@Override
			public void onVideoFinishedUploading(String path, VideoType type, boolean succeeded) {
				heard.add("finished " + path + " " + type + " " + succeeded);
			}
		});
		// as the upload services report
		RequestUtils.onVideoWillUpload("m1", VideoType.YOUTUBE);
		RequestUtils.onVideoUploadProgressed("m1", VideoType.YOUTUBE, 0.5f);
		RequestUtils.onVideoFinishedUploading("m1", VideoType.NICONICO, true);
		assertEquals(Arrays.asList("will m1 YOUTUBE", "progressed m1 YOUTUBE 0.5", "finished m1 NICONICO true"), heard);
		// The engine receives the type as a number, 2 for YOUTUBE and 3 for NICONICO in these
		// calls, and the progress as 0.5.
		assertEquals(Arrays.asList("videoWillUpload m1 2", "videoUploadProgressed m1 2 0.5",
				"videoFinishedUploading m1 3 true"), Engine.calls);
	}

	@Test
	public void uiShownAndHiddenReachTheEngine() {
		init();
		// as the SDK's screens report
		RequestUtils.uiShown();
		RequestUtils.uiHidden();
		// recxShown and recxHidden must reach the engine in the order they were called.
		assertEquals(Arrays.asList("recxShown", "recxHidden"), Engine.calls);
	}

	@Test
	public void postAndHomePagesGetTheGamesData() throws Exception {
		init();
		Openrec.setTitle("Orbit");
		Openrec.setNickname("Ace");
		Openrec.setScore(1200);
		Openrec.setLevel(7);
		Openrec.setPlayerId("p1");
		Openrec.setMetaWithValue("stage", "Moon", 3);
		Openrec.setMetaTags("space");
		Openrec.setNicoKeys("nico-id", "nico-secret", "nico-callback");
		Openrec.setPrivate(true);
		// Starts PostVideoActivity from the game with an EntityS3 under the extra key below. The
		// entity carries the private key given to init rather than "dev", the S3 keys, the client
		// secret, the score and level as strings, and the metadata as JSON:
		// setMetaWithValue("stage", "Moon", 3) gives
		// {"stage":{"displayValue":"Moon","numericValue":3}}.
		Openrec.showVideoPage();
		Intent post = shadowOf(game).getNextStartedActivity();
		assertEquals(PostVideoActivity.class.getName(), post.getComponent().getClassName());
		AmazonS3NetworkService.EntityS3 entity = (AmazonS3NetworkService.EntityS3)
				post.getSerializableExtra("jp.co.dalrizo.openrec_android.service.extra.entity");
		assertEquals("private-dev", entity.devKey);
		assertEquals("s3-access", entity.s3AccessKey);
		assertEquals("s3-secret", entity.s3SecretKey);
		assertEquals("nico-secret", entity.nico_client_secret);
		assertEquals("Orbit", entity.gameTitle);
		assertEquals("1200", entity.score);
		assertEquals("7", entity.level);
		assertEquals("space", entity.metaTags);
		assertEquals("{\"stage\":{\"displayValue\":\"Moon\",\"numericValue\":3}}", entity.metaData);
		assertTrue(entity.isPrivateUpload);

		Openrec.setPrivate(false);
		// Private is turned off and the metadata cleared before the home page, so the intent's
		// private extra must read false; the default of true in getBooleanExtra makes a missing
		// extra fail as well.
		Openrec.clearMetadata();
		String conditions = new Condition.Builder().addCondition("tag", "race").addMinCondition("score", 100).build().toString();
		// The conditions string from Condition.Builder must reach HomeActivity unchanged.
		Openrec.showHomePageWithConditions(conditions);
		Intent home = shadowOf(game).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(conditions, home.getStringExtra("conditions"));
		assertFalse(home.getBooleanExtra("private", true));
		// The app key given to init is what RequestUtils reads back from the game's context.
		assertEquals("dev", RequestUtils.getAppKey(game));
	}

	@Test
	public void retryUploadGetsTheKeysBack() {
		init();
		// the SDK keeps the game's key once one of its screens opened
		Openrec.showHomePage();
		// retryUpload starts RetryUploadService from the game; the test then builds that service
		// itself and runs its onHandleIntent on the test thread.
		Openrec.retryUpload();
		Intent retry = shadowOf(game).getNextStartedService();
		assertEquals(RetryUploadService.class.getName(), retry.getComponent().getClassName());
		Robolectric.buildService(RetryUploadService.class, retry).create().get().onHandleIntent(retry);
		// That service starts RetryUploadServieProc from the application, so the next started
		// service is read from the application's shadow, and it must carry the S3 keys given to
		// init.
		Intent proc = shadowOf(game.getApplication()).getNextStartedService();
		assertEquals(RetryUploadServieProc.class.getName(), proc.getComponent().getClassName());
		assertEquals("s3-access", proc.getStringExtra("ACCESS_KEY"));
		assertEquals("s3-secret", proc.getStringExtra("SECRET_KEY"));
	}

	@Test
	public void logDumpWritesItsFile() throws Exception {
		init();
		// A line logged just before the dump must appear in the dumped file.
		Log.i("OpenrecTest", "dump this line");
		Openrec.dumpLogcat();
		// Exactly one file is expected under openrec/logs on external storage, named log_ followed
		// by six groups of digits and then .txt.
		File[] logs = new File(Environment.getExternalStorageDirectory(), "openrec/logs").listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().matches("log_\\d+_\\d+_\\d+_\\d+_\\d+_\\d+\\.txt"));
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("dump this line"));
	}

	private int fetches() {
		int n = 0;
		// The list is read under its own lock, so counting does not overlap with requests being
		// added.
		synchronized (server.requests) {
			for (host.StandInHttp.Request r : server.requests) {
				// Only device-list requests are counted, and all other calls to the server are
				// ignored.
				if (r.path.contains("devices_list/white_black_list_android_")) {
					n++;
				}
			}
		}
		return n;
	}

	/** The game thread's part for one frame, until the encoder drew it. */
	private static void frame() throws Exception {
		// The target is one frame past what the encoder has counted so far, so frames encoded
		// earlier cannot satisfy it.
		int target = ShadowNativeInterface.encodedFrames + 1;
		long end = System.currentTimeMillis() + 10000;
		while (ShadowNativeInterface.encodedFrames < target) {
			assertTrue("frame encoded", System.currentTimeMillis() < end);
			Openrec.beginFrame();
			Openrec.endFrame();
			// Each round moves the SDK's clock by 20 ms and gives the encoder 5 ms of real time;
			// unlike RecordingTest.play, it does not idle the main looper.
			SystemClock.sleep(20);
			Thread.sleep(5);
		}
	}

	/** Stereo 16-bit PCM of one sample value. */
	private static byte[] pcm(int sample, int frames) {
		// Four bytes per frame: two channels of 16 bits each.
		byte[] pcm = new byte[frames * 4];
		for (int i = 0; i < pcm.length; i += 2) {
			// Every 16-bit slot gets the sample in little-endian order, so 0x0123 is written as
			// 0x23 and then 0x01.
			pcm[i] = (byte) sample;
			pcm[i + 1] = (byte) (sample >> 8);
		}
		return pcm;
	}

	/** How many times the frame stands in the data. */
	private static int frames(byte[] data, byte[] frame) {
		int n = 0;
		// Matches do not overlap: after a match, i jumps to its last byte and the loop's i++ moves
		// past it, so two back-to-back copies of a 4-byte frame in 8 bytes count as 2.
		for (int i = 0; i + frame.length <= data.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + frame.length), frame)) {
				n++;
				i += frame.length - 1;
			}
		}
		return n;
	}

	private static void write(File file, String text) throws Exception {
		// Replaces the whole file, so the next getDeviceTier call sees only the new text.
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}
}
