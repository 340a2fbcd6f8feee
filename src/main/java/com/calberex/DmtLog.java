/*
 * Static helpers that write text lines to one log file on external storage, and that convert bytes
 * to and from lowercase hex for Logcat output. CreatLog sets up the directory and rewrites the
 * file with a header line. SaveLog then appends one CRLF-terminated entry per call by seeking to
 * the current file length. The Byte_Log overloads format byte data through the private hex
 * formatter and log it at debug level under one tag.
 */
package com.calberex;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DmtLog {
    private static final String DMTLogTAG = "DMT_POC";
    private static final String filepath = "/sdcard/DmtLog/";
    private static final String filename = "Log.txt";

    private static final boolean savelog_on = false;
    
    /**
     * Creates the directory and file if needed, then overwrites any previous content with the
     * title and CRLF, because FileOutputStream opens without append.
     */
    static public void CreatLog(String title){
    	FileOutputStream fs = null;
        String state = Environment.getExternalStorageState();
        boolean external_readable =  Environment.MEDIA_MOUNTED.equals(state) ||
                                     Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    	File file=new File(filepath);
    	if(file.exists()==false){
    			// mkdir creates only the last directory level and its result is not checked, so a
    			// failure shows up later as FileNotFoundException.
    			file.mkdir();
    		}
    	
    	File Myfile=new File(filepath+filename);
    	if(Myfile.exists() == false){
        	try {
        			Myfile.createNewFile();
        		}catch (IOException e) {
        			e.printStackTrace();
        		}  
    	}
    	try {
    		fs=new FileOutputStream(Myfile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
    	
    	try {
    		fs.write(title.getBytes());
    		fs.write("\r\n".getBytes());
    		fs.flush();
    		fs.close();
    	}catch(IOException e){
    		e.printStackTrace();
    		try { fs.close(); } catch (IOException e2) { e2.printStackTrace(); }
    	}
    }
    /**
     * Appends the raw bytes and a CRLF; seeking to the length reported by File places the write
     * after existing content. Returns quietly if the file cannot be opened.
     */
    static public void SaveLog(byte[] logbuf){
    	File logfile = new File(filepath+filename);
    	RandomAccessFile rf = null;
    	long logfile_length;
    	try{
			rf = new RandomAccessFile(logfile, "rw");
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
	    }  
    	try{
    		logfile_length = logfile.length();
			rf.seek(logfile_length);
    		rf.write(logbuf);
    		rf.write("\r\n".getBytes());
    		rf.close();
    	}catch (IOException e) {
			e.printStackTrace();
			try { rf.close(); } catch (IOException e2) { e2.printStackTrace(); }
		}           
    }
    static public void SaveLog(String logbuf){
    	File logfile = new File(filepath+filename);
    	RandomAccessFile rf = null;
    	long logfile_length;
    	try{
			rf = new RandomAccessFile(logfile, "rw");
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
	    }  
    	try{
    		logfile_length = logfile.length();
			rf.seek(logfile_length);
    		// writeBytes keeps only the low eight bits of each char, so characters outside Latin-1
    		// are not stored as written.
    		rf.writeBytes(logbuf);
    		rf.write("\r\n".getBytes());
    		rf.close();
    	}catch (IOException e) {
			e.printStackTrace();
			try { rf.close(); } catch (IOException e2) { e2.printStackTrace(); }
		}        
    }
    /**
     * Converts pairs of hex digits into bytes; with an odd length the last digit is ignored, so
     * "1a2" yields the single byte 0x1a.
     */
    public static byte[] hexToBytes(String hexString) {
    	 if (hexString == null || hexString.length() == 0)    return null;
    	 char[] hex = hexString.toCharArray(); 
    	 int length = hex.length / 2; 
    	 byte[] rawData = new byte[length]; 
    	 for (int i = 0; i < length; i++) 
    	 { 
    	 int high = Character.digit(hex[i * 2], 16); 
    	 int low = Character.digit(hex[i * 2 + 1], 16); 
    	 // Example: "ff" gives high 15 and low 15, so value 255, which is stored as -1 after
    	 // subtracting 256.
    	 int value = (high << 4) | low; 
    	 if (value > 127)              value -= 256;         rawData[i] = (byte) value; 
    	 } 
    	 return rawData; 
    	} 
    public static int getUnsignedByte (byte data){      //将data字节型数据转换为0~255 (0xFF 即BYTE)
        return data&0xFF;
      }
    public static final String bytesToHexString(byte[] buf) {
        return bytesToHexString(buf, buf.length);
    }

    /**
     * Returns two lowercase hex digits for each of the first length bytes, or null when buf is
     * null, shorter than length, or length is zero.
     */
    public static final String bytesToHexString(byte[] buf, int length) {
        if (buf == null || buf.length < length || length == 0)
            return null;

        StringBuilder sb = new StringBuilder(length * 2);
        String tmp = "";

        for (int i = 0; i < length; i++) {
            tmp = Integer.toHexString(0xFF & buf[i]);

            // Integer.toHexString drops leading zeros, so 0x0a becomes "a" and is padded here to
            // "0a".
            tmp = (tmp.length() == 1) ? "0" + tmp : tmp;
            sb.append(tmp);
        }
        return sb.toString();
    }
    /**
     * Formats like bytesToHexString but checks only for a null or empty src, so the caller must
     * keep len within the array.
     */
    private static String bytestoHexString(byte[] src, int len) 
    { 
        StringBuilder stringBuilder = new StringBuilder(""); 
        String hv;
        int v;
        if (src == null || src.length <= 0) 
        { 
            return null; 
        } 
        for (int i = 0; i < len; i++) 
        { 
            v = src[i] & 0xFF;
            hv= Integer.toHexString(v); 
            if (hv.length() < 2) 
            { 
                stringBuilder.append(0); 
            } 
            stringBuilder.append(hv); 
        } 
        return stringBuilder.toString(); 
    } 
    static public final void Byte_Log(String inf)
    {
    	Log.d(DMTLogTAG,inf);
    }
    static public final void Byte_Log(String inf, byte[] data, int len)
    {
		String hexdata;
		if(data == null)return;
		hexdata = bytestoHexString(data, len);
		Log.d(DMTLogTAG,inf+hexdata);
    }
    /**
     * Logs len bytes starting at pos; nothing is logged when pos plus len runs past the end of
     * data.
     */
    static public final void Byte_Log(String inf, byte[] data, int pos, int len)
    {
		String hexdata;
		if((data == null)||(data.length < (pos+len) ))return;
		byte[] tmpbuf = new byte[len];
		System.arraycopy(data,pos,tmpbuf,0,len);
		hexdata = bytestoHexString(tmpbuf, len);
		Log.d(DMTLogTAG,inf+hexdata);
    }
    static public final void Byte_Log(String inf, byte[] data)
    {
		String hexdata;
		if(data == null)return;
		hexdata = bytestoHexString(data, data.length);
		Log.d(DMTLogTAG,inf+hexdata);
    }
    /**
     * Wraps the single byte in a one-element array, so 0x05 is logged as "05" after inf.
     */
    static public final void Byte_Log(String inf, byte data)
    {
    	byte[] tmpbuf = new byte[1];
		String hexdata;
		
		tmpbuf[0] = data;
		hexdata = bytestoHexString(tmpbuf, 1);
		Log.d(DMTLogTAG,inf+hexdata);
    }
}
