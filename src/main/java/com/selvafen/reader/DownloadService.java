/*
 * Runs a bound service that queues file downloads requested over the IDownload binder interface.
 * Each request becomes an Element in a shared copy-on-write list. A main-looper Handler, driven by
 * DOWNLOAD messages, prunes finished, failed and stopped entries and starts INIT ones while fewer
 * than MAX_DOWNLOADING are active. Each started Element runs a daemon thread that resumes into a
 * ".tmp" file with HTTP Range requests, retries up to five passes with 10 s pauses, checks an
 * optional md5 header, renames the file, broadcasts and notifies the remote listener. The volatile
 * status field is the only signal shared between binder threads, the handler and download threads.
 */
package com.selvafen.reader;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.selvafen.service.Account;
import com.selvafen.service.MD5;
import com.selvafen.service.NetException;
import com.selvafen.service.UUIDGenerator;
import com.selvafen.service.UserId;
import com.selvafen.service.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadService extends Service{
	
	/**
	 * Element states; DOWNLOAD also serves as the Handler message code that triggers scheduling.
	 */
	private final static int DOWNLOAD = 1;
	private final static int STOP = 2;
	private final static int FINISH = 3;
	private final static int EXCEPTION = 4;
	private final static int INIT = 5;
	
	/**
	 * Cap on Elements in DOWNLOAD state at once, enforced only by the Handler.
	 */
	private final static int MAX_DOWNLOADING = 3;
	
	/**
	 * One queued download; bytes go to filename + ".tmp" and are renamed to filename only after
	 * the length and md5 checks pass.
	 */
	class Element{
		private String filename;
		private String mUrl;
		private File file = null;
		private long fileLength = 0;
		private String md5 = null;
		/**
		 * Volatile because stop() runs on binder or main threads while the download thread polls
		 * it between reads and between attempts.
		 */
		private volatile int status = INIT;
		private IOnDownloadListener mListener = null;
		public Element(String filename, String url, IBinder binder){
			mUrl = url;
			this.filename = filename;
			file = new File(filename + ".tmp");
			if(binder != null){
				mListener = IOnDownloadListener.Stub.asInterface(binder);
			}
		}
		
		public void setListener(IOnDownloadListener listener){
			mListener = listener;
		}
		
		public int getStatus(){
			return status;
		}
		
		public String getFilename(){
			return filename;
		}
		
		public String getUrl(){
			return mUrl;
		}
		
		/**
		 * Only an INIT element spawns a thread, so repeated calls from the Handler cannot start a
		 * second one; status flips to DOWNLOAD before the thread runs, so getDownloading() counts
		 * it at once.
		 */
		public void start(){
			if(status == INIT){
				status = DOWNLOAD;
				Thread thread = new HttpDownloadThread();
				thread.setDaemon(true);
				thread.start();
			}
		}
		
		/**
		 * Only sets the flag; the thread exits at its next check, and refresh() then drops the
		 * element.
		 */
		public void stop(){
			status = STOP;
		}
		
		/**
		 * Returns bytes written in this attempt, or 0 when Content-Range is absent or empty or
		 * nothing remains. Example: a 1000-byte .tmp sends "bytes=999-"; a reply "bytes
		 * 999-4999/5000" gives fileLength 5000 and start 999, so writing begins at offset 999.
		 */
		private long httpDownload(String spec) throws Exception {
			InputStream is = null;
			RandomAccessFile randomaccessFile = null;
			long size = 0;
			long start = 0;
			try {
				// resume from one byte before the end of the partial file
				if(file.length() > 0){
					start = file.length() - 1;
				}
				URL url = new URL(spec);
				URLConnection con = url.openConnection();
	        	con.setRequestProperty("accept", "*/*");
	            con.setRequestProperty("User-Agent", "reader-" + UserId.getUserId() + "-" + Utils.getChannel() + "-" + Build.PRODUCT);
	            con.setRequestProperty("connection", "Keep-Alive");
	            con.setRequestProperty("Range", "bytes=" + start + "-" );
	            con.connect();
	            int responseCode = ((HttpURLConnection) con).getResponseCode();
	            // Accepts 200 and 206; any other code becomes a NetException carrying the code.
	            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
	                throw new NetException(responseCode, "网络错误(" + responseCode + ")");
	            }
	            // Kept for checkFile(); a reply without this header disables the checksum test.
	            md5 = con.getHeaderField("md5");
	            String field = con.getHeaderField("Content-Range");
	            if(field == null){
	            	return 0;
	            }
	            // Drops the six-character "bytes " prefix, leaving "first-last/total" to split.
	            field = field.substring(6);
	            if(field.isEmpty()){
	            	return 0;
	            }
	            fileLength = Long.parseLong(field.split("/")[1]);
	            start = Long.parseLong(field.split("-")[0]);
	            size = 0;
	            // With start at or past the last byte there is nothing to fetch, so no body is
	            // read.
	            if(start >= fileLength - 1){
	            	return 0;
	            }
	            is = new BufferedInputStream(con.getInputStream(), 1024 * 1024);
	            randomaccessFile = new RandomAccessFile(file, "rw");
	            randomaccessFile.seek(start);
				byte[] buffer = new byte[4 * 1024 * 1024];
				int len = 0;
				// STOP is checked before each read, so a stop takes effect after at most one
				// buffer; progress reports the absolute offset, and listener errors are swallowed
				// so a dead remote client cannot abort the transfer.
				while ((status != STOP) && (len = is.read(buffer)) != -1) {
					randomaccessFile.write(buffer, 0, len);
					size += len;
					if(mListener != null){
						try{
							mListener.progress(start + size, fileLength);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Rethrown after logging so the retry loop in run() counts the attempt as failed.
				throw e;
			} finally {
				try {
					if (is != null)
						is.close();
					if (randomaccessFile != null)
						randomaccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return size;
		}
		
		private boolean checkFile(){
			// Passes when the server sent no md5; otherwise the whole .tmp file is hashed and
			// compared as a string.
			return md5 == null || md5.equals(MD5.getMD5(file));
		}
		
		/**
		 * Retry loop: each pass downloads, then finishes, retries or gives up.
		 */
		private class HttpDownloadThread extends Thread{
			@Override
			public void run(){
				int times = 0;
				do{
					try{
						if(!file.exists()){
							file.createNewFile();
						}
						// A fresh token, nonce and signature are built for every attempt and
						// appended to the URL as query parameters.
						String token = Account.login();
						String nonc = UUIDGenerator.generator();
						String signature = Utils.getSignature(token, nonc);
						httpDownload(mUrl + "?token=" + token + "&nonc=" + nonc + 
								"&signature=" + signature + "&id=\"" + UserId.getUserId() + "\"&channel=\"" + Utils.getChannel() + "\"&product=\"" + Build.PRODUCT + "\"");	
					}catch(Exception e){
						e.printStackTrace();
					}
					// A stopped element leaves without sleeping and keeps its partial .tmp file.
					if(status == STOP){
						break;
					}
					// Complete only when the server gave a total and the .tmp length equals it; on
					// success the DOWNLOAD message lets the Handler free this slot and start the
					// next element, while an md5 mismatch deletes the .tmp so the next pass
					// restarts from byte 0.
					if(fileLength != 0 && fileLength == file.length()){
						if(checkFile()){
							status = FINISH;
							try {
								File newfile = new File(filename);
								file.renameTo(newfile);
								Intent intent = new Intent("com.selvafen.reader.download.finish");
								sendBroadcast(intent);
								if(mListener != null){
									mListener.onFinish();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							mHandler.sendEmptyMessage(DOWNLOAD);
							break;
						}
						file.delete();
					}
					try {
						// Waits 10 s after every incomplete pass, whether it threw or not.
						Thread.sleep(10 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					times++;
					// After the fifth failed pass the element is marked EXCEPTION and the Handler
					// is poked so its slot is reused.
					if(times == 5){
						if(mListener != null){
							try {
								mListener.onException();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						status = EXCEPTION;
						mHandler.sendEmptyMessage(DOWNLOAD);
						break;
					}
				}while(times < 5);
			}
		}
	};
	
	/**
	 * Binder entry points; they run on binder threads, which is why downloads is a
	 * CopyOnWriteArrayList.
	 */
	private class MyDownLoad extends IDownload.Stub {
		
		@Override
		public void download(String filename, String url, IBinder binder)
				throws RemoteException {
			// Empty or null filename or url is ignored without error.
			if(filename == null || filename.length() == 0){
				return;
			}
			if(url == null || url.length() == 0){
				return;
			}
			// A new request for a filename already queued stops the first matching element and
			// queues a fresh one; the stopped one is dropped on the next refresh().
			Iterator<Element> iterator = downloads.iterator();
			while(iterator.hasNext()){
				Element element = iterator.next();
				if(element.getFilename().equals(filename)){
					element.stop();
					break;
				}
			}
			Element element = new Element(filename, url, binder);
			downloads.add(element);
			mHandler.sendEmptyMessage(DOWNLOAD);
		}
		
		@Override
		public void stop(String filename) throws RemoteException {
			Iterator<Element> iterator = downloads.iterator();
			while(iterator.hasNext()){
				Element element = iterator.next();
				if(element.getFilename().equals(filename)){
					element.stop();
					break;
				}
			}
		}
		
		@Override
		public List<String> getDownloadings() throws RemoteException{
			List<String> downloadings = new ArrayList<String>();
			Iterator<Element> iterator = downloads.iterator();
			while(iterator.hasNext()){
				Element element = iterator.next();
				int status = element.getStatus();
				if(status == INIT || status == DOWNLOAD || status == STOP){
					downloadings.add(element.getUrl());
				}
			}
			return downloadings;
		}
	}
	
	private void refresh(){
		// Index advances only when an element is kept, since removal shifts the next element into
		// slot i.
		for(int i = 0; i < downloads.size();){
			Element element = downloads.get(i);
			if(element.getStatus() == FINISH){
				downloads.remove(i);
			}else if(element.getStatus() == EXCEPTION){
				downloads.remove(i);
			}else if(element.getStatus() == STOP){
				downloads.remove(i);
			}else{
				i++;
			}
		}
	}
	
	private int getDownloading(){
		int num = 0;
		Iterator<Element> iterator = downloads.iterator();
		while(iterator.hasNext()){
			Element element = iterator.next();
			if(element.getStatus() == DOWNLOAD){
				num++;
			}
		}
		return num;
	}
	
	private MyDownLoad myDownLoad = null;
	/**
	 * Copy-on-write so binder threads and the Handler can iterate while others add or remove; each
	 * iterator walks a snapshot.
	 */
	private List<Element> downloads = new CopyOnWriteArrayList<Element>();
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, so
	 * scheduling runs serially there.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == DOWNLOAD){
				refresh();
				// Starts one element per message and reposts itself, so the chain runs until the
				// cap or no INIT is left. Example: with 0 active and 4 INIT, three messages start
				// three; the fourth sees 3 and stops, leaving one waiting for a finish or failure
				// message.
				if(getDownloading() < MAX_DOWNLOADING){
					Iterator<Element> iterator = downloads.iterator();
					while(iterator.hasNext()){
						Element element = iterator.next();
						if(element.getStatus() == INIT){
							element.start();
							mHandler.sendEmptyMessage(DOWNLOAD);
							break;
						}
					}
				}
			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		// Returns the binder made in onCreate.
		return myDownLoad;
	}
	
	@Override
	public void onCreate() {
		myDownLoad = new MyDownLoad();
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Stops every element; each daemon thread exits at its next check.
		Iterator<Element> iterator = downloads.iterator();
		while(iterator.hasNext()){
			Element element = iterator.next();
			element.stop();
		}
		super.onDestroy();
	}
}
