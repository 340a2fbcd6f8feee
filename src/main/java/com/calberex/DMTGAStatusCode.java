/*
 * Turns a LIVESCAN_* status number into its message, and flags any number without a message
 * through the caller's status array.
 */
package com.calberex;

/**
 * The text of each code that the LIVESCAN_* calls return.
 */
public class DMTGAStatusCode {
	/**
	 * Leaves status[0] as it is for a known code. For any other number it sets status[0] to -1,
	 * an out-of-range argument.
	 */
	public static String getMessage(int[] status, int nErrorNo) {
		// Only 1, -1 to -5 and -7 have text, so 0 and -6 fall to the default.
		switch (nErrorNo) {
		case 1:
			return "Success";
		case -1:
			return "Argument out of range";
		case -2:
			return "Buffer too small";
		case -3:
			return "Not supported";
		case -4:
			return "Device not open";
		case -5:
			return "Device not initialised";
		case -7:
			return "Device call failed";
		default:
			status[0] = -1;
			return "Unknown error number " + nErrorNo;
		}
	}
}
