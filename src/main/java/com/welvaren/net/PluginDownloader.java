/*
 * Fetches a plugin list on a background thread and, for each entry, verifies its signed checksum
 * and checks that its names stay inside the files directory. It then either reuses an already
 * downloaded and unpacked zip or downloads it with resume support, unzips it and reports the
 * result to the listener. Downloads go to a "_temp" file that takes the zip's name only after its
 * md5 matches. The expected md5 of each file is kept in SharedPreferences so that a stale partial
 * file is discarded. Progress runs from publishProgress through onProgressUpdate to
 * reportProgress, and listener calls run on the background thread.
 */
package com.welvaren.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class PluginDownloader extends AsyncTask<String, Integer, Void> {
	
	Context context;
	private PluginDownloadListener listener;
	/**
	 * Preferences file holding, under the key "<zip name>_sign", the md5 last requested for each
	 * download.
	 */
	private String prefsName = "plugin_down_file"; // 储存各个文件的签名
	/**
	 * Only thrown exceptions are retried, up to three attempts in all, with a retryDelayMs pause
	 * after each failed attempt except the last. For example, three IOExceptions give three
	 * attempts and two 1000 ms pauses.
	 */
	private final int maxRetries = 3;//最大尝试下载文件的次数
	private final int retryDelayMs = 1000;//每次下载文件失败后的延时(ms)
	
	/**
	 * Created with the downloader, so the toasts run on the looper of the constructing thread
	 * while messages are posted from the background thread.
	 */
	private Handler handler = new ToastHandler(this);

	public PluginDownloader(Context context, PluginDownloadListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		DebugUtil.info("config", params[0]);
		// params[0] is the config passed to execute. A null list would throw at size() and end the
		// task.
		List<PluginConfig> list =  NetUtils.getPluginList(context, params[0]);// 获取列表
		for (int i = 0; i < list.size(); i++) { // 按配置下载
			PluginConfig r = list.get(i);
			
			// The signature is checked over the zip's expected md5. An entry whose md5 does not
			// verify is skipped with no listener call.
			if(!KeySignatureChecker.verify(r.getMd5(), r.getSignature())) {
				DebugUtil.debug("SDK", "s fail! ");
				SdkLog.addRecord(Welvaren.logTag, "dl check " + r.getSdkTag() + " failed");
				continue;
			}
			DebugUtil.debug("SDK", "s OK! ");
			SdkLog.addRecord(Welvaren.logTag, "dl check " + r.getSdkTag() + " ok");
			// Both names are later joined onto files-directory paths for unzipping and deletion,
			// so a name such as "../x" is rejected before any file is touched.
			if (!isInsideFilesDir(r.getSdkTag()) || !isInsideFilesDir(r.getZipName())) {
				SdkLog.addRecord(Welvaren.logTag, "dl name " + r.getSdkTag() + " invalid");
				continue;
			}
			String url = r.getDownloadUrl();
			String file = r.getZipName();
			
			// The download is skipped only if the zip's md5 matches and its plugin root exists; a
			// null md5 becomes "null" and never matches.
			File downFile = NetUtils.getOrCreateFile(context, r.getZipName());
			
			// 免升级逻辑：如果下载目录下已经有md5校验正确的文件，并且已经解压过，则直接生成插件类
			if(downFile.exists() && (NetUtils.md5File(downFile.getPath()) +"").equalsIgnoreCase(r.getMd5())
					&& new File(NetUtils.getPluginRoot(context, file)).exists()) {
				SdkLog.addRecord(Welvaren.logTag, r.getSdkTag() + " has exist");
				// A jar at files/<tag>/<tag>.jar is taken as proof that the zip was already
				// unpacked, so the plugin is reported ready without using the network.
				File jar = new File(context.getFilesDir().getAbsolutePath()+"/"+r.getSdkTag()+"/"+r.getSdkTag()+".jar");
				if(jar.exists()) {
					listener.onPluginReady(r);
					continue;
				} else {
					SdkLog.addRecord(Welvaren.logTag, r.getSdkTag() + " no unzip");
					// The plugin directory is emptied before unzipping, so files from an older or
					// partial unpack do not mix with the new ones.
					NetUtils.deleteRecursively(new File(context.getFilesDir().getAbsolutePath()+"/"+r.getSdkTag()));	//清空插件目录
					if(NetUtils.unzip(NetUtils.getOrCreateFile(context, r.getZipName()), context.getFilesDir().getAbsolutePath())) {	//解压
						SdkLog.addRecord(Welvaren.logTag, r.getSdkTag() + " unzip ok");
						listener.onPluginReady(r);
						continue;
					} else {
						// On a failed unzip, both the zip's and the tag's plugin roots are removed
						// so no half-extracted tree remains.
						NetUtils.deleteRecursively(new File(NetUtils.getPluginRoot(context, r.getZipName())));	//清空渠道插件目录
						NetUtils.deleteRecursively(new File(NetUtils.getPluginRoot(context, r.getSdkTag())));	//清空sdk插件目录
						SdkLog.addRecord(Welvaren.logTag, r.getSdkTag() + " unzip err");
						listener.onPluginFailed();
					}
				}
			}
			// 测试时间
			long now = System.currentTimeMillis();
			// The added space keeps charAt(0) valid for an empty tag, which gives ' '.
			char start = (r.getSdkTag()+" ").charAt(0);
			Log.d("sdk", "start " + start);
			// Returns true only once the verified file has been renamed from its temp name to the
			// zip name.
			if (this.downloadWithResume(url, file, r.getMd5())) {

				NetUtils.deleteRecursively(new File(context.getFilesDir().getAbsolutePath()+"/"+r.getSdkTag()));	//清空插件目录
				if(NetUtils.unzip(NetUtils.getOrCreateFile(context, r.getZipName()), context.getFilesDir().getAbsolutePath())) {	//解压
					SdkLog.addRecord(Welvaren.logTag, r.getSdkTag() + " dl unzip ok");
					listener.onPluginReady(r);
				} else {
					NetUtils.deleteRecursively(new File(NetUtils.getPluginRoot(context, r.getZipName())));	//清空渠道插件目录
					NetUtils.deleteRecursively(new File(NetUtils.getPluginRoot(context, r.getSdkTag())));	//清空sdk插件目录
					
					SdkLog.addRecord(Welvaren.logTag, r.getSdkTag() + " dl unzip failed, del");
					Log.d("sdk", "dl fail unzip " + r.getZipName() + ", " + (System.currentTimeMillis() - now));
					listener.onPluginFailed();
				}
			} else {
				SdkLog.addRecord(Welvaren.logTag, r.getSdkTag() + " dl failed");
				Log.d("sdk", "dl fail " + start + ", " + (System.currentTimeMillis() - now));
				listener.onPluginFailed();
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// AsyncTask runs this on the UI thread, and it hands the values to the hook that
		// subclasses override.
		reportProgress(values);
	}

	/**
	 * Resolves the name against the canonical files directory and accepts it only if the result
	 * lies strictly below it. "base.zip" passes, while "../shared_prefs/x", "." and null or empty
	 * names fail.
	 */
	private boolean isInsideFilesDir(String name) {
		if (name == null || name.length() == 0) return false;
		try {
			File base = context.getFilesDir().getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			// Requiring the separator means a sibling such as "files2/x" does not pass as a prefix
			// match, and the directory itself does not count as inside.
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 播放下载进度，以便子类重写
	 * @param values 下载进度百分比
	 */
	protected void reportProgress(Integer... values) {
		// The default just calls AsyncTask's own onProgressUpdate, so plain downloads show
		// nothing.
		super.onProgressUpdate(values);
	}
	
	/**
	 * 下载文件，支持断点续传
	 * @param url 下载地址
	 * @param filename 下载好的文件不是直接保存为filename，这样做的目的是为了让游戏不会找到半个文件
	 * @param md5 文件的md5
	 * @return 是否下载成功
	 */
	private boolean downloadWithResume(String url, String filename, String md5) {
		if (DebugUtil.toastEnabled) {
			Message msg = new Message();
			msg.obj = "文件：" + filename + " 开始下载";
			handler.sendMessage(msg);
		}
		
		
		// Drops the last four characters for the log, so "base.zip" logs "base". A name shorter
		// than four characters throws here, outside the retry loop.
		DebugUtil.info("down", "start " + filename.substring(0, filename.length()-4));
		long starttime = System.currentTimeMillis();
		int tryTimes = 0;
		boolean ret = false;
		// For example, "base.zip" downloads into "base.zip_temp".
		String tempFileName = filename + "_temp";
		do {
			RandomAccessFile rAccessFile = null;
			InputStream inputStream = null;
			try {
				//确认文件是否变了，变了就重新下载
				String savedMd5Key = filename + "_sign";
				SharedPreferences savedMd5 = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				String realMd5 = savedMd5.getString(savedMd5Key, "");
				// If the expected md5 changed since the last attempt, the partial temp file
				// belongs to another build and is deleted, so the resume does not append to it.
				if(!md5.equals(realMd5)) context.deleteFile(tempFileName);//delete old file
				// commit writes synchronously, so the stored md5 is in place before any bytes are
				// fetched.
				savedMd5.edit().putString(savedMd5Key, md5).commit();
				
			    URL downUrl = new URL(url);  
			    File downFile = NetUtils.getOrCreateFile(context, tempFileName);  
			    // This first connection is used only to read the content length, which is -1 when
			    // the server sends none. The second connection makes the ranged request.
			    HttpURLConnection conn = (HttpURLConnection) downUrl.openConnection();  
			    int fileSize = conn.getContentLength();// 根据响应获取文件大小     
			    HttpURLConnection con = (HttpURLConnection) downUrl.openConnection();  
			    rAccessFile = new RandomAccessFile(downFile, "rw");  
			    // The temp file's current length is the offset where the resume starts, or 0 for a
			    // new file.
			    long nPos = rAccessFile.length();
			    
			    // 判断是否下载过
			    if(nPos == fileSize) {	//已经下载好了，则不再重新下载
			    	SdkLog.addRecord(Welvaren.logTag, "dl existed");
			    	// 再检查一次MD5
			    	if(md5.equals(NetUtils.md5File(NetUtils.getOrCreateFile(context, tempFileName).getAbsolutePath()))) {
			    		File saveFile = NetUtils.recreateFile(context, filename); 
			    		if(saveFile.exists()) saveFile.delete();
			    		if (downFile.renameTo(saveFile)) {
			    			ret = true;
			    			SdkLog.addRecord(Welvaren.logTag, "dl existed ok");
			    			return ret;
			    		} 
			    	} else {
			    		context.deleteFile(tempFileName);	//已下载文件验证不通过，先删除零时文件，然后重新下载
			    	}
			    }

			    rAccessFile.seek(nPos);  	//指到最后下载
			    con.setConnectTimeout(5000);  
			    con.setRequestProperty("Referer", downUrl.toString());  
			    // Asks only for the missing bytes. With 40000 bytes on disk and a size of 100000,
			    // the header is "bytes=40000-100000".
			    con.setRequestProperty("RANGE", "bytes=" + nPos + "-"+ fileSize);  //断点续传
			    inputStream = con.getInputStream();  
			    byte[] b = new byte[8 * 1024];
			    int len;
			    int read = 0;
			    SdkLog.addRecord(Welvaren.logTag, "dl start");
			    while ((len = inputStream.read(b)) > 0) {
			      rAccessFile.write(b, 0, len);
			      read += len;
			      // The progress counts only the bytes read in this attempt and multiplies in long
			      // so that files over about 21 MB do not overflow int. For example, 50000 of
			      // 100000 bytes gives 50.
			      publishProgress((int) (read * 100L / fileSize));
			    }
			    
			    // md5校验
			    String fileMd5 = NetUtils.md5File(NetUtils.getOrCreateFile(context, tempFileName).getAbsolutePath());
		    	// On a mismatch the temp file is deleted and false is returned at once. A bad
		    	// checksum does not lead to another attempt.
		    	if(md5.equals(fileMd5)) {
		    		File saveFile = NetUtils.recreateFile(context, filename); 
		    		if(saveFile.exists()) saveFile.delete();
		    		// If the rename fails, ret stays false and the temp file stays in place for a
		    		// later resume.
		    		if (downFile.renameTo(saveFile)) {
		    			ret = true;
		    			if (DebugUtil.toastEnabled) {
		    				Message msg = new Message();
		    				msg.obj = String.format("文件：%s 下载完成\n耗时 %.2fs", filename, (System.currentTimeMillis() - starttime)/1000.0f);
		    				handler.sendMessage(msg);
		    			}
		    			SdkLog.addRecord(Welvaren.logTag, "dl end");
		    			Log.d("dl", "end " + filename.substring(0, filename.length()-4) + ", " + (System.currentTimeMillis() - starttime) + ", " + fileMd5.substring(fileMd5.length()-4));
		    		}
		    	} else {
		    		SdkLog.addRecord(Welvaren.logTag, "dl end, check err");
		    		context.deleteFile(tempFileName);	//已下载文件验证不通过，删除临时文件
		    	}
		    	
			  if(rAccessFile != null)    rAccessFile.close();  
			  if(inputStream != null)    inputStream.close();  
			  // Every path that does not throw leaves the loop here.
			  return ret;
			} catch (MalformedURLException e) {
				 e.printStackTrace();
				 ErrorLog.logException(e);
				 SdkLog.addRecord(Welvaren.logTag, "dl Exception " + e.getMessage());
				 try {
					 //等待一定的时间后，发出重新下载的请求
					 tryTimes++;
					 // The counter rises only in the catch blocks, so the loop condition below
					 // counts failed attempts.
					 if(tryTimes<maxRetries){
						 Thread.sleep(retryDelayMs);
					 }
				 } catch (InterruptedException ex) {
				 }
				 
			} catch (IOException e) {
				 e.printStackTrace();
				 ErrorLog.logException(e);
				 SdkLog.addRecord(Welvaren.logTag, "dl Exception " + e.getMessage());
				 try {
					 //等待一定的时间后，发出重新下载的请求
					 tryTimes++;
					 if(tryTimes<maxRetries){
						 Thread.sleep(retryDelayMs);
					 }
				 } catch (InterruptedException ex) {
					 
				 }
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLog.logException(e);
				SdkLog.addRecord(Welvaren.logTag, "dl Exception " + e.getMessage());
				 try {
					 //等待一定的时间后，发出重新下载的请求
					 tryTimes++;
					 if(tryTimes<maxRetries){
						 Thread.sleep(retryDelayMs);
					 }
				 } catch (InterruptedException ex) {
					 
				 }
			} finally {
				try {
					if(rAccessFile != null)    rAccessFile.close();
					if(inputStream != null)    inputStream.close();
				} catch (IOException e) {
				}
			}
		} while(tryTimes < maxRetries);	//大循环，如果文件下载失败，下载三遍
		return ret;
	} 
}
