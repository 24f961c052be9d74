/*
 * Collects a username, email, password and confirmation and checks them field by field. It then
 * posts the first three to the register endpoint. The confirmation is only compared locally and is
 * never sent. A ProgressDialog2 is shown before the request is queued, and the listener's onStart
 * dismisses it.
 */
package com.talretec.oldandroid.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.RegisterBean;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.ui.ProgressDialog2;
import com.talretec.oldandroid.util.EmailValidator;
import com.talretec.oldandroid.util.ToastUtils;

import java.util.HashMap;

/**
 * Registration form. On success it shows a toast and closes, back to the login screen.
 */
public class RegisterActivity extends EventActivity {

    private EditText usernameInput, emailInput, passwordInput, confirmInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);

        usernameInput = (EditText) findViewById(R.id.register_username);
        emailInput = (EditText) findViewById(R.id.register_email);
        passwordInput = (EditText) findViewById(R.id.register_password);
        confirmInput = (EditText) findViewById(R.id.register_password_confirm);
        findViewById(R.id.register_btn_commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.register_btn_commit:
                attemptRegister();
                break;
        }
    }

    /**
     * Each failed check marks one field and stops, so nothing is sent until all of them pass.
     */
    private void attemptRegister() {
        String username = usernameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        // Passwords are not trimmed, so the confirmation must match exactly, spaces included.
        String password = passwordInput.getText().toString();
        String passwordConfirm = confirmInput.getText().toString();
        if (TextUtils.isEmpty(username)) {
            // setError marks the field but does not move focus to it.
            usernameInput.setError(getString(R.string.error_field_required));
            return;
        }
        // The email has no separate empty check, so EmailValidator alone decides whether the
        // trimmed text passes.
        if (!EmailValidator.isValid(email)) {
            emailInput.setError(getString(R.string.register_error_email));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_field_required));
            return;
        }
        // For example, password "abc" and confirmation "abc " differ by the trailing space and
        // fail here.
        if (!password.equals(passwordConfirm)) {
            confirmInput.setError(getString(R.string.error_incorrect_password_confirm));
            return;
        }

        final ProgressDialog2 progressDialog = new ProgressDialog2(this);
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("email", email);
        params.put("password", password);
        ApiRequest<RegisterBean> req = new ApiRequest<>(ApiEndpoints.registerUrl(), params,
                RegisterBean.class, new ApiListener<RegisterBean>(this) {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog.dismiss();
            }

            @Override
            protected void onSuccess(String url, RegisterBean response) {
                // No account data is stored on success; finish just returns to the screen that
                // opened this one.
                ToastUtils.show(R.string.register_success);
                finish();
            }
        });
        RequestManager.getInstance(this).addRequest(req, getRequestTag());
    }
}
