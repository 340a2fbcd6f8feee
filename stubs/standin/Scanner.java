package standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;

/**
 * Stand-in for the DMT fingerprint scanner itself (no device can be had here): the finger that
 * lies on it, and a helper that plugs it into Robolectric's UsbManager.
 */
public class Scanner {
	public static final int WIDTH = 256, HEIGHT = 360;

	/** The image of the finger on the scanner, WIDTH x HEIGHT bytes, or null. */
	static byte[] finger;

	/** Puts a finger image on the scanner, or takes it off with null. */
	public static void place(byte[] image) {
		finger = image;
	}

	/**
	 * Builds the scanner as a UsbDevice (interface 0 with a bulk OUT and a bulk IN endpoint) and
	 * attaches it, with or without permission to open it.
	 */
	public static UsbDevice attach(Context context, boolean permission) {
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x01 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02 | UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 22344, 14614, 0, 0, 0, null, null,
				"1.0", new UsbConfiguration[] {configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, permission);
		return device;
	}
}
