package com.talretec.oldandroid;

import android.app.Application;

import com.android.volley.toolbox.ImageRequest;
import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.app.AppContext;
import com.talretec.oldandroid.photo.TeaCrypto;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Apper extends Application {
	private void initImageLoader() {
		c_2 options = new c_2.a_2()
				.b(false)
				.c(false)
				.a();
		e_2 imageLoaderConfig = new e_2.a_2(this)
				.a(options)
				.a();
		d_2.a().a(imageLoaderConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so later code can reach AppContext.context.
		AppContext.context = this;
		Fresco.initialize(this);
		// Guarded because EventBus throws when the same subscriber is registered twice.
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
			// A new TeaCrypto is built for every response, with the key from the literal's bytes
			// in the platform default charset.
			TeaCrypto crypto = new TeaCrypto("KV4EDcCTCmeMwE8a".getBytes(), Limits.maxItems);
			byte[] result = crypto.decryptBytesStream(responseData);
			// If decryption throws, decryptedData is left as it was and only the stack trace is
			// printed.
			data.decryptedData = result;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
