/*
 * Keeps one static begun flag for all instances. A template holds 256 block means over a 16 x 16
 * grid whose 360 rows split 22 or 23 per block, and similarity drops 100/255 points per unit of
 * mean block difference.
 */
package standin;

import com.example.demo.fpdemo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the fingerprint algorithm of the vendor's native library libCalbeRex (fpdemo's
 * native methods). A template is the means of the image's 16 x 16 blocks, the same on the
 * scanner; calls give 0 on success and fail before Begin.
 */
@Implements(fpdemo.class)
public class ShadowFpdemo {
	/** Two templates this similar (0..100) are the same finger. */
	static final float MATCH = 90;
	private static final int BLOCKS = 16;
	static final int TEMPLATE_SIZE = BLOCKS * BLOCKS;
	private static boolean begun;

	@Implementation
	public int Begin() {
		begun = true;
		return 0;
	}

	@Implementation
	public int End() {
		begun = false;
		return 0;
	}

	/** The score (0..100) grows with the image's contrast, the deviation of its pixels. */
	@Implementation
	public int GetQualityScore(byte[] pFingerImgBuf, byte[] pnScore) {
		if (!begun)
			return 1;
		double sum = 0, squares = 0;
		for (byte pixel : pFingerImgBuf) {
			sum += pixel & 0xff;
			squares += (pixel & 0xff) * (pixel & 0xff);
		}
		double mean = sum / pFingerImgBuf.length;
		double deviation = Math.sqrt(squares / pFingerImgBuf.length - mean * mean);
		pnScore[0] = (byte) Math.min(100, Math.round(deviation * 100 / 128));
		return 0;
	}

	@Implementation
	public int ImageMatch(byte[] pFingerImgBuf, byte[] pFeatureData, float[] pfSimilarity) {
		if (!begun)
			return 1;
		pfSimilarity[0] = similarity(template(pFingerImgBuf), pFeatureData);
		return 0;
	}

	static byte[] template(byte[] image) {
		byte[] template = new byte[TEMPLATE_SIZE];
		for (int by = 0; by < BLOCKS; by++) {
			for (int bx = 0; bx < BLOCKS; bx++) {
				int sum = 0, count = 0;
				for (int y = by * Scanner.HEIGHT / BLOCKS; y < (by + 1) * Scanner.HEIGHT / BLOCKS; y++) {
					for (int x = bx * Scanner.WIDTH / BLOCKS; x < (bx + 1) * Scanner.WIDTH / BLOCKS; x++, count++)
						sum += image[y * Scanner.WIDTH + x] & 0xff;
				}
				template[by * BLOCKS + bx] = (byte) (sum / count);
			}
		}
		return template;
	}

	/** 100 for equal templates, less by the mean difference of their blocks; 0 for a short one. */
	static float similarity(byte[] template1, byte[] template2) {
		if (template1.length < TEMPLATE_SIZE || template2.length < TEMPLATE_SIZE)
			return 0;
		float difference = 0;
		for (int i = 0; i < TEMPLATE_SIZE; i++)
			difference += Math.abs((template1[i] & 0xff) - (template2[i] & 0xff));
		return 100 - difference * 100 / 255 / TEMPLATE_SIZE;
	}
}
