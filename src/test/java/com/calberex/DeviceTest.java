/*
 * Runs DmtFPFinger's device calls against standin.Scanner under Robolectric. Each test first gets
 * ScannerTestBase's reset, then an attach with permission and a successful Init, so it starts open
 * and initialised with image(1) placed. The tests check success codes and the errors -1, -2, -4
 * and -7 for settings, flash descriptions, serial, SM4, licence, capture, device-side matching and
 * the image algorithm.
 */
package com.calberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.Scanner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends ScannerTestBase {

	@Before
	public void initialise() {
		// JUnit runs ScannerTestBase's @Before first, so the library is already closed and
		// image(1) placed; attach then resets the scanner's settings, flash and templates but
		// keeps that finger.
		Scanner.attach(context, true);
		assertEquals(1, finger.LIVESCAN_Init());
	}

	@Test
	public void setsAndGetsBrightAndContrast() {
		int[] value = new int[1];
		// 200 lies above a signed byte's 127, so the read-back checks that the value is not
		// sign-extended on its way back.
		assertEquals(1, finger.LIVESCAN_SetBright(0, 200));
		assertEquals(1, finger.LIVESCAN_GetBright(0, value));
		assertEquals(200, value[0]);
		assertEquals(1, finger.LIVESCAN_SetContrast(0, 60));
		assertEquals(1, finger.LIVESCAN_GetContrast(0, value));
		assertEquals(60, value[0]);
		// 256 and -1 lie just outside 0..255 and are refused with -1, argument out of range.
		assertEquals(-1, finger.LIVESCAN_SetBright(0, 256));
		assertEquals(-1, finger.LIVESCAN_SetContrast(0, -1));
	}

	@Test
	public void keepsTheDescriptionInFlash() {
		String text = "Scanner für Büro – 指纹";
		char[] chars = new char[text.length()];
		assertEquals(1, finger.LIVESCAN_SetDesc(text.toCharArray()));
		assertEquals(1, finger.LIVESCAN_GetDesc(chars));
		assertEquals(text, new String(chars));

		byte[] desc = new byte[1024], read = new byte[1024];
		// Different halves make the read-back fail if the two halves are stored or read swapped,
		// or one is written twice.
		Arrays.fill(desc, 0, 512, (byte) 'a');
		Arrays.fill(desc, 512, 1024, (byte) 'b');
		assertEquals(1, finger.LIVESCAN_SetDesc(desc));
		assertEquals(1, finger.LIVESCAN_GetDesc(read));
		assertArrayEquals(desc, read);
		assertEquals(-2, finger.LIVESCAN_GetDesc(new byte[1023]));

		byte[] page = Arrays.copyOf(desc, 512), readPage = new byte[512];
		// With its first byte changed, the page differs from what the 1024-byte description left
		// behind, so the read-back shows it comes from the page just written.
		page[0] = 'p';
		assertEquals(1, finger.DMT_SetDesc(page));
		assertEquals(1, finger.DMT_GetDesc(readPage));
		assertArrayEquals(page, readPage);
		assertEquals(-2, finger.DMT_GetDesc(new byte[511]));
	}

	@Test
	public void readsTheSerialNumber() {
		byte[] serial = new byte[32];
		assertEquals(1, finger.DMT_GetSN(serial));
		assertEquals(Scanner.SERIAL, new String(serial, 0, Scanner.SERIAL.length()));
		assertEquals(-2, finger.DMT_GetSN(new byte[16]));
	}

	@Test
	public void encryptsAndDecryptsWithSM4() {
		byte[] plain = new byte[32], cipher = new byte[32], back = new byte[32];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) i;
		// 32 bytes are two 16-byte SM4 blocks; the first argument receives the output, and mode 0
		// encrypts while 1 decrypts.
		assertEquals(1, finger.LIVESCAN_SM4Crypto(cipher, plain, 0));
		assertFalse(Arrays.equals(plain, cipher));
		assertEquals(1, finger.LIVESCAN_SM4Crypto(back, cipher, 1));
		assertArrayEquals(plain, back);
		// 20 bytes are not a whole number of blocks, so the call fails with -7.
		assertEquals(-7, finger.LIVESCAN_SM4Crypto(new byte[20], new byte[20], 0));
	}

	@Test
	public void refusesTheLicence() {
		// Authorisation is refused with -7 while open, and with -4 once Close has returned 0.
		assertEquals(-7, finger.Dmt_IDFprCap_AuthLic());
		assertEquals(0, finger.LIVESCAN_Close());
		assertEquals(-4, finger.Dmt_IDFprCap_AuthLic());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gathersAFinger() {
		// image(1) holds (x + y) mod 256 at each pixel, so row 0 has 10 at x = 10 and 200 at x =
		// 200, the two pixels sampled below.
		byte[] placed = image(1), template = new byte[256];
		Scanner.place(placed);
		Bitmap bitmap = finger.DMTGatherFinger(template, 1000);
		assertEquals(256, bitmap.getWidth());
		assertEquals(360, bitmap.getHeight());
		int darker = bitmap.getPixel(10, 0), lighter = bitmap.getPixel(200, 0);
		assertEquals(Color.red(lighter), Color.blue(lighter));
		assertEquals(Color.green(lighter), Color.blue(lighter));
		assertTrue(Color.blue(darker) < Color.blue(lighter));
		assertEquals(200, Color.red(lighter), 8);
		assertNotEquals(0, template[0]);

		byte[] uploaded = new byte[256 * 360];
		assertEquals(0, finger.DMTGrabAndUpload(uploaded, 1000, 0));
		assertArrayEquals(placed, uploaded);
		Scanner.place(null);
		// With no finger, and again once closed, gathering gives null rather than a Bitmap.
		assertNull(finger.DMTGatherFinger(template, 1000));
		finger.LIVESCAN_Close();
		assertNull(finger.DMTGatherFinger(template, 1000));
		assertEquals(7, finger.DMTGrap());
	}

	@Test
	public void matchesTemplatesOnTheDevice() {
		// Declarators run left to right, so image(3)'s template is taken last and image(3) stays
		// on the scanner for the grab below.
		byte[] other = template(image(7)), mine = template(image(3));
		// Stored templates get ids in order: other is 1, mine is 2.
		assertEquals(0, finger.DMTdownload(other, 1000));
		assertEquals(0, finger.DMTdownload(mine, 1000));
		assertEquals(0, finger.DMTGrap());
		assertEquals(0, finger.DMTverify());
		int[] id = new int[1];
		assertEquals(0, finger.DMTGetid(id, 1000));
		assertEquals(2, id[0]);
		assertEquals(0, finger.DMTverifyFinger(mine, mine.clone(), 1000));
		assertNotEquals(0, finger.DMTverifyFinger(mine, other, 1000));
		assertEquals(0, finger.DMTupdata());
		assertEquals(0, finger.DMTAdjust());

		Scanner.place(image(5));
		assertEquals(0, finger.DMTGrap());
		assertNotEquals(0, finger.DMTverify());
	}

	@Test
	public void scoresAndMatchesImages() {
		byte[] flat = new byte[256 * 360], score = new byte[1], flatScore = new byte[1];
		float[] same = new float[1], another = new float[1];
		assertNotEquals(0, finger.FP_GetQualityScore(image(1), score));
		assertEquals(0, finger.FP_Begin());
		assertEquals(0, finger.FP_GetQualityScore(image(1), score));
		assertEquals(0, finger.FP_GetQualityScore(flat, flatScore));
		assertTrue(score[0] > flatScore[0]);
		// The template comes from the scanner, so these matches also check that device templates
		// and the algorithm agree.
		byte[] template = template(image(3));
		assertEquals(0, finger.FP_ImageMatch(image(3), template, same));
		assertEquals(0, finger.FP_ImageMatch(image(7), template, another));
		assertTrue(same[0] > 90 && another[0] < 90);
		assertEquals(0, finger.FP_End());
		assertNotEquals(0, finger.FP_ImageMatch(image(3), template, same));
	}

	/** The template of an image, as the scanner gives it for the finger on it. */
	private byte[] template(byte[] image) {
		byte[] template = new byte[256];
		// The image stays on the scanner after this returns, and later grabs rely on it.
		Scanner.place(image);
		assertEquals(0, finger.DMTGrap());
		assertEquals(0, finger.DMTtransmit(template, 1000));
		return template;
	}
}
