/*
 * Provides the content provider backed by factory_device.db. Its private SQLiteOpenHelper builds
 * the factory_device table from the column names in FactoryDeviceMetaData, so the schema and the
 * constants callers use stay in one place.
 */
package com.dortevex.xmj.factory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

public class FactoryDeviceProvider extends BaseContentProvider {
	
	@Override
	public boolean onCreate() {
		return super.onCreate();
	}

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new FactoryDeviceOpenHelper(getContext());
	}

	private class FactoryDeviceOpenHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "factory_device.db";
		/**
		 * Any version bump sends existing databases through onUpgrade, which discards all rows.
		 */
		private static final int DATABASE_VERSION = 2;

		public FactoryDeviceOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append("CREATE TABLE IF NOT EXISTS ");
			sBuilder.append(FactoryDeviceMetaData.TABLE_NAME);
			sBuilder.append("(");
	        sBuilder.append(FactoryDeviceMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
	        // UNIQUE on jid makes a plain insert of a second row with the same jid fail.
	        sBuilder.append(FactoryDeviceMetaData.JID + " TEXT UNIQUE,");
	        sBuilder.append(FactoryDeviceMetaData.OUT_NUM + " TEXT,");
	        sBuilder.append(FactoryDeviceMetaData.SN + " TEXT,");
	        sBuilder.append(FactoryDeviceMetaData.OUT_NAME + " TEXT,");
	        sBuilder.append(FactoryDeviceMetaData.OUT_TIME + " TEXT,");
	        sBuilder.append(FactoryDeviceMetaData.OUT_SN + " TEXT)");
	        db.execSQL(sBuilder.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops and recreates rather than migrating, whatever oldVersion and newVersion are.
			db.execSQL("drop table if exists " + FactoryDeviceMetaData.TABLE_NAME + ";");
			onCreate(db);
		}
	}
}
