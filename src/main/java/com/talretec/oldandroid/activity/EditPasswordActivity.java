/*
 * Resets a password with a verification code for the username passed in the "username" extra,
 * shown as read-only text. The send-code button starts a one-minute lockout and requests a code
 * from pwdCodeUrl, and the server's message is shown in a dialog. The ok button checks the code, a
 * non-empty password and a matching confirmation. It then posts username, code and password to
 * editPasswordUrl, toasts the server's message and closes. Both requests show a ProgressDialog2
 * that the listener's onStart dismisses.
 */
package com.talretec.oldandroid.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.MsgBean;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.ui.ProgressDialog2;

import java.util.HashMap;

public class EditPasswordActivity extends EventActivity {

    private Button sendCodeButton;
    private EditText codeInput,newPasswordInput, confirmPasswordInput;
    private TextView usernameText;
    /**
     * Kept so onDestroy can cancel it; each tap on the send button replaces it with a new timer.
     */
    private CountDownTimer countDown;

    /**
     * A dialog whose single button only closes it.
     */
    private void showMessageDialog(String message) {
        new AlertDialog.Builder(this).setTitle("提示")
                .setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }

    private void submitPasswordReset(){
        // The username comes from the label, so it is whatever the intent supplied.
        final String username = usernameText.getText().toString();
        String code = codeInput.getText().toString();
        // The code is checked first and returns early, so only one field shows an error per
        // attempt.
        if(TextUtils.isEmpty(code)){
            codeInput.setError("请输入验证码");
            return ;
        }
        String password = newPasswordInput.getText().toString();
        String passwordConfirm = confirmPasswordInput.getText().toString();
        // Both an empty password and a mismatch put the error on the new-password field, not on
        // the confirmation field.
        if(TextUtils.isEmpty(password)){
            newPasswordInput.setError(getString(R.string.error_field_required));
        } else if (!password.equals(passwordConfirm)) {
            newPasswordInput.setError(getString(R.string.error_incorrect_password_confirm));
        } else {
            final ProgressDialog2 progressDialog = new ProgressDialog2(this);
            progressDialog.show();
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("code", code);
            params.put("password", password);
            ApiRequest<MsgBean> req = new ApiRequest<>(ApiEndpoints.editPasswordUrl(),
                    params,MsgBean.class, new ApiListener<MsgBean>(this) {
                @Override
                public void onStart() {
                    super.onStart();
                    // The dialog is closed when the request starts, not when the response arrives.
                    progressDialog.dismiss();
                }

                @Override
                protected void onSuccess(String url, MsgBean response) {
                    Toast.makeText(EditPasswordActivity.this, response.msg, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            RequestManager.getInstance(this).addRequest(req, getRequestTag());
        }
    }

    private void sendVerificationCode(){
        // Trimmed here, while submitPasswordReset sends the label text as it is.
        String username = usernameText.getText().toString().trim();
        if(TextUtils.isEmpty(username)){
            Toast.makeText(this, "用户名为空", Toast.LENGTH_SHORT).show();
            return ;
        }
        final ProgressDialog2 progressDialog = new ProgressDialog2(this);
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        ApiRequest<MsgBean> req = new ApiRequest<>(ApiEndpoints.pwdCodeUrl(),
                params,MsgBean.class, new ApiListener<MsgBean>(this) {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog.dismiss();
            }

            @Override
            protected void onSuccess(String url, MsgBean response) {
                showMessageDialog(response.msg);
            }
        });
        RequestManager.getInstance(this).addRequest(req, getRequestTag());
    }

    /**
     * Only the ok button is routed here; the base activity's handler runs first.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ok:
                submitPasswordReset();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        String username = getIntent().getStringExtra("username");
        codeInput = (EditText) findViewById(R.id.code);
        newPasswordInput = (EditText) findViewById(R.id.password_new);
        confirmPasswordInput = (EditText) findViewById(R.id.password_new_confirm);
        sendCodeButton = (Button) findViewById(R.id.send_code);
        findViewById(R.id.ok).setOnClickListener(this);
        usernameText = (TextView) findViewById(R.id.username_tv);
        usernameText.setText(username);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts 60,000 ms in 1,000 ms ticks, showing whole seconds left (e.g. 59,000 ms
                // shows 59), disabling the button on each tick and enabling it again at the end.
                // The timer starts before sendVerificationCode checks the username, so the lockout
                // runs even when that check stops the request.
                countDown = new CountDownTimer(60000, 1000){

                    @Override
                    public void onFinish() {
                        sendCodeButton.setText("重新获取验证码");
                        sendCodeButton.setEnabled(true);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        sendCodeButton.setText((millisUntilFinished / 1000) + "秒后重新发送");
                        sendCodeButton.setEnabled(false);
                    }
                }.start();
                sendVerificationCode();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so they no longer update the button after the activity is gone.
        if (countDown != null) {
            countDown.cancel();
        }
    }
}
