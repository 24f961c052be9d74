/*
 * Checks the username and password fields, posts them to the login endpoint and, on success,
 * writes the returned account values into UserInfo before opening HomeActivity and closing. The
 * other buttons open registration, username recovery or EditPasswordActivity. A ProgressDialog2 is
 * shown before the request is queued, and the listener's onStart dismisses it.
 */
package com.talretec.oldandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.LoginBean;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.prefs.UserInfo;
import com.talretec.oldandroid.ui.ProgressDialog2;

import java.util.HashMap;

/**
 * Login form. On success the account is stored in UserInfo and HomeActivity is opened.
 */
public class LoginActivity extends EventActivity {

    private EditText usernameInput, passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);

        usernameInput = (EditText) findViewById(R.id.login_username);
        passwordInput = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_btn_login).setOnClickListener(this);
        findViewById(R.id.login_register).setOnClickListener(this);
        findViewById(R.id.login_find_username).setOnClickListener(this);
        findViewById(R.id.login_find_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.login_btn_login:
                attemptLogin();
                break;
            case R.id.login_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.login_find_username:
                startActivity(new Intent(this, FindUsernameActivity.class));
                break;
            case R.id.login_find_password:
                // The current username text is handed over as the username extra, trimmed and
                // possibly empty.
                Intent intent = new Intent(this, EditPasswordActivity.class);
                intent.putExtra("username", usernameInput.getText().toString().trim());
                startActivity(intent);
                break;
        }
    }

    /**
     * An empty field gets an inline error and no request is sent.
     */
    private void attemptLogin() {
        String username = usernameInput.getText().toString().trim();
        // The username is trimmed, but the password is sent exactly as typed, spaces included.
        String password = passwordInput.getText().toString();
        // The username is checked before the password, and focus moves to the first empty field so
        // the user lands on it.
        if (TextUtils.isEmpty(username)) {
            usernameInput.setError(getString(R.string.error_field_required));
            usernameInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_field_required));
            passwordInput.requestFocus();
            return;
        }

        final ProgressDialog2 progressDialog = new ProgressDialog2(this);
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        ApiRequest<LoginBean> req = new ApiRequest<>(ApiEndpoints.loginUrl(), params,
                LoginBean.class, new ApiListener<LoginBean>(this) {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog.dismiss();
            }

            @Override
            protected void onSuccess(String url, LoginBean response) {
                // The uid, token, email, nickname and avatar are all written before HomeActivity
                // is started.
                UserInfo userInfo = UserInfo.getInstance(LoginActivity.this);
                userInfo.setUid(response.uid);
                userInfo.setToken(response.token);
                userInfo.setEmail(response.email);
                userInfo.setNickname(response.nickname);
                userInfo.setAvatar(response.avatar);
                // A HomeActivity left under a logout's login screen is replaced, not stacked.
                startActivity(new Intent(LoginActivity.this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                // finish removes the login screen from the back stack, so back from home does not
                // return to it.
                finish();
            }
        });
        RequestManager.getInstance(this).addRequest(req, getRequestTag());
    }
}
