/*
 * Works as a small state machine over bulkTransfer. An OUT transfer is a CBW unless a write
 * command left outLength pending, and IN transfers drain the reply before the CSW. The two replies
 * split the image after FIRST_PART bytes, 47104; the first comes behind a 16-byte header that
 * starts with the request.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the scanner's end of the USB connection. It speaks bulk-only transport: a 31-byte
 * CBW, a data phase, then a 13-byte CSW that echoes the CBW's tag. A SCSI write command (0xFE)
 * carries an 8-byte request; the SCSI read command (0xFD) that follows gets its reply. The two
 * image requests are answered with the finger that lies on the Scanner; with no finger, or a
 * request it does not know, the CSW reports failure.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowScannerConnection extends ShadowUsbDeviceConnection {
	private static final int CBW_SIGNATURE = 0x43425355, CSW_SIGNATURE = 0x53425355;
	private static final int FIRST_PART = Scanner.WIDTH * Scanner.HEIGHT - 45056;

	private int outLength;		// bytes of request still expected in an OUT data phase
	private byte[] prepared;	// the reply to the last request, null when it failed
	private ByteBuffer reply;	// the IN data phase under way
	private ByteBuffer csw;		// the status still to be read

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			if (outLength > 0) {
				request(Arrays.copyOf(buffer, Math.min(length, outLength)));
				outLength = 0;
			} else {
				command(ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN));
			}
			return length;
		}
		ByteBuffer from = reply != null ? reply : csw;
		if (from == null || !from.hasRemaining()) {
			reply = null;
			return -1;
		}
		int count = Math.min(length, from.remaining());
		from.get(buffer, 0, count);
		if (!from.hasRemaining()) {
			if (from == reply)
				reply = null;
			else
				csw = null;
		}
		return count;
	}

	private void command(ByteBuffer cbw) {
		boolean passed = false;
		if (cbw.remaining() == 31 && cbw.getInt(0) == CBW_SIGNATURE) {
			int dataLength = cbw.getInt(8);
			byte opcode = cbw.get(15);
			if (opcode == (byte) 0xFE && cbw.get(12) == 0) {
				outLength = dataLength;
				passed = true;
			} else if (opcode == (byte) 0xFD && prepared != null) {
				reply = ByteBuffer.wrap(prepared, 0, Math.min(dataLength, prepared.length));
				passed = true;
			} else if (opcode == (byte) 0xFD) {
				reply = ByteBuffer.allocate(0);
			}
		}
		csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
		csw.putInt(CSW_SIGNATURE).putInt(cbw.getInt(4)).putInt(0).put((byte) (passed ? 0 : 1)).flip();
	}

	/** Prepares the reply to an 8-byte request; a request that fails leaves none. */
	private void request(byte[] request) {
		byte[] image = Scanner.finger;
		prepared = null;
		if (image != null && request.length == 8 && request[0] == 0x3a && request[1] == 0x23) {
			if (request[6] == 0x10 && request[7] == (byte) 0x89) {
				prepared = new byte[16 + FIRST_PART];
				System.arraycopy(request, 0, prepared, 0, 8);
				System.arraycopy(image, 0, prepared, 16, FIRST_PART);
			} else if (request[6] == 0x19 && request[7] == 0x77) {
				prepared = new byte[image.length - FIRST_PART + 1];
				System.arraycopy(image, FIRST_PART, prepared, 0, image.length - FIRST_PART);
			}
		}
		if (prepared == null)
			csw.put(12, (byte) 1);
	}
}
