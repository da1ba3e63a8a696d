/*
 * Keeps Google Play orders in a local SQLite table until the server confirms them, with iap_orgin
 * unique. Callers pass in the SQLiteDatabase; the helper adds, deletes by order value, lists all
 * rows, and closes the database.
 */
package com.dorvito.armedheroes.google;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GoogleIapDBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "googleiap_payment.db";
	public static final int DATABASE_VERSION = 1;

	public GoogleIapDBHelper(Context context,String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS orderlist"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT," 
			    +"iap_orgin TEXT UNIQUE,"
				+"iap_sign TEXT NOT NULL,"
				+ "iap_time TEXT,"
				+ "iap_order TEXT,"
				+ "iap_type TEXT)");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void add(SQLiteDatabase db,  googleiapOrderListEntity orderlist) {
		
		db.beginTransaction();
		try {
			// REPLACE removes any row with the same original JSON and inserts a new one, so
			// resaving a purchase never duplicates it; a null signature breaks the NOT NULL rule,
			// and the exception propagates after the transaction ends.
			db.execSQL("REPLACE INTO orderlist(" + "'iap_orgin','iap_sign','iap_time','iap_order','iap_type') VALUES(?, ?, ?,?,?)",
					new Object[] {orderlist.getorgin(), orderlist.getsin(), orderlist.gettime(),orderlist.getorder(),orderlist.getType()});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	public void delete(SQLiteDatabase db,String order) {
		// Removes every row whose order value matches; if none match, nothing changes.
		db.delete("orderlist", "iap_order = ?",	new String[] { order });
	}
	
	public Cursor queryOrderList(SQLiteDatabase db) {
		return db.rawQuery("SELECT * FROM orderlist", null);
	}
	
	public void closeDB(SQLiteDatabase db){
		db.close();
	}
}
