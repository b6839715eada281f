/*
 * Local SQLite store behind the repair-device content provider. onCreateSQLiteOpenHelper returns a
 * RepairDeviceHelper to BaseContentProvider, and that helper creates the repair_device table in
 * repair_device.db from RepairDeviceMetaData's column names.
 */
package com.dortevex.xmj.repair;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

public class RepairDeviceProvider extends BaseContentProvider {

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new RepairDeviceHelper(getContext());
    }

    private class RepairDeviceHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "repair_device.db";
        /**
         * Raising this makes onUpgrade run on existing databases, which drops the table along with
         * all its rows.
         */
        private static final int DATABASE_VERSION = 2;

        public RepairDeviceHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // jid is UNIQUE, so no two rows can share one. The times are stored as text, and
            // is_out as an integer that RepairXMJDetailsActivity reads as 1 for out. IF NOT EXISTS
            // lets onUpgrade call this again right after the drop.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS repair_device("
                            + RepairDeviceMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + RepairDeviceMetaData.JID + " TEXT UNIQUE,"
                            + RepairDeviceMetaData.SN + " TEXT,"
                            + RepairDeviceMetaData.IN_TIME + " TEXT,"
                            + RepairDeviceMetaData.OUT_TIME + " TEXT,"
                            + RepairDeviceMetaData.BOX_ID + " TEXT,"
                            + RepairDeviceMetaData.IN_USER + " TEXT,"
                            + RepairDeviceMetaData.OUT_USER + " TEXT,"
                            + RepairDeviceMetaData.DEVICE_TYPE + " TEXT,"
                            + RepairDeviceMetaData.XMJ_NUM + " TEXT,"
                            + RepairDeviceMetaData.IS_OUT + " INTEGER,"
                            + RepairDeviceMetaData.CITY + " TEXT,"
                            + RepairDeviceMetaData.INVESTOR_NAME + " TEXT"
                            + ")"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any older version is discarded rather than migrated, then rebuilt empty.
            db.execSQL("drop table if exists repair_device;");
            onCreate(db);
        }
    }
}
