/*
 * Checks that RollingLogWriter fills one log file up to 5000 lines and then switches to the other
 * file, named with .2. It also checks that a new writer for the same name resumes from the .record
 * file. The first line of that file holds the current file name and, after the &, the count of
 * lines written into it.
 */
package com.talretec.oldandroid;

import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.cache2.RollingLogWriter;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class RollingLogWriterTest extends AppTest {
	@Test
	public void rollsOverToTheOtherFileAndRestartsWhereItsRecordSays() throws Exception {
		File dir = DownloadStorage.getInstance().getLogDir();
		RollingLogWriter writer = new RollingLogWriter("app.log");
		// There are 5001 writes, so the last one goes past the 5000-line limit shown by the
		// asserts and lands alone in app.log.2.
		for (int i = 1; i <= 5001; i++) {
			writer.write("line " + i);
		}
		List<String> primary = lines(new File(dir, "app.log"));
		assertEquals(5000, primary.size());
		assertEquals("line 5000", primary.get(4999));
		assertEquals(Arrays.asList("line 5001"), lines(new File(dir, "app.log.2")));
		assertEquals("app.log.2&1", lines(new File(dir, "app.log.record")).get(0));

		writer = new RollingLogWriter("app.log");
		for (int i = 5002; i <= 10001; i++) {
			writer.write("line " + i);
		}
		List<String> secondary = lines(new File(dir, "app.log.2"));
		assertEquals(5000, secondary.size());
		assertEquals("line 10000", secondary.get(4999));
		assertEquals(Arrays.asList("line 10001"), lines(new File(dir, "app.log")));
		assertEquals("app.log&1", lines(new File(dir, "app.log.record")).get(0));
	}

	private static List<String> lines(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}
}
