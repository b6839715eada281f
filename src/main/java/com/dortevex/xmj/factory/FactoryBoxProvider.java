/*
 * Provides the content provider backed by factory_box.db, a single factory_box table keyed by an
 * autoincrement _id with a unique jid. The provider gives its base class a private
 * SQLiteOpenHelper, which creates the table on first open and rebuilds it whenever the stored
 * schema version is below 2.
 */
package com.dortevex.xmj.factory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

public class FactoryBoxProvider extends BaseContentProvider {

	@Override
	public boolean onCreate() {
		return super.onCreate();
	}

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new FactoryBoxOpenHelper(getContext());
	}

	private class FactoryBoxOpenHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "factory_box.db";
		/**
		 * Raising this number runs onUpgrade on existing installs, which drops the table and every
		 * stored row.
		 */
		private static final int DATABASE_VERSION = 2;

		public FactoryBoxOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append("CREATE TABLE IF NOT EXISTS ");
			sBuilder.append("factory_box");
			sBuilder.append("(");
	        sBuilder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
	        sBuilder.append("jid TEXT UNIQUE,");
	        sBuilder.append("sn TEXT,");
	        sBuilder.append("out_num TEXT,");
	        sBuilder.append("out_time TEXT,");
	        sBuilder.append("xmj_num TEXT,");
	        sBuilder.append("is_check INTEGER)");
	        db.execSQL(sBuilder.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists factory_box;");
			onCreate(db);
		}
	}
}
