/*
 * Checks TEA in three places: the native Tea routines against a fixed key and block, TeaCrypto's
 * file and byte formats, and Crypt's file encryption that is undone in place. In TeaCrypto's
 * format the output starts with one byte giving how many zero bytes were put before the plain data
 * to fill whole 8-byte blocks. The encrypted padded data follows that byte.
 */
package com.talretec.oldandroid;

import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.photo.TeaCrypto;
import com.talretec.oldandroid.util.ByteStringCodec;
import com.talretec.oldandroid.util.FileUtils;
import com.talretec.oldandroid.util.KeyProvider;
import com.talretec.security.Crypt;
import com.tordalix.Tea;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

public class TeaCryptoTest extends AppTest {
	private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

	@Test
	public void nativeTeaMatchesTheReferenceVector() {
		byte[] key = ByteStringCodec.decode("00112233445566778899aabbccddeeff");
		byte[] plain = ByteStringCodec.decode("0123456789abcdef");
		// With 32 rounds this key and block must give the listed ciphertext, and decrypting that
		// ciphertext must give the block back.
		assertEquals("126c6b92c0653a3e", ByteStringCodec.encode(Tea.encrypt(plain, key, 32)));
		assertEquals("0123456789abcdef", ByteStringCodec.encode(Tea.decrypt(Tea.encrypt(plain, key, 32), key, 32)));
	}

	@Test
	public void streamStartsWithThePadByteAndRoundTrips() throws IOException {
		byte[] key = KeyProvider.getKey();
		TeaCrypto crypto = new TeaCrypto(key, Limits.TEA_ROUNDS);
		// The lengths cover empty input, a partial block, an exact multiple of 8 and a large size.
		// Each length seeds its own Random, so the data is repeatable.
		for (int length : new int[] {0, 13, 16, 200_001}) {
			byte[] plain = new byte[length];
			new Random(length).nextBytes(plain);
			File source = new File(dir, "plain" + length);
			FileUtils.writeBytes(plain, source);
			List<Integer> progress = new ArrayList<>();
			crypto.setProgressListener(progress::add);
			byte[] sealed = FileUtils.readBytes(crypto.encryptFile(source, dir));
			assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

			// Worked example: length 13 gives pad (8 - 5) % 8 = 3 and 1 + 3 + 13 = 17 bytes out.
			// Length 16 gives pad 0 and also 17 bytes.
			int pad = (8 - length % 8) % 8;
			assertEquals(1 + pad + length, sealed.length);
			assertEquals(pad, sealed[0]);
			byte[] padded = new byte[pad + length];
			System.arraycopy(plain, 0, padded, pad, length);
			byte[] body = Arrays.copyOfRange(sealed, 1, sealed.length);
			assertArrayEquals(padded, Tea.decrypt(body, key, Limits.TEA_ROUNDS));
			// decryptBytes takes the body without the pad byte and returns the padded data,
			// leading zeros included. decryptBytesStream and decryptFile instead read the pad byte
			// and strip that many zeros.
			assertArrayEquals(padded, crypto.decryptBytes(body));

			crypto.setProgressListener(null);
			assertArrayEquals(plain, crypto.decryptBytesStream(sealed));
			File sealedFile = new File(dir, "sealed" + length);
			FileUtils.writeBytes(sealed, sealedFile);
			assertArrayEquals(plain, FileUtils.readBytes(crypto.decryptFile(sealedFile, dir)));
		}
		// A 13-byte input, which is not a whole block, gives an empty result rather than an
		// exception.
		assertEquals(0, crypto.decryptBytes(new byte[13]).length);
		// a stream without its pad byte
		IOException e = assertThrows(IOException.class, () -> crypto.decryptBytesStream(new byte[0]));
		assertEquals("读取文件出错，长度不匹配", e.getMessage());
	}

	@Test
	public void cryptEncryptsAFileThatDecryptsInPlace() {
		byte[] plain = new byte[21];
		new Random(21).nextBytes(plain);
		File source = new File(dir, "a.jpg");
		File target = new File(dir, "b.jpg");
		FileUtils.writeBytes(plain, source);
		// Crypt keeps the file length: 21 bytes in gives 21 bytes out, and the first whole 16-byte
		// block must come out changed.
		Crypt.encrypt(source.getAbsolutePath(), target.getAbsolutePath());
		byte[] data = FileUtils.readBytes(target);
		assertEquals(plain.length, data.length);
		assertFalse(Arrays.equals(Arrays.copyOf(plain, 16), Arrays.copyOf(data, 16)));
		// the trailing partial block is left as it is
		assertArrayEquals(Arrays.copyOfRange(plain, 16, 21), Arrays.copyOfRange(data, 16, 21));
		// decryptBytes works on the array itself, so data must equal the plain bytes afterwards.
		Crypt.decryptBytes(data);
		assertArrayEquals(plain, data);
	}
}
