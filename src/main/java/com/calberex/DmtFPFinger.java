/*
 * Drives a USB fingerprint scanner on Android through native routines and a Java USB bulk-transfer
 * path. All USB and open/init state is held in static fields, so every instance from getInstance
 * shares one device. LIVESCAN_Init (or DMTOpen) must set bOpen, and LIVESCAN_Init must set bInit,
 * before most calls touch the device; otherwise they return -4 (not open) or -5 (not initialized).
 * The LIVESCAN_* and DMT_* methods map a native 0 to 1 and most failures to -7, while the DMT*
 * wrappers return native codes unchanged. Raw images come through TransmitMassKeyData, which wraps
 * vendor commands in bulk-only CBW/CSW frames over the connection that MyUSBOpenDevice opens and
 * the endpoints that it or startStatusListener select.
 */
package com.calberex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.dmtfp20sdk.DmtFPFingerIntf;
import com.example.demo.fpdemo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

public class DmtFPFinger  extends fpdemo implements DmtFPFingerIntf {
	public final static int FINGER_TYPE_256 = 256;
	public final static int FINGER_TYPE_208 = 208;
	public final static int FINGER_TYPE_152 = 152;
	/**
	 * Sets the buffer size and bitmap size that DMTGatherFinger uses; these are public, static and
	 * mutable, so changing them affects every later capture.
	 */
	public static int  finger_width = 256;
	public static int  finger_height = 360;
	private static UsbManager mManager  = null;
	private static UsbDevice  mUsbDevice = null;
	private static UsbInterface  mInterface = null;
	private static UsbDeviceConnection  mDeviceConnection = null;
	private static UsbEndpoint epOut = null;
	private static UsbEndpoint epIn = null;
	private static Context mContext = null;
	/**
	 * Set only by a successful nativeDMTOpen (in LIVESCAN_Init or DMTOpen) and cleared by
	 * DMTClose; being static, it is shared by all instances.
	 */
	private static Boolean bOpen = false;
	/**
	 * Set only when nativeInitScan returns 0 and cleared by LIVESCAN_Close; LIVESCAN_* calls
	 * return -5 while it is false.
	 */
	private static Boolean bInit = false;
	/**
	 * Timeout in milliseconds for bulk-out transfers; bulk-in transfers use a fixed 60 s instead.
	 */
	private static int TRANSFER_TIMEOUT = 6000;
	/**
	 * Non-null while a permission request is pending, so MyUSBOpenDevice asks only once; it is
	 * reset when startStatusListener sees the permission action.
	 */
	private PendingIntent mPermissionIntent = null;	
	/**
	 * Must match both the broadcast Intent built in MyUSBOpenDevice and the action compared in
	 * startStatusListener.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private static final String TAG = "DmtFp20Service";
	private Activity mActivity;
	/**
	 * Together with mProductID, this is compared against each candidate device in MyUSBOpenDevice
	 * and startStatusListener.
	 */
	private static int mVendorID = 22344;
	private static int mProductID = 14614; 
	/**
	 * Equals 92160 bytes, the minimum pRawData length that LIVESCAN_GetFPRawData accepts.
	 */
	private static final int g_fpimagesize = 256*360;
	private static final boolean bDebugLog = false;
	private int retStatus;
	static {
		// Runs during class initialization, before any native method can be called; a missing
		// library throws UnsatisfiedLinkError there.
		System.loadLibrary("CalbeRex");
	}	

    /**
     * The Java wrappers below treat a return of 0 from these native routines as success.
     */
    public native int nativeDMTOpen( );    
    public native int nativeDMTClose( ); 
    public native int nativeDMTGrap( );
	public native int nativeDMTupload(byte[] mFPImageData, int timeout, long quality);
	public native int nativeDMTverify( );
	public native int nativeDMTtransmit(byte[] mFPImageData, int timeout);
	public native int nativeDMTdownload(byte[] mFPImageData, int timeout);
	public native int nativeDMTGetid(int[] id, int timeout);
    public native int nativeDMTupdata( );
    public native int nativeDMTAdjust( );
    public native int nativeDMTverifyFinger(byte[] mFPImageData1, byte[] mFPImageData2, int timeout);
    public native int nativeDMTGrabAndUpload(byte[] mFPImageData, int timeout, long quality);
    public native int nativeDMTSM4Crypt(int mode, int direction, byte[] src, byte[] dest); 
    
    public native int nativeInitScan( );
    public native int nativeSetBright(int nBright);
    public native int nativeSetContrast(int nContrast);
    public native int nativeGetBright(byte[] buf);
    public native int nativeGetContrast(byte[] buf);        
    public native int nativeWriteFlash(int seg,byte[] buf);
    public native int nativeReadFlash(int seg,byte[] buf);
	public native int nativeGetFPRawData(int nChannel, byte[] pRawData);    
	public native int nativeEndCapture( );
	public native int nativeSM4Crypto(int nCryptoMode, byte[] pszInBuffer, byte[] pszOutBuffer);
	public native int nativeAuth();
	public native int nativeGetSN(byte[] pSNbuf);
	public native int nativeDMTSetDesc(int page, byte[] pszDesc);
	public native int nativeDMTGetDesc(int page, byte[] pszDesc);
	private void Get_Random(byte[] buf) {
		Random rnd=new Random(100);
		rnd.nextBytes(buf);
	}
	
	/**
	 * Returns the encoded text's bytes alone.
	 */
	private byte [] CharToBytes(char [] cbuf) {
		Charset cs = Charset.forName ("UTF-8"); 
		CharBuffer cb = CharBuffer.allocate (cbuf.length); 
		cb.put (cbuf); 
		// Flipping sets the limit to the number of chars put, so encode reads exactly cbuf.length
		// chars from position 0.
		cb.flip (); 
		ByteBuffer bb = cs.encode (cb); 
			// The encoder's backing array can have spare capacity past limit(), so copying up to
			// limit keeps only the encoded bytes.
			return Arrays.copyOf(bb.array(), bb.limit());
	}
	
	/**
	 * Decodes as UTF-8, and Charset.decode replaces malformed input with replacement characters;
	 * zero bytes decode to NUL chars, so a zero-padded 1024-byte flash block yields trailing NULs.
	 */
	private char [] BytesToChar(byte [] bbuf) {
		Charset cs = Charset.forName ("UTF-8"); 
		ByteBuffer bb = ByteBuffer.allocate (bbuf.length); 
		bb.put (bbuf); 
		bb.flip (); 
		CharBuffer cb = cs.decode (bb); 
			return cb.array();
	}

    /**
     * Each FP_* method passes straight through to the inherited method of the same base name, with
     * no open or init check.
     */
    public int  FP_Begin() {
    	return Begin();
    }
    
	public int		FP_ImageMatch(byte[] pFingerImgBuf, byte[] pFeatureData, float[] pfSimilarity) {
		return ImageMatch(pFingerImgBuf, pFeatureData, pfSimilarity);
	}		
    public int  FP_End() {
    	return End();
    }
    
	public int   FP_GetQualityScore(byte[] pFingerImgBuf, byte[] pnScore) {
		return GetQualityScore(pFingerImgBuf, pnScore);
	}

    /**
     * Opens the native device only if it is not already open, but runs nativeInitScan on every
     * call; a failed init returns -7 and leaves bInit as it was.
     */
    public int  LIVESCAN_Init() {
    	if (!bOpen) {
    		int status = nativeDMTOpen();
    		if (status==0) {
    			bOpen = true;
    		} else {
    			return -4;
    		}
    	}
    	int status = nativeInitScan();
    	if (status==0) {
    		bInit = true;
    		status = 1;
    	} else 
    		status = -7;
    		
    	return status;
    } 
    
    /**
     * bInit is cleared first; DMTClose then returns 0 if the device was not open, otherwise the
     * native close result without mapping to 1.
     */
    public int  LIVESCAN_Close() {
    	bInit = false;
    	return this.DMTClose();
    }    
    
    /**
     * Reports a fixed single channel; the nChannel arguments of the other methods are ignored.
     */
    public int  LIVESCAN_GetChannelCount() {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
    	return 1;
    }
    
    public int  LIVESCAN_SetBright(int nChannel, int nBright) {    	  
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
    	// Out-of-range values are rejected before any device call; for example, 256 returns -1.
    	if (nBright<0 || nBright>255) {
    		return -1;
    	}
    	int status = nativeSetBright(nBright);
    	if (status==0)
    		status = 1;
    	else
   	  		status = -7;
    	return status;
    }
    
    public int  LIVESCAN_SetContrast(int nChannel, int nContrast) {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;    	
    	if (nContrast<0 || nContrast>255) {
    		return -1;
    	}
    	int status = nativeSetContrast(nContrast);
    	if (status==0)
    		status = 1;
    	else
   	  		status = -7;
    	return status;
    }
    
    public int  LIVESCAN_GetBright(int nChannel, int[] pnBright) {    	  
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
    	// The native call fills one byte.
    	byte[] buf = new byte[1];
    	int status = nativeGetBright(buf);
    	// Masking turns the signed byte into 0..255, so byte 0xC8 (-56) becomes 200; pnBright is
    	// written even when the native call fails.
    	pnBright[0] = buf[0]&0xff;
    	if (status==0)
    		status = 1;
    	else
   	  		status = -7;
    	return status;
    }
    
    public int  LIVESCAN_GetContrast(int nChannel, int[] pnContrast) {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;    	    	
    	byte[] buf = new byte[1];
    	int status = nativeGetContrast(buf);
    	pnContrast[0] = buf[0]&0xff;
    	if (status==0)
    		status = 1;
    	else
   	  		status = -7;
    	return status;
    }

    public int  LIVESCAN_GetDesc(char[] pszDesc) {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
    	// The description spans flash segments 0 and 1, each 512 bytes, joined into 1024 bytes;
    	// segment 1 is read only if segment 0 succeeded.
    	byte [] bbuf = new byte[1024];
    	byte [] tmpbuf = new byte[512];
    	int status = nativeReadFlash(0, tmpbuf);
    	if (status==0) {
    		System.arraycopy(tmpbuf, 0, bbuf, 0, 512);
    		status = nativeReadFlash(1, tmpbuf);
    		if (status==0) {
        		System.arraycopy(tmpbuf, 0, bbuf, 512, 512);
    		} 
    	}
    	if (status==0) {
    		char [] cbuf = BytesToChar(bbuf);
    		status = 1;
    		// The copy is cut to pszDesc's length; if cbuf is shorter, the rest of pszDesc is left
    		// unchanged.
    		if (cbuf.length>pszDesc.length)
    			System.arraycopy(cbuf, 0, pszDesc, 0, pszDesc.length);
    		else
    			System.arraycopy(cbuf, 0, pszDesc, 0, cbuf.length);
    	} else
   	  		status = -7;
    	return status;
    }    

    public int  LIVESCAN_GetDesc(byte[] pszDesc) {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
    	// The byte overload needs room for both segments and fills only the first 1024 bytes.
    	if (pszDesc.length<1024) {
    		return -2;
    	}
    	byte [] tmpbuf = new byte[512];
    	int status = nativeReadFlash(0, tmpbuf);
    	if (status==0) {
    		System.arraycopy(tmpbuf, 0, pszDesc, 0, 512);
    		status = nativeReadFlash(1, tmpbuf);
    		if (status==0) {
        		System.arraycopy(tmpbuf, 0, pszDesc, 512, 512);
    		} 
    	}
    	if (status==0)
    		status = 1;
    	else
   	  		status = -7;
    	return status;
    }      

    public int  LIVESCAN_SetDesc(char[] pszDesc) {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
    	byte [] bbuf = CharToBytes(pszDesc);
    	// The limit counts encoded bytes, not chars; for example, 400 three-byte characters encode
    	// to 1200 bytes and return -2.
    	if (bbuf.length>1024)
    		return -2;
    	// The text is zero-padded to 1024 bytes, then split into two 512-byte writes; segment 1 is
    	// written only if segment 0 succeeded.
    	byte [] tmpbuf = new byte[1024];
    	byte [] wbuf = new byte[512];
    	System.arraycopy(bbuf, 0, tmpbuf, 0, bbuf.length);
    	System.arraycopy(tmpbuf, 0, wbuf, 0, 512);
    	int status = nativeWriteFlash(0, wbuf);  
    	if (status==0) {
        	System.arraycopy(tmpbuf, 512, wbuf, 0, 512);
        	status = nativeWriteFlash(1, wbuf);
    	} else
   	  		status = -7;
    	if (status==0)
    		status = 1;
    	else
   	  		status = -7;
    	return status;
    } 
    
    public int  LIVESCAN_SetDesc(byte[] pszDesc) {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
    	// Only the first 1024 bytes are written, as segment 0 then segment 1; longer arrays are
    	// accepted.
    	if (pszDesc.length<1024) {
    		return -2;
    	}
    	byte [] tmpbuf = new byte[512];
    	System.arraycopy(pszDesc, 0, tmpbuf, 0, 512);
    	int status = nativeWriteFlash(0, tmpbuf);
    	if (status==0) {
        	System.arraycopy(pszDesc, 512, tmpbuf, 0, 512);
        	status = nativeWriteFlash(1, tmpbuf);
    	} else
   	  		status = -7;    	
    	
    	if (status==0)
    		status = 1;
    	else
   	  		status = -7;
    	return status;
    }
    
    /**
     * Only the state flags are checked here; no device command is sent.
     */
    public int  LIVESCAN_BeginCapture(int nChannel) {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
    	 return  1;
    } 
    
	public int  LIVESCAN_GetFPRawData(int nChannel, byte[] pRawData) {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
		// The image is fetched with two vendor requests through TransmitMassKeyData, whose status
		// is 0 or -1.
		if (pRawData.length<g_fpimagesize)  
			return -2;
		// These eight command bytes are sent as they stand; the second request reuses the array
		// with bytes 2, 6 and 7 reassigned.
		byte [] cmdbuf = new byte[] {0x3A, 0x23, 0x00, 0x09, 0x00, 0x00,0x10,(byte) 0x89};
		// rspbuf is large enough for either reply; rsplen[0] is the requested read length going in
		// and the actual length coming out.
		byte [] rspbuf = new byte[48128];
		int [] rsplen = new int[] {47120, 0};
    	int status = TransmitMassKeyData(0,cmdbuf,8,rspbuf,rsplen) ;		
    	if (status==0) {
    		if (rspbuf[0]==0x3a && rspbuf[1]==0x23) {
    			// The first reply is accepted only if it starts 0x3A 0x23; its 16-byte header is
    			// skipped, and 47104 bytes fill pRawData[0..47104).
    			System.arraycopy(rspbuf, 16, pRawData, 0, 47120-16);
    			cmdbuf[2] = 0x09;
    			cmdbuf[6] = 0x19;
    			cmdbuf[7] = 0x77;
    			rsplen[0] = 45057;
    	    	status = TransmitMassKeyData(0,cmdbuf,8,rspbuf,rsplen) ;	
    	    	if (status==0) {
    	    		// The second reply is copied without a header check to offset 47104; 47104 +
    	    		// 45056 = 92160 = 256*360, which completes the image.
    	    		System.arraycopy(rspbuf, 0, pRawData, 47104, 45056);
    	    	} else
    	   	  		status = -7;
    		} else 
   	  			status = -7;
    	} else         
   	  		status = -7;
    	// Only 0 reaches this point as success and becomes 1; every failure path has already set
    	// -7.
    	if (status==0)
    		status = 1;
		return status;
	}

	/**
	 * Returns -3, as do GetCaptWindow, SetCaptWindow and Setup, without checking the state flags.
	 */
	public int  LIVESCAN_GetFPBmpData(int nChannel, byte[] pRawData) {
		return -3;
	}

	public int  LIVESCAN_EndCapture(int nChannel) {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
    	return 1;
	}

	public int  LIVESCAN_IsSupportSetup() {
		return 0;
	}

	public int  LIVESCAN_GetVersion() {
		return 100;
	}

	public int  LIVESCAN_GetErrorInfo(int nErrorNo, StringBuffer pszErrorInfo) {
		// status[0] starts at 1 and is returned after getMessage, which receives the array and can
		// change that element.
		int [] status = {1};
		pszErrorInfo.append(DMTGAStatusCode.getMessage(status, nErrorNo));
		return status[0];
	}
	
	/**
	 * The output buffer comes first here but last in the native call; buffer sizes are not checked
	 * on the Java side.
	 */
	public int LIVESCAN_SM4Crypto(byte[] pszOutBuffer, byte[] pszInBuffer, int nCryptoMode) {
		if (!bOpen)
			return -4;
    	if (!bInit)
    		return -5;		
		int status = nativeSM4Crypto(nCryptoMode,pszInBuffer,pszOutBuffer);
    	if (status==0)
    		status = 1;
    	else
   	  		status = -7;
		return status;
	}	

	public int Dmt_IDFprCap_AuthLic() {
		if (!bOpen)
			return -4;
    	if (!bInit)
    		return -5;		
		int status = nativeAuth();
    	if (status==0)
    		status = 1;
    	else
   	  		status = -7;
		return status;
	}
	
	/**
	 * Returns the fixed 256x360 size, independent of finger_width and finger_height.
	 */
	public int LIVESCAN_GetMaxImageSize(int nChannel, int[] pnWidth, int[] pnHeight) {
		pnWidth[0] = 256;
		pnHeight[0] = 360;
		return 1;
	}

	public int LIVESCAN_GetCaptWindow(int nChannel, int[] pnOriginX, int[] pnOriginY, int[] pnWidth, int[] pnHeight) {
		return -3;
	}

	public int LIVESCAN_SetCaptWindow(int nChannel, int[] nOriginX, int[] nOriginY, int[] nWidth, int[] nHeight) {
		return -3;
	}

	public int LIVESCAN_Setup() {
		return -3;
	}
	
	/**
	 * Needs no device state; it zeroes the first imageLength bytes, and an imageLength longer than
	 * the array returns -2 with nothing cleared.
	 */
	public int LIVESCAN_SetBufferEmpty(byte[] pImageData, long imageLength) {
		if (imageLength>pImageData.length)
			return -2;
		for (int i=0;i<imageLength;i++)
			pImageData[i] = 0;
		return 1;
	}
	
	public int 	DMT_GetSN(byte[] pSNbuf) {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
		// Needs a buffer of at least 32 bytes; a non-zero native status is returned unchanged
		// rather than mapped to -7.
		if (pSNbuf.length<32) {
			return -2;
		}
    	int status = nativeGetSN(pSNbuf);
    	if (status==0)
    		status = 1;
    	return status;
	}
	
	public int DMT_SetDesc(byte[] pszDesc) {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
    	// Goes through nativeDMTSetDesc page 0 rather than the two flash segments, and sends only
    	// the first 512 bytes.
    	if (pszDesc.length<512) {
    		return -2;
    	}
    	byte [] tmpbuf = new byte[512];
    	System.arraycopy(pszDesc, 0, tmpbuf, 0, 512);
    	int status = nativeDMTSetDesc(0, tmpbuf);
    	if (status==0)
    		status = 1;
    	else
   	  		status = -7;    	    		
    	return status;
    }

	
	public int DMT_GetDesc(byte[] pszDesc) {
    	if (!bOpen)
    		return -4;
    	if (!bInit)
    		return -5;
    	if (pszDesc.length<512) {
    		return -2;
    	}
    	byte [] tmpbuf = new byte[512];
    	// On failure pszDesc is left untouched, because the native call fills a temporary buffer
    	// that is copied only on success.
    	int status = nativeDMTGetDesc(0, tmpbuf);
    	if (status==0) {
    		System.arraycopy(tmpbuf, 0, pszDesc, 0, 512);
    		status = 1;
    	} else
   	  		status = -7;    	
    	return status;
    }
	
    public int  DMTOpen() {
    	Log.d(TAG, "DMTOpen");
	    int iStatus = 0;
	    // A repeat call returns 0 without touching the device; it never runs nativeInitScan, so
	    // LIVESCAN_* calls keep returning -5 until LIVESCAN_Init succeeds.
	    if (bOpen) //repeat open
	    	return iStatus;
	    iStatus = nativeDMTOpen();
	    if (iStatus == 0)
	    	bOpen = true;
	    return iStatus;
    }
  
    public int  DMTClose() {
    	if (!bOpen)
    		return 0;
    	// The flag is cleared before the native close, so it reads closed even if nativeDMTClose
    	// fails.
    	bOpen = false;
    	return nativeDMTClose();
    }
    
    public int  DMTGrap() { 
    	// The DMT* wrappers return 7 when the device is not open (not -4) and otherwise pass
    	// native codes through, with 0 for success; DMTGatherFinger relies on that.
    	if (!bOpen)
    		return 7;
    	return nativeDMTGrap();
    }
    
    public int  DMTupload(byte[] mFPImageData, int timeout, long quality) {
    	if (!bOpen)
    		return 7;
    	return nativeDMTupload(mFPImageData, timeout, quality);
    }   
    
    public int  DMTGrabAndUpload(byte[] mFPImageData, int timeout, long quality) {
    	if (!bOpen)
    		return 7;
    	return nativeDMTGrabAndUpload(mFPImageData, timeout, quality);
    }
    
	public int  DMTverify() {
    	if (!bOpen)
    		return 7;
    	return nativeDMTverify();
	}
	
    public int  DMTtransmit(byte[] mFPImageData, int timeout) {
    	if (!bOpen)
    		return 7;
    	return nativeDMTtransmit(mFPImageData, timeout);
    }
    
    public int  DMTdownload(byte[] mFPImageData, int timeout) {
    	if (!bOpen)
    		return 7;
    	return nativeDMTdownload(mFPImageData, timeout);
    }     
    
	public int  DMTGetid(int[] id, int timeout) {
    	if (!bOpen)
    		return 7;
    	return nativeDMTGetid(id, timeout);
    }
        
	public int	DMTupdata() {
    	if (!bOpen)
    		return 7;
    	return nativeDMTupdata();
	}
    
	public int  DMTAdjust() {
    	if (!bOpen)
    		return 7;
    	return nativeDMTAdjust();
	}
    
    public int  DMTverifyFinger(byte[] mFPImageData1, byte[] mFPImageData2, int timeout) { 
    	if (!bOpen)
    		return 7;
    	return nativeDMTverifyFinger(mFPImageData1, mFPImageData2, timeout);
    }  
    
    /**
     * Runs grab, upload, bitmap conversion, then transmit, and returns null at the first non-zero
     * step; a bitmap already built is dropped if transmit fails.
     */
    public Bitmap  DMTGatherFinger(byte[] mFPSectData, int timeout) {
    	int ret = 0;
    	if (!bOpen)
    		return null;
    	ret = DMTGrap();
    	if (ret!=0)
    		return null;
		// With the default fields this is 92160 bytes, and the upload is asked for quality 0.
		byte[] mImageData = new byte[finger_width * finger_height];
		ret = this.DMTupload(mImageData, timeout, 0);
		if (ret!=0)
			return null;
		Bitmap pmImage = DmtBitmapFromRaw(mImageData, finger_width, finger_height);
		ret = DMTtransmit(mFPSectData, timeout);
		if (ret!=0) {
			return null;
		}
    	return pmImage;
    }
    

    /**
     * Only IN changes the CBW flags byte, to 0x80; OUT and NONE leave it 0.
     */
    public enum Direction {
        IN,                      
        OUT,                        
        NONE
    }

    /**
     * serialize writes the 15-byte header (4+4+4+1+1+1); each subclass appends 16 command bytes,
     * giving the 31-byte CBW that transferCommand allocates.
     */
    private abstract class CommandBlockWrapper {
    	private static final int D_CBW_SIGNATURE = 0x43425355; 
        /**
         * Never assigned, so it stays 0, and transferCommand accepts a CSW only if its tag is also
         * 0.
         */
        private int  dCbwTag;                  
        private int dCbwDataTransferLength;     
        private byte bmCbwFlags;                
        private byte bCbwLun;   
        private byte bCbwcbLength;              
        private Direction direction;

        protected CommandBlockWrapper(int transferLength, Direction direction, byte lun, byte cbwcbLength) {
            dCbwDataTransferLength = transferLength;
            this.direction = direction;
            if (direction == Direction.IN)
                bmCbwFlags = (byte) 0x80;
            bCbwLun = lun;
            bCbwcbLength = cbwcbLength;
        }

        public void serialize(ByteBuffer buffer) {
            // The header is little-endian; subclasses switch the same buffer to big-endian for the
            // command bytes after calling super.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(D_CBW_SIGNATURE);
            buffer.putInt(dCbwTag);
            buffer.putInt(dCbwDataTransferLength);
            buffer.put(bmCbwFlags);
            buffer.put(bCbwLun);
            buffer.put(bCbwcbLength);
        }

        public int getdCbwTag() {
            return dCbwTag;
        }

        public int getdCbwDataTransferLength() {
            return dCbwDataTransferLength;
        }

        public Direction getDirection() {
            return direction;
        }
    }

    private class ScsiReadCmd extends CommandBlockWrapper {

        /**
         * LENGTH is written as bCbwcbLength and matches the 16 bytes this serialize appends
         * (1+6+2+1+6).
         */
        private static final byte OPCODE = (byte) 0XFD, LENGTH = 16;
        private byte[] cmdFlag = new byte[6];	// 6 bytes follow the opcode
        private short dataByte = 0;
        private byte reserved0 = 0;
        private byte[] reserved1 = new byte[6];

        public ScsiReadCmd(int transferBytes) {
            super(transferBytes, Direction.IN, (byte) 0, LENGTH);
            cmdFlag[0] = (byte) 0x80;
            cmdFlag[1] = (byte) 0xF9;
            // The cast keeps the low 16 bits: 47120 (0xB810) becomes the short -18416, yet
            // putShort still emits 0xB8 0x10, while lengths above 65535 lose their high bits.
            dataByte = (short) transferBytes;
        }

        public void serialize(ByteBuffer buffer) {
            super.serialize(buffer);
            // Big-endian order puts the most significant byte of dataByte first.
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put(OPCODE);
            buffer.put(cmdFlag);
            buffer.putShort(dataByte);
            buffer.put(reserved0);	// =0
            buffer.put(reserved1);
        }
    }
    
    /**
     * Differs from ScsiReadCmd only in opcode, second flag byte and OUT direction.
     */
    private class ScsiWriteCmd extends CommandBlockWrapper {

        private static final byte OPCODE = (byte) 0XFE, LENGTH = 16;
        private byte[] cmdFlag = new byte[6];	// 6 bytes follow the opcode
        private short dataByte = 0;
        private byte reserved0 = 0;
        private byte[] reserved1 = new byte[6];

        public ScsiWriteCmd(int transferBytes) {
            super(transferBytes, Direction.OUT, (byte) 0, LENGTH);
            cmdFlag[0] = (byte) 0x80;
            cmdFlag[1] = (byte) 0xf8;
            dataByte = (short) transferBytes;
        }

        public void serialize(ByteBuffer buffer) {
            super.serialize(buffer);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put(OPCODE);
            buffer.put(cmdFlag);
            buffer.putShort(dataByte);
            buffer.put(reserved0);	// =0
            buffer.put(reserved1);
        }
    }

    /**
     * Parses the 13-byte status (4+4+4+1); transferCommand checks only the status and tag, not the
     * signature or residue.
     */
    private class CommandStatusWrapper {
    	
    	public static final int SIZE = 13;
    	private static final int D_CSW_SIGNATURE = 0x53425355; //"USBS"
        //command passed, good status
    	public static final int COMMAND_PASSED = 0;
        //command failed status
    	public static final int COMMAND_FAILED = 1;
        //phase error, need to recover via reset recovery
    	public static final int PHASE_ERROR = 2;
        private int dCswSignature;                  
        private int dCswTag;
        private int dCswDataResidue; 
        private byte bCswStatus;

        public void read(ByteBuffer buffer) {		// parse endian and de-serialize the csw
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            dCswSignature = buffer.getInt();
            dCswTag = buffer.getInt();
            dCswDataResidue = buffer.getInt();
            bCswStatus = buffer.get();
        }

        public int getdCswTag() {
            return dCswTag;
        }

        public byte getbCswStatus() {
            return bCswStatus;
        }

    }

    /**
     * Claims the interface with force=true before every transfer; bulkTransfer returns the byte
     * count or a negative value on failure.
     */
    private int bulkOutTransfer(byte[] buffer, int length){
    	mDeviceConnection.claimInterface(mInterface, true);
    	return mDeviceConnection.bulkTransfer(epOut, buffer, length, TRANSFER_TIMEOUT);
    }
    
    private int bulkInTransfer(byte[] buffer, int length) {
    	mDeviceConnection.claimInterface(mInterface, true);
    	return mDeviceConnection.bulkTransfer(epIn, buffer, length, 60*1000);
    }
    
    /**
     * Stores the context statically for MyUSBOpenDevice and returns a new instance on each call,
     * while all USB state stays shared.
     */
    public static DmtFPFinger getInstance(Context context) {
    	mContext = context;
    	DmtFPFinger result = new DmtFPFinger();
    	return result;
	}
    
	/**
	 * Reads only the activity's own launching intent, handling attach, detach and
	 * permission-result actions; any other action leaves state unchanged.
	 */
	public void startStatusListener(Activity activity) {
		mActivity = activity;
		UsbDevice mUDev = null;
		int j  = 0;
		Intent intent = activity.getIntent();
		String action = intent.getAction();
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			mUDev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (mVendorID == mUDev.getVendorId() && mProductID == mUDev.getProductId()) {
				mUsbDevice = mUDev;
				mInterface = mUDev.getInterface(0);
				int endpointCount = mInterface.getEndpointCount();
				// The first OUT endpoint goes to epOut and any other to epIn; because both fields
				// are static and not reset, values from an earlier match also count toward the
				// early break.
				for ( j  = 0; j < endpointCount; j++) {
					UsbEndpoint endpoint = mInterface.getEndpoint(j);
					if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
						epOut = endpoint;
					} else {
						epIn = endpoint;
					}
					if ((epOut != null) && (epIn != null)) {
						break;
					}
				}
            }
		} else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
				mUDev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// A detach clears only mUsbDevice; the connection, interface and endpoints keep
				// their values.
				if (mVendorID == mUDev.getVendorId() && mProductID == mUDev.getProductId())
					mUsbDevice = null;					
		} else if(ACTION_USB_PERMISSION.equals(action)){	
			synchronized (this) {
                // Clearing this lets the next MyUSBOpenDevice call request permission again.
                mPermissionIntent = null;
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                		mUDev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            			if (mVendorID == mUDev.getVendorId() && mProductID == mUDev.getProductId()) {
            				mUsbDevice = mUDev;
            				mInterface = mUDev.getInterface(0);
            				int endpointCount = mInterface.getEndpointCount();
            				for ( j  = 0; j < endpointCount; j++) {
            					UsbEndpoint endpoint = mInterface.getEndpoint(j);
            					if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            						epOut = endpoint;
            					} else {
            						epIn = endpoint;
            					}
            					if ((epOut != null) && (epIn != null)) {
            						break;
            					}
            				}
                        }                    
                	Log.d(TAG, "permission ready for device " + device);
                } else {
                	Log.d(TAG, "permission denied for device " + device);
                }
            }			
		}
	}
	
	/**
	 * An interrupt ends the sleep early and is only printed.
	 */
	public void MySleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hdevice is ignored. Returns 33025 when there is no USB service or matching device, 7 when
	 * openDevice fails, 0 on success, and 4 when permission is not granted yet, in which case a
	 * request is sent and the caller must try again after the grant.
	 */
	public int MyUSBOpenDevice(int Hdevice) {
		Log.d(TAG, "MyUSBOpenDevice");
		mManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);		
		if (mManager == null) {
			Log.d(TAG, "mManager = " + mManager);
			return 33025;
		}

		HashMap<String, UsbDevice> hMapDevice = mManager.getDeviceList();	
        // If several devices match, the last one iterated wins, along with its endpoints.
        for (UsbDevice device  : hMapDevice.values()) if (device.getVendorId() == mVendorID)
            if (device.getProductId() == mProductID) {
                mUsbDevice = device;
                mInterface = mUsbDevice.getInterface(0);
    			int endpointCount = mInterface.getEndpointCount();
    			for (int j = 0; j < endpointCount; j++) {
    				UsbEndpoint endpoint = mInterface.getEndpoint(j);
    				if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
    					epOut = endpoint;
    				} else {
    					epIn = endpoint;
    				}
    				if ((epOut != null) && (epIn != null)) {
    					break;
    				}
    			}
            }
        // mUsbDevice is static, so a device kept from an earlier call also passes this check.
        if (mUsbDevice == null) {
        	return 33025;
        }        
		// The first result is discarded; the check is repeated after a 100 ms sleep.
		mManager.hasPermission(mUsbDevice);
		MySleep(100);

		if (mManager.hasPermission(mUsbDevice)) {
			mDeviceConnection = mManager.openDevice(mUsbDevice);
			if (mDeviceConnection == null) {
				return 7;
			}
			return 0;
		}
		if (mPermissionIntent == null) {
			// FLAG_CANCEL_CURRENT cancels any existing PendingIntent for the same action before
			// creating this one.
			mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION),PendingIntent.FLAG_CANCEL_CURRENT);
			mManager.requestPermission(mUsbDevice, mPermissionIntent);
		}
	
		return 4;
	}
    
	/**
	 * If release fails it returns -1 with the connection still open; on success the connection is
	 * closed but mDeviceConnection keeps its reference.
	 */
	public int MyUSBCloseDevice(int Hdevice) {
		mDeviceConnection.claimInterface(mInterface, false);
		boolean release = mDeviceConnection.releaseInterface(mInterface);

		if (release == false) return -1;

		mDeviceConnection.close();
		mUsbDevice = null;
		return 0;
	}
    
    /**
     * Sends nInBufferSize command bytes in one OUT exchange, then reads the reply in one IN
     * exchange. lpBytesReturned[0] carries the requested length in and the length read out; the
     * result is 0 or -1.
     */
    public int TransmitMassKeyData(int Hdevice, byte[] pbInBuffer, int nInBufferSize, byte[] pbOutBuffer,
            int[] lpBytesReturned) {

    	ScsiWriteCmd write = new ScsiWriteCmd(nInBufferSize);   	
    	// The buffer is sized exactly, because transferCommand sends the whole backing array in
    	// the OUT data phase.
    	ByteBuffer outBuf = ByteBuffer.allocate(nInBufferSize); 
    	outBuf.clear();
    	byte[] oBuf = outBuf.array();
    	// pbInBuffer must hold at least nInBufferSize bytes, or arraycopy throws.
    	System.arraycopy(pbInBuffer, 0, oBuf, 0, nInBufferSize);
    	int transferLength = transferCommand(write, outBuf);
    	if (transferLength < 0)	{
    		return -1;
    	}
    	
    	ScsiReadCmd read = new ScsiReadCmd(lpBytesReturned[0]);	
    	transferLength = lpBytesReturned[0];    		
    	ByteBuffer inBuf;
    	// The read buffer is at least 1024 bytes while the CBW keeps the requested length; for
    	// example, a request for 8 allocates 1024.
    	if (lpBytesReturned[0] < 1024) {
    		transferLength = 1024;
        }
    	inBuf = ByteBuffer.allocate(transferLength);	
    	byte []iBuf = inBuf.array();
    	inBuf.clear();
        transferLength = transferCommand(read, inBuf);
		 if (transferLength < 0) {
			 return -1;
		}
        lpBytesReturned[0] = transferLength;
        // pbOutBuffer must fit the bytes read, or arraycopy throws; the first raw-image request
        // reads up to 47120.
        System.arraycopy(iBuf, 0, pbOutBuffer, 0, transferLength);
        
        return 0;
    }


    /**
     * Reused by every transferCommand call, so it holds the last CSW parsed.
     */
    private CommandStatusWrapper mCSW = new CommandStatusWrapper();
    /**
     * Runs one bulk-only exchange: a 31-byte CBW goes out, then an optional data phase, then a
     * 13-byte CSW comes in. Returns the data-phase byte count, or -1 when the CBW write or the CSW
     * read is short or the CSW reports failure or a different tag.
     */
    private int transferCommand(CommandBlockWrapper command, ByteBuffer inBuffer) {
        // 31 bytes = 15 header bytes + 16 command bytes; zero-filling leaves unused fields at 0.
        ByteBuffer outBuffer = ByteBuffer.allocate(31);	
        byte[] outArray = outBuffer.array();
        outBuffer.clear();
        Arrays.fill(outArray, (byte) 0);
        command.serialize(outBuffer);
        int written = bulkOutTransfer(outArray, outArray.length);	// 31
        if (written != outArray.length) {	
        	return -1;
        }
        
        int transferLength = command.getdCbwDataTransferLength();	// get the transfer length from CBW
        
        int transferLen = 0;
        // A data phase happens only when the CBW length is positive; otherwise only the CBW and
        // CSW are exchanged.
        if (transferLength > 0) {
            byte[] inArray = inBuffer.array();
            // Reads are bounded by the buffer length, not the CBW length.
            transferLen = inArray.length;		
            if (command.getDirection() == Direction.IN) {			
            	int read = 0;
                byte[] tmpArray = new byte[transferLen];	
                do {					
                    Arrays.fill(tmpArray, (byte) 0);
                    int received = bulkInTransfer(tmpArray, transferLen);	
                    if (received == -1) 
                    	break;	
                    System.arraycopy(tmpArray, 0, inArray, read, received);
                    read += received;
                    transferLen -= received;
                } while (transferLen != 0 && read < transferLength);
                // A failed first read leaves 0 here, not -1, so the CSW still decides the result.
                transferLen = read;
            } else {	
            	// The whole buffer is sent, and whatever bulkTransfer returns becomes the result
            	// if the CSW passes.
            	transferLen = this.bulkOutTransfer(inArray, inArray.length);
            }
        }

        byte[] cswBuffer = new byte[CommandStatusWrapper.SIZE];	// the size of CSW is 13 bytes
        written = this.bulkInTransfer(cswBuffer, cswBuffer.length);		
        if (written != cswBuffer.length)	// a failed or short CSW read is no status
            return -1;
        mCSW.read(ByteBuffer.wrap(cswBuffer));

		if (mCSW.getbCswStatus() != CommandStatusWrapper.COMMAND_PASSED)	// check the CSW status
            return -1;
        if (mCSW.getdCswTag() != command.getdCbwTag())	// check the CSW tag matched with CBW
            return -1;

        return transferLen;
    }
    
    public static Bitmap DmtBitmapFromRaw(byte[] mImageData, int width, int height) {
        Bitmap mFingerImage = null;
        int[] colors = new int[width * height];
        // mImageData must hold at least width*height bytes.
        for (int i = 0; i < width * height; i++) {
            // Each unsigned byte goes into the blue, green and red bytes of an opaque pixel.
            colors[i] |= mImageData[i] & 0xFF;            
            colors[i] |= (mImageData[i] & 0xFF) << 8;  
            colors[i] |= (mImageData[i] & 0xFF) << 16;  
            // For example, byte 0xC8 becomes the pixel 0xFFC8C8C8.
            colors[i] |= 0xFF << 24;  
        }
    
        // RGB_565 keeps 5 bits for red and blue but 6 for green, so equal grey bytes can yield
        // slightly different channels.
        mFingerImage = Bitmap.createBitmap(colors, width, height, Bitmap.Config.RGB_565);
	    Bitmap greyFingerImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
		Canvas canvas = new Canvas(greyFingerImage); 		
		Paint paint = new Paint();  
        ColorMatrix colorMatrix = new ColorMatrix();  
        // Zero saturation maps each pixel to a weighted grey, which merges the 565 channels back
        // into one grey level in the ARGB_8888 result.
        colorMatrix.setSaturation(0);  
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);  
        paint.setColorFilter(colorMatrixFilter);  
        canvas.drawBitmap(mFingerImage, 0, 0, paint);   
        return greyFingerImage;
    }

}
