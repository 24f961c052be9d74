/*
 * Turns request outcomes into user feedback. ApiRequest calls onStart and then one of onError,
 * onSuccess or onServerError, and the defaults show a toast built from the stored context.
 * Subclasses override onSuccess to use the parsed data, and may override the error hooks to
 * replace the toasts.
 */
package com.talretec.oldandroid.network;

import android.content.Context;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.account.AccountManager;
import com.talretec.oldandroid.bean.ErrorMsg;
import com.talretec.oldandroid.util.ToastUtils;

/**
 * <p>描述：网络请求回调</p>
 */
public class ApiListener<T> {
    private Context context;

    /**
     * These are the error codes passed to onError. ApiRequest maps Volley error classes onto codes
     * 2 to 5 and uses 1 for anything else, including bodies it could not decode.
     */
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_NETWORK_NO_CONNECTION = 2;
    public static final int ERROR_NETWORK_TIMEOUT = 3;
    public static final int ERROR_NETWORK_ERROR = 4;
    public static final int ERROR_NETWORK_SERVERT = 5;

    public ApiListener(Context context) {
        this.context = context;
    }

    public void onStart() {
    }

    /**
     * errorInfo is never shown to the user, since the toast depends only on errorType. Any code
     * outside 2 to 5 falls to the generic unknown-error message.
     */
    protected void onError(int errorType, String errorInfo) {
        switch (errorType) {
            default:
                ToastUtils.show(context.getString(R.string.unknown_error));
                break;
            case ERROR_NETWORK_NO_CONNECTION:
                ToastUtils.show(context.getString(R.string.no_connection));
                break;
            case ERROR_NETWORK_TIMEOUT:
                ToastUtils.show(context.getString(R.string.request_time_out));
                break;
            case ERROR_NETWORK_ERROR:
                ToastUtils.show(context.getString(R.string.network_error));
                break;
            case ERROR_NETWORK_SERVERT:
                ToastUtils.show(context.getString(R.string.server_error));
                break;
        }
    }

    protected void onSuccess(String url, T response) {
    }

    /**
     * Shows the server's message first, and for error number 2001 also logs the account out,
     * passing the same message. A null errorMsg shows nothing.
     */
    protected void onServerError(String url, ErrorMsg errorMsg) {
        if (errorMsg != null) {
            ToastUtils.show(errorMsg.getMsg());
            switch (errorMsg.getNo()) {
                default:
                    return;
                case 2001:
                    AccountManager.getInstance().logout(errorMsg.getMsg());
                    return;

            }
        }
    }
}
