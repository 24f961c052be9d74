/*
 * Reads this app's versionName from the PackageManager, using the global AppContext.context.
 */
package com.talretec.oldandroid.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.talretec.oldandroid.app.AppContext;

public class AppLauncher {

    /**
     * versionName of this app, or "" when it cannot be read.
     */
    public static String getVersionName() {
        try {
            Context context = AppContext.context;
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A package with no versionName also yields "", so callers never receive null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
