/*
 * Builds a small loading area that shows either a progress indicator or a refresh button, one at a
 * time, and hands its root view to the caller to place.
 */
package com.talretec.oldandroid.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talretec.oldandroid.R;

public class RefreshView{
    private View rootView;
    private View progressView;
    private View refreshButton;
    private View.OnClickListener clickListener;

    public RefreshView(LayoutInflater layoutInflater, ViewGroup viewGroup){
        // attachToRoot is false: the parent only supplies layout params, so the caller must add
        // getView() to a container itself.
        rootView = layoutInflater.inflate(R.layout.widget_loading_refresh, viewGroup, false);
        progressView = rootView.findViewById(R.id.loading_progress);
        refreshButton = rootView.findViewById(R.id.action_refresh);
    }

    public View getView(){
        return rootView;
    }

    public void setRefreshClickListener(View.OnClickListener listener){
        clickListener = listener;
        // A null listener leaves any earlier one on the button.
        if (listener != null) {
            refreshButton.setOnClickListener(listener);
        }
    }
    public void showProgress(){
        progressView.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
    }
    public void showRefresh(){
        progressView.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
    }

}
