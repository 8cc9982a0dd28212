/*
 * Serves as the base for the app's activities: it swaps plain FrameLayout, LinearLayout and
 * RelativeLayout tags for their AutoLayout counterparts during inflation, keeps a static list of
 * live instances, and reports how long each activity stayed in the foreground. onResume stamps a
 * start time, and onPause hands that time and the elapsed seconds to a worker thread that posts
 * them, with user, channel and activity class, to a logging URL through sendPost. Instances join
 * the list in onCreate and leave it in onDestroy, so getTopActivity and closeAllActivity only see
 * created, not-yet-destroyed activities.
 */
package com.selvafen.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.selvafen.service.NetException;
import com.selvafen.service.UserId;
import com.selvafen.service.Utils;
import com.zhy.autolayout.AutoFrameLayout;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public class BaseActivity extends FragmentActivity {
	private static final String LAYOUT_LINEARLAYOUT = "LinearLayout";

	private static final String LAYOUT_FRAMELAYOUT = "FrameLayout";
	private static final String LAYOUT_RELATIVELAYOUT = "RelativeLayout";

	private static final String URL = "http://www.logs.example/reader/log";
	
	/**
	 * Static and shared by every subclass; the last element is the most recently created instance
	 * still alive, which is not necessarily the one on screen.
	 */
	private static List<BaseActivity> mActivities = new ArrayList<BaseActivity>();

	/**
	 * Only exact, unqualified tag names match; e.g. "LinearLayout" becomes an AutoLinearLayout,
	 * while "android.widget.LinearLayout" or any other tag leaves view null and falls through to
	 * the default inflation.
	 */
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {

		View view = null;
		if (name.equals(LAYOUT_FRAMELAYOUT)) {
			view = new AutoFrameLayout(context, attrs);
		}

		if (name.equals(LAYOUT_LINEARLAYOUT)) {
			view = new AutoLinearLayout(context, attrs);
		}

		if (name.equals(LAYOUT_RELATIVELAYOUT)) {
			view = new AutoRelativeLayout(context, attrs);
		}

		if (view == null)
			view = super.onCreateView(name, context, attrs);

		return view;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivities.add(this);
	}
	
	private long beginTime;
	
	@Override
	protected void onResume() {
		super.onResume();
		beginTime = System.currentTimeMillis();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Elapsed milliseconds are divided by 1000 and truncated, so a 2,999 ms visit logs a
		// duration of 2.
		int duration = (int) ((System.currentTimeMillis() - beginTime) / 1000);
		// The upload runs on its own thread because sendPost blocks on network I/O; any failure is
		// only printed inside LogRunnable.run.
		Thread thread = new Thread(new LogRunnable(this, beginTime, duration));
		thread.start();
	}

	protected String getExternalDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.selvafen.reader/";
	}

	protected String getInternalDir() {
		return "/data/data/com.selvafen.reader/";
	}


	@Override
	protected void onDestroy() {
		mActivities.remove(this);
		super.onDestroy();
	}
	
	/**
	 * Throws IndexOutOfBoundsException when no instance is registered.
	 */
	public BaseActivity getTopActivity() {
		return mActivities.get(mActivities.size() - 1);
	}
	
	public void closeAllActivity() {
		for (BaseActivity activity : mActivities) {
			activity.finish();
		}
	}
	
	/**
	 * A new client is built per call; any status other than 200 becomes a NetException carrying
	 * the code and the response body, otherwise the body decoded as UTF-8 is returned.
	 */
	public static String sendPost(String url) throws Exception{
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("User-Agent", "reader-" + UserId.getUserId() + "-" + Utils.getChannel() + "-" + android.os.Build.PRODUCT);
		HttpResponse httpResponse = httpClient.execute(httpPost);
		int code = httpResponse.getStatusLine().getStatusCode();
		HttpEntity entity = httpResponse.getEntity();
		if (code != HttpStatus.SC_OK)
			throw new NetException(code, EntityUtils.toString(entity, "utf-8"));
		return EntityUtils.toString(entity, "utf-8");
	}
	
	/**
	 * Parameters go into the query string, not the request body, in the map's iteration order with
	 * values URL-encoded and keys left as given; e.g. {a=1, b=x y} gives url?a=1&b=x+y. A null or
	 * empty map sends the URL unchanged.
	 */
	public static String sendPost(String url, Map<String,String> params) throws Exception{
		if(params!=null && params.size()>0){
			url=url+"?";
			Set<String> keys = params.keySet();
			for(String key: keys){
				url=url+key;
				url=url+"=";
				url=url+URLEncoder.encode(params.get(key), "utf-8");
				url=url+"&";
			}
			// Removes the '&' appended after the last pair.
			url=url.substring(0,url.length()-1);
		}
		return sendPost(url);
	}
	
	/**
	 * Carries the values captured at pause time, so the worker never reads the activity's
	 * beginTime after a later onResume has overwritten it.
	 */
	private class LogRunnable implements Runnable {
		private Activity activity;
		private long beginTime;
		private int duration;
		
		public LogRunnable(Activity activity, long beginTime, int duration) {
			this.activity = activity;
			this.beginTime = beginTime;
			this.duration = duration;
		}

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("user", UserId.getUserId());
				map.put("channel", Utils.getChannel());
				map.put("activity", this.activity.getClass().getName());
				map.put("begin", Long.toString(beginTime));
				map.put("duration", Integer.toString(duration));
				sendPost(URL, map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
