/*
 * Gathers device and app facts through the context held by the SensorCore singleton and turns each
 * into a plain string, and checks keys supplied by the user. Each getter returns an empty string
 * when that context is null or when the needed system service or package data cannot be had, so
 * callers can store the result without a null check. LogSender reads these getters when it builds
 * its shared batch parameters, and it runs isValidKey on a key before adding it there or removing
 * it.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Utility class of the smart sensor SDK
 * 
 */

final class DeviceInfo {

  /**
   * Accepts a key only if it is non-null, non-empty and at most 8 characters long, and does not
   * start with an underscore unless it is exactly _p, _err_mtd or _err_st. Each rejection is
   * reported as a usage error. For example, "abc" passes, "_tz" fails and "abcdefghi" (9
   * characters) fails. The three allowed underscore keys still go through the length check, and
   * "_err_mtd" passes it at exactly 8 characters.
   */
  public static boolean isValidKey(String param) {
    boolean ret = false;
    if (param != null && !param.equals("")) {
      if (param.startsWith("_") && !param.equals("_p") && !param.equals("_err_mtd")
          && !param.equals("_err_st")) {

        LogUtil
            .reportError(LogCategory.USAGE, ErrorType.PRMCONTEXT, "ULTキーとしてアンダーバー「_」で始まる文字列（"
                + param + "）は設定できません。");

      } else if (param.length() > 8) {

        LogUtil.reportError(LogCategory.USAGE, ErrorType.PRMCONTEXT, "ULTキーとして8文字より大きい文字列（" + param
            + "）は設定できません。");

      } else {
        ret = true;
      }
    } else {
      LogUtil.reportError(LogCategory.USAGE, ErrorType.PRMCONTEXT, "ULTキーとしてnullまたは空文字は設定できません。");
    }
    return ret;
  }

  /**
   * Looks up the host app's own package with no flags and returns its versionName. A
   * NameNotFoundException is logged and leaves the empty string as the result.
   */
  static String getAppVersion() {
    PackageInfo packageInfo;
    String ret = "";
    if (SensorCore.getInstance().context != null) {
      try {
        final PackageManager packageManager = SensorCore.getInstance().context.getPackageManager();
        if (packageManager != null) {
          packageInfo = packageManager.getPackageInfo(SensorCore.getInstance().context.getPackageName(), 0);
          if (packageInfo != null) {
            ret = packageInfo.versionName;
          }
        }
      } catch (NameNotFoundException e) {
        LogUtil.debug("パッケージビルドバージョン取得に失敗しました");
        LogUtil.logException("YSSensULTUtil.getAppVersion", e);
      }
    }
    return ret;
  }

  /**
   * Maps the telephony phone-type constant to a label. PHONE_TYPE_NONE and any unlisted value both
   * give UNKNOWN, while an empty string means there was no context or no telephony service.
   */
  static String getPhoneType() {
    TelephonyManager telMgr;
    String ret = "";
    if (SensorCore.getInstance().context != null) {
      telMgr = (TelephonyManager) SensorCore.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telMgr != null) {
        switch (telMgr.getPhoneType()) {
          case TelephonyManager.PHONE_TYPE_NONE:
            ret = "UNKNOWN";
            break;
          case TelephonyManager.PHONE_TYPE_GSM:
            ret = "GSM";
            break;
          case TelephonyManager.PHONE_TYPE_CDMA:
            ret = "CDMA";
            break;
          case TelephonyManager.PHONE_TYPE_SIP:
            ret = "SIP";
            break;
          default:
            ret = "UNKNOWN";
            break;
        }
      }
    }

    return ret;
  }

  /**
   * Builds a "WxH" string from the default display's metrics. The order of the two numbers depends
   * on the screen orientation value held by SensorCore.
   */
  static String getDisplaySize() {
    WindowManager wm;
    String ret = "";

    if (SensorCore.getInstance().context != null) {
      wm = (WindowManager) SensorCore.getInstance().context.getSystemService(Context.WINDOW_SERVICE);
      if (wm != null) {
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);

        StringBuilder sb = new StringBuilder();
        // For orientation "0" the width comes first: a display 1080 pixels wide and 1920 high
        // gives "1080x1920". Any other value swaps the numbers and gives "1920x1080".
        if (SensorCore.getInstance().getScreenOrientation().equals("0")) {
          sb.append(Integer.toString(metrics.widthPixels));
          sb.append('x');
          sb.append(Integer.toString(metrics.heightPixels));
        } else {
          sb.append(Integer.toString(metrics.heightPixels));
          sb.append('x');
          sb.append(Integer.toString(metrics.widthPixels));
        }

        ret = sb.toString();
      }
    }

    return ret;
  }

  /**
   * Returns the versionName of the com.android.vending package, or an empty string if that package
   * is not installed or a lookup throws. The not-found case logs only a short error, while any
   * other exception also logs its trace.
   */
  static String getGooglePlayVersion() {
    PackageManager packageManager = null;
    ApplicationInfo applicationInfo = null;
    String ret = "";
    if (SensorCore.getInstance().context != null) {
      try {
        packageManager = SensorCore.getInstance().context.getPackageManager();
        if (packageManager != null) {
          applicationInfo = packageManager.getApplicationInfo("com.android.vending", 0);
          // The packageName check confirms the application info belongs to the requested package
          // before the second lookup reads its version.
          if (applicationInfo != null && applicationInfo.packageName.equals("com.android.vending")) {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.android.vending", 0);
            if (packageInfo != null) {
              ret = packageInfo.versionName;
            }
          }
        }
      } catch (NameNotFoundException e) {
        LogUtil.error("GooglePlayのバージョン取得失敗");
      } catch (Exception e) {
        LogUtil.error("GooglePlayのバージョン取得失敗");
        LogUtil.logException("YSSensULTUtil.getGooglePlayVersion", e);
      }
    }
    return ret;
  }

  /**
   * Returns the display density scale factor as text; for example, 2.0f becomes "2.0".
   */
  static String getDensity() {
    String ret = "";
    if (SensorCore.getInstance().context != null) {
      final float density = SensorCore.getInstance().context.getResources().getDisplayMetrics().density;
      ret = Float.toString(density);
    }
    return ret;
  }

  /**
   * 端末のMCCコードを取得します。
   * 
   * @return 取得に成功した場合は文字列表現のMCCコード。さもなくば空文字列。
   */
  static String getSimMcc() {
    String ret = "";
    if (SensorCore.getInstance().context != null) {
      final TelephonyManager telephonyManager = (TelephonyManager) SensorCore.getInstance().context
          .getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
        final String simOperator = telephonyManager.getSimOperator();
        // getSimOperator gives the MCC followed by the MNC. Requiring at least 5 characters
        // ensures both the three-character MCC and a non-empty MNC are present; "12345" yields
        // "123".
        if (simOperator != null && !simOperator.equals("") && simOperator.length() >= 5) {
          ret = simOperator.substring(0, 3);
        }
      }
    }
    return ret;
  }

  /**
   * 端末のMNCコードを取得します。
   * 
   * @return 取得に成功した場合は文字列表現のMNCコード。さもなくば空文字列。
   */
  static String getSimMnc() {
    String ret = "";
    if (SensorCore.getInstance().context != null) {
      final TelephonyManager telephonyManager = (TelephonyManager) SensorCore.getInstance().context
          .getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
        final String simOperator = telephonyManager.getSimOperator();
        if (simOperator != null && !simOperator.equals("") && simOperator.length() >= 5) {
          // Everything after the first three characters is kept as the MNC, so both two- and
          // three-digit codes work: "12345" gives "45" and "123456" gives "456".
          ret = simOperator.substring(3);
        }
      }
    }
    return ret;
  }

  /**
   * Renders a flag as "on" or "off", the form stored for the advertising opt-out batch parameter.
   */
  static String toOnOffString(boolean param) {
    return param ? "on" : "off";
  }
}
