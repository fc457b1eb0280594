package jp.co.dalrizo.openrec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.List;

import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ApiServer;
import host.Engine;
import host.StandInHttp;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private ApiServer mServer;
    private Activity mGame;

    @Before
    public void setUp() throws Exception {
        mServer = Screens.setUp();
        mGame = Screens.game();
        mGame.getSharedPreferences("db_openrec", Activity.MODE_PRIVATE).edit().putBoolean("agreement", true).commit();
    }


    @Test
    public void homeShowsItsTabsAndFollowsItsHooks() throws Exception {
        Openrec.showHomePage();
        HomeActivity home = Screens.next(mGame, HomeActivity.class);
        String api = home.getString(R.string.api_host);
        WebView myPage = (WebView) home.findViewById(R.id.web_view_my_page);
        WebView movies = (WebView) home.findViewById(R.id.web_view_movie_page);
        // The my-page tab is loaded first from the API host's ver2_7 path.
        assertEquals(api + "community/ver2_7/mypage", shadowOf(myPage).getLastLoadedUrl());
        // the page knows the registered user by the SDK's headers
        assertTrue(Screens.page(myPage).contains("<p>" + mServer.users.keySet().iterator().next() + "</p>"));
        // onPageFinished is called by hand because no real page load happens in the test.
        Screens.client(myPage).onPageFinished(myPage, api + "community/ver2_7/mypage");

        // The movie button hides the my page, shows the movie tab and loads its playmovie URL.
        home.findViewById(R.id.movie_button).performClick();
        assertEquals(View.VISIBLE, movies.getVisibility());
        assertEquals(View.GONE, myPage.getVisibility());
        assertEquals(api + "community/ver2_7/playmovie", shadowOf(movies).getLastLoadedUrl());
        assertTrue(Screens.page(movies).contains("<h1>Movies</h1>"));
        // Loading a blank page first shows that the reload button brings back the playmovie URL
        // rather than the last loaded one.
        movies.loadUrl("about:blank");
        home.findViewById(R.id.header_reload_button).performClick();
        assertEquals(api + "community/ver2_7/playmovie", shadowOf(movies).getLastLoadedUrl());

        assertTrue(Screens.client(movies).shouldOverrideUrlLoading(movies, "schema://user-setting"));
        assertEquals(ChangeProfileIconActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        String movie = api + "movie/1_ab";
        // The one_stream hook carries a URL-encoded link, which must reach TabWebViewActivity
        // decoded in its "url" extra.
        assertTrue(Screens.client(movies).shouldOverrideUrlLoading(movies, "schema://one_stream?url=" + URLEncoder.encode(movie, "UTF-8")));
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(TabWebViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(movie, viewer.getStringExtra("url"));

        home.findViewById(R.id.header_return_button).performClick();
        assertTrue(home.isFinishing());
        // Finishing the home page must make a "recxHidden" call on the engine, and the recorded
        // calls are printed if it does not.
        assertTrue(Engine.calls.toString(), Engine.calls.toString().contains("recxHidden"));
    }

    @Test
    public void conditionsPostTheCustomisedList() throws Exception {
        String[] titles = {"Lava Sprint", "Ice Drift"};
        // Movies get ids 1 and 2 and take their titles from index id-1, so only "Ice Drift"
        // matches the condition.
        for (int id = 1; id <= titles.length; id++) {
            ApiServer.Movie movie = new ApiServer.Movie();
            movie.id = id;
            movie.info.put("title", titles[id - 1]);
            mServer.movies.put(id, movie);
        }
        String conditions = "{\"title\":\"Ice Drift\",\"order\":\"views\"}";
        Openrec.showHomePageWithConditions(conditions);
        HomeActivity home = Screens.next(mGame, HomeActivity.class);
        WebView movies = (WebView) home.findViewById(R.id.web_view_movie_page);
        assertEquals(View.VISIBLE, movies.getVisibility());
        // The conditioned list is shown through loadDataWithBaseURL, as the body of the POST
        // response, and not through loadUrl.
        String shown = shadowOf(movies).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("<p id=\"conditions\">" + conditions + "</p>"));
        assertTrue(shown, shown.contains(">Ice Drift<") && !shown.contains("Lava Sprint"));
        // the list is posted once, with the session
        List<StandInHttp.Request> posts = mServer.requests("community/customized_movies");
        assertEquals(1, posts.size());
        // The single POST carries the "signed-by" field, which is the session signature that the
        // server checks.
        assertTrue(posts.get(0).params.containsKey("signed-by"));

        // the reload posts the same conditions
        home.findViewById(R.id.header_reload_button).performClick();
        // Screens.posted gives the page of the reload, which must filter by the same conditions.
        String reloaded = Screens.posted(movies);
        assertTrue(reloaded, reloaded.contains(">Ice Drift<") && !reloaded.contains("Lava Sprint"));
    }

    @Test
    public void storedCookiesReachTheConditionsPostWhole() throws Exception {
        String api = mGame.getString(R.string.api_host);
        // One cookie has no value and the other has a value that itself holds "=". The second must
        // not be cut at its second "=".
        CookieManager.getInstance().setCookie(api, "flag");
        CookieManager.getInstance().setCookie(api, "pref=order=views");
        Openrec.showHomePageWithConditions("{\"order\":\"views\"}");
        HomeActivity home = Screens.next(mGame, HomeActivity.class);
        WebView movies = (WebView) home.findViewById(R.id.web_view_movie_page);
        assertTrue(shadowOf(movies).getLastLoadDataWithBaseURL().data.contains("<p id=\"conditions\">"));
        String sent = mServer.requests("community/customized_movies").get(0).header("Cookie");
        // The Cookie header of the conditions POST must hold "pref=order=views" whole.
        assertTrue(sent, sent.contains("pref=order=views"));
    }
}
