/*
 * A settings screen with two actions, both dispatched by view id in onClick. Logging out posts an
 * ExitAppEvent on the default EventBus and then asks AccountManager to log out, passing the done
 * message. Clearing the netdisk login removes every WebView cookie through the static
 * clearWebCookies and shows a toast. Because clearWebCookies is static, other code can call it
 * without opening this screen.
 */
package com.talretec.oldandroid.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.account.AccountManager;
import com.talretec.oldandroid.event.ExitAppEvent;
import com.talretec.oldandroid.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Settings: log out of the account, or clear the netdisk login kept in the WebView cookies.
 */
public class SettingActivity extends EventActivity {

    /**
     * Starts this screen from any context the caller holds.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingActivity.class));
    }

    /**
     * Drops every WebView cookie, the netdisk login among them.
     */
    public static void clearWebCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // A null callback means the removal result is not reported, and flush then writes the
        // cookie store to persistent storage so the cleared state lasts.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);

        findViewById(R.id.setting_item_logout).setOnClickListener(this);
        findViewById(R.id.setting_item_clear_netdisk).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.setting_item_logout:
                // Every open screen closes first, then the login screen is shown.
                EventBus.getDefault().post(new ExitAppEvent());
                AccountManager.getInstance().logout(getString(R.string.setting_logout_done));
                break;
            case R.id.setting_item_clear_netdisk:
                clearWebCookies();
                ToastUtils.show(R.string.setting_clear_netdisk_done);
                break;
        }
    }
}
