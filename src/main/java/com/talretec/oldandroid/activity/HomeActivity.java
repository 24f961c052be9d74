/*
 * Hosts the main screen, where a radio-button tab bar switches between up to five fragments placed
 * in one container. The toolbar, title and options menu follow whichever fragment is current. Tab
 * fragments are created on first selection and then hidden and shown rather than replaced; after
 * the activity is recreated they are found again by tag. Back presses, menu selections and toolbar
 * visibility are first offered to the current fragment through the three nested interfaces,
 * falling back to the activity's own handling. On creation it also checks for an update, which can
 * reconfigure LinkConfig, show a system message banner and offer an APK download.
 */
package com.talretec.oldandroid.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.CheckUpdateBean;
import com.talretec.oldandroid.fragment.CollectionFragment;
import com.talretec.oldandroid.fragment.DownloadFragment;
import com.talretec.oldandroid.fragment.HomeFragment;
import com.talretec.oldandroid.fragment.MineFragment;
import com.talretec.oldandroid.fragment.PublishFragment;
import com.talretec.oldandroid.listener.HomeHost;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.prefs.LinkConfig;
import com.talretec.oldandroid.prefs.UserInfo;
import com.talretec.oldandroid.service.ApkDownloadService;

public class HomeActivity extends EventActivity implements RadioGroup.OnCheckedChangeListener, HomeHost {

    private RadioGroup tabGroup;

    /**
     * Points at the fragment of the selected tab. The other fields stay null until their tab is
     * first chosen or a fragment with their tag is restored.
     */
    private Fragment currentFragment;
    private Fragment homeFragment;
    private Fragment collectionFragment;
    private Fragment downloadFragment;
    private Fragment publishFragment;
    private Fragment mineFragment;

    private Toolbar toolbar;

    private View systemMsgView;
    private TextView tipMsgView;

    /**
     * Tapping the update button starts ApkDownloadService with the download URL and the new
     * version number as intent extras.
     */
    private void showUpdateDialog(final CheckUpdateBean updateBean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本更新");
        builder.setMessage(updateBean.content);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(HomeActivity.this, ApkDownloadService.class);
                intent.putExtra("url", updateBean.url);
                intent.putExtra("version", updateBean.last_version);
                startService(intent);
            }
        });
        // a forced update cannot be dismissed
        if (updateBean.force) {
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton("取消", null);
        }
        builder.show();
    }

    /**
     * Sent once from onCreate with no parameters; a null reply, or one without config, leaves
     * LinkConfig unchanged.
     */
    private void checkUpdate() {
        String url = ApiEndpoints.checkUpdateUrl();
        ApiRequest apiRequest = new ApiRequest<CheckUpdateBean>(url, CheckUpdateBean.class,
                new ApiListener<CheckUpdateBean>(this) {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    protected void onSuccess(String url, final CheckUpdateBean resp) {
                        if (resp != null) {
                            // Each config value is written to the shared LinkConfig singleton,
                            // overwriting what was there.
                            if (resp.config != null) {
                                LinkConfig.getInstance().setPageUa(resp.config.page_ua);
                                LinkConfig.getInstance().setDownloadUa(resp.config.download_ua);
                                LinkConfig.getInstance().setAutolinkJs(resp.config.autolink_js);
                                LinkConfig.getInstance().setFailKeywords(resp.config.fail_keywords);
                                LinkConfig.getInstance().setNeedLogin(resp.config.need_login);
                                LinkConfig.getInstance().setLoginTip(resp.config.login_tip);
                                LinkConfig.getInstance().setLoginUrl(resp.config.login_url);
                            }

                            // An empty or missing message leaves the banner hidden as onCreate set
                            // it; the close button hides it again.
                            if (!TextUtils.isEmpty(resp.sys_msg)) {
                                tipMsgView.setText(resp.sys_msg);
                                systemMsgView.setVisibility(View.VISIBLE);
                            }

                            if (resp.update) {
                                showUpdateDialog(resp);
                            }
                        }
                    }
                });
        RequestManager.getInstance(this).addRequest(apiRequest, getRequestTag());
    }

    /**
     * Called when the current fragment reports that it wants the toolbar, which then also gets the
     * back icon.
     */
    @Override
    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(R.mipmap.holo_dark_ic_action_back);
    }

    /**
     * On the home tab the toolbar is removed entirely; on any other tab it stays visible but
     * without the back icon.
     */
    @Override
    public void hideToolbar() {
        if (currentFragment != null && currentFragment == homeFragment) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
        toolbar.setNavigationIcon(null);
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        if (currentFragment != null) {
            // fragments that don't handle back presses are skipped
            try {
                handled = ((BackPressHandler)currentFragment).handleBackPress();
            } catch (ClassCastException e) {
            }
        }
        // The activity's default back behaviour runs only when no fragment consumed the press.
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        // Hiding the old fragment and adding or showing the new one happen in one transaction, so
        // the previous tab keeps its state while out of view.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }

        // The visibility set in each case is provisional; the showToolbar or hideToolbar call
        // after the commit decides the final state.
        switch (id) {
            case R.id.homepage:
                toolbar.setVisibility(View.GONE);
                if (homeFragment == null) {
                    homeFragment = HomeFragment.newInstance();
                    transaction.add(R.id.content, homeFragment, "home");
                } else {
                    transaction.show(homeFragment);
                }
                currentFragment = homeFragment;
                setTitle(R.string.homepage);
                break;

            case R.id.collection:
                toolbar.setVisibility(View.VISIBLE);
                if (collectionFragment == null) {
                    collectionFragment = CollectionFragment.newInstance();
                    transaction.add(R.id.content, collectionFragment, "collection");
                } else {
                    transaction.show(collectionFragment);
                }
                currentFragment = collectionFragment;
                setTitle(R.string.collection);
                break;

            case R.id.download:
                toolbar.setVisibility(View.VISIBLE);
                if (downloadFragment == null) {
                    downloadFragment = DownloadFragment.newInstance();
                    transaction.add(R.id.content, downloadFragment, "download");
                } else {
                    transaction.show(downloadFragment);
                }
                currentFragment = downloadFragment;
                setTitle(R.string.download);
                break;

            case R.id.publish:
                toolbar.setVisibility(View.VISIBLE);
                if (publishFragment == null) {
                    publishFragment = PublishFragment.newInstance();
                    transaction.add(R.id.content, publishFragment, "publish");
                } else {
                    transaction.show(publishFragment);
                }
                currentFragment = publishFragment;
                setTitle(R.string.publish);
                break;

            case R.id.mine:
                toolbar.setVisibility(View.VISIBLE);
                if (mineFragment == null) {
                    mineFragment = MineFragment.newInstance();
                    transaction.add(R.id.content, mineFragment, "mine");
                } else {
                    transaction.show(mineFragment);
                }
                currentFragment = mineFragment;
                setTitle(R.string.mine);
                break;

            default:
                toolbar.setVisibility(View.VISIBLE);
                break;
        }
        // commitAllowingStateLoss lets the switch go ahead even after the activity state has been
        // saved, at the cost that the change may not be kept if the activity is recreated.
        transaction.commitAllowingStateLoss();

        // Example: selecting the download tab with a fragment that does not implement
        // ToolbarVisibility leaves toolbarVisible false, so hideToolbar keeps the toolbar visible
        // without the back icon. On the home tab the same path hides the toolbar.
        boolean toolbarVisible = false;
        if (currentFragment != null) {
            try {
                toolbarVisible = ((ToolbarVisibility)currentFragment).isToolbarVisible();
            } catch (ClassCastException e) {
            }
        }
        if (toolbarVisible) {
            showToolbar();
        } else {
            hideToolbar();
        }

        // Makes onPrepareOptionsMenu run again so the refresh item matches the new tab.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // After a recreation the fragment manager has put the tabs back; they are found by tag.
        homeFragment = getFragmentManager().findFragmentByTag("home");
        collectionFragment = getFragmentManager().findFragmentByTag("collection");
        downloadFragment = getFragmentManager().findFragmentByTag("download");
        publishFragment = getFragmentManager().findFragmentByTag("publish");
        mineFragment = getFragmentManager().findFragmentByTag("mine");

        tabGroup = (RadioGroup) findViewById(R.id.tab_container);
        tabGroup.setOnCheckedChangeListener(this);
        // Checking the home tab triggers onCheckedChanged when it changes the selection. For that
        // reason, toolbar and the restored fragment fields must be assigned before this line, or a
        // second home fragment would be added.
        tabGroup.check(R.id.homepage);

        systemMsgView = findViewById(R.id.system_msg);
        systemMsgView.setVisibility(View.GONE);
        tipMsgView = (TextView) findViewById(R.id.tip_msg);
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                systemMsgView.setVisibility(View.GONE);
            }
        });

        // Only an email exactly equal to "admin" shows the publish tab; any other value, including
        // null, hides it.
        String email = UserInfo.getInstance(this).getEmail();
        if ("admin".equals(email)) {
            findViewById(R.id.publish).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.publish).setVisibility(View.GONE);
        }

        // Runs last because its success callback writes to tipMsgView and systemMsgView, which are
        // bound above.
        checkUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Always returns true, even when neither the fragment nor the settings case handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (currentFragment != null) {
            try {
                handled = ((MenuItemHandler)currentFragment).handleMenuItem(item);
            } catch (ClassCastException e) {
            }
        }
        if (!handled) {
            switch (item.getItemId()) {
                case R.id.action_settings:
                    SettingActivity.start(this);
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the publish tab shows the refresh item; with no current fragment the menu is left
        // as inflated.
        if (currentFragment != null) {
            if (currentFragment == homeFragment) {
                menu.findItem(R.id.action_refresh).setVisible(false);
            } else if (currentFragment == collectionFragment) {
                menu.findItem(R.id.action_refresh).setVisible(false);
            } else if (currentFragment == downloadFragment) {
                menu.findItem(R.id.action_refresh).setVisible(false);
            } else if (currentFragment == publishFragment) {
                menu.findItem(R.id.action_refresh).setVisible(true);
            } else if (currentFragment == mineFragment) {
                menu.findItem(R.id.action_refresh).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Implemented by fragments that want back presses first; returning true stops the activity's
     * default back handling.
     */
    public interface BackPressHandler {
        public boolean handleBackPress();
    }

    /**
     * Lets the current fragment claim a menu item; returning false falls through to the settings
     * case.
     */
    public interface MenuItemHandler {
        public boolean handleMenuItem(MenuItem item);
    }

    /**
     * Read after every tab switch to choose between showToolbar and hideToolbar.
     */
    public interface ToolbarVisibility {
        public boolean isToolbarVisible();
    }

}
