/*
 * Shows a splash screen, then opens DesktopActivity after two seconds, while starting background
 * work: a textbook sync through SyncData, the download service, and an update check. The update
 * check runs on its own thread. It deletes downloaded APKs for versions up to the installed one,
 * then asks the server for the newest version for this channel. If that version is newer, it
 * downloads the file and opens the package installer. onCreate and onDestroy share the Handler and
 * runnable, so leaving the splash early cancels the delayed jump to the desktop.
 */
package com.selvafen.reader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.selvafen.reader.common.SyncData;
import com.selvafen.service.Account;
import com.selvafen.service.HttpRequest;
import com.selvafen.service.UUIDGenerator;
import com.selvafen.service.UserId;
import com.selvafen.service.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
	
	private static final String DOWNLOAD_DIR = "/data/data/com.selvafen.reader";
	private static final String URL_APPLICATION = "https://www.reader-host.example/reader/upgrade/app/application";
	
	/**
	 * Calls finish() after starting DesktopActivity so that pressing back from the desktop does
	 * not return to the splash.
	 */
	private Runnable runnable = new Runnable(){
		public void run() {
			Intent intent = new Intent(WelcomeActivity.this, DesktopActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	/**
	 * Created during field initialisation on the main thread, so the posted runnable runs on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler();
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		if(Utils.getChannel().equals("dangbei")) findViewById(R.id.dangbei).setVisibility(View.VISIBLE);
		
		mHandler.postDelayed(runnable, 2000);
		
		SyncData.syncTextbook(getApplicationContext());
		
		// Setting the package makes the service intent explicit, which newer Android versions
		// require before startService accepts it.
		Intent intent = new Intent("com.selvafen.reader.DownloadService");
		intent.setPackage("com.selvafen.reader");
		startService(intent);
		
		// check update
		new Thread(new UpdateRunnable(this)).start();
		
		// A failure to create the external directory is only logged, so the splash continues.
		// mkdir creates only the last level of the path.
		try {
			File file = new File(getExternalDir());
			if(!file.exists()){
				file.mkdir();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Without this, the delayed runnable could still start DesktopActivity after the splash
		// has been destroyed.
		mHandler.removeCallbacks(runnable);
	}
	
	/**
	 * Keeps the Context it is given. The "must" branch casts it to BaseActivity, so it has to be
	 * one.
	 */
	private class UpdateRunnable implements Runnable {
		
		private Context context;
		
		private UpdateRunnable(Context context){
			this.context = context;
		}
		
		public void run() {
			try {
				
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				Log.e("update", "versionCode:" + packageInfo.versionCode);
				// Clears older leftovers. With installed versionCode 12 it checks reader_0.apk
				// through reader_12.apk, while a file for a higher version is kept.
				for(int versionCode = 0; versionCode <= packageInfo.versionCode; versionCode++){
					File file = new File(DOWNLOAD_DIR + "/reader_" + versionCode + ".apk");
					if(file.exists()){
						file.delete();
					}
				}
				
				// Each request carries the login token, a fresh nonce, and a signature built from
				// both.
				String token = Account.login();
				String nonc = UUIDGenerator.generator();	
				String signature = Utils.getSignature(token, nonc);
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", token);
				params.put("nonc", nonc);
				params.put("signature", signature);
				// The channel is wrapped in a JSON-style string, which is URL-encoded before it
				// goes into the form parameters.
				String param = URLEncoder.encode("{channel:\"" + Utils.getChannel() + "\"}", "utf-8");
				params.put("param", param);
				
				JSONObject data = HttpRequest.sendPost(URL_APPLICATION, params);
				// Throwing here jumps to the catch at the end, so a malformed reply just ends the
				// check with a logged stack trace.
				if(!data.has("versionCode") || !data.has("path")){
					throw new RuntimeException("data error(" + data.toString() + ")");
				}
				
				int versionCode = data.getInt("versionCode");
				// An equal or older server version also ends the run through the exception, so
				// nothing is downloaded.
				if(versionCode <= packageInfo.versionCode){
					throw new RuntimeException("已经最新");
				}
				Log.e("update", "check file");
				// The file is named by the server's version, for example versionCode 15 gives
				// reader_15.apk in the app's data directory.
				File file = new File(DOWNLOAD_DIR + "/reader_" + versionCode + ".apk");
				if(!file.exists()){
					file.createNewFile();
					// Readable by everyone so the installer, which runs outside this app, can open
					// a file inside the private data directory.
					file.setReadable(true, false);
				}
				
				Log.e("update", "start download");
				// A new nonce and signature are made for the download URL instead of reusing the
				// ones from the version request.
				nonc = UUIDGenerator.generator();
				signature = Utils.getSignature(token, nonc);
				String path = data.getString("path");
				String url = "https://www.reader-host.example" + path + "?token=" + token + "&nonc=" + nonc + "&signature=" + signature 
						+ "&id=" + UserId.getUserId() + "&channel=" + Utils.getChannel()
						+ "&product=" + Build.PRODUCT;
				HttpRequest.httpDownload(url, file);
				
				// Only the presence of the key matters, whatever its value, and it closes every
				// activity before the installer opens.
				if(data.has("must")){
					((BaseActivity)context).closeAllActivity();
				}
				
				Log.e("update", "start install");
				// A file Uri with the APK MIME type makes the system hand the downloaded file to
				// the package installer.
				Intent intent = new Intent(Intent.ACTION_VIEW);  
		        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");  
		        context.startActivity(intent);
							
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}	
		
	}
}
