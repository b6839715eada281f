/*
 * Backs a content provider for the userinfo table with SQLite. The base class obtains its database
 * helper from onCreateSQLiteOpenHelper, and that helper builds the schema on first use and
 * rebuilds it on a version change.
 */
package com.dortevex.xmj.userinfo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

public class UserInfoProvider extends BaseContentProvider {

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new DeviceSQLiteOpenHelper(getContext());
	}

	private class DeviceSQLiteOpenHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "userinfo.db";
		private static final int DATABASE_VERSION = 2;

		public DeviceSQLiteOpenHelper(Context context) {
			// No CursorFactory is passed, so queries return the default cursor type.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The phone column is UNIQUE, so the table holds at most one row per phone, and
			// inserting a phone that already exists fails instead of adding a second row.
			db.execSQL("CREATE TABLE IF NOT EXISTS userinfo("
					+ UserInfoMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ UserInfoMetaData.PHONE + " TEXT UNIQUE,"
					+ UserInfoMetaData.NICKNAME + " TEXT,"
					+ UserInfoMetaData.HEAD_URL + " TEXT,"
					+ UserInfoMetaData.GENDER + " TEXT,"
					+ UserInfoMetaData.START_LEVEL + " TEXT,"
					+ UserInfoMetaData.SEED_USER + " INTEGER,"
					+ UserInfoMetaData.SHOOT_USER + " INTEGER" +")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards every stored row: the table is dropped and then
			// recreated empty by onCreate.
			db.execSQL("drop table if exists userinfo;");
			onCreate(db);
		}
	}

}
