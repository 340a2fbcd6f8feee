/*
 * Serves DmtFPFinger's native methods from Scanner's static state and reuses ShadowFpdemo's
 * template and similarity code, so device templates and algorithm templates agree. Open calls back
 * into MyUSBOpenDevice and sets a static open flag that init, grab, updata and adjust require.
 * Grab clones the placed finger into Scanner.captured, which upload, transmit and verify then
 * read.
 */
package standin;

import com.calberex.DmtFPFinger;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the vendor's native library libCalbeRex: DmtFPFinger's native methods, working on
 * the Scanner. Native calls give 0 on success and 1 on failure. Like the library, it keeps one
 * state for all instances.
 */
@Implements(DmtFPFinger.class)
public class ShadowCalbeRex extends ShadowFpdemo {
	private static boolean open;

	@RealObject
	private DmtFPFinger finger;

	private static int status(boolean done) {
		return done ? 0 : 1;
	}

	/** Opens the device through the Java side, as the native library does. */
	@Implementation
	public int nativeDMTOpen() {
		int status = finger.MyUSBOpenDevice(0);
		open = status == 0;
		return status;
	}

	@Implementation
	public int nativeDMTClose() {
		open = false;
		return finger.MyUSBCloseDevice(0);
	}

	@Implementation
	public int nativeInitScan() {
		return status(open);
	}

	@Implementation
	public int nativeSetBright(int nBright) {
		Scanner.bright = nBright;
		return 0;
	}

	@Implementation
	public int nativeSetContrast(int nContrast) {
		Scanner.contrast = nContrast;
		return 0;
	}

	@Implementation
	public int nativeGetBright(byte[] buf) {
		buf[0] = (byte) Scanner.bright;
		return 0;
	}

	@Implementation
	public int nativeGetContrast(byte[] buf) {
		buf[0] = (byte) Scanner.contrast;
		return 0;
	}

	@Implementation
	public int nativeWriteFlash(int seg, byte[] buf) {
		return copy(buf, seg == 0 || seg == 1 ? Scanner.flash[seg] : null);
	}

	@Implementation
	public int nativeReadFlash(int seg, byte[] buf) {
		return copy(seg == 0 || seg == 1 ? Scanner.flash[seg] : null, buf);
	}

	@Implementation
	public int nativeDMTSetDesc(int page, byte[] pszDesc) {
		return copy(pszDesc, page == 0 ? Scanner.desc : null);
	}

	@Implementation
	public int nativeDMTGetDesc(int page, byte[] pszDesc) {
		return copy(page == 0 ? Scanner.desc : null, pszDesc);
	}

	/** Copies a whole page or segment; a missing one, or a buffer too short for it, fails. */
	private static int copy(byte[] from, byte[] to) {
		if (from == null || to == null || from.length < 512 || to.length < 512)
			return 1;
		System.arraycopy(from, 0, to, 0, 512);
		return 0;
	}

	@Implementation
	public int nativeGetSN(byte[] pSNbuf) {
		byte[] serial = Scanner.SERIAL.getBytes();
		System.arraycopy(serial, 0, pSNbuf, 0, serial.length);
		return 0;
	}

	/** SM4 in ECB mode with the scanner's key: mode 0 encrypts, 1 decrypts, whole blocks only. */
	@Implementation
	public int nativeSM4Crypto(int nCryptoMode, byte[] pszInBuffer, byte[] pszOutBuffer) {
		SM4Engine engine = new SM4Engine();
		if ((nCryptoMode != 0 && nCryptoMode != 1) || pszInBuffer.length % engine.getBlockSize() != 0
				|| pszOutBuffer.length < pszInBuffer.length)
			return 1;
		engine.init(nCryptoMode == 0, new KeyParameter(Scanner.KEY));
		for (int i = 0; i < pszInBuffer.length; i += engine.getBlockSize())
			engine.processBlock(pszInBuffer, i, pszOutBuffer, i);
		return 0;
	}

	/** No licence can be had: authorisation is always refused. */
	@Implementation
	public int nativeAuth() {
		return 1;
	}

	/** Takes the image of the finger on the scanner; with none it fails. */
	@Implementation
	public int nativeDMTGrap() {
		Scanner.captured = open && Scanner.finger != null ? Scanner.finger.clone() : null;
		return status(Scanner.captured != null);
	}

	@Implementation
	public int nativeDMTupload(byte[] mFPImageData, int timeout, long quality) {
		if (Scanner.captured == null || mFPImageData.length < Scanner.captured.length)
			return 1;
		System.arraycopy(Scanner.captured, 0, mFPImageData, 0, Scanner.captured.length);
		return 0;
	}

	@Implementation
	public int nativeDMTGrabAndUpload(byte[] mFPImageData, int timeout, long quality) {
		int status = nativeDMTGrap();
		return status != 0 ? status : nativeDMTupload(mFPImageData, timeout, quality);
	}

	/** Gives the template of the image taken. */
	@Implementation
	public int nativeDMTtransmit(byte[] mFPImageData, int timeout) {
		if (Scanner.captured == null)
			return 1;
		if (mFPImageData.length < TEMPLATE_SIZE)
			return 1;
		System.arraycopy(template(Scanner.captured), 0, mFPImageData, 0, TEMPLATE_SIZE);
		return 0;
	}

	/** Stores a template under the next id. */
	@Implementation
	public int nativeDMTdownload(byte[] mFPImageData, int timeout) {
		if (mFPImageData.length < TEMPLATE_SIZE)
			return 1;
		Scanner.templates.add(Arrays.copyOf(mFPImageData, TEMPLATE_SIZE));
		return 0;
	}

	/** Searches the stored templates for the image taken and remembers the id that matched. */
	@Implementation
	public int nativeDMTverify() {
		Scanner.matchedId = 0;
		if (Scanner.captured == null)
			return 1;
		byte[] template = template(Scanner.captured);
		for (int i = 0; i < Scanner.templates.size(); i++) {
			if (similarity(template, Scanner.templates.get(i)) >= MATCH)
				Scanner.matchedId = i + 1;
		}
		return status(Scanner.matchedId != 0);
	}

	@Implementation
	public int nativeDMTGetid(int[] id, int timeout) {
		id[0] = Scanner.matchedId;
		return status(Scanner.matchedId != 0);
	}

	@Implementation
	public int nativeDMTverifyFinger(byte[] mFPImageData1, byte[] mFPImageData2, int timeout) {
		return status(similarity(mFPImageData1, mFPImageData2) >= MATCH);
	}

	@Implementation
	public int nativeDMTupdata() {
		return status(open);
	}

	@Implementation
	public int nativeDMTAdjust() {
		return status(open);
	}
}
