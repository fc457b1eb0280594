/*
 * Buffers log records as JSON text in one SQLite table until they are sent. add inserts a row and
 * trims the table to the newest maxRows rows. read returns every row in insert order along with
 * its row IDs, so delete can later remove exactly the rows that were read. All three methods are
 * synchronized on the store, so a trim never interleaves with a read.
 */
package jp.co.weltalin.android.yssens;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 送信前のログをSQLiteに保存します。保存件数は最大行数までで、超えた分は古いものから削除します。
 */
class LogStore extends SQLiteOpenHelper {
	private final int maxRows;

	LogStore(Context context, int maxRows) {
		super(context, "yssens.db", null, 1);
		this.maxRows = maxRows;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, record TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	synchronized boolean add(String record) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("record", record);
		boolean ret = db.insert("logs", null, values) != -1;
		// Keeps the maxRows highest IDs, which are the newest rows: with maxRows 1000, the 1001st
		// insert drops the oldest row. The trim runs even when the insert failed.
		db.execSQL("DELETE FROM logs WHERE _id NOT IN (SELECT _id FROM logs ORDER BY _id DESC LIMIT ?)",
				new Object[] { Integer.valueOf(maxRows) });
		return ret;
	}

	/**
	 * 保存中のログを logs に、その行IDを keys に読み出します。
	 */
	synchronized void read(JSONArray logs, ArrayList keys) throws JSONException {
		Cursor c = getReadableDatabase().query("logs", new String[] { "_id", "record" }, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				keys.add(Long.valueOf(c.getLong(0)));
				logs.put(new JSONObject(c.getString(1)));
			}
		} finally {
			c.close();
		}
	}

	synchronized void delete(ArrayList keys) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction covers the whole list, so an exception deletes none of the rows.
		db.beginTransaction();
		try {
			for (Object key : keys) {
				db.delete("logs", "_id = ?", new String[] { key.toString() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
