/*
 * Activity that ties each screen to app-wide services: it registers with the default EventBus in
 * onCreate and unregisters in onDestroy, finishes itself when an ExitAppEvent is posted, reports
 * pause and resume to the Umeng analytics agent, and cancels its network requests by tag when
 * destroyed.
 */
package com.talretec.oldandroid.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.event.ExitAppEvent;
import com.talretec.oldandroid.network.RequestManager;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EventActivity extends AppCompatActivity implements View.OnClickListener{
	private String requestTag;
	// tag under which this activity's requests are cancelled on destroy
	protected Object getRequestTag() {
		// The tag is built once from hashCode and cached, so every call returns the same String
		// for this activity.
		if (requestTag == null) {
			requestTag = String.valueOf(hashCode());
		}
		return requestTag;
	}

	// support action bar with a back arrow that acts as the back key
	protected void setToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.holo_dark_ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// EventBus rejects registering an object with no @Subscribe methods; onMessageEvent is
		// what makes this registration valid.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Requests queued under this activity's tag are cancelled before super.onDestroy finishes
		// the teardown.
		RequestManager.getInstance(this).cancelAll(getRequestTag());
		super.onDestroy();
	}
	
	/**
	 * Each registered instance receives the event, so one post closes every open activity of this
	 * kind.
	 */
	@Subscribe
	public void onMessageEvent(ExitAppEvent event) {
		finish();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	/**
	 * Empty handler for the listener interface; a subclass overrides it to handle clicks routed
	 * here.
	 */
	@Override
	public void onClick(View v) {}
}
