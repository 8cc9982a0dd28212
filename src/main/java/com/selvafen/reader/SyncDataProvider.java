/*
 * Serves two SQLite tables, textbook and cartoon, through a ContentProvider, with UriMatcher
 * mapping each path under AUTHORITY to one table. The inner open helper keeps the database file in
 * the app's cache directory and creates both tables, keyed by a text id, when the file is first
 * opened. Insert, delete and update notify observers of the given URI after writing. applyBatch
 * runs the framework's per-operation dispatch inside one transaction, so an exception rolls back
 * the whole batch.
 */
package com.selvafen.reader;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class SyncDataProvider extends ContentProvider {

	public static final String AUTHORITY = "com.selvafen.reader.SyncDataProvider";
	
	/**
	 * Codes that uriMatcher returns for the paths textbook and cartoon; any other URI matches
	 * neither.
	 */
	private static final int URI_TEXTBOOK = 1;
	private static final int URI_CARTOON = 2;
	
	private SyncDataOpenHelper syncDataOpenHelper;
	private UriMatcher uriMatcher;
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = syncDataOpenHelper.getWritableDatabase();
		int deleteNum = 0; 
		int code = uriMatcher.match(uri);
		switch(code) {
		case URI_TEXTBOOK:
			deleteNum = db.delete(SyncDataOpenHelper.TABLE_TEXTBOOK, selection, selectionArgs);
			break;
		case URI_CARTOON:
			deleteNum = db.delete(SyncDataOpenHelper.TABLE_CARTOON, selection, selectionArgs);
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return deleteNum;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = syncDataOpenHelper.getWritableDatabase();
		long rowId = -1;
		int code = uriMatcher.match(uri);
		switch(code) {
		case URI_TEXTBOOK:
			rowId = db.insert(SyncDataOpenHelper.TABLE_TEXTBOOK, null, values);
			break;
		case URI_CARTOON:
			rowId = db.insert(SyncDataOpenHelper.TABLE_CARTOON, null, values);
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, (int) rowId);
	}

	@Override
	public boolean onCreate() {
		this.syncDataOpenHelper = new SyncDataOpenHelper(this.getContext());
		this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		this.uriMatcher.addURI(SyncDataProvider.AUTHORITY, SyncDataOpenHelper.TABLE_TEXTBOOK, URI_TEXTBOOK);
		this.uriMatcher.addURI(SyncDataProvider.AUTHORITY, SyncDataOpenHelper.TABLE_CARTOON, URI_CARTOON);
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = syncDataOpenHelper.getReadableDatabase();
		int code = uriMatcher.match(uri);
		switch(code) {
		case URI_TEXTBOOK:
			cursor = db.query(SyncDataOpenHelper.TABLE_TEXTBOOK, projection, selection, selectionArgs, 
					null, null, sortOrder);
			break;
		case URI_CARTOON:
			cursor = db.query(SyncDataOpenHelper.TABLE_CARTOON, projection, selection, selectionArgs, 
					null, null, sortOrder);
			break;
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = syncDataOpenHelper.getWritableDatabase();
		int affect = 0;
		String sql = "update ";
		int code = uriMatcher.match(uri);
		switch(code) {
		case URI_TEXTBOOK:
			sql += SyncDataOpenHelper.TABLE_TEXTBOOK;
			break;
		case URI_CARTOON:
			sql += SyncDataOpenHelper.TABLE_CARTOON;
			break;
		default:
			return -1;
		}
		sql += " set ";
		Set<String> keys = values.keySet();
		// values are bound as arguments rather than written into the statement
		ArrayList<Object> bindArgs = new ArrayList<Object>();
		for(String key : keys) {
			sql += "\"" + key.replace("\"", "\"\"") + "\"=";
			sql += "?,";
			bindArgs.add(values.getAsString(key));
		}
		// Drops the comma after the last assignment.
		sql = sql.substring(0, sql.length() - 1);
		sql += " where ";
		// The selection is inserted verbatim; a null selection becomes the text null, giving WHERE
		// null, which matches no row.
		sql += selection;
		if(selectionArgs != null) {
			bindArgs.addAll(Arrays.asList(selectionArgs));
		}
		db.execSQL(sql, bindArgs.toArray());
		// changes() reports rows modified by the most recent statement on this connection, which
		// is the UPDATE just run.
		affect = (int) DatabaseUtils.longForQuery(db, "select changes()", null);
		getContext().getContentResolver().notifyChange(uri, null);
		return affect;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Operations run through super.applyBatch call back into this provider on the same helper,
		// so their writes join this transaction; without setTransactionSuccessful, endTransaction
		// rolls them back.
		SQLiteDatabase db = syncDataOpenHelper.getWritableDatabase();

		db.beginTransaction();
		try{			  
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}finally{
			db.endTransaction();
		}
	}

	@Override
	public void shutdown() {
		// Closes the database held by the helper before the framework shutdown.
		this.syncDataOpenHelper.close();
		super.shutdown();
	}
	private class SyncDataOpenHelper extends SQLiteOpenHelper {
		private static final int VERSION_1 = 1; 
		/**
		 * The leading slash is needed because this name is appended directly to the cache
		 * directory path.
		 */
		private static final String DBNAME = "/syncdata.bin";
		private static final String TABLE_TEXTBOOK = "textbook";
		private static final String TABLE_CARTOON = "cartoon";
		
		public SyncDataOpenHelper(Context context) {
			// Passing a full path as the name places the file in the cache directory rather than
			// the default databases directory.
			super(context, context.getCacheDir().getAbsolutePath()+DBNAME, null, VERSION_1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE  IF NOT EXISTS textbook" +
						 "(id TEXT PRIMARY KEY,name TEXT,icon TEXT,module TEXT," +
						 "subject TEXT,publisher TEXT,grade TEXT,part TEXT," +
						 "path TEXT,syncKey TEXT)";
			db.execSQL(sql);
			
			sql = "CREATE TABLE  IF NOT EXISTS cartoon" +
				  "(id TEXT PRIMARY KEY,name TEXT,url TEXT,type TEXT," +
			      "source TEXT,icon TEXT,syncKey TEXT)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
	}
	
	

}
