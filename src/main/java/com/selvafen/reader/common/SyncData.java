/*
 * Copies changed records from the server into a ContentProvider table step by step. The caller
 * passes the server's newest sync key. syncData compares it with the largest key already stored
 * locally and, only if the server is ahead, posts the local key. It then turns each returned
 * record into an insert, update or delete, and applies them as one batch. syncTextbook wires this
 * up for the textbook table: on a new thread it logs in, fetches the server's newest key, then
 * runs the sync.
 */
package com.selvafen.reader.common;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.selvafen.service.Account;
import com.selvafen.service.HttpRequest;
import com.selvafen.service.UUIDGenerator;
import com.selvafen.service.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncData {

	private static final String URL_GETTEXTBOOKS = "https://www.reader-host.example/reader/textbook/app/getUpdatedTextBooks";
	private static final String AUTHORITY = "com.selvafen.reader.SyncDataProvider";
	private static final Uri URI_TEXTBOOK = Uri.parse("content://" + AUTHORITY + "/textbook");
	private static final String URI_SYNCKEY_TEXTBOOK = "https://www.reader-host.example/reader/textbook/app/getNewestTextBookSyncKey";
	
	private String url;
	private String authority;
	private Uri uri;
	private long syncKey;
	private String token;
	private Context context;
	private String paramName;
	private String[] columns;
	
	/**
	 * Fields copied from each record into the row. It includes "id" for matching rows and
	 * "syncKey" so the local maximum rises after each sync.
	 */
	private static final String[] textbook_columns = new String[]{"id", "name", "icon", "module", "subject",
		"publisher", "grade", "part", "path", "syncKey"};
		
	/**
	 * The class-level lock lets only one sync run at a time, whichever thread calls it.
	 */
	public static synchronized void syncData(Context context, String url, String authority, Uri uri, 
			String token, long synckey, String paramName, String[] columns) throws Exception {
		SyncData syncData = new SyncData(context, url, authority, uri, token, synckey, paramName, columns);
		syncData.syncData();
	}
	
	/**
	 * Network work runs on its own thread, and any failure is only logged, so the caller never
	 * waits or sees an error.
	 */
	public static void syncTextbook(final Context context){
		new Thread(new Runnable(){
			public void run() {
				try{
					String token = Account.login();
					String nonc = UUIDGenerator.generator();
					String signature = Utils.getSignature(token, nonc);
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", token);
					params.put("nonc", nonc);
					params.put("signature", signature);
					JSONObject data = HttpRequest.sendPost(URI_SYNCKEY_TEXTBOOK, params);
					long synckey = data.getLong("syncKey");
					syncData(context, URL_GETTEXTBOOKS, AUTHORITY, URI_TEXTBOOK, token, synckey, "textBooks", textbook_columns);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}

	public SyncData(Context context, String url, String authority, Uri uri, 
			String token, long synckey, String paramName, String[] columns){
		this.url = url;
		this.authority = authority;
		this.uri = uri;
		this.syncKey = synckey;
		this.context = context;
		this.token = token;
		this.paramName = paramName;
		this.columns = columns;
	}
	
	public synchronized void syncData() throws Exception {
		long clientSyncKey = getClientSyncKey();
		// If the server reports 120 and the local maximum is 120, no request is made. An empty
		// table gives 0, so all records are fetched.
		if(syncKey <= clientSyncKey){
			return;
		}
		
		String nonc = UUIDGenerator.generator();
		String signature = Utils.getSignature(token, nonc);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("nonc", nonc);
		params.put("signature", signature);
		// The local key is sent, and the records under paramName in the reply are treated as the
		// changes past it.
		String param = URLEncoder.encode("{syncKey:" + clientSyncKey + "}","utf-8");
		params.put("param", param);
		JSONObject result = HttpRequest.sendPost(url, params);
		JSONArray datas = result.getJSONArray(paramName);
		if(datas.length() > 0){
			updateDatabase(datas);
		}
	}
	
	private void updateDatabase(JSONArray json) throws JSONException, RemoteException, OperationApplicationException{
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Set<String> ids = getIds();
		for(int i=0; i < json.length(); i++){
			JSONObject element = json.getJSONObject(i);
			ContentValues values = new ContentValues();
			for(String col:columns){
				// Values are stored as strings. Columns absent from a record are left out, so an
				// update keeps their old values.
				if(element.has(col)){
					values.put(col, element.getString(col));
				}
			}
				
			// A record without a "deleted" field counts as live.
			int deleted = 0;
			if(element.has("deleted")){
				deleted = element.getInt("deleted");
			}
					
			String id = element.getString("id");
			// Unknown id and live: insert. Unknown id and deleted: skip. Known id and live:
			// update. Known id and deleted: delete.
			if(!ids.contains(id)){
				if(deleted == 0){
					ops.add(ContentProviderOperation.newInsert(uri).withValues(values).build()); 
				}				
			} else {
				if(deleted == 0){
					ops.add(ContentProviderOperation.newUpdate(uri).withSelection("id=?", new String[]{id}).withValues(values).build());
				} else {
					ops.add(ContentProviderOperation.newDelete(uri).withSelection("id=?", new String[]{id}).build());
				}
			}				
		}
		if(ops.size() > 0){
			// All operations go to the provider in one applyBatch call. If nothing applies, no
			// call is made.
			context.getContentResolver().applyBatch(authority, ops);
		}		
	}
	
	private long getClientSyncKey(){
		// Sorts by syncKey cast to an integer, because the values are stored as strings and a text
		// sort would put "9" above "10".
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, "cast(syncKey as integer) desc"); 
		long synckey = 0;
		// An empty table leaves the key at 0.
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			synckey = cursor.getLong(cursor.getColumnIndex("syncKey"));
		}
		cursor.close();
		return synckey;
	}
	
	/**
	 * Collects every local id into a set so updateDatabase can tell new records from existing
	 * ones. The sort order has no effect on the result.
	 */
	private Set<String> getIds(){
		Set<String> ids = new HashSet<String>();
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, "syncKey desc"); 
		int col = cursor.getColumnIndex("id");
		for(int i = 0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			ids.add(cursor.getString(col));
		}
		cursor.close();
		return ids;
	}

}
