/*
 * Keeps one crash log file on external storage. writeLog appends a timestamped stack trace,
 * readLog returns the whole file as a string and clearLog deletes it. The directory is created
 * once, when the class loads. The file name becomes package-specific only after initLogFileName
 * runs, so earlier calls use the shared default name.
 */
package com.welvaren.net;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Date;

public class ErrorLog{

	private static String logFileName = "sdkerr";
	/**
	 * The directory is fixed when the class loads, while the file name inside it can change later.
	 */
	private static final String logDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/.gamesdk/sdklog/";
	
	static {
		try {
			File logDirFile = new File(logDir);
			if(!logDirFile.exists())
			{
				logDirFile.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public static void initLogFileName(Context context) {
		try {
			if (context != null) {
				// Prefixing the package name keeps apps that share the external directory from
				// writing to each other's log.
				logFileName = context.getPackageName() + "." + "sdkerr";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void logException(Exception ex) {
		writeLog(ex);
	}
	
	public static String readLog()
	{
		String fileName = logDir + logFileName;
		
		byte[] content = null;
		String result = "";
		// Mode "rw" creates an empty file if none exists. Any I/O failure leaves the result as "".
		try (RandomAccessFile fl = new RandomAccessFile(fileName, "rw")) {  
	        long len = fl.length(); 
	        // The length is cast to int, so the whole file is read into one array in a single
	        // call.
	        content = new byte[(int) len];
	        fl.read(content);
	        result = new String(content);
	    } catch (IOException e) {
	    }  
	    
		return result; 
	}
	
	public static void clearLog() {
		String fileName = logDir + logFileName;
		
		File file = new File(fileName);
		if(file.exists()) file.delete();
	}
	
	/**
	 * 写异常信息到日志文件中
	 * @param ex 异常信息
	 */
	private static void writeLog(Exception ex){
		File log = null;
		FileWriter fileWriter = null;
		PrintWriter printWriter =null;
		
		try {
			log = new File(logDir + logFileName);
			if (log.exists()) {
				// A file larger than 61440 bytes is deleted before the append, so the log grows to
				// roughly 60 KB plus one entry before starting over.
				if (log.length() > 1024*60) {
					log.delete();
				}
			}
			if (!log.exists()){
				log.createNewFile();
			}
			
			fileWriter = new FileWriter(log, true);
			printWriter = new PrintWriter(fileWriter);
			printWriter.println("===== " + new Date().toLocaleString() + " =====");
			 ex.printStackTrace(printWriter);
		} catch (Exception e) {
		} finally {
			if (printWriter != null)
				printWriter.close();
			if (fileWriter != null)
				try {
					fileWriter.close();
				} catch (IOException e) {
				}
		}
	}
}
