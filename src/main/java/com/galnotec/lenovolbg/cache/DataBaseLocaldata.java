/*
 * Wraps a separate database holding the play history table, with id, title, played time and JSON
 * columns. The constructor opens it at once, so every method can use mDb until close is called.
 * Every method takes the table name from the caller and passes its arguments straight through to
 * SQLiteDatabase.
 */
package com.galnotec.lenovolbg.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseLocaldata {

	public static final String PLAYHISTORY_TABLE = "playhistory_table";// 播放历史纪录
	public static final String FLV_ID = "flv_id";
	public static final String COLLECT_JSON = "collect_json";
	public static final String CREATE_PLAYHISTORY_TABLE = "create table "
			+ PLAYHISTORY_TABLE + " (" + FLV_ID + " varchar , " + "title"
			+ " varchar , " + "playedtime" + " INTEGER , " + COLLECT_JSON
			+ " varchar );";

	private static final String DATABASE_NAME = "gikoo_database.db";
	private static final int DATABASE_VERSION = 1;

	private SQLiteDatabase mDb = null;
	private DatabaseHelper helper = null;
	private Context context = null;

	public DataBaseLocaldata(Context context) {
		this.context = context;
		open();
	}

	/**
	 * Builds a fresh helper on each call and replaces both fields.
	 */
	public void open() throws SQLException {
		helper = new DatabaseHelper(context);
		mDb = helper.getWritableDatabase();
		helper.onOpen(mDb);
	}

	public void close() {
		mDb.close();
	}

	/*
	 * 插入收藏数据的json
	 */
	public long putCollectData(ContentValues cv, String strtable) {
		// Returns the new row id, or -1 if the insert fails.
		return mDb.insert(strtable, null, cv);
	}

	/*
	 * 查询收藏的数据
	 */
	public Cursor getCollectData(String strtable) {
		return mDb.query(strtable, null, null, null, null, null, null);
	}

	/*
	 * 删除
	 */
	public int deleteSearchData(String strtable, String strid) {
		// strid is used as the whole WHERE clause with no bound arguments, for example
		// "flv_id='a1'"; null deletes every row.
		return mDb.delete(strtable, strid, null);

	}

	/*
	 * 执行SQL查询语句
	 */
	public Cursor getSqlData(String sql) {

		return mDb.rawQuery(sql, null);
	}

	/*
	 * 跟新收藏的数据
	 */
	public int updateCollectData(ContentValues cv, String strtable,
			String where, String[] content) {
		// Returns the number of rows changed; where uses ? placeholders that are bound from
		// content.
		return mDb.update(strtable, cv, where, content);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(CREATE_PLAYHISTORY_TABLE);
		}

		/**
		 * Does nothing, so at version 1 the schema comes only from onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
