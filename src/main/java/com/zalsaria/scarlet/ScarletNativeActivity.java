package com.zalsaria.scarlet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NativeActivity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.metaps.analytics.Analytics;
import com.metaps.common.Metaps;
import com.smrtbeat.SmartBeat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import jp.co.weltalin.games.app.core.yssens.SmartSensorGame;

import org.cocos2dx.lib.Cocos2dxBitmap;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class ScarletNativeActivity extends NativeActivity implements Cocos2dxHelper.Cocos2dxHelperListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    public static final String DEBUG_TAG = "Game-Java";
    private static final int RESULT_LEFT_ROOM = 10005;
    private static final int REQUEST_ACHIEVEMENTS = 9002;
    private static final int RC_SIGN_IN = 9001;
    private String mDefaultGoogleAccount = "";
    private boolean mExplicitSignOut = false;
    private boolean mResolvingConnectionFailure = false;
    private ScarletHelper mHelper;
    private HashMap<Integer, String> mAchievementMap;
    private int mScreenWidth = 0, mScreenHeight = 0;
    /**
     * These values are what getExternalStorageState() returns.
     */
    public static final int EXT_MEDIA_BAD_REMOVAL = 0;
    public static final int EXT_MEDIA_CHECKING = 1;
    public static final int EXT_MEDIA_MOUNTED = 2;
    public static final int EXT_MEDIA_MOUNTED_READ_ONLY = 3;
    public static final int EXT_MEDIA_NOFS = 4;
    public static final int EXT_MEDIA_REMOVED = 5;
    public static final int EXT_MEDIA_SHARED = 6;
    public static final int EXT_MEDIA_UNMOUNTABLE = 7;
    public static final int EXT_MEDIA_UNMOUNTED = 8;
    private String mPushToken = "";
    private LinkedList<Runnable> mPendingRunnables = new LinkedList<Runnable>();

    /**
     * Security-related fields
     */
    private ScarletInAppBillingServiceConnection mBillingServiceConn;
    private String mBillingReceipt;
    private String mBillingSignature;
    private String mBillingToken;

    /**
     * These codes are sent through nativeNotifyPurchaseStatus().
     */
    public static final int PURCHASE_OK = 0;
    public static final int PURCHASE_USERCANCEL = 1;
    public static final int PURCHASE_ERROR_NETWORK_UNAVIL = 2;
    public static final int PURCHASE_ERROR_BILLING_UNAVIL = 3;
    public static final int PURCHASE_ERROR_PRODUCT_UNAVIL = 4;
    public static final int PURCHASE_ERROR_API = 5;
    public static final int PURCHASE_ERROR_FATAL = 6;
    public static final int PURCHASE_ERROR_ALREADYOWNED = 7;
    public static final int PURCHASE_ERROR_NOTOWNED = 8;
    /**
     * onActivityResult() dispatches on request codes, so this value must stay different from
     * RC_SIGN_IN, REQUEST_ACHIEVEMENTS and 9010.
     */
    public static final int BILLING_ACTIVITY_REQUEST_CODE = 5429;
    public static final String SMARTSENSOR_SPACEID = "0";
    public static final String SMARTSENSOR_PARTNER_LABEL = "examplepartner";
    public static final boolean SMARTBEAT_ENABLE = true;
    public static final String SMARTBEAT_APIKEY = "YOUR_SMARTBEAT_API_KEY";
    public static final String METAPS_APPLICATION_ID = "YOUR_METAPS_APPLICATION_ID";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private GoogleApiClient mGoogleApiClient;

    private Bitmap mLargeNotificationIcon;

    static {
        // Load native libraries "openal" and "scarlet"
        System.loadLibrary("openal");
        // Both libraries are loaded when the class is initialised, before any native method here
        // can be called.
        System.loadLibrary("scarlet");
    }

    /**
     * The Cocos2d-x helpers and the ScarletHelper thread are set up in the constructor, before
     * onCreate(). Every method that posts to mHelper.getHandler() depends on this thread having
     * been started here.
     */
    public ScarletNativeActivity() {
        Cocos2dxBitmap.setContext(this);
        Cocos2dxHelper.init(this, this);
        mHelper = new ScarletHelper(this);
        mHelper.start();                    //TODO: Need to check when native thread start.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Metaps.initialize(this, METAPS_APPLICATION_ID);

        Log.i(DEBUG_TAG, "Init SmartSensorGame ...");
        SmartSensorGame.Init(this, SMARTSENSOR_SPACEID, SMARTSENSOR_PARTNER_LABEL, false);

        Log.i(DEBUG_TAG, "Create Google API Client with access to Plus and Games");
        // The client is pinned to the saved account only when that account is still present on the
        // device. Otherwise no account name is set.
        serializeDefaultConnectionAccount();
        if (mDefaultGoogleAccount.contains("@")) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                    .setAccountName(mDefaultGoogleAccount)
                    .build();
        } else {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                    .build();
        }

        // Open SharedPreference file and check if "EverLaunched" has set before.
        SharedPreferences pSettings=getSharedPreferences("private.data",MODE_PRIVATE);
        // The flag is committed before InstallEvent is sent, so the install event fires only once
        // for this app's data.
        if (pSettings.getBoolean("EverLaunched", false) == false) {
            SharedPreferences.Editor pEditor=pSettings.edit();
            pEditor.putBoolean("EverLaunched", true);
            pEditor.commit();
            Log.i(DEBUG_TAG, "Calling SmartSensorGame.InstallEvent on first launch ...");
            SmartSensorGame.InstallEvent();
        }

        Log.i(DEBUG_TAG, "Calling SmartSensorGame.StartEvent on launch ...");
        SmartSensorGame.StartEvent();

        Log.i(DEBUG_TAG, "Init SmartBeat ...");
        SmartBeat.initAndStartSession(this.getApplication(), SMARTBEAT_APIKEY, SMARTBEAT_ENABLE);
        SmartBeat.enableLogCat();

        /**
         * Initialize GooglePlay Service GCM
         */
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);

        mPushToken = GCMRegistrar.getRegistrationId(this);
        // If registration has not finished yet, the re-read can still return an empty token.
        // getPushToken() reads it again later in that case.
        if (mPushToken.equals("")) {
            GCMRegistrar.register(this, this.SENDER_ID);

            // Read back the google cloud messaging push token.
            mPushToken = GCMRegistrar.getRegistrationId(this);
        }
        Log.v(DEBUG_TAG, "GCM token registered.");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.i(DEBUG_TAG, "API-Level >= 19. Has ImmersiveFullScreen.");
        } else {
            Log.i(DEBUG_TAG, "API-Level < 19. No ImmersiveFullScreen.");
        }
        tryImmersiveFullScreenMode();

        // Initialize Billing Service Connection.
        /**
         * Request a InApp Billing Service connection.
         */
        mBillingServiceConn = new ScarletInAppBillingServiceConnection();
        Intent serviceIntent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package restricts the bind to the Play Store billing service; implicit
        // service intents are rejected on Android 5.0 and later.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mBillingServiceConn, Context.BIND_AUTO_CREATE);

        // unlockAchievement() relies on this map being non-null.
        prepareAchievementMap();
    }

    /**
     * The flags are applied again on resume and whenever focus returns, because the system can
     * clear them while other windows are in front.
     */
    private void tryImmersiveFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.start(this);

        // Once mExplicitSignOut is true, the client is no longer connected automatically. Nothing
        // in this class sets it back to false.
        if (!mExplicitSignOut) {
            if(mGoogleApiClient.isConnected()) return;
            Log.d(DEBUG_TAG, "Google Center start to connecting...");
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tryImmersiveFullScreenMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            tryImmersiveFullScreenMode();
        }
    }

    @Override
    protected void onStop() {
        // Signing out happens only after sign-in was cancelled or left through the RC_SIGN_IN
        // result.
        if (mExplicitSignOut) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
                Games.signOut(mGoogleApiClient);
            }
        }
        super.onStop();
        Analytics.stop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        if (mBillingServiceConn != null) {
            unbindService(mBillingServiceConn);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_SIGN_IN:
                Log.d(DEBUG_TAG, "onActivityResult with requestCode == RC_SIGN_IN, resultCode="
                        + resultCode + ", intent=" + data);
                // Clearing the flag lets onConnectionFailed() start a new resolution.
                mResolvingConnectionFailure = false;
                if (resultCode == RESULT_OK) {
                    if (!mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    }
                } else if (resultCode == RESULT_CANCELED || resultCode == RESULT_LEFT_ROOM) {
					/*
					 * TODO: Test which interaction can lead to this branch.
					 * As long as here is touched, should take mExplicitSignOut
					 * to be true anyway, since interaction issue happens here.
					 */
                    Log.d(DEBUG_TAG, "For google center connection flag, mExplicitSignOut set => true.");
                    mExplicitSignOut = true;
                }
                break;
            ////////////////////////////////////
            // InApp Billing
            ////////////////////////////////////
            case BILLING_ACTIVITY_REQUEST_CODE:
                final String KEY_RESPONSE_CODE = "RESPONSE_CODE";
                final String KEY_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
                final String KEY_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
                // If RESPONSE_CODE is missing from the result Intent, it is read as 0, which is
                // taken as success.
                int responseCode = 0;
                if (resultCode == RESULT_OK) {
                    responseCode = data.getIntExtra(KEY_RESPONSE_CODE, 0);
                    String purchaseData = data.getStringExtra(KEY_PURCHASE_DATA);    // this is the json string representing the purchase receipt
                    String purchReceiSign = data.getStringExtra(KEY_DATA_SIGNATURE); // signature over the receipt
                    /**
                     * The signature is not verified here.
                     */
                    if (responseCode == 0) {
                        // If the JSON is bad or lacks productId or purchaseToken, the break leaves
                        // the stored receipt, signature and token as they were. The receipt and
                        // signature are only stored once both fields have parsed.
                        try {
                            JSONObject jsonPurcReci = new JSONObject(purchaseData);
                            String purProdId = jsonPurcReci.getString("productId");
                            Log.d("Scarlet-Purchase", "User has purchased product: " + purProdId);
                            mBillingToken = jsonPurcReci.getString("purchaseToken");
                        } catch (JSONException e) {
                            Log.e("Scarlet-Purchase", "Invalid purchase receipt JSON content!");
                            schedulePurchaseResultNotify(ScarletNativeActivity.PURCHASE_ERROR_FATAL);
                            break;
                        }
                        mBillingReceipt = purchaseData;
                        mBillingSignature = purchReceiSign;
                        // Notifying the billing result to native C++ gameplay code.
                        schedulePurchaseResultNotify(ScarletNativeActivity.PURCHASE_OK);
                    } else {
                        // Some real main gameplay code error going on in billing process.
                        Log.e("Scarlet-Purchase", "Billing activity returns OK but got an error response code in Intent: " + responseCode);
                        // A non-zero response code is passed to the native side unchanged, through
                        // the same int channel as the PURCHASE_* codes.
                        schedulePurchaseResultNotify(responseCode);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // User has cancelled the billing.
                    // Notify the native side so it can inform the user.
                    Log.w("Scarlet-Purchase", "User has canceled the billing process.");
                    schedulePurchaseResultNotify(ScarletNativeActivity.PURCHASE_USERCANCEL);
                } else {
                    // Some hidden problem.
                    Log.e("Scarlet-Purchase", "Billing activity end up with an unexpected resultCode = " + resultCode);
                    schedulePurchaseResultNotify(ScarletNativeActivity.PURCHASE_ERROR_FATAL);
                }
                break;
            // This request code is the one openInGameUrl() uses. The result's extras must carry a
            // "host" string.
            case 9010:
                if (data != null) {
                    Log.d(DEBUG_TAG, "onActivityResult with requestCode == RESULT_HOST_REQUESTED");
                    nativeHostRequest(data.getExtras().getString("host"));
                }
                break;
        }
    }

    ////
    // Get
    ////

    public String getPushToken() {
        if (mPushToken.equals("")) {
            mPushToken = GCMRegistrar.getRegistrationId(this);
        }
        return mPushToken;
    }

    public int getScreenDpi() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    /**
     * A value of 0 means not measured yet. After the first call the cached size is returned, even
     * after rotation. From KitKat on, getRealSize() includes the area behind the system bars that
     * immersive mode exposes.
     */
    public int getScreenWidth() {
        if (mScreenWidth == 0) {
            WindowManager wmgr = getWindowManager();
            Display d = wmgr.getDefaultDisplay();
            Point p = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                d.getRealSize(p);
            } else {
                d.getSize(p);
            }
            mScreenWidth = p.x;
        }
        return mScreenWidth;
    }

    public int getScreenHeight() {
        if (mScreenHeight == 0) {
            WindowManager wmgr = getWindowManager();
            Display d = wmgr.getDefaultDisplay();
            Point p = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                d.getRealSize(p);
            } else {
                d.getSize(p);
            }
            mScreenHeight = p.y;
        }
        return mScreenHeight;
    }

    /**
     * Returns "" if the canonical path cannot be resolved.
     */
    public String getInternalStoragePath() {
        File dir = getFilesDir();
        String path = "";
        try {
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            Log.w(DEBUG_TAG, "IOException in getInternalStoragePath().");
        }
        return path;
    }

    /**
     * Returns "" when external storage is unavailable or the path cannot be resolved.
     */
    public String getExternalStoragePath() {
        File dir = getExternalFilesDir(null);
        String path = "";
        // No external storage available.
        if (dir == null) {
            return path;
        }
        try {
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            Log.w(DEBUG_TAG, "IOException in getExternalStoragePath().");
        }
        return path;
    }

    public static int getExternalStorageState() {
        String stat = Environment.getExternalStorageState();
        // An unrecognised state string maps to EXT_MEDIA_UNMOUNTED. Callers receive the
        // EXT_MEDIA_* numbers, so renumbering them changes the results.
        return Environment.MEDIA_BAD_REMOVAL.equals(stat) ? EXT_MEDIA_BAD_REMOVAL :
                Environment.MEDIA_CHECKING.equals(stat) ? EXT_MEDIA_CHECKING :
                Environment.MEDIA_MOUNTED.equals(stat) ? EXT_MEDIA_MOUNTED :
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(stat) ? EXT_MEDIA_MOUNTED_READ_ONLY :
                Environment.MEDIA_NOFS.equals(stat) ? EXT_MEDIA_NOFS :
                Environment.MEDIA_REMOVED.equals(stat) ? EXT_MEDIA_REMOVED :
                Environment.MEDIA_SHARED.equals(stat) ? EXT_MEDIA_SHARED :
                Environment.MEDIA_UNMOUNTABLE.equals(stat) ? EXT_MEDIA_UNMOUNTABLE :
                EXT_MEDIA_UNMOUNTED;
    }

    public String getDownloadCacheStoragePath() {
        File dir = getCacheDir();
        String path = "";
        try {
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            Log.w(DEBUG_TAG, "IOException in getDownloadCacheStoragePath().");
        }
        return path;
    }

    /**
     * Milliseconds since the epoch. Returns 0 if the package info cannot be read.
     */
    public long getPackageFirstInstallTime() {
        PackageManager pm = getPackageManager();
        PackageInfo pinfo;
        long ret = 0;
        try {
            pinfo = pm.getPackageInfo(getPackageName(), 0);
            ret = pinfo.firstInstallTime;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Milliseconds since the epoch. Returns 0 if the package info cannot be read.
     */
    public long getPackageLastUpdateTime() {
        PackageManager pm = getPackageManager();
        PackageInfo pinfo;
        long ret = 0;
        try {
            pinfo = pm.getPackageInfo(getPackageName(), 0);
            ret = pinfo.lastUpdateTime;
        } catch (Exception e) {
        }
        return ret;
    }
    ////

    /**
     *
     * @param productID Google Play productID. Conform to product creation rules.
     */
    public void purchaseProduct(String productID, String billingPayload) {
        Bundle b = new Bundle();
        b.putString("ProductID", productID);
        b.putString("Payload", billingPayload);

        Message msg = new Message();
        // Code 1000 (purchase) and 1001 (consume) are handled on the ScarletHelper thread.
        msg.what = 1000;
        msg.obj = b;

        mHelper.getHandler().sendMessage(msg);
    }

    public void consumeLastBoughtProduct() {
        // Needs a token from an earlier successful purchase result or from
        // scheduleSendPurchaseReceipt(). Otherwise nothing is sent to the helper.
        if (mBillingToken == null || mBillingToken.isEmpty()) {
            Log.e("Scarlet-Purchase", "Empty product purchase token! Something wrong in the billing process.");
            return;
        }
        Message msg = new Message();
        msg.what = 1001;
        msg.obj = mBillingToken;

        mHelper.getHandler().sendMessage(msg);
    }

    public void schedulePurchaseResultNotify(final int code) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                ScarletNativeActivity.nativeNotifyPurchaseStatus(code);
            }
        });
    }

    /**
     * The purchase screen is launched from the game-thread queue. Its result comes back in
     * onActivityResult() under BILLING_ACTIVITY_REQUEST_CODE.
     */
    public void scheduleSendPurchaseIntentForResult(final PendingIntent pendingBuyIntent)
    {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    startIntentSenderForResult(pendingBuyIntent.getIntentSender(),
                            BILLING_ACTIVITY_REQUEST_CODE,
                            new Intent(),
                            Integer.valueOf(0),
                            Integer.valueOf(0),
                            Integer.valueOf(0));
                } catch (IntentSender.SendIntentException e) {
                    Log.e("Scarlet-Purchase", "Exception on startIntentSenderForResult().");
                    schedulePurchaseResultNotify(ScarletNativeActivity.PURCHASE_ERROR_FATAL);
                }
            }
        });
    }

    public void scheduleSendPurchaseReceipt(final String receiptContent, final String signature, final String token)
    {
        // The fields are stored before the PURCHASE_OK notice is queued. Native code that reacts
        // to it through getBillingReceipt() or getBillingSignature() therefore sees the new
        // values.
        mBillingReceipt = receiptContent;
        mBillingSignature = signature;
        mBillingToken = token;
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                ScarletNativeActivity.nativeNotifyPurchaseStatus(ScarletNativeActivity.PURCHASE_OK);
            }
        });
    }

    /**
     * Getter function for Billing Service Connection.
     * Will be called by Game-Native function.
     *
     * @return Billing Service Connection.
     */
    public ScarletInAppBillingServiceConnection getBillingServiceConn() {
        return mBillingServiceConn;
    }

    /**
     * Getter function for BillingA Service purchase Receipt.
     * Will be called by Game-Native function.
     *
     * Inform the developer that to accept the purchase, the receipt
     * data needs to be validated first at you remote server (to
     * make sure that the purchase is not forged).
     *
     * @return String content of the JSON format receipt.
     *         The developer will need to parse it in the codebase.
     */
    public String getBillingReceipt() {
        return mBillingReceipt;
    }

    public String getBillingSignature() {
        return mBillingSignature;
    }

    /**
     * The result returns through onActivityResult() with request code 9010.
     */
    public boolean openInGameUrl(String url) {
        Log.v(DEBUG_TAG, "openInGameUrl TID" + Thread.currentThread().getId());
        Intent intentWeb = new Intent(this, WebViewActivity.class);
        intentWeb.putExtra("URL", url);
        startActivityForResult(intentWeb, 9010);
        return true;
    }

    /**
     * Returns false when no activity can handle the URL.
     */
    public boolean openUrl(String url) {
        Log.v(DEBUG_TAG, "openUrl TID" + Thread.currentThread().getId());
        boolean bsucc = false;
        try {
            Intent intentUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intentUrl);
            bsucc = true;
        } catch (android.content.ActivityNotFoundException ex) {
        }
        return bsucc;
    }

    public void openStorePage() {
        openUrl("https://play.google.com/store/apps/details?id=jp.co.braralio.orbitsaga");
    }

    // TODO: Need more sophisticate local notification solution.
    public void scheduleLocalNotification(int afterSecs, String msg) {
        AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(this, ScarletNotificationPublisher.class);

        // An empty message with 0 seconds means cancel. The cancel only matches because the
        // PendingIntent is built the same way as when scheduling: same request code 0 and same
        // target class. msg must not be null.
        if (afterSecs == 0 && msg.equals("")) {
            // Cancel the scheduled push.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(alarmIntent);

        } else {
            // Make sure we have a large bitmap for Android 3.0 or higher
            if (mLargeNotificationIcon == null) {
                Resources res = getResources();
                Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
                int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
                int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
                mLargeNotificationIcon = Bitmap.createScaledBitmap(bm, width, height, false);
            }

            // Use a builder with specified iconBitmap version.
            Notification.Builder builder = new Notification.Builder(this);
            builder.setAutoCancel(true);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(msg);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ScarletNativeActivity.class), 0));
            builder.setSmallIcon(R.drawable.ic_notification); // at least the bar icon must be set to show up.
            builder.setLargeIcon(mLargeNotificationIcon);
            Notification notification = builder.build();

            notificationIntent.putExtra(ScarletNotificationPublisher.NOTIFICATION_ID, 1);
            notificationIntent.putExtra(ScarletNotificationPublisher.NOTIFICATION, notification);
            // FLAG_UPDATE_CURRENT with a fixed request code means there is at most one scheduled
            // notification. A new schedule replaces the extras of the earlier one, and
            // notification ID 1 is reused.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Set the alarmManager with elapsedSinceBoot (since it does't start running after the system reboot).
            long futureInMillis = SystemClock.elapsedRealtime() + afterSecs * 1000;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, alarmIntent);
        }
    }

    public static int getLocaleCode() {
        return 1041;
    }

    public void copyToClipBoard(String label, String text) {
        Bundle b = new Bundle();
        b.putString("label", label);
        b.putString("content", text);

        Message msg = new Message();
        msg.what = ScarletHelper.HANDLER_COPYTO_CLIPBOARD;
        msg.obj = b;

        mHelper.getHandler().sendMessage(msg);
    }

    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive. For example, manufacturer "samsung" with model
        // "SM-G900F" gives "Samsung SM-G900F", while "HTC" with model "HTC One" gives "HTC One".
        return model.startsWith(manufacturer) ? capitalize(model)
                : capitalize(manufacturer) + " " + model;
    }

    private String capitalize(String s) {
        // A null or empty input returns "", and only the first character is changed.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    public void setKeepAwake(boolean awake) {
        final Window w = getWindow();
        // Window flags are changed on the UI thread because callers may be on the game thread.
        if (awake) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    public boolean isNetworkAvailble(boolean wifiOnly) {
        boolean bret = false;
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        if (ni == null || !ni.isConnectedOrConnecting())
            return false;
        if (wifiOnly) {
            // In Wi-Fi-only mode, Ethernet also qualifies.
            if (ni.getType() == ConnectivityManager.TYPE_WIFI ||
                    ni.getType() == ConnectivityManager.TYPE_ETHERNET)
                bret = true;
        } else {
            bret = true;    // any kind of network will do
        }
        return bret;
    }

    ////
    // Report data to both SmartSensor and MetaPs.
    ////

    /**
     * Reports a purchase event.
     *
     * @param item   an ID for the purchased stock item.
     * @param price  the amount of money spent, in Yen.
     */
    public void reportPurchasement(String item, int price) {
        SmartSensorGame.PurchaseEvent(price, item);
        Analytics.trackPurchase(item, price, "JPY");
    }

    /**
     * Reports on obtaining of a certain amount of in-game currency.
     *
     * @param reason        an ID for the transaction.
     * @param purchasedNum  the amount of paid coins obtained, if they exist; 0, if none.
     * @param freeNum       the amount of free coins obtained, if they exist; 0, if none.
     */
    public void reportInGameCurrencyObtain(String reason, int purchasedNum, int freeNum) {
        SmartSensorGame.GetGameMoneyEvent(purchasedNum, freeNum, reason);
        // Only paid coins are sent to Analytics.
        if (purchasedNum > 0) {
            Analytics.trackEvent("PurchaseCount","PaidSS",purchasedNum);
        }
    }

    /**
     * Reports on consuming of a certain amount of in-game currency.
     *
     * @param reason        an ID for the transaction.
     * @param purchasedNum  the amount of paid coins consumed, if they exist; 0, if none.
     * @param freeNum       the amount of free coins consumed, if they exist; 0, if none.
     */
    public void reportInGameCurrencyConsume(String reason, int purchasedNum, int freeNum) {
        SmartSensorGame.UseGameMoneyEvent(purchasedNum, freeNum, reason);
        // Both spends are reported, even when the amount is 0.
        Analytics.trackSpend(reason, "free", freeNum);
        Analytics.trackSpend(reason, "paid", purchasedNum);
    }

    /**
     * Reports an event.
     * <p/>
     *
     * @param category  the event category.
     * @param name      the event name.
     * @param value     the numerical value associated with the event (passing 0 means ignoring it).
     */
    public void reportEvent(String category, String name, int value) {
        // A value of 0 selects the overload without a value.
        if (value == 0) {
            Analytics.trackEvent(category, name);
        } else {
            Analytics.trackEvent(category, name, value);
        }
    }

    ////
    // Support basic mail to feature for customer service.
    ////

    /**
     * Opens a mail app chooser with a prepared mail.
     * <p/>
     *
     * @param recipient     The email address(es) of the customer service, separated by ';'.
     * @param title         The title of the mail.
     * @param content       The content of the mail.
     * @return              <code>true<code> if the intent can be launched, <code>false<code> otherwise.
     */
    public boolean mailTo(String recipient, String title, String content) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        // The rfc822 type limits the chooser to mail apps.
        mailIntent.setType("message/rfc822");

        // For example, "cs1;  cs2;" gives ["cs1", "cs2"]: whitespace after ';' is dropped, and so
        // is a trailing empty entry.
        String[] ra = recipient.split(";\\s*");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, ra);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        mailIntent.putExtra(Intent.EXTRA_TEXT, content);
        boolean ret = false;
        try {
            startActivity(Intent.createChooser(mailIntent, getString(R.string.choose_mail_app)));
            ret = true;
        } catch (ActivityNotFoundException ex) {
            Log.w(DEBUG_TAG, "Unable to bring up email app for sending mail since there is no email clients installed.");
        }
        return ret;
    }
    /**
     * These functions are called by Cocos2dxHelper.java (Cocos2d-x engine team)
     * @see org.cocos2dx.lib.Cocos2dxHelper
     */
    @Override
    public void showDialog(final String pTitle, final String pMessage) {
        // The dialog is shown by the helper thread's handler, not on the calling thread.
        Message msg = new Message();
        msg.what = Cocos2dxHandler.HANDLER_SHOW_DIALOG;
        msg.obj = new Cocos2dxHandler.DialogMessage(pTitle, pMessage);
        mHelper.getHandler().sendMessage(msg);
    }

    @Override
    public void showEditTextDialog(final String pTitle, final String pMessage, final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength) {
        Message msg = new Message();
        msg.what = Cocos2dxHandler.HANDLER_SHOW_EDITBOX_DIALOG;
        msg.obj = new Cocos2dxHandler.EditBoxMessage(pTitle, pMessage, pInputMode, pInputFlag, pReturnType, pMaxLength);
        mHelper.getHandler().sendMessage(msg);
    }

    /**
     * Functions to be called by Java and work in the game thread (app has gone native).
     */
    @Override
    public void runOnGLThread(Runnable pRunnable) {
        // Add a pending runnable
        synchronized (mPendingRunnables) {
            // The runnable is queued before nativeNotify() is called, so the woken game thread
            // always finds it in the queue.
            mPendingRunnables.add(pRunnable);
        }
        // Wake up the game thread.
        nativeNotify();
    }

    /**
     * Drains the queue on the game thread. The lock is held only while an item is removed, so a
     * runnable runs without holding it and other threads can keep adding work meanwhile. Work
     * added during the drain, such as the PURCHASE_ERROR_FATAL notice queued by
     * scheduleSendPurchaseIntentForResult(), is picked up by the same loop. Returns how many
     * runnables ran, 0 when the queue was empty.
     */
    public int processPendingRunnables() {
        // Run all the pending runnables (in game thread).
        int cnt = 0;
        while (true) {
            Runnable r;
            synchronized (mPendingRunnables) {
                if (mPendingRunnables.isEmpty()) {
                    break;
                }
                r = mPendingRunnables.removeFirst();
            }
            r.run();
            cnt++;
        }
        Log.i(DEBUG_TAG, cnt + " pending runnable(s) processed.");
        return cnt;
    }

    /*
     * Callback for successful join of google API
     */
    @Override
    public void onConnected(Bundle bundle) {
        // The account is saved so the next onCreate() can pin the client to it.
        mDefaultGoogleAccount = Plus.AccountApi.getAccountName(mGoogleApiClient);

        SharedPreferences pSettings = getSharedPreferences("private.data",MODE_PRIVATE);
        SharedPreferences.Editor pEditor = pSettings.edit();
        pEditor.putString("GoogleAccount", mDefaultGoogleAccount).commit();
        Log.d(DEBUG_TAG,"onConnected() called. Sign in successful! Account=" + mDefaultGoogleAccount);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(DEBUG_TAG, "onConnectionSuspended() called. Trying to reconnect.");
    }

    /*
     * Callback for connection failure or returns from OAuth over
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Keeps a second failure from stacking another resolution screen while one is open.
        if (mResolvingConnectionFailure) {
            // already resolving
            Log.d(DEBUG_TAG,
                    "onConnectionFailed() ignoring connection failure; already resolving.");
            return;
        }
        // The flag is true only when a resolution activity was started. It is cleared when that
        // activity returns through RC_SIGN_IN.
        mResolvingConnectionFailure = resolveConnectionFailure(mGoogleApiClient, connectionResult,
                RC_SIGN_IN, getString(R.string.signin_other_error));
    }

    /*
     * Unlock an achievement with the achievement ID nominated from
     * C++ gameplay codebase. The achievement ID to token mapping is
     * kept in the java space, in mAchievementMap.
     *
     * @param achivementId 	Achievement ID nominated and put into use with in
     * 						the cpp gameplay codebase. Retrieving mapped token
     * 						from this map to nominate the Google Game Services
     * 						API which actually does the unlocking in portal server.
     */
    public void unlockAchievement(int achivementId)
    {
        if(!mGoogleApiClient.isConnected()){
            Log.w(DEBUG_TAG, "unlockAchievement(): Google API Client is not connected.");
            return;
        }
        // IDs that are not in the map are logged and ignored.
        String token = mAchievementMap.get(achivementId);
        if (token == null) {
            Log.w(DEBUG_TAG, "unlockAchievement(): Failed on getting achievement token of achivementId=" + achivementId);
            return;
        }
        Games.Achievements.unlock(mGoogleApiClient, token);
        Log.i(DEBUG_TAG, "unlockAchievement(): Unlocking of achievement \"" + achivementId + "\" (token: " + token + ") has been requested.");
    }

    /*
     * Resolves a connection failure from {@link ConnectionResult.startResolutionForResult}
     *
     * @param client                    the GoogleApiClient to reconnect if the resolution cannot be started.
     * @param result                    the ConnectionResult received by onConnectionFailed.
     * @param requestCode               the request code to use in startResolutionForResult.
     * @param fallbackErrorMessage      the generic error message to display if the failure cannot
     *                                  be resolved.
     * @return true if the connection failure is resolved, or false otherwise.
     */
    public boolean resolveConnectionFailure(final GoogleApiClient client,
                                            ConnectionResult result,
                                            int requestCode,
                                            String fallbackErrorMessage) {
        // Returns true only when the resolution activity was launched. If the intent fails to
        // send, the client reconnects to get a fresh ConnectionResult.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent. Attempt to connect to
                // get an updated ConnectionResult.
                client.connect();
                return false;
            }
        } else {
            int errorCode = result.getErrorCode();
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                    this,
                    requestCode);
            if (dialog != null) {
                dialog.show();
            } else {
                // No dialog to show -- just show an alert.
                showAlert(fallbackErrorMessage);
            }
            return false;
        }
    }

    /*
     * Shows an alert dialog.
     *
     * @param message The text to show on the alert dialog.
     */
    public void showAlert(String message) {
        (new AlertDialog.Builder(this)).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).create().show();
    }

    /*
     * Verify if the google account provided exist within this device.
     *
     * @param accountEmail   String of the account email, exact match.
     * @return               boolean value; true if the account exist, false otherwise.
     */

    private boolean checkAccountExist(String accountEmail){
        // The match is exact and case-sensitive, and only Google-type accounts are checked.
        if(accountEmail.isEmpty()){
            return false;
        }
        AccountManager accountManager = AccountManager.get(this);
        Account account[] = accountManager.getAccountsByType("com.google");

        for(int i=0; i < account.length; i++){
            if( accountEmail.equals(account[i].name)){
                return true;
            }
        }

        return false;
    }


    /**
     *  Acquire the default connection account from persistent local data storage.
     */

    private void serializeDefaultConnectionAccount(){
        String privatename = "private.data";
        SharedPreferences pSettings = getSharedPreferences(privatename,MODE_PRIVATE);
        mDefaultGoogleAccount = pSettings.getString("GoogleAccount", "");
        boolean bSave = true;
        // A stored value without "@" is dropped. Since checkAccountExist("") is false, an empty
        // value is also rewritten as "".
        if(!mDefaultGoogleAccount.contains("@")){
            mDefaultGoogleAccount = "";
            bSave = false;
        }

        ////
        // SECURITY: Check if the linked google account exist in this device.
        // If not, then set the account to empty, force GUI windows to pop up.
        ////
        if(!checkAccountExist(mDefaultGoogleAccount)){
            mDefaultGoogleAccount = "";
            bSave = false;
        }
        if(!bSave) {
            SharedPreferences.Editor pEditor = pSettings.edit();
            pEditor.putString("GoogleAccount", "").commit();
        }
    }

    /*
     * Prepare the map for achievement ID to token translation.
     */
    private void prepareAchievementMap(){
        // Each call builds a new map. The keys are the IDs passed to unlockAchievement().
        mAchievementMap = new HashMap<Integer, String>();

        mAchievementMap.put(220010011, "CgkIj9Hbk-ASEAIQAQ");
        mAchievementMap.put(220010031, "CgkIj9Hbk-ASEAIQAg");
        mAchievementMap.put(220010051, "CgkIj9Hbk-ASEAIQAw");
        mAchievementMap.put(220011021, "CgkIj9Hbk-ASEAIQBA");
        mAchievementMap.put(220012021, "CgkIj9Hbk-ASEAIQBQ");
        mAchievementMap.put(220012051, "CgkIj9Hbk-ASEAIQBg");
        mAchievementMap.put(220014021, "CgkIj9Hbk-ASEAIQBw");
        mAchievementMap.put(220014031, "CgkIj9Hbk-ASEAIQCA");
        mAchievementMap.put(220015011, "CgkIj9Hbk-ASEAIQCQ");
        mAchievementMap.put(220014011, "CgkIj9Hbk-ASEAIQCg");
    }

    private static native void nativeNotify();

    private native void nativeHostRequest(String url);

    private static native void nativeNotifyPurchaseStatus(int code);
}
