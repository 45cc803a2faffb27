package com.galnotec.lenovolbg.cache;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayHistoryTest {

	private static ContentValues row(String id, String title, int playedTime) {
		ContentValues values = new ContentValues();
		values.put(DataBaseLocaldata.FLV_ID, id);
		values.put("title", title);
		values.put("playedtime", playedTime);
		values.put(DataBaseLocaldata.COLLECT_JSON, "{}");
		return values;
	}

	@Test
	public void rowsArePutReadUpdatedAndDeleted() {
		DataBaseLocaldata db = new DataBaseLocaldata(RuntimeEnvironment.getApplication());
		String table = DataBaseLocaldata.PLAYHISTORY_TABLE;
		db.putCollectData(row("v1", "first", 10), table);
		db.putCollectData(row("v2", "second", 20), table);
		Cursor all = db.getCollectData(table);
		assertEquals(2, all.getCount());
		all.close();

		ContentValues played = new ContentValues();
		played.put("playedtime", 95);
		assertEquals(1, db.updateCollectData(played, table, DataBaseLocaldata.FLV_ID + "=?", new String[] {"v1"}));
		Cursor v1 = db.getSqlData("select playedtime from " + table + " where flv_id='v1'");
		v1.moveToFirst();
		assertEquals(95, v1.getInt(0));
		v1.close();

		assertEquals(1, db.deleteSearchData(table, "flv_id='v2'"));
		Cursor left = db.getCollectData(table);
		assertEquals(1, left.getCount());
		left.close();
		db.close();
	}
}
