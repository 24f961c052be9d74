/*
 * Collects a feedback message and sends it with device details to the feedback endpoint. On
 * creation it asks the server for the user's stored email. If one comes back, it is kept in
 * userEmail and the email field is hidden, and submitFeedback later prefers that stored value over
 * anything typed. Both requests are queued through RequestManager under the activity's request
 * tag. Each request shows a progress dialog, which the listener's onStart callback dismisses.
 */
package com.talretec.oldandroid.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.EmailInfoBean;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.ui.ProgressDialog2;
import com.talretec.oldandroid.util.SystemUtil;
import com.talretec.oldandroid.util.ToastUtils;

import java.util.HashMap;

public class FeedbackActivity extends EventActivity {

    private Toolbar toolbar;

    private EditText contentEdit;

    private Button submitButton;

    private EditText emailEdit;

    /**
     * Stays null until loadUserEmail succeeds with a non-empty email; submitFeedback reads it to
     * decide whether the typed email is used.
     */
    private String userEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.holo_dark_ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        contentEdit = (EditText) findViewById(R.id.content_et);

        submitButton = (Button) findViewById(R.id.btn_commit);

        emailEdit = (EditText) findViewById(R.id.email);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedback();
            }
        });

        // Runs last so that emailEdit is already bound when the success callback hides it.
        loadUserEmail();
    }

    private void loadUserEmail() {
        final ProgressDialog2 progressDialog = new ProgressDialog2(this);
        progressDialog.show();

        HashMap<String, String> params = new HashMap<String, String>();

        String url = ApiEndpoints.userEmailUrl();
        ApiRequest apiRequest = new ApiRequest<EmailInfoBean>(url, params, EmailInfoBean.class,
                new ApiListener<EmailInfoBean>(this) {
                    @Override
                    public void onStart() {
                        super.onStart();

                        progressDialog.dismiss();
                    }

                    @Override
                    protected void onSuccess(String url, final EmailInfoBean resp) {
                        // a known email makes the email field unnecessary
                        if (resp != null && !TextUtils.isEmpty(resp.email)) {
                            userEmail = resp.email;
                            emailEdit.setVisibility(View.GONE);
                        }
                    }
                });
        // Tagged with getRequestTag(), the same tag the feedback submission uses.
        RequestManager.getInstance(this).addRequest(apiRequest, getRequestTag());
    }

    private void submitFeedback() {
        String content = contentEdit.getText().toString().trim();
        // Content that is empty after trimming, including whitespace only, stops here with a toast
        // and no request is sent.
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showToast("请输入内容");
            return;
        }

        // The stored email wins; the field text is used only when none was fetched, so an empty
        // field is sent as an empty string.
        String email = userEmail;
        if (TextUtils.isEmpty(email)) {
            email = emailEdit.getText().toString().trim();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        params.put("app_ver", SystemUtil.getAppVersionName());
        params.put("nettype", SystemUtil.getNetworkTypeName());
        // Joined as "<brand>,<model>,<release>" with commas and no spaces.
        params.put("os", SystemUtil.getBrand() + "," + SystemUtil.getDeviceModel() + "," + SystemUtil.getOsRelease());
        params.put("content", content);
        params.put("email", email);

        final ProgressDialog2 progressDialog = new ProgressDialog2(this);
        progressDialog.show();

        String url = ApiEndpoints.feedbackUrl();
        ApiRequest apiRequest = new ApiRequest<Object>(url, params, Object.class,
                new ApiListener(this) {
                    @Override
                    public void onStart() {
                        super.onStart();

                        progressDialog.dismiss();
                    }

                    @Override
                    protected void onSuccess(String url, Object resp) {
                        ToastUtils.showToast("提交成功!");
                        finish();
                    }
                });
        RequestManager.getInstance(this).addRequest(apiRequest, getRequestTag());
    }

}
