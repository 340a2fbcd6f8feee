package standin;

import com.calberex.DmtFPFinger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the vendor's native library libCalbeRex: DmtFPFinger's native methods, working on
 * the Scanner. Native calls give 0 on success. Like the library, it keeps one state for all
 * instances.
 */
@Implements(DmtFPFinger.class)
public class ShadowCalbeRex extends ShadowFpdemo {
	private static boolean open;

	@RealObject
	private DmtFPFinger finger;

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
		return open ? 0 : 1;
	}
}
