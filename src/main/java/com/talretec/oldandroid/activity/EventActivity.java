package com.talretec.oldandroid.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.talretec.oldandroid.event.ExitAppEvent;
import com.talretec.oldandroid.network.RequestManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Subclasses stay registered on the default EventBus from onCreate to onDestroy, and finish on any
 * ExitAppEvent.
 */
public class EventActivity extends AppCompatActivity implements View.OnClickListener{
	private String requestTag;
	// tag under which this activity's requests are cancelled on destroy
	protected Object getRequestTag() {
		if (requestTag == null) {
			// Cached on first call, so the requests and the cancel in onDestroy all use the same
			// tag.
			requestTag = String.valueOf(hashCode());
		}
		return requestTag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		RequestManager.getInstance(this).cancelAll2(getRequestTag());
		super.onDestroy();
	}
	
	@Subscribe
	public void onMessageEvent(ExitAppEvent event) {
		finish();
	}

	@Override
	protected void onPause() {
		com.c.a.b_2.a(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		com.c.a.b_2.b(this);
		super.onResume();
	}

	@Override
	public void onClick(View v) {}
}
