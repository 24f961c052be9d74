/*
 * Asks the server to send the username for an email address. The submit button uses the activity
 * itself as its click listener, so onClick routes the click to retrieveUsername. That method
 * validates the address locally before posting it. The server's reply message is shown in a dialog
 * whose confirm button closes the activity.
 */
package com.talretec.oldandroid.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.MsgBean;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.ui.ProgressDialog2;
import com.talretec.oldandroid.util.EmailValidator;

import java.util.HashMap;

public class FindUsernameActivity extends EventActivity {

    private EditText emailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_username);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.holo_dark_ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        emailEdit = (EditText) findViewById(R.id.email);

        // Because the activity is passed as the listener, clicks arrive in onClick below, which
        // also forwards them to the parent class.
        findViewById(R.id.btn_commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The parent handler runs first for every click; only the submit button id is matched
        // here.
        super.onClick(view);

        switch (view.getId()) {
            case R.id.btn_commit:
                retrieveUsername();
                break;
        }
    }

    /**
     * Only the confirm button finishes the activity; dismissing the dialog another way, such as
     * with back, leaves the activity open.
     */
    private void showMessageDialog(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .show();
    }

    private void retrieveUsername() {
        String email = emailEdit.getText().toString().trim();
        // An address that fails EmailValidator gets an inline error on the field, and no request
        // is sent.
        if (!EmailValidator.isValid(email)) {
            emailEdit.setError("请输入正确的邮箱");
            return;
        }

        final ProgressDialog2 progressDialog = new ProgressDialog2(this);
        progressDialog.show();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);

        String url = ApiEndpoints.sendUsernameUrl();
        ApiRequest apiRequest = new ApiRequest<MsgBean>(url, params, MsgBean.class,
                new ApiListener<MsgBean>(this) {
                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog.dismiss();
                    }

                    @Override
                    protected void onSuccess(String url, final MsgBean resp) {
                        // The dialog text is the msg field of the parsed reply, shown as is.
                        showMessageDialog(resp.msg);
                    }
                });
        RequestManager.getInstance(this).addRequest(apiRequest, getRequestTag());
    }
}
