/*
 * Edits the user's nickname. attemptSubmit rejects an empty field, and submitNickname posts the
 * name to the edit-nickname endpoint through RequestManager under this activity's request tag. On
 * success the nickname the server returns is stored in UserInfo and broadcast as an
 * EditNicknameEvent on EventBus, then the screen closes. showProgress swaps the form and the
 * progress view.
 */
package com.talretec.oldandroid.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.EditNicknameBean;
import com.talretec.oldandroid.event.EditNicknameEvent;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.prefs.UserInfo;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class EditNicknameActivity extends EventActivity {

    private View progressView, formView;
    private EditText nicknameInput;

    private void submitNickname(String nickname){
        showProgress(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("nickname", nickname);

        // The listener's onStart calls showProgress(false), which shows the form again and hides
        // the progress view.
        ApiRequest<EditNicknameBean> req = new ApiRequest<>(ApiEndpoints.editNicknameUrl(),
                params, EditNicknameBean.class, new ApiListener<EditNicknameBean>(this){
            @Override
            public void onStart() {
                super.onStart();
                showProgress(false);
            }

            @Override
            protected void onSuccess(String url, EditNicknameBean response) {
                // The nickname from the response, not the typed text, is what gets saved and
                // broadcast.
                UserInfo.getInstance(EditNicknameActivity.this).setNickname(response.nickname);
                EventBus.getDefault().post(new EditNicknameEvent(response.nickname));
                finish();
            }
        });

        // Queued under getRequestTag() from the base activity.
        RequestManager.getInstance(this).addRequest(req, getRequestTag());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {

        // From API 13 on the two views cross-fade over the system short animation time; older
        // versions only toggle visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                // Reapplies the same visibility once the fade ends, so the end state holds after
                // the alpha animation.
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void attemptSubmit(){
        // Clears any error left from the previous attempt before validating again.
        nicknameInput.setError(null);
        String nickname = nicknameInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The only check is emptiness, so a name made of spaces passes and is sent.
        if(TextUtils.isEmpty(nickname)){
            nicknameInput.setError(getString(R.string.error_field_required));
            focusView = nicknameInput;
            cancel = true;
        }

        if(cancel){
            focusView.requestFocus();
        } else {
            submitNickname(nickname);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_nickname);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        nicknameInput = (EditText) findViewById(R.id.nickname);
        Button okButton = (Button) findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });
        // Looked up after the click listener is set, which is fine because no click can arrive
        // before onCreate returns.
        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
    }
}
