/*
 * Reads device facts from Build, the app's version name from the package manager, and the current
 * connection type from ConnectivityManager. Methods using AppContext.context need it set before
 * they run. getNetworkType classifies the connection as a code: 0 none, 1 WiFi, 2, 3 or 4 for 2G,
 * 3G or 4G mobile, and 5 other mobile; getNetworkTypeName turns that code into a display string.
 */
package com.talretec.oldandroid.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.talretec.oldandroid.app.AppContext;

public class SystemUtil {

    private static String cachedOsRelease = "";
    private static String cachedDeviceModel = "";

    private static int cachedNetworkType = -1;
    private static String cachedPackageName = null;
    private static String appVersionName = null;

    private static int cachedSignalLevel = 0;

    private static int cachedCarrier = 0;

    private static int cachedNetworkState = 0;

    private static int cachedConnectionType = -1;

    public static String getOsRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Looks the version name up and keeps it in a static field; while it is still null or empty,
     * each call tries again, and a failed first lookup returns null.
     */
    public static String getAppVersionName() {
        if (TextUtils.isEmpty(appVersionName)) {
            try {
                String packageName = AppContext.context.getPackageName();
                PackageInfo packageInfo = AppContext.context.getPackageManager().getPackageInfo(
                        packageName, PackageManager.GET_CONFIGURATIONS);
                if (packageInfo != null) {
                    appVersionName = packageInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("SystemUtil", e.toString());
            }
        }
        return appVersionName;
    }

    public static String getNetworkTypeName() {
        // Any code outside the cases keeps this fallback.
        String name = "未知";
        switch (getNetworkType()) {
            case 0:
                name = "未连接网络";
                break;
            case 1:
                name = "WIFI";
                break;
            case 2:
                name = "2G";
                break;
            case 3:
                name = "3G";
                break;
            case 4:
                name = "4G";
                break;
            case 5:
                name = "移动网络";
                break;
        }
        return name;
    }

    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no usable active network both count as not connected (0).
        if (cm == null) {
            return 0;
        }

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
            return 0;
        }
        // WiFi is checked before mobile, so when both report connected or connecting the result is
        // 1.
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null) {

            State state = wifiNetwork.getState();
            if (state != null && (state == State.CONNECTED || state == State.CONNECTING)) {
                return 1;
            }
        }
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null) {
            State state = mobileNetwork.getState();
            String subType = mobileNetwork.getSubtypeName();
            if (state != null && (state == State.CONNECTED || state == State.CONNECTING)) {
                // The generation comes from the active network's subtype, while the fallback below
                // reads the mobile network's subtype name; for example NETWORK_TYPE_HSPA gives 3
                // and NETWORK_TYPE_LTE gives 4.
                switch (activeNetworkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return 2;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return 3;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 4;
                    default:
                        // Subtypes not listed above count as 3G when the subtype name matches one
                        // of these three, otherwise as generic mobile (5).
                        if (subType.equalsIgnoreCase("TD-SCDMA") || subType.equalsIgnoreCase("WCDMA")
                                || subType.equalsIgnoreCase("CDMA2000")) {
                            return 3;
                        }
                        return 5; //移动网络
                }
            }
        }
        // Reached when neither WiFi nor mobile is connected or connecting, even though an active
        // network exists.
        return 0;
    }

}
