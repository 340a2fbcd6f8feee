/*
 * Gives every subclass one DmtFPFinger for the application context. Before each test it clears the
 * library's static fields and places image(1) on the scanner.
 */
package com.calberex;

import android.content.Context;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Scanner;

/**
 * Starts each test as a fresh process would: the library closed and no scanner attached. The
 * library's state is static and outlives a test in Robolectric's sandbox.
 */
abstract class ScannerTestBase {
	final Context context = RuntimeEnvironment.getApplication();
	final DmtFPFinger finger = DmtFPFinger.getInstance(context);

	@Before
	public void closeLibrary() {
		// The names must match DmtFPFinger's static fields exactly, since the compiler does not
		// check these strings.
		for (String name : new String[] {"bOpen", "bInit"})
			ReflectionHelpers.setStaticField(DmtFPFinger.class, name, false);
		for (String name : new String[] {"mUsbDevice", "mInterface", "mDeviceConnection", "epOut", "epIn"})
			ReflectionHelpers.setStaticField(DmtFPFinger.class, name, null);
		Scanner.place(image(1));
	}

	/** A finger image whose bytes vary with the seed and the position. */
	static byte[] image(int seed) {
		byte[] image = new byte[Scanner.WIDTH * Scanner.HEIGHT];
		// Seed 7 at i = 300, which is row 1, gives 7 * 300 + 1 = 2101, stored as 53.
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (i * seed + i / Scanner.WIDTH);
		return image;
	}
}
