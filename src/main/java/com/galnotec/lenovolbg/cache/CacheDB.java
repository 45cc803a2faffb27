/*
 * Opens or creates the cache database using the names from the shared config. On first creation it
 * builds the table and a composite index on url then account, which matches the lookups that
 * filter on both columns. Any version change drops the table and rebuilds it, discarding every
 * cached row.
 */
package com.galnotec.lenovolbg.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CacheDB extends SQLiteOpenHelper {

private static final String TAG = "CacheDB";
	
	private static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " 
	+ CacheConfig.TABLE_NAME+ "(" 
	+ CacheConfig.AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
	+ CacheConfig.ACCOUNT + " TEXT," 
	+ CacheConfig.URL + " TEXT," 
	+ CacheConfig.DATA + " BLOB"
	+ ");";
	
	private static final String CREATE_INDEX = "CREATE INDEX idx_Cache ON " + CacheConfig.TABLE_NAME + "(" + CacheConfig.URL + "," + CacheConfig.ACCOUNT + ");";
	
	public CacheDB(Context context) {
		super(context, CacheConfig.CACHE_DATABASE_NAME, null, CacheConfig.CACHE_DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
		db.execSQL(CREATE_INDEX);
		Log.v(TAG, "Cache Database has created.");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table " + CacheConfig.TABLE_NAME);
		Log.v(TAG, "Cache Database has been droped.");
		onCreate(db);
	}

}
