/*
 * Tests the post screen the SDK opens after a recording: uploading, the share dialog, help, the
 * title limit, the length limit and logins to Facebook and niconico. setUp resets the API and S3
 * servers, builds the game's activity, writes a 3-second recording and sets the agreement flag.
 * open sets a title and a score and shows the page. post walks an upload first on a slow mobile
 * network, which raises a warning, then on Wi-Fi, and returns the share dialog that follows.
 * Engine.calls records the calls the SDK makes back to the game, and several tests check it for
 * strings such as recxShown or videoFinishedUploading.
 */
package jp.co.dalrizo.openrec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.ui.widget.AuthWebviewActivity;
import jp.co.dalrizo.openrec.util.RequestUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import host.ApiServer;
import host.Engine;
import host.NiconicoServer;
import host.S3Server;

@RunWith(RobolectricTestRunner.class)
public class PostVideoActivityTest {
    /**
     * A freshly reset API server for each test; movies posted during the test appear in its movies
     * map.
     */
    private ApiServer mServer;
    private S3Server mS3;
    /**
     * The game's activity, which starts the post page when Openrec.showVideoPage is called.
     */
    private Activity mGame;

    @Before
    public void setUp() throws Exception {
        mServer = Screens.setUp();
        mS3 = S3Server.start();
        // Reset like the API server, so the key checks after an upload see this test's objects.
        mS3.reset();
        mGame = Screens.game();
        // Screens.recording writes a 3-second MP4 and stores its path and start time in the
        // db_openrec preferences.
        Screens.recording(mGame, 3);
        mGame.getSharedPreferences("db_openrec", Activity.MODE_PRIVATE).edit().putBoolean("agreement", true).commit();
    }

    private PostVideoActivity open() throws Exception {
        // The title set here fills the post page's title field, which the upload test checks as
        // "Orbit".
        Openrec.setTitle("Orbit");
        Openrec.setScore(1200);
        Openrec.showVideoPage();
        return Screens.next(mGame, PostVideoActivity.class);
    }

    /** Posts on a slow network, which is warned of, then on Wi-Fi; returns the share dialog. */
    private DialogFragment post(PostVideoActivity post) {
        ConnectivityManager cm = (ConnectivityManager) post.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // EDGE on a mobile connection is the slow network that should raise the warning.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        post.findViewById(R.id.post_video_upload).performClick();
        Screens.idle();
        // The warning is shown instead of uploading; without it the test fails here.
        DialogFragment warning = (DialogFragment) post.getFragmentManager().findFragmentByTag("alert_dialog");
        assertNotNull("3G warning", warning);
        // Wi-Fi is switched on before the warning is confirmed, so the second click on upload sees
        // Wi-Fi and posts without a warning.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        warning.getView().findViewById(R.id.alert_dialog_yes).performClick();
        Screens.idle();
        post.findViewById(R.id.post_video_upload).performClick();
        Screens.idle();
        // The share dialog is tagged "dialog"; it is null if the post did not get that far.
        return (DialogFragment) post.getFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void postingUploadsAndShowsTheShareDialog() throws Exception {
        PostVideoActivity post = open();
        // the thumbnail is the video's frame: black and opaque
        assertEquals(Color.BLACK, ((BitmapDrawable) ((ImageView) post.findViewById(R.id.post_video_thumbnail)).getDrawable()).getBitmap().getPixel(0, 0));
        EditText title = (EditText) post.findViewById(R.id.post_video_title);
        assertEquals("Orbit", title.getText().toString());
        // the title keeps at most 255 characters
        title.setText(new String(new char[300]).replace('\0', 'a'));
        assertEquals(255, title.length());
        // Appending to a full field is refused too, so the length stays at 255.
        title.append("b");
        assertEquals(255, title.length());
        title.setText("My run");
        ((EditText) post.findViewById(R.id.post_video_comment)).setText("first try");
        post.findViewById(R.id.openrec_status_button).performClick();
        // The status button reaches the engine as a recxShown call.
        assertTrue(Engine.calls.toString(), Engine.calls.toString().contains("recxShown"));

        DialogFragment share = post(post);
        assertNotNull(share);
        // After a reset, the only movie on the server is the one just posted.
        ApiServer.Movie movie = mServer.movies.values().iterator().next();
        assertEquals("My run", movie.info.get("title"));
        // the system runs the upload service the post page started
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AmazonS3NetworkService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(AmazonS3NetworkService.class, upload).create().startCommand(0, 1);
        String finished = "videoFinishedUploading " + movie.id + " 1 true";
        // Polls for up to 30 seconds of wall time, idling the main looper every 20 ms, until the
        // engine hears that the upload finished.
        for (long end = System.currentTimeMillis() + 30000; !Engine.calls.contains(finished); Thread.sleep(20)) {
            assertTrue("no " + finished + " in " + Engine.calls, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Files are grouped a hundred ids to a folder: ids 1 to 100 go to folder 1, 101 to folder
        // 2 and 250 to folder 3.
        String folder = String.valueOf((movie.id - 1) / 100 + 1);
        String thumbnails = post.getString(R.string.appdata_bucket) + "/thumbnails/" + folder + "/";
        // The upload must store the thumbnail, its s_-prefixed small copy and the game video named
        // with the movie's id and reference id.
        for (String key : new String[] {thumbnails + movie.id + ".png", thumbnails + "s_" + movie.id + ".png",
                post.getString(R.string.movie_bucket) + "/" + folder + "/" + movie.id + "_" + movie.referenceId + "_game.mp4"}) {
            assertTrue(key + " in " + mS3.objects.keySet(), mS3.objects.containsKey(key));
        }
        assertEquals("1", movie.status.get("gv_status"));
        // videoWillUpload must also have been sent to the engine for this movie.
        assertTrue(Engine.calls.toString(), Engine.calls.contains("videoWillUpload " + movie.id + " 1"));

        share.getView().findViewById(R.id.post_video_copy_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) post.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the API domain followed by movie/, the id, an underscore and the
        // reference id.
        assertEquals(post.getString(R.string.api_host_domain) + "movie/" + movie.id + "_" + movie.referenceId,
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(RequestUtils.getPrefModelReset(post));
    }

    @Test
    public void helpShowsTheHelpPage() throws Exception {
        PostVideoActivity post = open();
        post.findViewById(R.id.sns_help_button).performClick();
        Screens.idle();
        DialogFragment help = (DialogFragment) post.getFragmentManager().findFragmentByTag("alert_dialog");
        WebView page = (WebView) help.getView().findViewById(R.id.web_view_help);
        assertEquals(post.getString(R.string.api_host) + "help/contents", shadowOf(page).getLastLoadedUrl());
        assertTrue(Screens.page(page).contains("<h1>Help</h1>"));
        help.getView().findViewById(R.id.header_return_button).performClick();
        Screens.idle();
        assertEquals(null, post.getFragmentManager().findFragmentByTag("alert_dialog"));
    }

    @Test
    public void theShareDialogSendsTheMovieOn() throws Exception {
        PostVideoActivity post = open();
        View share = post(post).getView();
        ApiServer.Movie movie = mServer.movies.values().iterator().next();
        String url = post.getString(R.string.api_host_domain) + "movie/" + movie.id + "_" + movie.referenceId;

        // LINE is not installed: its store page; installed: the message
        share.findViewById(R.id.post_video_send_line).performClick();
        // LINE is not installed yet, so the store page for its package is opened.
        assertTrue(shadowOf(post).getNextStartedActivity().getDataString().contains("id=jp.naver.line.android"));
        // install registers the package with the shadow package manager, so the share button finds
        // it the second time.
        install("jp.naver.line.android");
        share.findViewById(R.id.post_video_send_line).performClick();
        assertEquals("line://msg/text/" + URLEncoder.encode(url, "UTF-8"), shadowOf(post).getNextStartedActivity().getDataString());

        // the viewer app: its store page, then the app itself with the movie
        share.findViewById(R.id.btn_open_app).performClick();
        // This store link is read from the application's started activities, not the activity's.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().contains("referrer="));
        install(post.getString(R.string.openrecviewapp_package));
        share.findViewById(R.id.btn_open_app).performClick();
        Intent viewer = shadowOf(post).getNextStartedActivity();
        // The viewer app gets the movie id as a string and the sdk_cooperation flag.
        assertEquals(String.valueOf(movie.id), viewer.getStringExtra("movie_id"));
        assertTrue(viewer.getBooleanExtra("sdk_cooperation", false));

        share.findViewById(R.id.post_video_play_video).performClick();
        // Playing the video finishes the post page and opens HomeActivity.
        assertTrue(post.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
        share.findViewById(R.id.post_video_back_button).performClick();
        // The back button reaches the engine as a recxHidden call.
        assertTrue(Engine.calls.toString(), Engine.calls.toString().contains("recxHidden"));
    }

    @Test
    public void facebookLoginReturnsOkWithItsFlag() throws Exception {
        PostVideoActivity post = open();
        CompoundButton facebook = (CompoundButton) post.findViewById(R.id.post_video_facebook_button);
        // Checking the Facebook toggle starts the login activity instead of changing the setting
        // at once.
        facebook.setChecked(true);
        Screens.idle();
        SnsAuthActivity login = Screens.next(post, SnsAuthActivity.class);
        WebView view = (WebView) login.findViewById(R.id.sns_auth_web_view);
        // the login page the server redirected to; the user allows, and the server sends the page on to login_callback
        Matcher allow = Pattern.compile("href=\"([^\"]*result=true)\"").matcher(Screens.page(view));
        assertTrue(allow.find());
        HttpURLConnection answer = (HttpURLConnection) new URL(allow.group(1)).openConnection();
        // Redirects are not followed, so the Location header can be handed to the WebViewClient as
        // the WebView would load it.
        answer.setInstanceFollowRedirects(false);
        assertTrue(Screens.client(view).shouldOverrideUrlLoading(view, answer.getHeaderField("Location")));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(LoginUserInfo.getInstance(post).isAuthFacebook());
        // Handing the result back to the post page keeps the toggle checked.
        Screens.returnResult(post, login);
        assertTrue(facebook.isChecked());
    }

    @Test
    public void theLoginPageSurvivesBeingLeftWhileItLoads() throws Exception {
        PostVideoActivity post = open();
        ((CompoundButton) post.findViewById(R.id.post_video_facebook_button)).setChecked(true);
        Screens.idle();
        SnsAuthActivity login = Screens.next(post, SnsAuthActivity.class);
        // the page is still loading (its overlay is up) when the user leaves and comes back
        assertEquals(1, ((ViewGroup) login.findViewById(R.id.webview_loading)).getChildCount());
        // Leaving and returning is simulated with pause and resume only; the activity is not
        // recreated.
        new Instrumentation().callActivityOnPause(login);
        new Instrumentation().callActivityOnResume(login);
        Screens.idle();
        assertFalse(login.isFinishing());
        assertEquals(1, ((ViewGroup) login.findViewById(R.id.webview_loading)).getChildCount());
        WebView view = (WebView) login.findViewById(R.id.sns_auth_web_view);
        // The page is still the login page and still holds the allow link.
        assertTrue(Screens.page(view).contains("result=true"));
    }

    @Test
    public void aVideoOver30MinutesIsRefusedAndCanBePostedAgain() throws Exception {
        PostVideoActivity post = open();
        ConnectivityManager cm = (ConnectivityManager) post.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the editor trimmed the video to 30 minutes and a second
        boolean canPost = PostVideoActivity.sCanPostVideo;
        int trimmed = PostVideoActivity.sTrimmedDuration;
        PostVideoActivity.sCanPostVideo = false;
        // 1801000 ms is 30 minutes (1800000 ms) plus one second, just over the limit.
        PostVideoActivity.sTrimmedDuration = 1801000;
        try {
            View upload = post.findViewById(R.id.post_video_upload);
            upload.performClick();
            Screens.idle();
            DialogFragment alert = (DialogFragment) post.getFragmentManager().findFragmentByTag("alert_dialog");
            assertEquals(post.getString(R.string.post_video_attention_video_length_over_30min),
                    ((TextView) alert.getView().findViewById(R.id.alert_dialog_message)).getText().toString());
            alert.getView().findViewById(R.id.alert_dialog_yes).performClick();
            Screens.idle();
            // After the alert is dismissed, the upload button is enabled again, so the user can
            // post once more.
            assertTrue(upload.isEnabled());
        } finally {
            PostVideoActivity.sCanPostVideo = canPost;
            PostVideoActivity.sTrimmedDuration = trimmed;
        }
    }

    @Test
    public void niconicoLoginStoresTheCodeAndGetsTheToken() throws Exception {
        // The niconico test server is reset so the code it issues belongs to this test.
        NiconicoServer.start().reset();
        String callback = "http://127.0.0.1/nico/callback";
        // The client id, secret and callback are the values the authorize URL and callback check
        // below use.
        Openrec.setNicoKeys("nico-id", "nico-secret", callback);
        PostVideoActivity post = open();
        // the login page PostVideoActivity opens when niconico asks the user to sign in
        Intent intent = new Intent(post, AuthWebviewActivity.class);
        intent.putExtra("nico_callback_url", callback);
        intent.putExtra("data", post.getString(R.string.nico_api_host) + "authorize?client_id=nico-id&response_type=code&redirect_uri="
                + URLEncoder.encode(callback, "UTF-8"));
        post.startActivityForResult(intent, 10);
        AuthWebviewActivity login = Screens.next(post, AuthWebviewActivity.class);
        // AuthWebviewActivity places its WebView as the first child of the wrapper.
        WebView view = (WebView) ((ViewGroup) login.findViewById(R.id.wrapper)).getChildAt(0);
        // signed in, niconico sends the browser on to the callback with the code
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String back = page.getHeaderField("Location");
        assertTrue(back, back.startsWith(callback + "?code="));
        assertTrue(Screens.client(view).shouldOverrideUrlLoading(view, back));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The callback URL contains no '=', so the first '=' is the one before the code, and the
        // rest is the code stored in the preferences.
        assertEquals(back.substring(back.indexOf('=') + 1),
                post.getSharedPreferences("db_openrec", Activity.MODE_PRIVATE).getString("niconico_authorizationcode", null));
        // Returning the result to the post page is what leads to the token request and the checked
        // niconico toggle.
        Screens.returnResult(post, login);
        assertTrue(RequestUtils.isEnableNicoNicoToken(post));
        assertTrue(((CompoundButton) post.findViewById(R.id.post_video_niconico_button)).isChecked());
    }

    /**
     * Adds a bare PackageInfo to the shadow package manager, enough for lookups by package name to
     * find it.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
