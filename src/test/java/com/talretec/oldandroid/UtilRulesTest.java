/*
 * Checks rules of the small utilities: hex encoding of the key, and TeaCrypto using a key rebuilt
 * from hex. It also covers FileHasher's MD5 over a file's head and tail, link and email checks,
 * duration and time formatting, query URL building, and FileProperties updates. Test files go
 * under Robolectric's external storage directory. The md5 helper hex-encodes a full MessageDigest
 * result so it can be compared with FileHasher's output.
 */
package com.talretec.oldandroid;

import android.os.Environment;

import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.photo.TeaCrypto;
import com.talretec.oldandroid.photo.UrlUtils;
import com.talretec.oldandroid.prefs.ServerInfo;
import com.talretec.oldandroid.util.ByteStringCodec;
import com.talretec.oldandroid.util.DownloadLinkChecker;
import com.talretec.oldandroid.util.DurationFormat;
import com.talretec.oldandroid.util.EmailValidator;
import com.talretec.oldandroid.util.FileHasher;
import com.talretec.oldandroid.util.FileProperties;
import com.talretec.oldandroid.util.KeyProvider;
import com.talretec.oldandroid.util.TimeUtil;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UtilRulesTest extends AppTest {
	@Test
	public void hexKeyRoundTripDecryptsWhatTeaEncrypted() throws Exception {
		// Each byte becomes two lowercase hex digits read as unsigned, so (byte) 0x80 gives 80 and
		// (byte) 0xff gives ff.
		assertEquals("007f80ff", ByteStringCodec.encode(new byte[]{0, 0x7f, (byte) 0x80, (byte) 0xff}));
		byte[] key = KeyProvider.getKey();
		String hex = ByteStringCodec.encode(key);
		// 32 hex digits means the key has 16 bytes.
		assertEquals(32, hex.length());
		assertArrayEquals(key, ByteStringCodec.decode(hex));

		File dir = Environment.getExternalStorageDirectory();
		File plain = new File(dir, "v.mp4");
		byte[] data = new byte[1000];
		Arrays.fill(data, (byte) 3);
		Files.write(plain.toPath(), data);
		File encrypted = new TeaCrypto(key, Limits.TEA_ROUNDS).encryptFile(plain, dir);
		// Bytes 1 to 1000 skip the leading pad byte. Since 1000 is a multiple of 8 the pad is 0,
		// so the body is exactly 1000 bytes and must differ from the plain data.
		assertFalse(Arrays.equals(data, Arrays.copyOfRange(Files.readAllBytes(encrypted.toPath()), 1, 1001)));
		// A second TeaCrypto built from the hex string must decrypt the first one's output, which
		// shows the hex round trip keeps the key intact.
		File decrypted = new TeaCrypto(ByteStringCodec.decode(hex), Limits.TEA_ROUNDS).decryptFile(encrypted, dir);
		assertArrayEquals(data, Files.readAllBytes(decrypted.toPath()));
	}

	@Test
	public void sampledHashReadsOnlyHeadAndTail() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "hash.bin");
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		Files.write(file.toPath(), data);
		byte[] sampled = new byte[20];
		System.arraycopy(data, 0, sampled, 0, 10);
		System.arraycopy(data, 290, sampled, 10, 10);
		// hash(file, 10, 10) covers bytes 0 to 9 and 290 to 299 of the 300, joined in that order
		// as in sampled.
		assertEquals(md5(sampled), FileHasher.hash(file, 10, 10));
		assertEquals(md5(data), FileHasher.hash(file));
		// When head plus tail reach the file length (200 + 100 = 300), the whole file is hashed,
		// matching hash(file).
		assertEquals(md5(data), FileHasher.hash(file, 200, 100));
		// The String overload hashes the text itself; this is the MD5 of abc.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileHasher.hash("abc"));

		// Byte 150 lies between the two samples, so the sampled hash stays the same. Byte 295 lies
		// in the tail, so it changes the hash.
		data[150] = 1;
		Files.write(file.toPath(), data);
		assertEquals(md5(sampled), FileHasher.hash(file, 10, 10));
		data[295] = 1;
		Files.write(file.toPath(), data);
		assertNotEquals(md5(sampled), FileHasher.hash(file, 10, 10));
		// A missing file gives null rather than an exception.
		assertNull(FileHasher.hash(new File(file.getPath() + ".none"), 10, 10));
	}

	@Test
	public void downloadLinksAndEmailsAreRecognised() {
		// A download link needs an http or https scheme, a /file/ path and a query parameter named
		// exactly fid, so xfid does not count.
		assertTrue(DownloadLinkChecker.isDownloadLink("https://d.example/file/a.mp4?sign=1&fid=2"));
		assertFalse(DownloadLinkChecker.isDownloadLink("https://d.example/file/a.mp4?xfid=2"));
		assertFalse(DownloadLinkChecker.isDownloadLink("https://d.example/share/a?fid=2"));
		assertFalse(DownloadLinkChecker.isDownloadLink("ftp://d.example/file/a?fid=2"));
		assertTrue(DownloadLinkChecker.isValidUrl("http://d.example/x"));
		// A scheme with no host is not a valid URL.
		assertFalse(DownloadLinkChecker.isValidUrl("http://"));

		assertTrue(EmailValidator.isValid("alice@example.com"));
		assertFalse(EmailValidator.isValid("admin"));
		// A null address is rejected rather than thrown on.
		assertFalse(EmailValidator.isValid(null));
	}

	@Test
	public void durationsTimesAndQueryUrlsAreFormatted() {
		// Durations are in seconds. 0 gives an empty string and under a minute shows seconds. 119
		// drops the leftover 59 seconds and shows 1 minute. 3725 shows 1 hour 2 minutes, dropping
		// the 5 seconds.
		assertEquals("", DurationFormat.formatDuration(0));
		assertEquals("59秒", DurationFormat.formatDuration(59));
		assertEquals("1分钟", DurationFormat.formatDuration(119));
		assertEquals("1小时2分", DurationFormat.formatDuration(3725));

		// An interval of -3600 puts the current time one hour behind the device clock. The bounds
		// read the clock before and after the call.
		ServerInfo.getInstance().setServerTimeInterval(-3600);
		long before = System.currentTimeMillis() / 1000 - 3600;
		long now = TimeUtil.getCurrentTimeSeconds();
		assertTrue(before <= now && now <= System.currentTimeMillis() / 1000 - 3600);
		// The timestamp format is 8 date digits, an underscore, then hours, minutes and seconds
		// joined by dashes.
		assertTrue(TimeUtil.getTimestampString().matches("\\d{8}_\\d\\d-\\d\\d-\\d\\d"));

		Map<String, String> args = new LinkedHashMap<>();
		args.put("tag", "夜景 a&b");
		args.put("page", "2");
		// Values are form-encoded as UTF-8, so a space becomes + and & becomes %26. Pairs keep the
		// map's order, and each pair ends with &, including the last.
		assertEquals("http://h/feeds?tag=%E5%A4%9C%E6%99%AF+a%26b&page=2&", UrlUtils.buildUrl("http://h/feeds", args));
		// A null map returns the base URL with no ? added.
		assertEquals("http://h/feeds", UrlUtils.buildUrl("http://h/feeds", null));
	}

	@Test
	public void propertiesAreUpdatedKeepingTheOtherEntries() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "slice.conf");
		file.createNewFile();
		// The file must exist before writing. Writing a key replaces its value and keeps the other
		// keys.
		FileProperties.writeProperty(file, "head_invalid_size", "3");
		FileProperties.writeProperty(file, "finished_slice_index", "1");
		FileProperties.writeProperty(file, "finished_slice_index", "2");
		assertEquals("3", FileProperties.readProperty(file, "head_invalid_size"));
		assertNull(FileProperties.readProperty(file, "other"));

		File missing = new File(file.getPath() + ".none");
		// A missing file reads as an empty string, while a missing key in an existing file reads
		// as null. Writing to a missing file returns false.
		assertEquals("", FileProperties.readProperty(missing, "head_invalid_size"));
		assertFalse(FileProperties.writeProperty(missing, "head_invalid_size", "3"));
	}

	private static String md5(byte[] data) throws Exception {
		return ByteStringCodec.encode(MessageDigest.getInstance("MD5").digest(data));
	}
}
