/*
 * Declares native byte-array encrypt and decrypt, loaded from library cx.
 */
package com.tordalix;

public class Tea {
	static {
		System.loadLibrary("cx");
	}

	public static native byte[] encrypt(byte[] in, byte[] key, int rounds);

	public static native byte[] decrypt(byte[] in,byte[] key, int rounds);
}
