/*
 * Checks DmtLog's file log under /sdcard/DmtLog, its hex conversions and its logcat output, which
 * is read back through Robolectric's ShadowLog.
 */
package com.calberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DmtLogTest {

	@Test
	public void logFileHoldsTitleThenEntries() throws Exception {
		// The log folder is made under /sdcard, which must exist first.
		new File("/sdcard").mkdir();
		DmtLog.CreatLog("old");
		DmtLog.SaveLog("left over");
		// A second CreatLog starts the file over, so neither the old title nor its entry remains,
		// and every line ends with CRLF.
		DmtLog.CreatLog("title");
		DmtLog.SaveLog(new byte[] {'a', 'b'});
		DmtLog.SaveLog("cd");
		byte[] log = Files.readAllBytes(new File("/sdcard/DmtLog/Log.txt").toPath());
		assertEquals("title\r\nab\r\ncd\r\n", new String(log, StandardCharsets.ISO_8859_1));

		// A plain file where the folder should be: the log can't be opened, and logging goes on.
		File folder = new File("/sdcard/DmtLog");
		// The folder is emptied first, as a folder with a file in it cannot be deleted.
		new File(folder, "Log.txt").delete();
		folder.delete();
		try {
			folder.createNewFile();
			DmtLog.CreatLog("title");
			DmtLog.SaveLog(new byte[] {'a'});
			DmtLog.SaveLog("b");
		} finally {
			folder.delete();
		}
	}

	@Test
	public void hexConvertsBothWays() {
		byte[] bytes = {0x0a, (byte) 0xff, 0x7f, (byte) 0x80};
		assertArrayEquals(bytes, DmtLog.hexToBytes("0aff7f80"));
		assertEquals("0aff7f80", DmtLog.bytesToHexString(bytes));
		// An odd trailing digit is dropped; an empty string, or a length beyond the array, gives
		// null.
		assertArrayEquals(new byte[] {(byte) 0xab}, DmtLog.hexToBytes("abc"));
		assertNull(DmtLog.hexToBytes(""));
		assertNull(DmtLog.bytesToHexString(bytes, 5));
	}

	@Test
	public void byteLogReachesLogcat() {
		ShadowLog.clear();
		DmtLog.Byte_Log("data ", new byte[] {1, (byte) 0xfe});
		DmtLog.Byte_Log("part ", new byte[] {1, 2, 3}, 1, 2);
		// Offset 2 with length 2 runs past the 3-byte array, so nothing is logged.
		DmtLog.Byte_Log("past ", new byte[] {1, 2, 3}, 2, 2);
		assertEquals("data 01fe", ShadowLog.getLogsForTag("DMT_POC").get(0).msg);
		assertEquals("part 0203", ShadowLog.getLogsForTag("DMT_POC").get(1).msg);
		assertEquals(2, ShadowLog.getLogsForTag("DMT_POC").size());
	}
}
