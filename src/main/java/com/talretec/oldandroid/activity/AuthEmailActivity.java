/*
 * Verifies an email address with a code. Tapping the send button starts a 60-second countdown on
 * that button and posts the email to the auth-code endpoint, showing the server message in a
 * dialog. Tapping commit posts the email and code to the auth-email endpoint. On success it toasts
 * the message, returns RESULT_OK and finishes. Both requests are queued through RequestManager
 * under getRequestTag(), and the countdown is cancelled in onDestroy.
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
import android.widget.Toast;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.MsgBean;
import com.talretec.oldandroid.bean.SendCodeBean;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.ui.ProgressDialog2;
import com.talretec.oldandroid.util.EmailValidator;

import java.util.HashMap;

public class AuthEmailActivity extends EventActivity {
    private Toolbar toolbar;
    private EditText emailEdit;
    private EditText codeEdit;
    private Button sendCodeButton;
    private CountDownTimer countDown;

    /**
     * Dialog with one button that only closes it; used for the send-code reply.
     */
    private void showAlert(String message) {
        new AlertDialog.Builder(this).setTitle("提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }
    private void sendEmailCode() {
        // Trimmed before the format check, so surrounding spaces do not cause a rejection; an
        // invalid address sets an error on the field and sends nothing.
        String email = emailEdit.getText().toString().trim();
        if (!EmailValidator.isValid(email)) {
            emailEdit.setError("请输入正确的邮箱");
            return;
        }
        // Final so the anonymous listener below can dismiss it.
        final ProgressDialog2 progressDialog = new ProgressDialog2(this);
        progressDialog.show();

        HashMap<String,String> params= new HashMap<>();
        params.put("email", email);
        ApiRequest<SendCodeBean> request = new ApiRequest<>(ApiEndpoints.authCodeUrl(),
                params, SendCodeBean.class,
                new ApiListener<SendCodeBean>(this) {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The loading dialog is dismissed in onStart, so it closes through this
                        // callback and not in onSuccess.
                        progressDialog.dismiss();
                    }

                    @Override
                    protected void onSuccess(String url, SendCodeBean resp) {
                        showAlert(resp.msg);
                    }
                });
        RequestManager.getInstance(this).addRequest(request, getRequestTag());
    }
    private void submitEmailCode() {
        String email = emailEdit.getText().toString().trim();
        if (!EmailValidator.isValid(email)) {
            emailEdit.setError("请输入正确的邮箱");
            return;
        }
        // Not trimmed, unlike the email; only an empty field is refused.
        String code = codeEdit.getText().toString();
        if (TextUtils.isEmpty(code)) {
            codeEdit.setError("请输入验证码");
            return;
        }
        final ProgressDialog2 progressDialog = new ProgressDialog2(this);
        progressDialog.show();

        HashMap<String,String> params= new HashMap<>();
        params.put("email", email);
        params.put("code", code);
        ApiRequest<MsgBean> request = new ApiRequest<>(ApiEndpoints.authEmailUrl(),
                params, MsgBean.class,
                new ApiListener<MsgBean>(this) {
                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog.dismiss();
                    }

                    @Override
                    protected void onSuccess(String url, MsgBean resp) {
                        Toast.makeText(getApplicationContext(), resp.msg, Toast.LENGTH_SHORT).show();
                        // The caller sees RESULT_OK only from this success callback; every other
                        // exit leaves the default result.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
        RequestManager.getInstance(this).addRequest(request, getRequestTag());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only btn_commit is routed here; the send-code button gets its own listener in onCreate.
        switch (v.getId()) {
            case R.id.btn_commit:
                submitEmailCode();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_email);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        emailEdit = (EditText) findViewById(R.id.email);
        codeEdit = (EditText) findViewById(R.id.code);
        sendCodeButton = (Button) findViewById(R.id.send_code);
        findViewById(R.id.btn_commit).setOnClickListener(this);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lock the button for 60 seconds before another code can be requested
                countDown = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onFinish() {
                        sendCodeButton.setText("重新获取验证码");
                        sendCodeButton.setEnabled(true);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        sendCodeButton.setText(millisUntilFinished / 1000 + "秒后重新发送");
                        sendCodeButton.setEnabled(false);
                    }
                }.start();
                sendEmailCode();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // countDown is null until the send button is tapped; cancelling stops ticks from touching
        // the button after the screen is gone.
        if (countDown != null) {
            countDown.cancel();
        }
    }
}
