/*
 * Checks that VideoPlayerActivity plays the file named by its FILE extra and closes itself when
 * the video ends or is tapped, and that it keeps playing after its surface is destroyed and
 * created again. Every test builds the activity through play, which first registers a duration for
 * the file's path with ShadowMediaPlayer, so the path needs no real file behind it.
 */
package jp.co.braralio.orbitsaga;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.util.DataSource;

/** VideoPlayerActivity started with its FILE extra, on Robolectric's media player. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsFileAndFinishesAtItsEnd() {
        // With a 2000 ms video, the first 1000 ms of main-looper time must leave the activity
        // open, and the second 1000 ms, which reaches the full duration, must finish it.
        VideoPlayerActivity player = play(2000);
        assertTrue(player.mVideoPlayer.isPlaying());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(player.isFinishing());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(player.isFinishing());
    }

    @Test
    public void tapOnVideoFinishes() {
        // A 60000 ms video cannot end within the test, so only the tap can finish the activity.
        VideoPlayerActivity player = play(60000);
        View video = player.findViewById(R.id.videoplayer);
        float x = video.getWidth() / 2f, y = video.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down at the view's centre and an up 50 ms later make a tap, and finishing is checked
        // only after the up.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(player.isFinishing());
    }

    @Test
    public void playbackGoesOnWhenTheSurfaceComesBack() {
        VideoPlayerActivity player = play(60000);
        // home and back: the surface is destroyed and created again
        FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.videoplayer)).getFakeSurfaceHolder();
        // Each callback registered on the view's fake holder is told the surface was destroyed and
        // then created, in that order, and the player must still be playing afterwards.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        assertTrue(player.mVideoPlayer.isPlaying());
    }

    private static VideoPlayerActivity play(int durationMs) {
        // The file is never written: ShadowMediaPlayer answers from the MediaInfo registered for
        // this path, and its second argument of 0 means no preparation delay.
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "movie.mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("FILE", path);
        // setup() takes the activity through create, start and resume, so the activity is resumed
        // and visible when it is returned.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }
}
