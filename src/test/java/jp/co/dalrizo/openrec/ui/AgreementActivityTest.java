/*
 * Robolectric tests for the terms-of-use screen. The first test reaches it through the home
 * screen, agrees, and checks that the choice is stored and that home then loads its my-page
 * address. The second test launches the screen directly, makes the load fail, and checks that
 * agreeing stays off on the local not-found page until a reload finishes the terms.
 */
package jp.co.dalrizo.openrec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {
    /**
     * Local asset the view is expected to switch to once a load error is reported.
     */
    private static final String NOT_FOUND = "file:///android_asset/openrec_404.html";

    @Before
    public void setUp() throws Exception {
        Screens.setUp();
    }

    @Test
    public void agreeingToTheLoadedTermsOpensHome() throws Exception {
        Activity game = Screens.game();
        Openrec.showHomePage();
        HomeActivity home = Screens.next(game, HomeActivity.class);
        // the terms ask for the side the display shows already: no turn, the page is built at once
        AgreementActivity agreement = Screens.next(home, AgreementActivity.class);

        WebView terms = (WebView) agreement.findViewById(R.id.agreement_view);
        // Expected address is the api_host resource with "policy_view" appended, so the assertion
        // holds only while the activity builds it the same way.
        String url = agreement.getString(R.string.api_host) + "policy_view";
        assertEquals(url, shadowOf(terms).getLastLoadedUrl());
        assertTrue(Screens.page(terms).contains("Terms of use"));
        View yes = agreement.findViewById(R.id.agreement_yes);
        assertFalse(yes.isEnabled());
        // The test calls the client callback itself to stand in for the load completing; the agree
        // button turns on only after this.
        Screens.client(terms).onPageFinished(terms, url);
        assertTrue(yes.isEnabled());

        yes.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
        // Shared preferences looked up by name are shared across the app, so the game activity's
        // context reads the flag the agreement screen wrote.
        assertTrue(game.getSharedPreferences("db_openrec", Activity.MODE_PRIVATE).getBoolean("agreement", false));
        // Home receives the agreement's result before its my-page WebView is checked.
        Screens.returnResult(home, agreement);
        WebView myPage = (WebView) home.findViewById(R.id.web_view_my_page);
        assertEquals(agreement.getString(R.string.api_host) + "community/ver2_7/mypage", shadowOf(myPage).getLastLoadedUrl());
    }

    @Test
    public void aPageThatFailsKeepsAgreeingDisabledUntilReloaded() throws Exception {
        Activity game = Robolectric.setupActivity(Activity.class);
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class,
                AgreementActivity.createIntent(game, game.getRequestedOrientation(), false, false)).setup().get();
        Screens.idle();
        WebView terms = (WebView) agreement.findViewById(R.id.agreement_view);
        String failing = shadowOf(terms).getLastLoadedUrl();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        Screens.client(terms).onReceivedError(terms, -2, "host lookup", failing);
        assertEquals(NOT_FOUND, shadowOf(terms).getLastLoadedUrl());
        // the failed load reports finished too, with its own address
        Screens.client(terms).onPageFinished(terms, failing);
        // Finishing the not-found page must not turn agreeing on; only the terms address does.
        Screens.client(terms).onPageFinished(terms, NOT_FOUND);
        assertFalse(agreement.findViewById(R.id.agreement_yes).isEnabled());
        // the 404 page's reload link loads the terms again
        assertTrue(Screens.client(terms).shouldOverrideUrlLoading(terms, "file:///android_asset/reloadPage"));
        Screens.idle();
        String url = agreement.getString(R.string.api_host) + "policy_view";
        assertEquals(url, shadowOf(terms).getLastLoadedUrl());
        // A fresh start and finish for the terms address is what finally turns agreeing on.
        Screens.client(terms).onPageStarted(terms, url, null);
        Screens.client(terms).onPageFinished(terms, url);
        assertTrue(agreement.findViewById(R.id.agreement_yes).isEnabled());
    }
}
