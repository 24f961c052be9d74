package com.talretec.oldandroid;

import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.util.AsyncLogger;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * AsyncLogger's writer thread is started once per class loader and keeps the log dir of the first
 * line it takes (another test's temp storage). A package of no class in the instrumentation config
 * gives this class a sandbox of its own, so the thread starts here, as in a fresh app process.
 */
@Config(instrumentedPackages = "own.sandbox.asynclogger")
public class AsyncLoggerTest extends AppTest {
	@Test
	public void linesReachTheRollingLogFileInTheBackground() throws Exception {
		AsyncLogger.debug("Tag", "one");
		AsyncLogger.info("Tag", "two");
		AsyncLogger.error("Tag", "three");
		File dir = DownloadStorage.getInstance().getLogDir();
		File log = new File(dir, "logcat.log");
		File record = new File(dir, "logcat.log.record");
		// the writer flushes each line before it rewrites the record
		waitFor(() -> log.length() > 0 && lines(log).size() == 3
				&& record.length() > 0 && lines(record).get(0).equals("logcat.log&3"));
		HashSet<String> written = new HashSet<>();
		for (String line : lines(log)) {
			String[] fields = line.split("\t");
			assertEquals(4, fields.length);
			assertTrue(fields[1], fields[1].matches("\\d\\d-\\d\\d \\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{3}"));
			written.add(fields[0] + " " + fields[2] + " " + fields[3]);
		}
		assertEquals(new HashSet<>(Arrays.asList("d Tag one", "i Tag two", "e Tag three")), written);
	}

	private static List<String> lines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
