/*
 * Checks whether a package is installed, launches it through its launch intent, and opens a URL
 * with ACTION_VIEW.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class PackageUtils {

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startApplication(Context context, String packageName) {
        // getLaunchIntentForPackage returns null when the package is absent or has no launch
        // activity. In that case nothing is started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static void startPlayStore(Context context, String url) {
        // The Uri is opened by whichever app handles ACTION_VIEW for it.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
