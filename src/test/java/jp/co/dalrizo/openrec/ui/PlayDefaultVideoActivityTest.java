/*
 * Tests the player screen a movie link on the home page opens, with its main and face-camera
 * streams and its comments. Each test resets the API server through Screens.setUp and opens the
 * player with open or openLink. That route goes from the game's activity through HomeActivity and
 * TabWebViewActivity to PlayDefaultVideoActivity. The tests then hand each VideoView a prepared
 * MediaPlayer and check the server's counts and the player's result intent. Each action is
 * followed by Screens.idle, so the queued AsyncTasks, the main looper and the SDK's API thread
 * have settled before any assertion.
 */
package jp.co.dalrizo.openrec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import host.ApiServer;
import host.S3Server;

@RunWith(RobolectricTestRunner.class)
public class PlayDefaultVideoActivityTest {

    @Test
    public void bothStreamsPlayInStepAndTheCommentsWork() throws Exception {
        ApiServer server = Screens.setUp();
        // Movie 7 gets views=0&cools=0 from open, plus an explicit 1280x720 size.
        PlayDefaultVideoActivity player = open(server, 7, "&width=1280&height=720");
        ApiServer.Movie movie = server.movies.get(7);
        // Opening the player alone records one view on the server.
        assertEquals(1, movie.views);

        VideoView video = videoIn(player.findViewById(R.id.play_video_video_layout));
        VideoView face = videoIn(player.findViewById(R.id.play_video_user_video_layout));
        // Both streams last 10000 ms; the main one reports 1280x720 and the face one is square at
        // 480x480.
        MediaPlayer videoPlayer = Screens.prepare(video, 10000, 1280, 720);
        MediaPlayer facePlayer = Screens.prepare(face, 10000, 480, 480);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(ShadowVideoView.START, shadowOf(face).getCurrentVideoState());
        View playPause = player.findViewById(R.id.video_controller_start_stop_button);
        // A single click on the shared button pauses both views.
        playPause.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(face).getCurrentVideoState());
        // seeking moves both players; both start again once both seeks are done
        SeekBar bar = (SeekBar) player.findViewById(R.id.video_controller_seek_bar);
        // A drag of the bar is simulated: start tracking, move to 4000, stop tracking.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(4000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The test's MediaPlayers complete a seek only when seekTo is called on them, so each
        // stream's seek is finished by hand in turn.
        videoPlayer.seekTo(video.getCurrentPosition());
        Screens.idle();
        // With only the main stream's seek done, the face stream stays paused, because playback
        // waits for both.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(face).getCurrentVideoState());
        facePlayer.seekTo(face.getCurrentPosition());
        Screens.idle();
        // The bar's progress of 4000 reached the face view as a position of 4000 ms.
        assertEquals(4000, face.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(ShadowVideoView.START, shadowOf(face).getCurrentVideoState());
        player.findViewById(R.id.video_controller_zoom_button).performClick();
        // A 1280x720 movie is wider than tall, so zoom requests landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        player.findViewById(R.id.video_controller_zoom_button).performClick();

        // the header's cool and comment buttons
        ListView info = (ListView) player.findViewById(R.id.list);
        // getView(0) builds the header row directly, so clicks reach its listeners without laying
        // out the list.
        View header = info.getAdapter().getView(0, null, info);
        header.findViewById(R.id.movie_info_cool_button).performClick();
        Screens.idle();
        assertEquals(1, movie.cools);
        // the header row holds no comment: a long press on it shows no menu
        info.getOnItemLongClickListener().onItemLongClick(info, header, 0, 0);
        Screens.idle();
        // "dialog" is the tag the comment action menu uses in longPressAndConfirm.
        assertNull(player.getFragmentManager().findFragmentByTag("dialog"));
        // a user taps: the screens are in touch mode from here
        new Instrumentation().setInTouchMode(true);
        header.findViewById(R.id.movie_info_comment_button).performClick();
        Screens.idle();
        DialogFragment comments = (DialogFragment) player.getFragmentManager().findFragmentByTag("tag_comment");
        // The dialog's views sit in its own window, so the root is reached through the swipe
        // layout rather than through the activity.
        View root = comments.getDialog().findViewById(R.id.pull_to_refresh_list_swipe_layout).getRootView();
        ListView list = (ListView) root.findViewById(android.R.id.list);
        // on the empty comment screen a comment sent is in the list at once; it is deleted again
        ((EditText) root.findViewById(R.id.edit_comment)).setText("first");
        root.findViewById(R.id.send_comment).performClick();
        Screens.idle();
        // With no comments loaded yet, the sent comment is counted at once.
        assertEquals(1, list.getCount());
        // This is the user's own comment, so the first action deletes it.
        longPressAndConfirm(comments, list, 0);
        comments.dismiss();
        Screens.idle();
        // Twenty-five comments by another user are added straight to the server: ids 100 to 124
        // and times 1000 to 1024.
        for (int i = 0; i < 25; i++) {
            ApiServer.Comment c = new ApiServer.Comment();
            c.id = 100 + i;
            c.time = 1000 + i;
            c.movieId = 7;
            c.uuid = "someone";
            c.text = "comment " + i;
            server.comments.add(c);
        }
        header.findViewById(R.id.movie_info_comment_button).performClick();
        Screens.idle();
        comments = (DialogFragment) player.getFragmentManager().findFragmentByTag("tag_comment");
        root = comments.getDialog().findViewById(R.id.pull_to_refresh_list_swipe_layout).getRootView();
        list = (ListView) root.findViewById(android.R.id.list);
        // Only 20 of the 25 are loaded on opening.
        assertEquals(20, list.getAdapter().getCount());
        // scrolled up to the oldest shown, pulling loads the older ones
        list.setSelection(0);
        Screens.idle();
        ViewGroup swipe = (ViewGroup) root.findViewById(R.id.pull_to_refresh_list_swipe_layout);
        long t = SystemClock.uptimeMillis();
        // One gesture shares the down time t: down at y=10, a move to y=300 after 50 ms and up
        // after 100 ms, a pull of 290 pixels.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        Screens.idle();
        // The pull loads the five older comments, giving 25 in all.
        assertEquals(25, list.getAdapter().getCount());

        ((EditText) root.findViewById(R.id.edit_comment)).setText("nice run");
        root.findViewById(R.id.send_comment).performClick();
        Screens.idle();
        // The server holds 25 plus the new one.
        assertEquals(26, server.comments.size());
        assertEquals(26, list.getAdapter().getCount());
        // the own comment (shown last) is deleted, another's reported
        longPressAndConfirm(comments, list, 25);
        assertEquals(25, server.comments.size());
        longPressAndConfirm(comments, list, 0);
        // Position 0 is another user's comment, and the first entry in the server's list is
        // flagged.
        assertTrue(server.comments.get(0).reported);

        player.findViewById(R.id.video_controller_close_button).performClick();
        Intent result = shadowOf(player).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // One cool was added during the session, and the view was counted.
        assertEquals(1, result.getIntExtra("response_changed_cool", -1));
        assertTrue(result.getBooleanExtra("response_changed_views", false));
    }

    @Test
    public void aMovieWithNoSizeTakesItsSideFromItsThumbnail() throws Exception {
        ApiServer server = Screens.setUp();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(608, 342, BufferedImage.TYPE_INT_RGB), "png", png);
        S3Server.start().objects.put("thumbnails/8.png", png.toByteArray());
        // the link gives no size: the viewer reads the side from the landscape thumbnail
        PlayDefaultVideoActivity player = open(server, 8,
                "&thumbnail_url=" + URLEncoder.encode("http://127.0.0.1:" + S3Server.PORT + "/thumbnails/8.png", "UTF-8"));
        Screens.prepare(videoIn(player.findViewById(R.id.play_video_video_layout)), 10000, 608, 342);
        Screens.prepare(videoIn(player.findViewById(R.id.play_video_user_video_layout)), 10000, 480, 480);
        player.findViewById(R.id.video_controller_zoom_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
    }

    @Test
    public void aLinkWithoutCountsStillCountsTheViewAndTheCool() throws Exception {
        ApiServer server = Screens.setUp();
        PlayDefaultVideoActivity player = openLink(server, 9, "");
        ApiServer.Movie movie = server.movies.get(9);
        assertEquals(1, movie.views);
        ListView info = (ListView) player.findViewById(R.id.list);
        info.getAdapter().getView(0, null, info).findViewById(R.id.movie_info_cool_button).performClick();
        Screens.idle();
        assertEquals(1, movie.cools);
        player.findViewById(R.id.video_controller_close_button).performClick();
        assertEquals(1, shadowOf(player).getResultIntent().getIntExtra("response_changed_cool", -1));
    }

    /** A tap on the movie in Home's page (show_url with these parameters and its two streams) opens the player. */
    private static PlayDefaultVideoActivity open(ApiServer server, int id, String params) throws Exception {
        // The counts start at zero, and the caller's parameters follow them.
        return openLink(server, id, "&views=0&cools=0" + params);
    }

    /** The same for a link with only the given parameters besides the movie's id and streams. */
    private static PlayDefaultVideoActivity openLink(ApiServer server, int id, String params) throws Exception {
        // The movie is registered on the server so the test can read the counts the player sends.
        ApiServer.Movie movie = new ApiServer.Movie();
        movie.id = id;
        server.movies.put(id, movie);
        Activity game = Screens.game();
        // The agreement flag is stored in db_openrec before the home page is shown.
        game.getSharedPreferences("db_openrec", Activity.MODE_PRIVATE).edit().putBoolean("agreement", true).commit();
        Openrec.showHomePage();
        HomeActivity home = Screens.next(game, HomeActivity.class);
        WebView movies = (WebView) home.findViewById(R.id.web_view_movie_page);
        // A true result means the app handled the schema link itself. Both stream URLs are encoded
        // so their slashes and colons stay inside their values.
        assertTrue(Screens.client(movies).shouldOverrideUrlLoading(movies, "schema://show_url?movie_id=" + id + params
                + "&url=" + URLEncoder.encode("http://127.0.0.1/" + id + ".mp4", "UTF-8")
                + "&facecam_url=" + URLEncoder.encode("http://127.0.0.1/" + id + "_face.mp4", "UTF-8")));
        // The link starts TabWebViewActivity, and that activity starts the player; Screens.next
        // builds each in turn.
        TabWebViewActivity viewer = Screens.next(home, TabWebViewActivity.class);
        return Screens.next(viewer, PlayDefaultVideoActivity.class);
    }

    /**
     * Only the layout's direct children are searched, and the first VideoView found is returned.
     */
    private static VideoView videoIn(View layout) {
        ViewGroup group = (ViewGroup) layout;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof VideoView) {
                return (VideoView) group.getChildAt(i);
            }
        }
        // A layout with no VideoView fails the test here instead of returning null.
        throw new AssertionError("no video in " + layout);
    }

    /** Long-presses a comment and confirms the first action; a user's taps are over half a second apart. */
    private static void longPressAndConfirm(DialogFragment comments, ListView list, int position) {
        pause();
        // The view passed in is null; the position alone picks the comment.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        pause();
        DialogFragment actions = (DialogFragment) comments.getFragmentManager().findFragmentByTag("dialog");
        ((ViewGroup) actions.getView().findViewById(R.id.list_dialog_item_layout)).getChildAt(0).performClick();
        pause();
        DialogFragment confirm = (DialogFragment) comments.getFragmentManager().findFragmentByTag("alert_dialog");
        // The confirmation dialog is tagged "alert_dialog"; its yes button runs the action.
        confirm.getView().findViewById(R.id.alert_dialog_yes).performClick();
        Screens.idle();
    }

    /**
     * Waits 600 ms, longer than the half-second gap between taps, and then idles.
     */
    private static void pause() {
        SystemClock.sleep(600);
        Screens.idle();
    }
}
