/*
 * Checks calls that need no device: the error text lookup, the fixed capabilities, and clearing a
 * buffer. The class does not extend ScannerTestBase, so nothing is reset before these run.
 */
package com.calberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DmtFPFingerTest {
	private final DmtFPFinger finger = DmtFPFinger.getInstance(RuntimeEnvironment.getApplication());

	@Test
	public void errorInfoNamesKnownCodesAndRefusesOthers() {
		StringBuffer text = new StringBuffer();
		// A known code gives 1 and its text; 99 has no text and gives -1 with the unknown-number
		// message.
		assertEquals(1, finger.LIVESCAN_GetErrorInfo(-4, text));
		assertEquals("Device not open", text.toString());
		text.setLength(0);
		assertEquals(-1, finger.LIVESCAN_GetErrorInfo(99, text));
		assertTrue(text.toString().startsWith("Unknown error number"));
	}

	@Test
	public void capabilitiesAreFixed() {
		int[] width = new int[1], height = new int[1];
		assertEquals(100, finger.LIVESCAN_GetVersion());
		assertEquals(1, finger.LIVESCAN_GetMaxImageSize(0, width, height));
		assertEquals(256, width[0]);
		assertEquals(360, height[0]);
		assertEquals(0, finger.LIVESCAN_IsSupportSetup());
		// The same arrays serve all four window arguments, since both calls are refused with -3,
		// not supported.
		assertEquals(-3, finger.LIVESCAN_GetCaptWindow(0, width, height, width, height));
		assertEquals(-3, finger.LIVESCAN_SetCaptWindow(0, width, height, width, height));
		assertEquals(-3, finger.LIVESCAN_Setup());
		assertEquals(-3, finger.LIVESCAN_GetFPBmpData(0, new byte[16]));
	}

	@Test
	public void setBufferEmptyClearsTheGivenLength() {
		byte[] image = {1, 2, 3, 4};
		assertEquals(1, finger.LIVESCAN_SetBufferEmpty(image, 3));
		assertArrayEquals(new byte[] {0, 0, 0, 4}, image);
		// Clearing 5 bytes of a 4-byte array gives -2, buffer too small.
		assertEquals(-2, finger.LIVESCAN_SetBufferEmpty(image, 5));
	}
}
