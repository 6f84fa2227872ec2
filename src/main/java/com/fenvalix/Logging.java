/*
 * Appends timestamped lines to log.txt under a folder on external storage, only while logging is
 * enabled in settings. Each LogString call opens the file in append mode, writes the date, the
 * text and CRLF, then closes it. Opening first runs hasStorage(true), which needs mounted media
 * and a writable folder. The folder check creates the folder if needed and writes and deletes a
 * probe file.
 */
package com.fenvalix;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class Logging {
	private final String LOGDIR = "/SMS Control center";
	private final String LOGFILENAME = "/SMS Control center/log.txt";
  boolean m_bFirstCall = true;
   Context m_context;
   BufferedOutputStream m_outStream;
   
  public Logging() {
  }
  
  public void Init(Context context)
  {
	  m_context = context;
  }
  
  /**
   * A missing file or failed delete is ignored.
   */
  public void DeleteLog() {
	  final String sFileName = Environment.getExternalStorageDirectory().toString() + LOGFILENAME;
	    try {
		      File logFile = new File(sFileName);
		      logFile.delete();
	    } catch (Exception e) {  }	  
  }
  

  /**
   * Returns false if the folder can neither be found nor created, or if the probe file cannot be
   * created.
   */
  private boolean checkFsWritable() {
  	String directoryName = Environment.getExternalStorageDirectory().toString() + LOGDIR;
  	File directory = new File(directoryName);
  	if ((directory.isDirectory()) || (directory.mkdirs())) {
  		// directory exists or was created
  	}
  	else {
  		return false;
  	}
  	// Create a temporary file to see whether a volume is really writeable.
  	// It's important not to put it in the root directory which may have a
  	// limit on the number of files.
  	String filename = directoryName + "/.probe";
  	File f = new File(filename);
  	try {
  	if (f.exists()) {
  	f.delete();
  	}
  	if (f.createNewFile()) {
  	f.delete();
  	return true;
  	}
  	return false;
  	} catch (IOException ioe) {
  	return false;
  	}
  }

  /**
   * Mounted media passes when no write access is needed, or when the probe succeeds; read-only
   * media passes only when no write access is needed; any other state fails.
   */
  public boolean hasStorage(boolean requireWriteAccess) {
  boolean bRet = true;
  String state = Environment.getExternalStorageState();


  
  	if (Environment.MEDIA_MOUNTED.equals(state)) {
  		if (requireWriteAccess) {
  		boolean writable = checkFsWritable();
  		bRet = writable;
  		} else {
  			bRet = true;
  		}
  	}
  	else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
  		bRet = true;
  	}
	else 
	{
	  	bRet = false;
	}

	
	return bRet;
  	
  
  }
 private boolean Open() {
   String sFileName = Environment.getExternalStorageDirectory().toString() +LOGFILENAME;
   boolean bRet = true;
   // On failure m_outStream is not replaced, and LogString drops the line.
   if (hasStorage(true) == false) {
	   bRet = false;
   }
   else
   {
	    try {
		      File logFile = new File(sFileName);
		      m_outStream = new BufferedOutputStream(new FileOutputStream(logFile, true));
		    } catch (Exception e) {  
		    	bRet = false;
		    	e.printStackTrace();
		    }
   }
   return bRet;
 }

     public void LogString(String sText) {
    	 if (theApp.m_settings.m_bLoggingEnabled == true) {
    		 String sCRLF = "\r\n";
		     // The pattern ends with a space, which separates the timestamp from the text.
		     String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(System.currentTimeMillis());
		     if (Open() == true)  {
		       try {
		    	   m_outStream.write(strDate.getBytes());
		    	   m_outStream.write(sText.getBytes());     
		    	   m_outStream.write(sCRLF.getBytes()); 
			       // Closing flushes the buffered bytes; each call reopens the file.
			       m_outStream.close();
		       } catch (Exception e) { 
		    	   e.printStackTrace();
		       }
		     }
    	 }
     }
}
