/*
 * Keeps the device's state in static fields that the shadows read and write. attach resets all of
 * it except the placed finger, then registers a one-interface device with Robolectric's UsbManager
 * shadow.
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;

/**
 * Stand-in for the USB fingerprint scanner itself (no device can be had here): the finger that
 * lies on it, its settings, flash and stored templates, and a helper that plugs it into
 * Robolectric's UsbManager.
 */
public class Scanner {
	public static final int WIDTH = 256, HEIGHT = 360;
	public static final String SERIAL = "STANDIN-SCANNER-0001";
	/** The scanner's own SM4 key. */
	static final byte[] KEY = "stand-in SM4 key".getBytes();

	/** The image of the finger on the scanner, WIDTH x HEIGHT bytes, or null. */
	static byte[] finger;
	/** The image taken by the last grab, or null. */
	static byte[] captured;
	static int bright, contrast;
	/** Flash segments 0 and 1, and description page 0, 512 bytes each. */
	static byte[][] flash;
	static byte[] desc;
	/** Stored templates; a template's id is its place in the list plus one. */
	static List<byte[]> templates;
	/** The id that the last verify matched, 0 for none. */
	static int matchedId;

	/** Puts a finger image on the scanner, or takes it off with null. */
	public static void place(byte[] image) {
		finger = image;
	}

	/**
	 * Builds the scanner as a UsbDevice (interface 0 with a bulk OUT and a bulk IN endpoint) and
	 * attaches it, with or without permission to open it. The scanner starts fresh, with no
	 * image taken, blank flash and no templates.
	 */
	public static UsbDevice attach(Context context, boolean permission) {
		captured = null;
		bright = contrast = 128;
		flash = new byte[2][512];
		desc = new byte[512];
		templates = new ArrayList<>();
		matchedId = 0;
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x01 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02 | UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 22344, 14614, 0, 0, 0, null, null,
				"1.0", new UsbConfiguration[] {configuration}, "", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, permission);
		return device;
	}
}
