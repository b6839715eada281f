/*
 * Supplies the base content provider with a SQLite helper for cabinet_out.db, whose single table
 * records each cabinet marked out of the factory: an autoincrement id plus the cabinet's JID, the
 * user who marked it and the time, all stored as text. Raising DATABASE_VERSION makes onUpgrade
 * drop and rebuild the table.
 */
package com.dortevex.xmj.cabinet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

/** The local log of cabinets marked out of the factory (CabinetOutMetaData). */
public class CabinetOutProvider extends BaseContentProvider {

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new CabinetOutOpenHelper(getContext());
	}

	private class CabinetOutOpenHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "cabinet_out.db";
		private static final int DATABASE_VERSION = 1;

		public CabinetOutOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + CabinetOutMetaData.TABLE_NAME + "("
					+ CabinetOutMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ CabinetOutMetaData.JID + " TEXT,"
					+ CabinetOutMetaData.OUT_USER + " TEXT,"
					+ CabinetOutMetaData.OUT_TIME + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Nothing is migrated: every logged row is discarded before the empty table is
			// recreated.
			db.execSQL("drop table if exists " + CabinetOutMetaData.TABLE_NAME + ";");
			onCreate(db);
		}
	}
}
