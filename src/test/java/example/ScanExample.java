/*
 * Shows the app's calls in order: attach and place, Init, raw read, Bitmap conversion and Close.
 * It prints each result instead of asserting, so it fails only if something throws.
 */
package example;

import android.content.Context;
import android.graphics.Bitmap;

import com.calberex.DmtFPFinger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.Scanner;

/**
 * The library's example: the app's part of a capture, run under Robolectric with the stand-in
 * scanner of stubs/. Run it with: mvn -B test -Dtest=ScanExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanExample {

	@Test
	public void captureAFinger() {
		Context context = RuntimeEnvironment.getApplication();
		byte[] image = new byte[256 * 360];
		// i % 256 is x and i / 256 is y, so each byte is x XOR y; at (200, 100) that is 172.
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) ((i % 256) ^ (i / 256));
		Scanner.attach(context, true);
		Scanner.place(image);

		DmtFPFinger finger = DmtFPFinger.getInstance(context);
		// Init's status is printed but not checked, so a failure shows only in the output.
		System.out.println("LIVESCAN_Init: " + finger.LIVESCAN_Init());
		byte[] raw = new byte[256 * 360];
		System.out.println("LIVESCAN_GetFPRawData: " + finger.LIVESCAN_GetFPRawData(0, raw));
		Bitmap bitmap = DmtFPFinger.DmtBitmapFromRaw(raw, 256, 360);
		System.out.println("DmtBitmapFromRaw: " + bitmap.getWidth() + " x " + bitmap.getHeight()
				+ ", pixel (200, 100) " + Integer.toHexString(bitmap.getPixel(200, 100)));
		System.out.println("LIVESCAN_Close: " + finger.LIVESCAN_Close());
	}
}
