/*
 * Wraps a plain themed Dialog showing a loading layout; a touch outside does not close it, so
 * callers must call dismiss() themselves.
 */
package com.talretec.oldandroid.ui;

import android.app.Dialog;
import android.content.Context;

import com.talretec.oldandroid.R;

public class ProgressDialog2 {

    private Dialog dialog;

    public ProgressDialog2(Context context) {
        dialog = new Dialog(context, R.style.loading_dialog);
        dialog.setContentView(R.layout.loading_dialog);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
