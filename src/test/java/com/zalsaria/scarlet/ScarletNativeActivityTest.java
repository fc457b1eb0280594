/*
 * Drives ScarletNativeActivity under Robolectric the way the engine would, and checks each host
 * service: analytics records and page views, push registration, sign-in and achievements, purchase
 * and consumption, reports, device queries, web pages and URLs, alarms and notifications, dialogs,
 * clipboard and mail. Engine.calls collects what the activity passes back to native code, and log
 * tags are read through ShadowLog. Work posted to the helper thread runs only when settle idles
 * its looper. Analytics records arrive only as the SDK's periodic flush runs, which awaitRecords
 * drives by advancing the main looper.
 */
package com.zalsaria.scarlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.weltalin.android.yssens.YSmartSensor;

import org.cocos2dx.lib.Cocos2dxEditBoxDialog;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import host.AnalyticsServer;
import host.BillingService;
import host.Engine;

/**
 * The game shell's jobs as the engine drives them: the activity built by Robolectric with the engine
 * stand-in (host.ShadowScarletNativeActivity), the store stand-in and the analytics stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScarletNativeActivityTest {
    private Application app;
    private BillingService store;
    private AnalyticsServer analytics;
    /**
     * Set by start, so every test must call start before touching it.
     */
    private ScarletNativeActivity game;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Engine.calls is static and is emptied before each test. Assertions on the whole list
        // depend on this.
        Engine.calls.clear();
        // install returns the store object that the activity must bind to; the first test compares
        // getBillingServiceConn against it.
        store = BillingService.install();
        analytics = AnalyticsServer.start();
        // reset empties what the server has collected, so record and page-view counts start from
        // zero in each test.
        analytics.reset();
        // the analytics SDK starts once per process: forget the previous test's start
        ReflectionHelpers.setStaticField(YSmartSensor.class, "yssp", null);
        // LogSender's static batch params and its singleton, on which SensorCore.start sets the
        // host, would otherwise carry over from the previous test.
        ReflectionHelpers.setStaticField(Class.forName("jp.co.weltalin.android.yssens.LogSender"), "batchParams", null);
        ReflectionHelpers.setStaticField(Class.forName("jp.co.weltalin.android.yssens.LogSender"), "instance", null);
    }

    /**
     * Start-up: immersive full screen, a push token matching GCMRegistrar, the bound store, a live
     * helper thread and three analytics records.
     */
    @Test
    public void startIsFullScreenSendsLaunchEventsRegistersPushAndBindsStore() throws Exception {
        start();
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masks down to the three immersive flags, so other visibility bits the activity sets do
        // not matter.
        assertEquals(immersive, game.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        assertTrue(game.getPushToken().length() > 0);
        assertEquals(GCMRegistrar.getRegistrationId(app), game.getPushToken());
        assertSame(store, game.getBillingServiceConn().getService());
        assertTrue(helper().isAlive());
        // Sorted action names: the view log, then the install and start events.
        List<JSONObject> records = awaitRecords(3);
        assertEquals(Arrays.asList("LINKVIEWS", "install", "start"), actions(records));
        // the records name the game's space; the page view's B-cookie goes with the log post
        assertEquals(ScarletNativeActivity.SMARTSENSOR_SPACEID, records.get(0).getString("spaceId"));
        // The page view's query is exactly "s=" plus the space ID, so no "&p=" page params were
        // sent.
        assertEquals("s=" + ScarletNativeActivity.SMARTSENSOR_SPACEID, analytics.pageViews.get(0));
        // The log post must carry the B cookie that the page view stored, which LogUtil.getCookies
        // reads from preferences.
        assertTrue(analytics.cookies.get(0).startsWith("B=b"));
        // the install event is sent on the first launch only
        start();
        // A second launch in the same process adds one view log and one start event but no
        // install, giving five records in total.
        assertEquals(Arrays.asList("LINKVIEWS", "LINKVIEWS", "install", "start", "start"), actions(awaitRecords(5)));
    }

    @Test
    public void playGamesSignsInAndUnlocksOnlyMappedAchievements() {
        // A Google account on the device lets sign-in succeed and be saved under GoogleAccount.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        start();
        assertEquals("player@example.com", game.getSharedPreferences("private.data", Context.MODE_PRIVATE).getString("GoogleAccount", ""));
        game.unlockAchievement(220010011);
        // This ID has no mapping, so nothing is unlocked and the failure goes to Game-Java; the
        // Games log therefore holds only the first unlock.
        game.unlockAchievement(42);
        assertEquals(Arrays.asList("Achievements.unlock CgkIj9Hbk-ASEAIQAQ for player@example.com"), logs("Games"));
        assertTrue(logs("Game-Java").contains("unlockAchievement(): Failed on getting achievement token of achivementId=42"));
    }

    @Test
    public void signInWithoutAccountShowsSignInError() {
        start();
        // With no account, sign-in shows the other-error message and nothing reaches the Games
        // tag.
        assertEquals(app.getString(R.string.signin_other_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(Arrays.asList(), logs("Games"));
    }

    @Test
    public void purchaseUnpaidIsCancelledPaidIsDeliveredAndConsumedOnce() throws Exception {
        start();
        game.purchaseProduct("gem_100", "p1");
        // settle lets the helper thread run the purchase and the main thread handle what it posts
        // back.
        settle();
        // closeBuyScreen returns true when a buy screen was open. Closing it unpaid yields the
        // user-cancel status.
        assertTrue(store.closeBuyScreen(game));
        assertEquals("nativeNotifyPurchaseStatus " + ScarletNativeActivity.PURCHASE_USERCANCEL, lastCall());

        // pay marks the product as paid, so closing the next buy screen completes the purchase.
        store.pay("gem_100");
        game.purchaseProduct("gem_100", "p2");
        settle();
        assertTrue(store.closeBuyScreen(game));
        assertEquals("nativeNotifyPurchaseStatus " + ScarletNativeActivity.PURCHASE_OK, lastCall());
        JSONObject receipt = new JSONObject(game.getBillingReceipt());
        assertEquals("gem_100", receipt.getString("productId"));
        // The receipt carries this purchase's payload "p2", not the cancelled "p1".
        assertEquals("p2", receipt.getString("developerPayload"));
        assertTrue(game.getBillingSignature().length() > 0);

        game.consumeLastBoughtProduct();
        settle();
        assertFalse(logs("Scarlet-Purchase").toString().contains("Failed on consuming"));
        // Consuming again must fail, logging response code 8 under Scarlet-Purchase.
        game.consumeLastBoughtProduct();
        settle();
        assertTrue(logs("Scarlet-Purchase").contains("Failed on consuming product. Response code: 8"));
        // consumed: the next purchase opens the buy screen again
        game.purchaseProduct("gem_100", "p3");
        settle();
        // Because the item was consumed, the store opens a buy screen instead of delivering it
        // again.
        assertTrue(store.closeBuyScreen(game));
    }

    @Test
    public void ownedUnconsumedItemIsDeliveredAgainInsteadOfBought() throws Exception {
        start();
        store.pay("gem_100");
        game.purchaseProduct("gem_100", "p1");
        settle();
        store.closeBuyScreen(game);
        String receipt = game.getBillingReceipt();
        // Cleared so that only the calls made by the second purchase are checked.
        Engine.calls.clear();
        game.purchaseProduct("gem_100", "p2");
        settle();
        // No buy screen opens: the owned, unconsumed item is delivered again with status 0 and the
        // same receipt.
        assertFalse(store.closeBuyScreen(game));
        assertEquals(Arrays.asList("nativeNotify", "nativeNotifyPurchaseStatus 0"), Engine.calls);
        assertEquals(receipt, game.getBillingReceipt());
    }

    @Test
    public void purchaseWithoutStoreIsFatalError() {
        // Binding to the store action fails, so the activity has no billing service and the
        // purchase ends in the fatal status.
        shadowOf(app).declareActionUnbindable(BillingService.BIND_ACTION);
        start();
        game.purchaseProduct("gem_100", "p1");
        settle();
        assertEquals("nativeNotifyPurchaseStatus " + ScarletNativeActivity.PURCHASE_ERROR_FATAL, lastCall());
    }

    @Test
    public void reportsReachAnalyticsAndMetaps() throws Exception {
        start();
        game.reportPurchasement("gem_100", 120);
        game.reportInGameCurrencyObtain("login", 10, 5);
        game.reportInGameCurrencyConsume("gacha", 3, 2);
        game.reportEvent("stage", "clear", 1);
        game.reportEvent("stage", "open", 0);
        // Six records: the three start-up ones plus purchase, getmoney and usemoney. The two
        // reportEvent calls add no analytics record.
        List<JSONObject> records = awaitRecords(6);
        assertEquals(Arrays.asList("LINKVIEWS", "getmoney", "install", "purchase", "start", "usemoney"), actions(records));
        // assertParams also checks the param count, so an extra key in an event fails the test.
        assertParams(event(records, "purchase"), "_E", "purchase", "cvprc", "120", "cvitm", "gem_100");
        // For currency, cvprc_p takes the first amount (10) and cvprc_f the second (5).
        assertParams(event(records, "getmoney"), "_E", "getmoney", "cvprc_p", "10", "cvprc_f", "5", "cvitm", "login");
        assertParams(event(records, "usemoney"), "_E", "usemoney", "cvprc_p", "3", "cvprc_f", "2", "cvitm", "gacha");
        // This tag's calls are checked in order. Spending is split into free 2 and then paid 3,
        // and the event reported with value 0 is logged without a value.
        assertEquals(Arrays.asList("initialize YOUR_METAPS_APPLICATION_ID", "start com.zalsaria.scarlet.ScarletNativeActivity",
                "trackPurchase gem_100 120 JPY", "trackEvent PurchaseCount PaidSS 10", "trackSpend gacha free 2",
                "trackSpend gacha paid 3", "trackEvent stage clear 1", "trackEvent stage open"), logs("Metaps"));
    }

    @Test
    public void deviceQueries() throws Exception {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("Phone 9");
        // Install and update times are set on the package info the activity reads, to check that
        // they pass through unchanged.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1000L;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 2000L;
        start();
        Point size = new Point();
        // The expected size is the display's real size, which includes the system bars.
        game.getWindowManager().getDefaultDisplay().getRealSize(size);
        assertEquals(size.x, game.getScreenWidth());
        assertEquals(size.y, game.getScreenHeight());
        assertEquals(game.getResources().getDisplayMetrics().densityDpi, game.getScreenDpi());
        assertEquals(game.getFilesDir().getCanonicalPath(), game.getInternalStoragePath());
        assertEquals(game.getExternalFilesDir(null).getCanonicalPath(), game.getExternalStoragePath());
        assertEquals(game.getCacheDir().getCanonicalPath(), game.getDownloadCacheStoragePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each storage state maps to the activity's own constant.
        assertEquals(ScarletNativeActivity.EXT_MEDIA_MOUNTED, ScarletNativeActivity.getExternalStorageState());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        assertEquals(ScarletNativeActivity.EXT_MEDIA_SHARED, ScarletNativeActivity.getExternalStorageState());
        assertEquals(1000L, game.getPackageFirstInstallTime());
        assertEquals(2000L, game.getPackageLastUpdateTime());
        assertEquals(1041, ScarletNativeActivity.getLocaleCode());
        // The manufacturer is capitalized and joined to the model: "acme" and "Phone 9" give "Acme
        // Phone 9".
        assertEquals("Acme Phone 9", game.getDeviceModel());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The flag asks for Wi-Fi only, so a mobile connection counts only when it is false.
        assertTrue(game.isNetworkAvailble(false));
        assertFalse(game.isNetworkAvailble(true));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(game.isNetworkAvailble(true));
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the network is unavailable whatever the flag.
        assertFalse(game.isNetworkAvailble(false));

        game.setKeepAwake(true);
        // The window flag is checked only after idling the main looper, where the change is
        // applied.
        ShadowLooper.idleMainLooper();
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        game.setKeepAwake(false);
        ShadowLooper.idleMainLooper();
        assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void inGamePageHandsOrbitLinkToEngineAndCloseSendsNothing() {
        start();
        // Opening an in-game URL starts WebViewActivity for a result, loading that URL.
        assertTrue(game.openInGameUrl("http://127.0.0.1/notice"));
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), request.intent.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, request.intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.mybrowser);
        assertEquals("http://127.0.0.1/notice", shadowOf(web).getLastLoadedUrl());
        // An http link loads in the same page, and the page stays open.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/next");
        assertEquals("http://127.0.0.1/next", shadowOf(web).getLastLoadedUrl());
        assertFalse(page.isFinishing());
        // A custom-scheme link finishes the page instead of loading it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "orbit://gift?id=7");
        assertTrue(page.isFinishing());
        // The page's result is fed back by hand; the activity must pass the link to the engine as
        // a host request.
        shadowOf(game).receiveResult(request.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(Arrays.asList("nativeHostRequest orbit://gift?id=7"), Engine.calls);

        WebViewActivity closed = Robolectric.buildActivity(WebViewActivity.class, request.intent).setup().get();
        // The close button finishes the page with no link, so Engine.calls stays at one entry.
        closed.findViewById(R.id.close_button).performClick();
        assertTrue(closed.isFinishing());
        shadowOf(game).receiveResult(request.intent, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        assertEquals(1, Engine.calls.size());

        shadowOf(app).clearNextStartedActivities();
        // openUrl starts an external view of the URL rather than the in-game page.
        assertTrue(game.openUrl("http://127.0.0.1/help"));
        assertEquals("http://127.0.0.1/help", shadowOf(app).getNextStartedActivity().getDataString());
        game.openStorePage();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page opens as a view intent for this app's store listing.
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.braralio.orbitsaga", store.getDataString());
    }

    @Test
    public void localNotificationAlarmPostsAppNameAndTextAndCancels() {
        start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        game.scheduleLocalNotification(60, "Stamina is full");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The delay is in seconds: 60 becomes 60000 ms of elapsed realtime, a clock that keeps
        // running while the device sleeps, and the alarm wakes the device.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // The local notification uses ID 1, apart from the push notification's ID 0.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Orbit Saga", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stamina is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        game.scheduleLocalNotification(60, "Stamina is full");
        // A zero delay with empty text cancels the pending alarm instead of scheduling one.
        game.scheduleLocalNotification(0, "");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void engineDialogsShowAndEditBoxTextGoesBackOnGlThread() {
        start();
        game.showDialog("Notice", "Welcome back");
        // settle lets the request reach the main thread, where the dialog is shown.
        settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(alert).getTitle().toString());
        assertEquals("Welcome back", shadowOf(alert).getMessage().toString());

        game.showEditTextDialog("Name", "Player", 0, 0, 0, 12);
        settle();
        final Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box instanceof Cocos2dxEditBoxDialog);
        final List<String> seen = new ArrayList<String>();
        // The edit box is driven from the helper looper: read the prefilled text and the button
        // label, type new text, then confirm.
        new Handler(helper().getLooper()).post(new Runnable() {
            @Override
            public void run() {
                EditText field = (EditText) box.findViewById(android.R.id.edit);
                seen.add(field.getText().toString());
                field.setText("Hero");
                Button confirm = (Button) box.findViewById(android.R.id.button1);
                seen.add(confirm.getText().toString());
                confirm.performClick();
            }
        });
        settle();
        assertEquals(Arrays.asList("Player", "OK"), seen);
        // The edited text reaches native code as nativeSetEditTextDialogResult, preceded by a
        // nativeNotify.
        assertEquals(Arrays.asList("nativeNotify", "nativeSetEditTextDialogResult Hero"), Engine.calls);
    }

    @Test
    public void copyToClipBoardPutsTextOnClipboard() {
        start();
        game.copyToClipBoard("code", "ABC123");
        settle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text goes in the clip's first item and the label in its description.
        assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("code", clipboard.getPrimaryClip().getDescription().getLabel().toString());
    }

    @Test
    public void mailToOpensChooserWithBothRecipientsOrFailsWithoutMailApp() {
        start();
        // Recipients separated by ";" are split into the EXTRA_EMAIL array.
        assertTrue(game.mailTo("a@x;b@y", "Help", "Body"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Mail is offered through a chooser that wraps the send intent.
        assertEquals("Choose a mail app", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "a@x", "b@y" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
        // nothing on the device can take it
        shadowOf(app).checkActivities(true);
        // mailTo reports this case by returning false.
        assertFalse(game.mailTo("a@x", "Help", "Body"));
    }

    private ScarletNativeActivity start() {
        game = Robolectric.buildActivity(ScarletNativeActivity.class).setup().get();
        // Idling runs whatever the activity posted to the main looper during setup.
        ShadowLooper.idleMainLooper();
        return game;
    }

    private ScarletHelper helper() {
        // The helper is a private field of the activity, read by reflection.
        return ReflectionHelpers.getField(game, "mHelper");
    }

    /** Lets the helper thread handle what was sent to it, then the main thread. */
    private void settle() {
        shadowOf(helper().getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    private static String lastCall() {
        // Throws IndexOutOfBoundsException if the engine was never called.
        return Engine.calls.get(Engine.calls.size() - 1);
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Lets the analytics SDK's periodic flush run until the stand-in holds n records. */
    private List<JSONObject> awaitRecords(int n) throws Exception {
        // Gives up after ten seconds of wall time, failing with the records seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (analytics.records().size() < n) {
            assertTrue("timed out waiting for " + n + " records: " + analytics.records(), System.currentTimeMillis() < end);
            // Each pass moves the main looper's clock ahead by 30 seconds, the SDK's default flush
            // interval, so a flush can fire. The sleep gives the send thread time to deliver.
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        return analytics.records();
    }

    /** The action of each record (an event's name for events), sorted: the SDK sends them in no fixed order. */
    private static List<String> actions(List<JSONObject> records) throws Exception {
        List<String> names = new ArrayList<String>();
        for (JSONObject r : records) {
            // Event records use their _E param, so each event keeps its own name after sorting.
            names.add(r.getString("action").equals("EVENT") ? r.getJSONObject("params").getString("_E") : r.getString("action"));
        }
        Collections.sort(names);
        return names;
    }

    private static JSONObject event(List<JSONObject> records, String name) throws Exception {
        for (JSONObject r : records) {
            if (r.getString("action").equals("EVENT") && name.equals(r.getJSONObject("params").getString("_E"))) {
                return r;
            }
        }
        // Fails the test instead of returning null.
        throw new AssertionError("no event " + name + " in " + records);
    }

    private static void assertParams(JSONObject record, String... keysAndValues) throws Exception {
        JSONObject params = record.getJSONObject("params");
        // The params must hold exactly the given pairs: six arguments mean three keys.
        assertEquals(params.toString(), keysAndValues.length / 2, params.length());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals(keysAndValues[i + 1], params.getString(keysAndValues[i]));
        }
    }
}
