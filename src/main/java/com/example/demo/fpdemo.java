/*
 * Only native declarations, with no fields or Java code: every result, and the meaning of each int
 * returned, comes from the native library.
 */
package com.example.demo;

/**
 * The Java side of the vendor's fingerprint algorithm. libCalbeRex, loaded by DmtFPFinger,
 * provides these methods on a device.
 */
public class fpdemo {
	public native int Begin();
	public native int End();
	public native int ImageMatch(byte[] pFingerImgBuf, byte[] pFeatureData, float[] pfSimilarity);
	public native int GetQualityScore(byte[] pFingerImgBuf, byte[] pnScore);
}
