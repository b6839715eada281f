/*
 * Supplies the base content provider with a SQLite helper for devices.db, a single wide table with
 * one row per device holding its settings, state and order fields. It also publishes three
 * broadcast action strings and a static anti-loss alarm flag with its MAC, which device screens
 * read and write directly. Because the flag and MAC are static, they are shared across the whole
 * process, not held per provider or per screen.
 */
package com.dortevex.xmj.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

/**
 * The local table of the user's devices (DeviceMetaData), and the broadcast actions and flags the
 * device screens share.
 */
public class DeviceProvider extends BaseContentProvider {

	/**
	 * Each action name is prefixed with the package name, following the usual convention for
	 * keeping broadcast actions apart from other apps'.
	 */
	public static final String CANCEL_RELEASE = "com.dortevex.xmj.device.CANCEL_RELEASE";
	public static final String DEVICE_STILL = "com.dortevex.xmj.device.DEVICE_STILL";
	public static final String DEVICE_OFFLINE = "com.dortevex.xmj.device.DEVICE_OFFLINE";

	/** Anti-loss alarm state that the device screens share, and the device it concerns. */
	public static boolean mIsLoseAram = false;
	public static String mLoseAremMac;

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new DeviceSQLiteOpenHelper(getContext());
	}

	private class DeviceSQLiteOpenHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "devices.db";
		/**
		 * Raise this whenever onCreate's column list changes, because CREATE TABLE IF NOT EXISTS
		 * leaves an existing table without the new column.
		 */
		private static final int DATABASE_VERSION = 1;

		public DeviceSQLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column is TEXT, even numeric-looking ones such as RSSI and BATTERY, so values
			// come back as strings and SQL sorts them as text: "9" sorts after "10". Parse the
			// values and compare them in Java rather than in ORDER BY.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + DeviceMetaData.TABLE_NAME + "("
					+ DeviceMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ DeviceMetaData.ADD_USER + " TEXT,"
					+ DeviceMetaData.ANSWER + " TEXT,"
					+ DeviceMetaData.PRODUCT_ID + " TEXT,"
					+ DeviceMetaData.JID + " TEXT,"
					+ DeviceMetaData.MRSERR + " TEXT,"
					+ DeviceMetaData.INGEAT + " TEXT,"
					+ DeviceMetaData.OUTGEAT + " TEXT,"
					+ DeviceMetaData.OMA + " TEXT,"
					+ DeviceMetaData.UN_LOCK + " TEXT,"
					+ DeviceMetaData.OUT_LOCK + " TEXT,"
					+ DeviceMetaData.ORDER_LOCK + " TEXT,"
					+ DeviceMetaData.XMJ_LOCK + " TEXT,"
					+ DeviceMetaData.YYENABLE + " TEXT,"
					+ DeviceMetaData.MODE + " TEXT,"
					+ DeviceMetaData.TONG + " TEXT,"
					+ DeviceMetaData.FLIGHT + " TEXT,"
					+ DeviceMetaData.ANTILOSE + " TEXT,"
					+ DeviceMetaData.ATMOS + " TEXT,"
					+ DeviceMetaData.BRIGHT + " TEXT,"
					+ DeviceMetaData.LENSFEQ + " TEXT,"
					+ DeviceMetaData.FLYMOD + " TEXT,"
					+ DeviceMetaData.DEMOLITION + " TEXT,"
					+ DeviceMetaData.FALL + " TEXT,"
					+ DeviceMetaData.TYPE + " TEXT,"
					+ DeviceMetaData.SN + " TEXT,"
					+ DeviceMetaData.NAME + " TEXT,"
					+ DeviceMetaData.GROUP + " TEXT,"
					+ DeviceMetaData.MODEL + " TEXT,"
					+ DeviceMetaData.RSSI + " TEXT,"
					+ DeviceMetaData.BATTERY + " TEXT,"
					+ DeviceMetaData.VERSION + " TEXT,"
					+ DeviceMetaData.ONLINE + " TEXT,"
					+ DeviceMetaData.NET_ONLINE + " TEXT,"
					+ DeviceMetaData.MAC + " TEXT,"
					+ DeviceMetaData.SHARE + " TEXT,"
					+ DeviceMetaData.GPSRSSI + " TEXT,"
					+ DeviceMetaData.NBRSSI + " TEXT,"
					+ DeviceMetaData.IS_INVESTOR + " TEXT,"
					+ DeviceMetaData.PASSWORD + " TEXT,"
					+ DeviceMetaData.RELEASE + " TEXT,"
					+ DeviceMetaData.CONNECTION_STATE + " TEXT,"
					+ DeviceMetaData.OWNER + " TEXT,"
					+ DeviceMetaData.PHONE + " TEXT,"
					+ DeviceMetaData.INVOT + " TEXT,"
					+ DeviceMetaData.INWAY + " TEXT,"
					+ DeviceMetaData.OUTWAY1 + " TEXT,"
					+ DeviceMetaData.OUTWAY2 + " TEXT,"
					+ DeviceMetaData.OUTWAY3 + " TEXT,"
					+ DeviceMetaData.INFRED + " TEXT,"
					+ DeviceMetaData.CHARGE1 + " TEXT,"
					+ DeviceMetaData.CHARGE2 + " TEXT,"
					+ DeviceMetaData.ALLCHARGE + " TEXT,"
					+ DeviceMetaData.INCHARG + " TEXT,"
					+ DeviceMetaData.OUTCHARG + " TEXT,"
					+ DeviceMetaData.ORDER_START_TIME + " TEXT,"
					+ DeviceMetaData.PAY_TYPE + " TEXT,"
					+ DeviceMetaData.ORDER_ID + " TEXT,"
					+ DeviceMetaData.SEND_UNLOCK_TIME + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// There is no migration: the table and all stored device rows are dropped, then
			// rebuilt from onCreate.
			db.execSQL("drop table if exists " + DeviceMetaData.TABLE_NAME);
			onCreate(db);
		}
	}
}
