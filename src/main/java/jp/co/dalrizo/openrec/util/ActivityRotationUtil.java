/*
 * Records a host activity's orientation in one static field and later requests that orientation on
 * other activities. saveRotationInfo must run first: until then the field holds NOT_SAVED and
 * setRotation returns false without changing anything. A freely rotating host is turned into a
 * fixed ActivityInfo value by combining the display rotation with the current configuration.
 * sideOf maps the saved value to portrait or landscape so setRotation can tell whether the request
 * will turn the screen.
 */
package jp.co.dalrizo.openrec.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Keeps the host's orientation from before the SDK's screens open and applies it to them.
 */
public class ActivityRotationUtil {

    /**
     * Sentinel meaning saveRotationInfo has not run yet. The field is static, so one saved value
     * is shared by every caller in the process.
     */
    private static final int NOT_SAVED = -100;
    private static int sOrientation = NOT_SAVED;

    /**
     * 回転抑制前の Orientation と回転抑制情報を保存する
     * A host locked to an orientation keeps its lock; a free host is locked to the way it shows now.
     */
    public static void saveRotationInfo(Activity activity) {
        int requested = activity.getRequestedOrientation();
        switch (requested) {
        case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
        case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
        case ActivityInfo.SCREEN_ORIENTATION_USER:
        case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
            sOrientation = getCurrentOrientation(activity);
            break;
        default:
            sOrientation = requested;
        }
    }

    /**
     * Applies the saved orientation. True when the activity shows the other way and will be
     * recreated turned.
     */
    public static boolean setRotation(Activity activity) {
        // Returns early when the activity already requests the saved value, so a repeated call
        // makes no second request.
        if (sOrientation == NOT_SAVED || activity.getRequestedOrientation() == sOrientation) {
            return false;
        }
        activity.setRequestedOrientation(sOrientation);
        // Saved values that sideOf cannot place, such as SCREEN_ORIENTATION_BEHIND or LOCKED, give
        // ORIENTATION_UNDEFINED, so the method returns false even though the request was made.
        int side = sideOf(sOrientation);
        return side != Configuration.ORIENTATION_UNDEFINED
                && side != activity.getResources().getConfiguration().orientation;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Surface.ROTATION_0..270 of the default display. */
    public static int getRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    private static int getCurrentOrientation(Activity activity) {
        int rotation = getRotation(activity);
        boolean landscape = isLandscape(activity);
        // 0/180 で縦なら縦が自然な向きの端末
        boolean naturalPortrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) != landscape;
        // Example: a phone at ROTATION_0 showing portrait gives naturalPortrait true and PORTRAIT.
        // A natural-landscape tablet at ROTATION_90 showing portrait gives naturalPortrait false
        // and REVERSE_PORTRAIT.
        switch (rotation) {
        case Surface.ROTATION_90:
            return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        case Surface.ROTATION_180:
            return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        case Surface.ROTATION_270:
            return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        default:
            return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Maps an ActivityInfo orientation to the Configuration side it shows. Sensor and user
     * variants that are fixed to one side count as that side, and anything else is
     * ORIENTATION_UNDEFINED.
     */
    private static int sideOf(int orientation) {
        switch (orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
            return Configuration.ORIENTATION_LANDSCAPE;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
            return Configuration.ORIENTATION_PORTRAIT;
        default:
            return Configuration.ORIENTATION_UNDEFINED;
        }
    }
}
