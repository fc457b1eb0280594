/*
 * Exercises RequestUtils against the local ApiServer at ApiServer.HOST. Each test first gets the
 * server, sets app key devkey and calls RequestUtils.prepare. The tests check both RequestUtils'
 * return values and the server's recorded state. That state covers the registered user and token,
 * the signed-by entry and Key header, a movie's cool, view and spam counts, the SNS redirect, icon
 * uploads and the CSRF token taken from stored cookies. setUp never calls reset, so state carries
 * across tests; each test therefore adds its own movie and reads the last request or icon rather
 * than counting.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.util.Base64;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ApiServer;
import host.StandInHttp;
import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RequestUtilsTest {
    private Context ctx;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // setAppKey comes before prepare; this devkey value is what later requests must carry in
        // their Key header.
        RequestUtils.setAppKey(ctx, "devkey");
        RequestUtils.prepare(ctx);
    }

    /** movie info as the post page sends it; the server assigns the id */
    public static AmazonS3NetworkService.EntityS3 addMovie(Context ctx, String title) throws Exception {
        AmazonS3NetworkService.EntityS3 e = new AmazonS3NetworkService.EntityS3();
        e.gameTitle = title;
        e.comment = "played well";
        e.videoDuration = "4";
        // Callers take movieId from the returned entity, so addMovie is the way every test gets a
        // fresh movie of its own.
        return RequestUtils.addMovieInfo(ctx, e);
    }

    @Test
    public void registersTheUserAndSignsLaterRequests() throws Exception {
        // By now the user is expected to be registered: the server's user under this uuid must
        // have the same token the app keeps.
        LoginUserInfo user = LoginUserInfo.getInstance(ctx);
        assertNotNull(server.users.get(user.getUuid()));
        assertEquals(server.users.get(user.getUuid()).token, user.getUserToken());

        String id = addMovie(ctx, "Stage 1").movieId;
        assertTrue(RequestUtils.viewCountAdd(ctx, id));
        // The list holds every request to the path since the server started, so its last entry is
        // the call just made. signed-by is set only when the server matched the request's
        // signature or session cookie to a user.
        java.util.List<StandInHttp.Request> sent = server.requests("mobile_api/view_count_add");
        StandInHttp.Request last = sent.get(sent.size() - 1);
        assertEquals(user.getUuid(), last.params.get("signed-by"));
        assertEquals("devkey", last.header("Key"));
    }

    @Test
    public void coolUncoolViewAndReportChangeTheMovie() throws Exception {
        String id = addMovie(ctx, "Stage 2").movieId;
        // The server keys movies by int, so the string id is parsed; the Movie is live server
        // state, so its counters can be read after each call.
        ApiServer.Movie movie = server.movies.get(Integer.parseInt(id));
        assertEquals(1, RequestUtils.cool(ctx, id));
        assertEquals(1, movie.cools);
        // A second cool by the same user must throw NetworkException, and cancelCool then returns
        // -1 and brings the count back to 0.
        try {
            RequestUtils.cool(ctx, id);
            fail("a second cool is refused");
        } catch (RequestUtils.NetworkException expected) {
        }
        assertEquals(-1, RequestUtils.cancelCool(ctx, id));
        assertEquals(0, movie.cools);
        RequestUtils.viewCountAdd(ctx, id);
        assertEquals(1, movie.views);
        // report returns the spam id the server recorded, which must be the first entry on this
        // movie's list.
        int spamId = RequestUtils.report(ctx, id);
        assertEquals(spamId, (int) movie.spamIds.get(0));
    }

    @Test
    public void snsLoginReturnsTheRedirect() throws Exception {
        // The login URL comes from R.string.api_host; requestSns returns the redirect location,
        // which must start with the auth URL for each share type, FB then TW.
        String url = ctx.getString(R.string.api_host) + "mobile_api/share/login_2";
        assertTrue(RequestUtils.requestSns(ctx, url, "FB").startsWith(ApiServer.HOST + "mobile_api/share/auth?share_type=FB"));
        assertTrue(RequestUtils.requestSns(ctx, url, "TW").startsWith(ApiServer.HOST + "mobile_api/share/auth?share_type=TW"));
    }

    @Test
    public void userIconReachesTheServer() throws Exception {
        // The icon is the Base64 text of a few bytes beginning with the PNG signature; the server
        // must store exactly the text that was sent.
        String icon = Base64.encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}, Base64.DEFAULT);
        assertTrue(RequestUtils.updateUserIcon(ctx, icon));
        assertEquals(icon, server.icons.get(server.icons.size() - 1));
    }

    @Test
    public void storedCookiesKeepTheCsrfTokenWhole() throws Exception {
        String api = ctx.getString(R.string.api_host);
        // Two cookies are set for the API host: one bare name without a value, and the CSRF cookie
        // whose value ends in '=' padding.
        CookieManager.getInstance().setCookie(api, "flag");
        CookieManager.getInstance().setCookie(api, "recx_csrf_cookie=dG9rZW4=");
        // the SDK's requests rebuild the cookies; the icon upload sends the CSRF token they left
        addMovie(ctx, "Stage 3");
        String icon = Base64.encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Base64.DEFAULT);
        assertTrue(RequestUtils.updateUserIcon(ctx, icon));
        java.util.List<StandInHttp.Request> sent = server.requests("community/mypage/update_user_icon");
        // The token sent must be the whole value after the first '=' of the cookie, trailing '='
        // included.
        assertEquals("dG9rZW4=", sent.get(sent.size() - 1).params.get("recx_csrf_token"));
    }
}
