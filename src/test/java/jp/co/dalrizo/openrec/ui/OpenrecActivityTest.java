/*
 * Drives the video editing screen opened from the post page's thumbnail, over a recording made by
 * Screens.recording. The first test brings up the range slider's surface and drags both knobs to
 * trim a 6 second video. It then starts a voice commentary, which must first cut the game movie to
 * the trimmed range and, after a countdown, record from the microphone with a pause in the middle.
 * The test checks the trimmed file's track length and first samples and the voice file's length,
 * then expects the edit to finish with RESULT_OK. The second test leaves the activity during the
 * countdown and expects the countdown to be gone on return.
 */
package jp.co.dalrizo.openrec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.time.Duration;

import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.ui.widget.VideoRangeSliderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class OpenrecActivityTest {

    @Test
    public void aTrimmedVideoGetsAVoiceCommentary() throws Exception {
        Screens.setUp();
        Activity game = Screens.game();
        Screens.recording(game, 6);
        Openrec.showVideoPage();
        PostVideoActivity post = Screens.next(game, PostVideoActivity.class);
        post.findViewById(R.id.post_video_thumbnail).performClick();
        OpenrecActivity edit = Screens.next(post, OpenrecActivity.class);
        // The recording made above is 6 seconds, and the video view reports it as 6000 ms.
        assertEquals(6000, ((VideoView) edit.findViewById(R.id.edit_video_video)).getDuration());

        // the range slider's surface comes up, then its end knob is dragged to the middle (2.8 s)
        VideoRangeSliderView slider = (VideoRangeSliderView) edit.findViewById(R.id.edit_video_video_range_slider);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(slider).getFakeSurfaceHolder();
        // The surface callbacks are fired by hand with a 640x60 size, since the slider only lays
        // out its knobs once its surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 60);
        }
        // The end knob is grabbed 10 pixels in from the right edge of the 640 pixel surface.
        float knob = 640 - 10;
        long t = SystemClock.uptimeMillis();
        // All events share one time stamp, and the slider reacts to their positions alone.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, knob, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 320, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 320, 10, 0));
        // and its start knob to 1.7 s, between the key frames of 1 s and 2 s
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 176, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 176, 10, 0));
        // Idling lets the slider's range changes reach the activity before the voice button is
        // pressed.
        Screens.idle();

        // the voice commentary: the countdown, then the microphone records in two parts
        edit.findViewById(R.id.edit_video_voice_button).performClick();
        Screens.idle();
        SharedPreferences prefs = game.getSharedPreferences("db_openrec", Activity.MODE_PRIVATE);
        String trimmed = prefs.getString("openrec_game_movie_path", null);
        // the game video's sound track, cut from the key frame before the start (1 s) to the stop (2.8 s)
        Track track = MovieCreator.build(trimmed).getTracks().get(1);
        // The track's length in seconds is its duration divided by its timescale.
        double length = track.getDuration() / (double) track.getTrackMetaData().getTimescale();
        // The expected cut runs from the 1 s key frame to 2.8 s, about 1.8 s, so a range of 1.5 to
        // 2.5 allows for frame and sample rounding.
        assertTrue("trimmed to " + length, length > 1.5 && length < 2.5);
        // its picture and sound start together at that key frame, the sound within one of its samples
        // (a sample's first byte is its time in tenths of a second)
        assertEquals(10, MovieCreator.build(trimmed).getTracks().get(0).getSamples().get(0).asByteBuffer().get(0));
        // The sound's first sample may be up to one tenth of a second off the picture's, hence the
        // delta of 1.
        assertEquals(10, track.getSamples().get(0).asByteBuffer().get(0), 1);
        // Four seconds of idle time let the countdown run out so that the microphone starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Screens.idle();
        // The voice file's path is taken before the recording ends, so it can be checked against
        // the stored preference afterwards.
        String voice = MovieEditModel.getOutputFilePath(edit, MovieEditModel.RecType.VOICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Pause and resume are pressed with no time in between, so only the two idled seconds
        // count toward the voice length of about 2.0 s.
        edit.findViewById(R.id.edit_video_rec_pause_resume_button).performClick();
        edit.findViewById(R.id.edit_video_rec_pause_resume_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        edit.findViewById(R.id.edit_video_rec_complete_button).performClick();
        Screens.idle();
        track = MovieCreator.build(voice).getTracks().get(0);
        assertEquals(2.0, track.getDuration() / (double) track.getTrackMetaData().getTimescale(), 0.1);
        // The finished voice file's path must be stored under "openrec_voice_data_path".
        assertEquals(voice, prefs.getString("openrec_voice_data_path", null));

        edit.findViewById(R.id.edit_video_complete_button).performClick();
        Screens.idle();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The trimmed game movie is kept after the edit completes.
        assertTrue(new File(trimmed).exists());
    }

    @Test
    public void leavingDuringTheCountdownCancelsIt() throws Exception {
        Screens.setUp();
        Activity game = Screens.game();
        Screens.recording(game, 3);
        Openrec.showVideoPage();
        PostVideoActivity post = Screens.next(game, PostVideoActivity.class);
        post.findViewById(R.id.post_video_thumbnail).performClick();
        OpenrecActivity edit = Screens.next(post, OpenrecActivity.class);
        edit.findViewById(R.id.edit_video_voice_button).performClick();
        Screens.idle();
        // Pressing the voice button puts the CountDownFragment into the edit wrapper.
        assertTrue(edit.getFragmentManager().findFragmentById(R.id.edit_video_wrapper) instanceof CountDownFragment);

        // the home button before the countdown ends; the user comes back after the time it had
        new Instrumentation().callActivityOnPause(edit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        new Instrumentation().callActivityOnResume(edit);
        Screens.idle();
        // After resuming, the wrapper must no longer hold the countdown, so recording does not
        // start on its own.
        assertFalse(edit.getFragmentManager().findFragmentById(R.id.edit_video_wrapper) instanceof CountDownFragment);
    }
}
