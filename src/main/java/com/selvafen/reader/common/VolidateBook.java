/*
 * AsyncTask that asks the server whether the user may open a book, showing a VolidateWindow while
 * it waits. In the background it sends the book's file name, the user id and the channel.
 * Afterwards it hides the window and opens ReaderActivity, unless the server answers "overtime".
 * In that case it opens WxpayActivity with the returned order info. A null result shows an error
 * toast.
 */
package com.selvafen.reader.common;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selvafen.reader.ReaderActivity;
import com.selvafen.reader.WxpayActivity;
import com.selvafen.reader.popwindow.VolidateWindow;
import com.selvafen.service.Account;
import com.selvafen.service.HttpRequest;
import com.selvafen.service.UUIDGenerator;
import com.selvafen.service.UserId;
import com.selvafen.service.Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolidateBook extends AsyncTask<String, Integer, JSONObject> {

	private static final String URL = "https://www.reader-host.example/reader/order/app/volidate";
	
	private VolidateWindow volidateWindow;
	private Activity activity;
	private String path;
	private int type = 0;
	
	public VolidateBook(Activity activity, String path, int type){
		this.activity = activity;
		this.path = path;
		volidateWindow = new VolidateWindow(activity);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		volidateWindow.show();
	}


	@Override
	protected JSONObject doInBackground(String... params) {
		// execute needs at least one argument. With none, the result is null and onPostExecute
		// shows the error toast.
		if(params.length==0){
			return null;
		}
		JSONObject result = null;
		try{
			String name = path;
			// Keeps the text after the last slash, so "/books/math.epub" becomes "math.epub". A
			// path with no slash stays whole because lastIndexOf returns -1.
			name = name.substring(name.lastIndexOf("/") + 1);
			result = volidateBook(name);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		
		// process result
		if(volidateWindow.isShowing()){
			volidateWindow.hide();
			
			if(result!=null){
				try {
					// A reply without "volidate" throws JSONException here, which is logged, and
					// no activity opens.
					String volidate = result.getString("volidate");
					if(!volidate.equals("overtime")){
						// to activity
			 			Intent intent = new Intent(activity, ReaderActivity.class);
			    		intent.putExtra("path", path);
			    		activity.startActivity(intent);
					} else{
						JSONObject orderInfo = result.getJSONObject("orderInfo");
						Intent intent = new Intent(activity, WxpayActivity.class);
						intent.putExtra("path", path);
						intent.putExtra("orderInfo", orderInfo.toString());
						activity.startActivity(intent);  
			 			
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(activity, "网络错误", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private JSONObject volidateBook(String name) throws Exception{
		try{
			String token = Account.login();
			String nonc = UUIDGenerator.generator();
			String signature = Utils.getSignature(token, nonc);
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", token);
			params.put("nonc", nonc);
			params.put("signature", signature);
			// The JSON is written as a string and then URL-encoded before it goes into the form
			// parameters.
			String param = URLEncoder.encode("{\"name\":\"" + name + "\",\"user\":\"" + UserId.getUserId()
					+ "\",\"channel\":\"" + Utils.getChannel() + "\"}","utf-8");
			params.put("param", param);
			
			JSONObject volidate = HttpRequest.sendPost(URL, params);
			return volidate;
		} catch (Exception e){
			// Rethrown so doInBackground logs it and returns null, which leads to the toast.
			throw e;
		}
	}

}
