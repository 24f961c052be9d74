/*
 * A themed dialog showing a text message from its layout, with an optional callback when the user
 * presses Back. The layout is set in the constructor, so setMessage works straight away.
 */
package com.talretec.oldandroid.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.talretec.oldandroid.R;

public class LoadingDialog extends Dialog {
    TextView messageView;
    OnBackListener listener;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
        initView();
    }

    private void initView() {

        setContentView(R.layout.dialog_loading);
        messageView = (TextView) findViewById(R.id.loading_msg_tv);


    }

    public LoadingDialog setMessage(String message){
        messageView.setText(message);
        return this;
    }

    public void setOnBackListener(OnBackListener listener){
        this.listener = listener;
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, and the listener is told after it.
        super.onBackPressed();
        if(listener != null){
            listener.onBack();
        }
    }

    public interface OnBackListener{
        void onBack();
    }
}
