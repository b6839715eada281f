/*
 * Stores the signed-in user's profile through the userinfo content provider and reads role data
 * from server JSON. upDataUserInfoDB writes through the ContentResolver, keyed on the username
 * from User, and uses the private hasUserExit query to choose between update and insert. The role
 * helpers scan a JSON array of role objects with name, appcur and userroleid fields. getUserType
 * picks the role flagged as current, and isToInvestorMain compares that role with a fixed set of
 * role names.
 */
package com.dortevex.xmj.userinfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dortevex.life.user.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoUtil {

	/**
	 * These role names are compared, ignoring case, with each role object's name field.
	 */
	public static String TYPE_ROLE = "ROLE_USER";
	public static String TYPE_PARTNER = "ROLE_PARTNER";
	public static String TYPE_FIELDREPAIRMAN = "ROLE_FIELDREPAIRMAN";
	public static String TYPE_INVESTOR = "ROLE_INVESTOR";
	public static String TYPE_LANDLORD = "ROLE_LANDLORD";
	public static String TYPE_REPAIRMAN = "ROLE_REPAIRMAN";
	public static String TYPE_AGENT = "ROLE_AGENT";
	public static String TYPE_SHIPPER = "ROLE_SHIPPER";
	public static String TYPE_TESTER = "ROLE_TESTER";
	public static String TYPE_DISPATCHER = "ROLE_DISPATCHER";
	public static String TYPE_FTYREPAIRMAN = "ROLE_FTYREPAIRMAN";

	public static void upDataUserInfoDB(Context context, String nickname,
			String imgUrl, String gender, int level) {

		// Only non-null arguments are written, so an update leaves the other columns as they are;
		// a level below zero means the stored level is not touched.
		ContentValues values = new ContentValues();
		if (nickname != null) {
			values.put(UserInfoMetaData.NICKNAME, nickname);
		}
		if (imgUrl != null) {
			values.put(UserInfoMetaData.HEAD_URL, imgUrl);
		}

		if (gender != null) {
			values.put(UserInfoMetaData.GENDER, gender);
		}
		if (level > -1) {
			values.put(UserInfoMetaData.START_LEVEL, level);
		}


		// The username is used as the phone key. If a row with that phone exists, only the
		// supplied columns are updated; otherwise a new row is inserted.
		if (hasUserExit(context, User.get(context).getUsername())) {
			context.getContentResolver().update(UserInfoMetaData.CONTENT_URI,
					values, UserInfoMetaData.PHONE + "=?",
					new String[] { User.get(context).getUsername() });
		} else {
			// The phone is added only when inserting; an update matches on it instead of changing
			// it.
			values.put(UserInfoMetaData.PHONE, User.get(context).getUsername());
			context.getContentResolver().insert(UserInfoMetaData.CONTENT_URI,
					values);
		}

	}

	private static boolean hasUserExit(Context context, String phone) {
		Cursor cursor = context.getContentResolver().query(
				UserInfoMetaData.CONTENT_URI, null,
				UserInfoMetaData.PHONE + "=?", new String[] { phone }, null);
		// moveToFirst returns true when the query matched at least one row.
		boolean hasConfig = cursor.moveToFirst();
		cursor.close();
		return hasConfig;
	}

	/**
	 * Returns the name of the first role whose appcur parses to 1, or an empty string for a null
	 * or empty array or when no role is current. Example: [{name:ROLE_USER, appcur:"0"},
	 * {name:ROLE_INVESTOR, appcur:"1"}] gives ROLE_INVESTOR.
	 */
	public static String getUserType(JSONArray rolesArr) {
		String result = "";
		if (rolesArr != null && rolesArr.length() > 0) {
			for (int i = 0; i < rolesArr.length(); i++) {
				JSONObject role = rolesArr.optJSONObject(i);
				int appCur = Integer.valueOf(role.optString("appcur"));
				if (appCur == 1) {
					result = role.optString("name");
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the userroleid of the first role whose name equals type ignoring case, or an empty
	 * string when no role matches.
	 */
	public static String getUserTypeId(JSONArray rolesArr, String type) {
		String result = "";
		if (rolesArr != null && rolesArr.length() > 0) {
			for (int i = 0; i < rolesArr.length(); i++) {
				JSONObject role = rolesArr.optJSONObject(i);
				String name = role.optString("name");
				if (name.equalsIgnoreCase(type)) {
					result = role.optString("userroleid");
					break;
				}
			}
		}
		return result;
	}

	/**
	 * This overload does not touch the database: it is true when any role name equals type
	 * ignoring case.
	 */
	public static boolean hasUserExit(JSONArray rolesArr, String type) {
		boolean result = false;
		if (rolesArr != null && rolesArr.length() > 0) {
			for (int i = 0; i < rolesArr.length(); i++) {
				JSONObject role = rolesArr.optJSONObject(i);
				String name = role.optString("name");
				if (name.equalsIgnoreCase(type)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * True when the current role chosen by getUserType is one of nine listed types. ROLE_USER,
	 * ROLE_AGENT and an empty result all give false. The roles array is scanned again for each
	 * comparison.
	 */
	public static boolean isToInvestorMain(JSONObject userinfo) {
		return getUserType(userinfo.optJSONArray("roles")).equalsIgnoreCase(
				TYPE_INVESTOR)
				|| getUserType(userinfo.optJSONArray("roles"))
						.equalsIgnoreCase(TYPE_LANDLORD )
				|| getUserType(userinfo.optJSONArray("roles"))
						.equalsIgnoreCase(TYPE_PARTNER)
				|| getUserType(userinfo.optJSONArray("roles"))
						.equalsIgnoreCase(TYPE_REPAIRMAN)
				|| getUserType(userinfo.optJSONArray("roles"))
						.equalsIgnoreCase(TYPE_DISPATCHER)
				|| getUserType(userinfo.optJSONArray("roles"))
						.equalsIgnoreCase(TYPE_FIELDREPAIRMAN)
				|| getUserType(userinfo.optJSONArray("roles"))
						.equalsIgnoreCase(TYPE_FTYREPAIRMAN)
				|| getUserType(userinfo.optJSONArray("roles"))
						.equalsIgnoreCase(TYPE_TESTER)
				|| getUserType(userinfo.optJSONArray("roles"))
						.equalsIgnoreCase(TYPE_SHIPPER);
	}

	/**
	 * Applies the same nine-type test to a roles array passed in directly.
	 */
	public static boolean isToInvestorMain(JSONArray roles) {
		return getUserType(roles).equalsIgnoreCase(
				TYPE_INVESTOR)
				|| getUserType(roles).equalsIgnoreCase(
						TYPE_LANDLORD )
				|| getUserType(roles).equalsIgnoreCase(
						TYPE_PARTNER)
				|| getUserType(roles).equalsIgnoreCase(
						TYPE_REPAIRMAN)
				|| getUserType(roles).equalsIgnoreCase(
						TYPE_DISPATCHER)
				|| getUserType(roles)
						.equalsIgnoreCase(TYPE_FIELDREPAIRMAN)
				|| getUserType(roles).equalsIgnoreCase(
						TYPE_FTYREPAIRMAN)
				|| getUserType(roles).equalsIgnoreCase(
						TYPE_TESTER)
				|| getUserType(roles).equalsIgnoreCase(
						TYPE_SHIPPER);
	}
}
