package com.talretec.oldandroid;

import com.facebook.soloader.SoLoader;

/**
 * The app under Robolectric: Fresco's native loader has no library dir there, so it is put in
 * test mode before Apper.onCreate initializes Fresco. Nothing else differs from Apper.
 */
public class TestApper extends Apper {
	@Override
	public void onCreate() {
		SoLoader.setInTestMode();
		super.onCreate();
	}
}
