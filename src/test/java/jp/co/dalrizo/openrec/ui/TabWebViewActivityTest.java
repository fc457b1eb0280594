/*
 * Drives one flow end to end under Robolectric, and each section relies on the state the previous
 * one left. The agreement flag is stored, then the home page opens and a one_stream link from its
 * my-page web view opens TabWebViewActivity. That activity's dialog fragment, tagged tag_web,
 * holds the web view, the back, next and close buttons and a full-screen player. The test checks
 * the page load and its headers, navigation through history with the buttons, and the
 * openrec_android_player hook, which hides the page and plays two videos in landscape. It then
 * checks the back key that restores the page and portrait, and the close button that finishes the
 * activity.
 */
package jp.co.dalrizo.openrec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import java.net.URLEncoder;

import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.ui.widget.PlayFullScreenVideoView;
import jp.co.dalrizo.openrec.ui.widget.SquareVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import host.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TabWebViewActivityTest {

    @Test
    public void theViewerNavigatesAndPlaysInline() throws Exception {
        Screens.setUp();
        Activity game = Screens.game();
        // The flag goes into the db_openrec preferences before the home page is shown; commit
        // writes it synchronously, so it is in place before showHomePage runs.
        game.getSharedPreferences("db_openrec", Activity.MODE_PRIVATE).edit().putBoolean("agreement", true).commit();
        Openrec.showHomePage();
        HomeActivity home = Screens.next(game, HomeActivity.class);
        WebView myPage = (WebView) home.findViewById(R.id.web_view_my_page);
        String page = ApiServer.HOST + "community/ver2_7/playmovie";
        Screens.client(myPage).shouldOverrideUrlLoading(myPage, "schema://one_stream?url=" + URLEncoder.encode(page, "UTF-8"));
        TabWebViewActivity viewer = Screens.next(home, TabWebViewActivity.class);
        // The viewer's content lives in the DialogFragment tagged tag_web, so its views are looked
        // up on the dialog window's decor view, not on the activity's own layout.
        View root = ((DialogFragment) viewer.getFragmentManager().findFragmentByTag("tag_web")).getDialog().getWindow().getDecorView();
        WebView web = (WebView) root.findViewById(R.id.tab_web_fragment_web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(page, shadow.getLastLoadedUrl());
        // Only the presence of a Uuid among the load's additional HTTP headers is checked, not its
        // value.
        assertTrue(shadow.getLastAdditionalHttpHeaders().containsKey("Uuid"));
        assertTrue(Screens.page(web).contains("<h1>Movies</h1>"));

        // a link followed, then back and next
        shadow.pushEntryToHistory(page);
        // Two history entries (the page, then help/contents) leave the web view one step past the
        // start, so back should be possible and next not yet. The test calls onPageFinished itself
        // before checking the buttons' activated state.
        shadow.pushEntryToHistory(ApiServer.HOST + "help/contents");
        Screens.client(web).onPageFinished(web, ApiServer.HOST + "help/contents");
        View back = root.findViewById(R.id.tab_web_fragment_button_back);
        View next = root.findViewById(R.id.tab_web_fragment_button_next);
        assertTrue(back.isActivated());
        // Going back returns the shadow to the playmovie entry; a finished-load call for that page
        // comes before next is expected to be activated.
        back.performClick();
        assertEquals(page, web.getUrl());
        Screens.client(web).onPageFinished(web, page);
        assertTrue(next.isActivated());
        next.performClick();
        assertEquals(ApiServer.HOST + "help/contents", web.getUrl());

        // the player hook: the game video with the voice under it, inline
        assertTrue(Screens.client(web).shouldOverrideUrlLoading(web, "schema://openrec_android_player?url=http%3A%2F%2F127.0.0.1%2Fgame.mp4"
                + "&voice_url=http%3A%2F%2F127.0.0.1%2Fvoice.mp4&video_width=1280&video_height=720"));
        // The hook link above carries the percent-encoded game and voice URLs plus a 1280x720
        // size, and returning true means the web view does not load it. The player is then found
        // in the same dialog root, with the page hidden and landscape requested.
        PlayFullScreenVideoView player = (PlayFullScreenVideoView) root.findViewById(R.id.full_screen_video_view);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(R.id.view_play_fullscreen_video_layout)).getChildAt(0);
        SquareVideoView voice = (SquareVideoView) ((ViewGroup) player.findViewById(R.id.view_play_fullscreen_video_user_layout)).getChildAt(0);
        assertEquals("http://127.0.0.1/game.mp4", shadowOf(video).getVideoURIString());
        assertEquals("http://127.0.0.1/voice.mp4", voice.getVideoPath());
        // Both views are prepared through Screens.prepare, voice first, and afterwards both
        // shadows are expected in the START state.
        Screens.prepare(voice, 5000);
        Screens.prepare(video, 5000);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(ShadowVideoView.START, shadowOf(voice).getCurrentVideoState());

        // back closes the player and gives the page and the orientation back
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
        assertFalse(video.isPlaying());
        // The dialog's close button ends the whole activity, as isFinishing shows, not only the
        // dialog.
        root.findViewById(R.id.tab_web_fragment_button_close).performClick();
        assertTrue(viewer.isFinishing());
    }
}
