/*
 * Records through Openrec's static API with the device, storage and cameras simulated, then checks
 * the outcome in the db_openrec preferences, the strings in Engine.calls, ShadowNativeInterface's
 * counters and the files written. Before each test, setUp clears Engine.calls, installs the
 * device, registers ample free space and inits Openrec on a fresh Activity. Tests then configure
 * recording, idle the main looper so posted work runs, drive frames with play, stop, and wait with
 * await for recxRecordingStopped; play and await poll in real time with a 10-second deadline
 * because encoding finishes off the test thread.
 */
package jp.co.dalrizo.openrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.RecordConfig;

import host.ApiServer;
import host.Device;
import host.Engine;
import host.ShadowNativeInterface;

/**
 * Recording driven through Openrec as the engine drives it: the game thread's frames are
 * beginFrame/endFrame on the test thread, and the natives are host.ShadowNativeInterface.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	private Activity game;
	/**
	 * The db_openrec preferences, where the tests read the modes, the start time and the output
	 * paths.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Engine.calls.clear();
		Device.install();
		// 100000 free blocks; lowFreeSpaceStopsTheRecording registers fewer after this.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		game = Robolectric.setupActivity(Activity.class);
		prefs = game.getSharedPreferences("db_openrec", Activity.MODE_PRIVATE);
		Openrec.init(game, "dev", "private-dev", "s3-access", "s3-secret", ApiServer.HOST, false);
	}

	@Test
	public void startAndStopWriteTheExport() throws Exception {
		Openrec.configureRecording(true, false, 0, true, 0);
		idle();
		String start = prefs.getString("openrec_record_start_time", null);
		// This configuration, with the mic off, yields composite_mode 1 and rec_mode 0; the
		// default of -1 makes a missing rec_mode fail.
		assertEquals(1, prefs.getInt("composite_mode", 0));
		assertEquals(0, prefs.getInt("rec_mode", -1));
		assertTrue(Engine.calls.contains("recxRecordingStarted"));

		play(3);
		// After the frames, the FBO must be 320 wide, and the encoder's output width a multiple of
		// 16 no wider than that.
		assertEquals(320, ShadowNativeInterface.fboWidth);
		assertTrue(ShadowNativeInterface.outWidth % 16 == 0 && ShadowNativeInterface.outWidth <= 320);
		Openrec.stopRecording();
		await("stopped", "recxRecordingStopped");
		File export = new File(prefs.getString("openrec_record_path", ""));
		// The export is named from the start time stored when recording began, with _export.mp4
		// appended.
		assertEquals(start + "_export.mp4", export.getName());
		assertTrue(export.length() > 0);
	}

	@Test
	public void faceCameraIsShownDraggedAndEncoded() throws Exception {
		Openrec.setCompositeMode(2);
		Openrec.configureRecording(true, true, 3, false, 0);
		idle();
		ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
		// Searches the content tree for the FaceCamera view; its parent frame is what gets
		// dragged, and the frame's parent is what must be removed on stop.
		FaceCamera camera = find(content);
		ViewGroup frame = (ViewGroup) camera.getParent();
		ViewGroup container = (ViewGroup) frame.getParent();

		// the device's part: the preview surface comes when the view is drawn, the front camera's plain
		// (red) NV21 frames come as the clock runs
		play(3);
		Camera.Size size = FaceCamera.getCamera(camera).getParameters().getPreviewSize();
		assertEquals(90, ShadowNativeInterface.faceCameraParam);
		Bitmap shown = ShadowNativeInterface.cameraFrame;
		// The frame handed to the natives is square and cut to the preview's shorter side, so a
		// 640x480 preview would give 480x480.
		int side = Math.min(size.width, size.height);
		assertEquals(side, shown.getWidth());
		assertEquals(side, shown.getHeight());
		assertEquals(0xfffe0000, shown.getPixel(side / 2, side / 2));

		int left = frame.getLeft();
		long t = SystemClock.uptimeMillis();
		// A down at x 250 and a move to 230 drag the frame 20 px to the left, so its left edge
		// must drop by 20.
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 400, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 230, 400, 0));
		assertEquals(left - 20, frame.getLeft());

		Openrec.stopRecording();
		await("stopped", "recxRecordingStopped");
		idle();
		// After the stop and an idle, the camera's container is no longer a child of content.
		assertEquals(-1, content.indexOfChild(container));
	}

	@Test
	public void faceCameraWithoutAFrontCameraRecordsToItsStop() throws Exception {
		// With no camera info there is no front camera, yet asking for the face camera must still
		// leave a non-empty export.
		ShadowCamera.clearCameraInfo();
		Openrec.setCompositeMode(2);
		Openrec.configureRecording(true, true, 3, false, 0);
		idle();
		play(3);
		Openrec.stopRecording();
		await("stopped", "recxRecordingStopped");
		assertTrue(new File(prefs.getString("openrec_record_path", "")).length() > 0);
	}

	@Test
	public void separateModeRecordsTheVoiceToItsOwnFile() throws Exception {
		// With the mic on, the same configuration as startAndStopWriteTheExport gives rec_mode 2,
		// and a _playing_facecam.mp4 path named from the start time is stored.
		Openrec.setMicEnabled(true);
		Openrec.configureRecording(true, false, 0, true, 0);
		idle();
		assertEquals(2, prefs.getInt("rec_mode", -1));
		// Waits for the start before stopping; no frames are played.
		await("started", "recxRecordingStarted");
		Openrec.stopRecording();
		await("stopped", "recxRecordingStopped");
		idle();
		String start = prefs.getString("openrec_record_start_time", null);
		assertTrue(prefs.getString("openrec_playing_facecam_movie_path", "").endsWith(start + "_playing_facecam.mp4"));
	}

	@Test
	public void micAndGameAudioAreMixedIntoTheExport() throws Exception {
		// the microphone at the project's own rate gives its tone (peaks 1000 and -1000), the game 200
		byte[] game = new byte[1764];
		for (int i = 0; i < game.length; i += 2) {
			game[i] = (byte) 200;
		}
		Openrec.setCompositeMode(2);
		Openrec.setMicEnabled(true);
		Openrec.configureRecording(true, false, 0, true, 0);
		idle();
		// Each of the twenty rounds gives one 10 ms chunk of game audio, then plays until one more
		// frame is encoded.
		for (int i = 0; i < 20; i++) {
			Openrec.onAudioFrame(game, 44100, 2, 0);
			play(1);
		}
		Openrec.stopRecording();
		await("stopped", "recxRecordingStopped");
		byte[] export = Files.readAllBytes(new File(prefs.getString("openrec_record_path", "")).toPath());
		// The recording rate must be 44100 so that it matches the rate of the game buffer.
		assertEquals(44100, RecordConfig.sampleRate);
		// 1000 + 200 = 1200 and -1000 + 200 = -800, each searched for as a stereo pair of
		// little-endian samples.
		assertTrue("mixed sample 1200", indexOf(export, new byte[]{(byte) 1200, (byte) (1200 >> 8), (byte) 1200, (byte) (1200 >> 8)}) >= 0);
		assertTrue("mixed sample -800", indexOf(export, new byte[]{(byte) -800, (byte) (-800 >> 8), (byte) -800, (byte) (-800 >> 8)}) >= 0);
	}

	@Test
	public void lowFreeSpaceStopsTheRecording() throws Exception {
		// 4096-byte blocks: 100 MiB and less left
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 25000, 25000);
		Openrec.configureRecording(true, false, 0, true, 0);
		idle();
		// Only one frame is played and stopRecording is never called, so the stop must come from
		// the SDK itself.
		play(1);
		await("stopped by the encoder", "recxRecordingStopped");
		// each drain past the limit asks to stop: the game hears of it once
		assertEquals(1, Collections.frequency(Engine.calls, "recxRecordingStopped"));
	}

	/** The game thread's part for n frames: draw into the FBO, show it, hand it to the encoder. */
	private static void play(int n) throws Exception {
		// The target counts from the frames already encoded, so at least n more must be encoded
		// before the loop ends.
		final int target = ShadowNativeInterface.encodedFrames + n;
		long end = System.currentTimeMillis() + 10000;
		while (ShadowNativeInterface.encodedFrames < target) {
			if (System.currentTimeMillis() > end) {
				fail("frames not encoded: " + ShadowNativeInterface.encodedFrames + " " + Engine.calls);
			}
			Openrec.beginFrame();
			Openrec.endFrame();
			// 20 ms of the SDK's clock (Robolectric's), a little real time for the encoder thread
			SystemClock.sleep(20);
			// Idling each round lets work the SDK posted to the main looper run between frames.
			idle();
			Thread.sleep(5);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls Engine.calls for one string, idling the main looper each round; the failure message
	 * names the wait and lists the calls so far.
	 */
	private static void await(String what, String call) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!Engine.calls.contains(call)) {
			if (System.currentTimeMillis() > end) {
				fail(what + ": " + Engine.calls);
			}
			idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Searches depth-first in child order and returns the first FaceCamera found, or null when the
	 * tree holds none.
	 */
	private static FaceCamera find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			FaceCamera found = child instanceof FaceCamera ? (FaceCamera) child
					: child instanceof ViewGroup ? find((ViewGroup) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the first offset where part occurs, or -1 if it does not occur.
	 */
	private static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
				return i;
			}
		}
		return -1;
	}
}
