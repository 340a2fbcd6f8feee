/*
 * Covers the library's life cycle and USB handling, each test after ScannerTestBase's reset. It
 * runs open, init, capture and close with and without a device, the listener that follows attach,
 * detach and permission intents, and a raw image read.
 */
package com.calberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends ScannerTestBase {

	@Test
	public void opensInitialisesAndCloses() {
		// Nothing is attached yet, so both calls give -4, device not open.
		assertEquals(-4, finger.LIVESCAN_Init());
		assertEquals(-4, finger.LIVESCAN_GetChannelCount());
		Scanner.attach(context, true);
		assertEquals(0, finger.DMTOpen());
		// Open alone is not enough: capture before Init gives -5.
		assertEquals(-5, finger.LIVESCAN_BeginCapture(0));
		assertEquals(1, finger.LIVESCAN_Init());
		assertEquals(1, finger.LIVESCAN_GetChannelCount());
		assertEquals(1, finger.LIVESCAN_BeginCapture(0));
		assertEquals(1, finger.LIVESCAN_EndCapture(0));
		assertEquals(0, finger.LIVESCAN_Close());
		// After LIVESCAN_Close the device counts as not open, yet DMTClose still gives 0.
		assertEquals(-4, finger.LIVESCAN_EndCapture(0));
		assertEquals(0, finger.DMTClose());
	}

	@Test
	public void followsAttachDetachAndPermission() {
		UsbDevice device = Scanner.attach(context, false);
		Activity activity = Robolectric.buildActivity(Activity.class, usbIntent(UsbManager.ACTION_USB_DEVICE_ATTACHED, device)).create().get();
		// startStatusListener acts on the activity's current intent, so each step swaps the intent
		// and calls it again; mUsbDevice is read by reflection.
		finger.startStatusListener(activity);
		assertEquals(device, ReflectionHelpers.getStaticField(DmtFPFinger.class, "mUsbDevice"));
		activity.setIntent(usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED, device));
		finger.startStatusListener(activity);
		assertNull(ReflectionHelpers.getStaticField(DmtFPFinger.class, "mUsbDevice"));

		// Without permission Init is refused with -4, but a permission request is pending by then:
		// FLAG_NO_CREATE returns only a PendingIntent that already exists.
		assertEquals(-4, finger.LIVESCAN_Init());
		assertNotNull(PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE));
		context.getSystemService(UsbManager.class).grantPermission(device);
		activity.setIntent(usbIntent("com.android.example.USB_PERMISSION", device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		finger.startStatusListener(activity);
		assertEquals(1, finger.LIVESCAN_Init());
	}

	@Test
	public void capturesTheRawImage() {
		Scanner.attach(context, true);
		byte[] placed = image(7);
		Scanner.place(placed);
		assertEquals(1, finger.LIVESCAN_Init());
		byte[] raw = new byte[256 * 360];
		assertEquals(1, finger.LIVESCAN_GetFPRawData(0, raw));
		assertArrayEquals(placed, raw);
		// One byte short of 256 x 360 gives -2; with no finger the read fails with -7.
		assertEquals(-2, finger.LIVESCAN_GetFPRawData(0, new byte[256 * 360 - 1]));
		Scanner.place(null);
		assertEquals(-7, finger.LIVESCAN_GetFPRawData(0, raw));
	}

	private static Intent usbIntent(String action, UsbDevice device) {
		return new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device);
	}
}
