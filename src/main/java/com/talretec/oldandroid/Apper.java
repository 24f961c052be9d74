/*
 * Sets up app-wide state when the process starts. It stores the application as the shared context,
 * initializes Fresco and Universal Image Loader, and subscribes itself to the default EventBus.
 * Image response wrappers posted on that bus are decrypted here with TeaCrypto, and the plaintext
 * is written back into the same wrapper object.
 */
package com.talretec.oldandroid;

import android.app.Application;

import com.android.volley.toolbox.ImageRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.app.AppContext;
import com.talretec.oldandroid.photo.TeaCrypto;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Apper extends Application {
	private void initImageLoader() {
		// Default display options keep no memory or disk copy of loaded images.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.build();
		ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.build();
		ImageLoader.getInstance().init(imageLoaderConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so later code, such as AccountManager, can build intents and start activities
		// from it.
		AppContext.context = this;
		Fresco.initialize(this);
		// Guards against registering this subscriber twice, which EventBus reports as an error.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		initImageLoader();
	}

	// Decrypts the raw bytes of image responses before they are decoded
	@Subscribe
	public void onMessageEvent(ImageRequest.ResponseDataWrap data) {
		byte[] responseData = data.data;
		try {
			TeaCrypto crypto = new TeaCrypto("KV4EDcCTCmeMwE8a".getBytes(), Limits.TEA_ROUNDS);
			byte[] result = crypto.decryptBytesStream(responseData);
			data.decryptedData = result;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
