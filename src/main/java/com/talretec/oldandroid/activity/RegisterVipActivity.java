/*
 * Loads the VIP description from the server on creation, fills in the titles and descriptions of
 * the two types, and wires three buttons to one onClick. The buy button opens the description's
 * buy link in WebActivity, and the two apply buttons post an apply request with type 1 or 2.
 * vipDesc is the state shared by the load callback and the click handler, and it stays null until
 * the description request succeeds. A successful apply shows the server's message, sets RESULT_OK
 * and finishes the screen.
 */
package com.talretec.oldandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.MsgBean;
import com.talretec.oldandroid.bean.VipDescBean;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.ui.ProgressDialog2;
import com.talretec.oldandroid.util.ToastUtils;

import java.util.HashMap;

/**
 * Shows the two VIP types. Applying for one returns RESULT_OK, so the caller reloads the VIP state.
 */
public class RegisterVipActivity extends EventActivity {

    /**
     * Set only in the description request's success callback, and it also supplies buy_link to the
     * buy button.
     */
    private VipDescBean vipDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_vip);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);

        // All three buttons go to this activity's onClick, which dispatches on the view id.
        findViewById(R.id.register_vip_buy).setOnClickListener(this);
        findViewById(R.id.register_vip_apply1).setOnClickListener(this);
        findViewById(R.id.register_vip_apply2).setOnClickListener(this);
        // Runs after setContentView, so the TextViews that onSuccess looks up already exist.
        loadVipDesc();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Nothing happens before the description has arrived.
        if (vipDesc == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.register_vip_buy:
                Intent intent = new Intent(this, WebActivity.class);
                // The link comes from the loaded description, which is why the null check above
                // guards this branch too.
                intent.putExtra("url", vipDesc.buy_link);
                startActivity(intent);
                break;
            case R.id.register_vip_apply1:
                applyVip(1);
                break;
            case R.id.register_vip_apply2:
                applyVip(2);
                break;
        }
    }

    private void loadVipDesc() {
        ApiRequest<VipDescBean> req = new ApiRequest<>(ApiEndpoints.vipDescUrl(), VipDescBean.class,
                new ApiListener<VipDescBean>(this) {
            @Override
            protected void onSuccess(String url, VipDescBean response) {
                // Stored before the views are filled, so taps are honoured from this point on.
                vipDesc = response;
                ((TextView) findViewById(R.id.register_vip_title1)).setText(response.type1_title);
                ((TextView) findViewById(R.id.register_vip_desc1)).setText(response.type1_desc);
                ((TextView) findViewById(R.id.register_vip_title2)).setText(response.type2_title);
                ((TextView) findViewById(R.id.register_vip_desc2)).setText(response.type2_desc);
            }
        });
        // Queued under the same request tag as the apply request.
        RequestManager.getInstance(this).addRequest(req, getRequestTag());
    }

    private void applyVip(int type) {
        // Shown before the request is queued, so it is on screen while the request is prepared and
        // sent.
        final ProgressDialog2 progressDialog = new ProgressDialog2(this);
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // The server receives the type as the text "1" or "2", from the button that was tapped.
        params.put("type", String.valueOf(type));
        ApiRequest<MsgBean> req = new ApiRequest<>(ApiEndpoints.vipApplyUrl(), params,
                MsgBean.class, new ApiListener<MsgBean>(this) {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog.dismiss();
            }

            @Override
            protected void onSuccess(String url, MsgBean response) {
                ToastUtils.show(response.msg);
                // In this class only the success path sets a result and closes the screen.
                setResult(RESULT_OK);
                finish();
            }
        });
        RequestManager.getInstance(this).addRequest(req, getRequestTag());
    }
}
