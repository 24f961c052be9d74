package com.talretec.oldandroid.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.talretec.oldandroid.network.RequestManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * Subclasses with @Subscribe methods stay registered on the default EventBus from onCreate to
 * onDestroy (EventBus rejects a subscriber without any). Requests under getRequestTag are cancelled
 * on destroy.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {
    private String requestTag;

    protected Object getRequestTag() {
        if (requestTag == null) {
            // Cached on first call, so the requests and the cancel in onDestroy use the same tag.
            requestTag = String.valueOf(hashCode());
        }
        return requestTag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasSubscribers()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        RequestManager.getInstance(getActivity()).cancelAll(getRequestTag());
        super.onDestroy();
    }

    private boolean hasSubscribers() {
        for (Class<?> c = getClass(); c != BaseFragment.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {}
}
