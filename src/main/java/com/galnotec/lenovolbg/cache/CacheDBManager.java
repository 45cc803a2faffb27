/*
 * Process-wide access point to the cache table, which holds one data blob per url and account
 * pair. open must be called before queryData or storeData, because both use the db field and only
 * open fills it. storeData acts as an upsert: it looks for a matching row, updates it if found and
 * inserts otherwise; queryData reads the first match back as UTF-8 text.
 */
package com.galnotec.lenovolbg.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class CacheDBManager {

	private static final String TAG = "CacheDBManager";
	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile CacheDBManager instance = null;

	private CacheDB dbProxy = null;
	private SQLiteDatabase db = null;

	private CacheDBManager(Context context) {
		dbProxy = new CacheDB(context);
	}

	/**
	 * Only the first caller's context is used; contexts passed later are ignored.
	 */
	public static CacheDBManager getInstance(Context context) {
		if (instance == null) {
			synchronized (CacheDBManager.class) {
				if (instance == null) {
					instance = new CacheDBManager(context);
				}
			}
		}
		return instance;
	}

	public synchronized void open() {
		if(dbProxy != null){
			db = dbProxy.getWritableDatabase();
		}
	}

	/**
	 * Closes the helper's database; db keeps the closed handle until open runs again.
	 */
	public synchronized void close() {
		if(dbProxy != null){
			dbProxy.close();
		}
	}
	
	/**
	 * Returns null when either key is empty, when no row matches, or when the query fails.
	 */
	public String queryData(String url,String account){
		if(TextUtils.isEmpty(url) || TextUtils.isEmpty(account)){
			return null;
		}
		String selection = CacheConfig.URL + "=? and " + CacheConfig.ACCOUNT + "=?";
		String[] selectionArgs = {url,account};
		String dataStr = null;
		Cursor cursor = null;
		try {
			cursor = db.query(CacheConfig.TABLE_NAME, null, selection, selectionArgs, null, null, null);
			if(cursor!= null && cursor.getCount() > 0){
				cursor.moveToFirst();
				byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow(CacheConfig.DATA));
				dataStr = ConvertTools.byte2String(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return dataStr;
	}
	
	public synchronized void storeData(String url,String data,String account){
		// An empty url, data or account makes this return without writing anything.
		if(TextUtils.isEmpty(url) || TextUtils.isEmpty(data) || TextUtils.isEmpty(account)){
			return;
		}
		try{
			ContentValues values = new ContentValues();
			values.put(CacheConfig.ACCOUNT, account);
			values.put(CacheConfig.URL, url);
			values.put(CacheConfig.DATA, data.getBytes());
			String selection = CacheConfig.URL + "=? and " + CacheConfig.ACCOUNT + "=?";
			String[] selectionArgs = {url,account};
			Cursor cursor = db.query(CacheConfig.TABLE_NAME, null, selection, selectionArgs, null, null, null);
			if(cursor!= null){
				if(cursor.getCount() > 0){
					db.update(CacheConfig.TABLE_NAME, values, selection, selectionArgs);
				}else{
					db.insert(CacheConfig.TABLE_NAME, "", values);
				} 
				cursor.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
