/*
 * Reports the running platform's API level from Build.VERSION.SDK_INT.
 */
package jp.co.dalrizo.openrec.util;

import android.os.Build;

public class DeviceUtil {

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }
}
