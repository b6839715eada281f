/*
 * Handles time arithmetic and text for the app's date strings. It splits minute counts into days,
 * hours and minutes, and measures gaps between "yyyy-MM-dd HH:mm:ss" strings. It builds a compact
 * twelve-digit yyMMddHHmmss form of the current time and turns that form into epoch milliseconds.
 * It also rewrites ISO-8601 offset timestamps and lists MM-dd labels for runs of days. Each method
 * builds its own Calendar or SimpleDateFormat, so calls share no state, and pattern formatting
 * uses the default time zone.
 */
package com.dortevex.xmj.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/**
	 * Parts are appended as days, hours, then minutes, each only when positive. For example, 90
	 * gives "1时30分", 1500 gives "1天1时", and a negative count gives an empty string.
	 */
	public static String getLeaseTimeText(int mins) {
		String timeTxt = "";
		int times[] = getTimes(mins);

		if (times[2] > 0) timeTxt += times[2] + "天";
		if (times[0] > 0) timeTxt += times[0] + "时";
		if (times[1] > 0) timeTxt += times[1] + "分";
		return timeTxt;
	}

	/**
	 * Returns {hours, minutes, days} in that order, and a zero minute remainder is shown as one
	 * minute. For example, 0 gives {0, 1, 0} and 1440 gives {0, 1, 1}, while 1500 leaves 60 after
	 * the day and gives {1, 0, 1}.
	 */
	public static int[] getTimes(int mins) {
		int[] times = new int[3];
		if (mins >= 24 * 60) {
			int days = mins / (24 * 60);
			mins -= days * 24 * 60;

			if (mins < 60) {
				if (mins == 0) {
					times[0] = 0;
					times[1] = 1;
				} else {
					times[0] = 0;
					times[1] = mins;
				}
			} else {

				times[0] = mins / 60;
				times[1] = mins % 60;
			}
			times[2] = days;
			return times;
		} else if (mins < 60) {
			if (mins == 0) {
				times[0] = 0;
				times[1] = 1;
				times[2] = 0;
			} else {
				times[0] = 0;
				times[1] = mins;
				times[2] = 0;
			}
			return times;
		} else {
			times[0] = mins / 60;
			times[1] = mins % 60;
			times[2] = 0;
			return times;
		}
	}

	/**
	 * The result is whole minutes from start to end. A positive gap under a minute counts as 1.
	 * It returns 0 when either string fails to parse.
	 */
	public static long getTimeOut(String start, String end) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long diff = 0;
		long minutes = 0;
		try {
			Date d1 = df.parse(end);
			Date d2 = df.parse(start);

			diff = d1.getTime() - d2.getTime();
			minutes = diff / (1000 * 60);
			// A 30-second gap divides to 0 minutes but to 30 whole seconds, so it is raised to 1.
			// A gap under one second, or a negative gap, is not raised.
			if (minutes <= 0 && (diff / 1000) > 0) minutes = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return minutes;
	}

	public static long getTimeOutDay(String start, String end) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long diff = 0;
		long days = 0;
		try {
			Date d1 = df.parse(end);
			Date d2 = df.parse(start);

			diff = d1.getTime() - d2.getTime();
			// Integer division truncates, so 47 hours gives 1 day and a negative gap rounds toward
			// zero. A parse failure leaves 0.
			days = diff / (1000 * 60 * 60 * 24);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return days;
	}

	public static String getCurrentTimeStr() {
		Calendar mCalendar = Calendar.getInstance();
		int iYear = mCalendar.get(Calendar.YEAR);
		int iMonth = mCalendar.get(Calendar.MONTH) + 1;
		int iDay = mCalendar.get(Calendar.DATE);
		int iHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		int iMinute = mCalendar.get(Calendar.MINUTE);
		int iSecond = mCalendar.get(Calendar.SECOND);

		// Keeps the last two digits of the four-digit year and pads each later field to two
		// digits, giving the twelve-character form that getTimeStamp reads.
		String sYear = Integer.toString(iYear).substring(2, 4);
		String sMonth = Integer.toString(iMonth);
		if (iMonth < 10) sMonth = "0" + iMonth;
		String sDay = Integer.toString(iDay);
		if (iDay < 10) sDay = "0" + iDay;
		String sHour = Integer.toString(iHour);
		if (iHour < 10) sHour = "0" + iHour;
		String sMinute = Integer.toString(iMinute);
		if (iMinute < 10) sMinute = "0" + iMinute;
		String sSecond = Integer.toString(iSecond);
		if (iSecond < 10) sSecond = "0" + iSecond;

		String exeTime = sYear + sMonth + sDay + sHour + sMinute + sSecond;
		return exeTime;
	}

	public static String getTimeStamp(String dateStr) {
		String tt = "0";
		// "0" passes through unchanged. Otherwise the first twelve characters are read as
		// yyMMddHHmmss with the century fixed to 20. A shorter string throws before tt changes, so
		// "0" is returned. If only the parse fails, the rebuilt "20yy-MM-dd HH:mm:ss" text is
		// returned instead of a number. A null argument throws before the try.
		if (!dateStr.equalsIgnoreCase("0")) {
			try {
				tt = "20" + dateStr.substring(0, 2) + "-" + dateStr.substring(2, 4) + "-" + dateStr.substring(4, 6) + " " + dateStr.substring(6, 8) + ":" + dateStr.substring(8, 10) + ":" + dateStr.substring(10, 12);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = sdf.parse(tt);
				String d = date.getTime() + "";
				tt = d;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return tt;
	}

	public static String dealDateFormat(String oldDateStr) {
		try {
			String date = oldDateStr;
			// A timestamp without fractional seconds gets ".00" after its seconds so that the
			// SSS pattern can parse it.
			if (!date.contains(".")) date = date.replaceFirst("(T\\d{2}:\\d{2}:\\d{2})", "$1.00");
			// 输入日期的格式
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			Date fromDate = simpleDateFormat.parse(date);

			SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.UK);
			// Round-trips the parsed instant through Date.toString() and a UK-locale parser, then
			// formats it in the default time zone, so the output is local wall-clock time. On any
			// failure the exception message is returned in place of a date.
			Date toDate = simpleDateFormat2.parse(fromDate.toString());

			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = simpleDateFormat.format(toDate);
			return date;
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}

	public static String dealDateFormatTimeStamp(String oldDateStr) {
		try {
			String date = oldDateStr;
			if (!date.contains(".")) date = date.replaceFirst("(T\\d{2}:\\d{2}:\\d{2})", "$1.00");
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			Date fromDate = simpleDateFormat.parse(date);

			// Parses the same way as dealDateFormat but returns epoch milliseconds as a string, or
			// null when parsing fails.
			return Long.toString(fromDate.getTime());
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static String getPastDay(int pNum) {
		Calendar calInst = Calendar.getInstance();
		// Calendar is lenient by default, so stepping DAY_OF_YEAR below 1 or past the year's end
		// rolls into the neighbouring year, and a negative pNum moves forward.
		calInst.set(Calendar.DAY_OF_YEAR, (-pNum) + calInst.get(Calendar.DAY_OF_YEAR));

		Date oldDate = calInst.getTime();

		// 输出日期的格式
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		String newDate = simpleDateFormat.format(oldDate);
		return newDate;
	}

	public static ArrayList<String> getPastDays(int pDayCount) {
		ArrayList<String> pastDaysList = new ArrayList<String>();
		for (int i = 0; i < pDayCount; ++i) {
			// Index 0 is today, followed by each earlier day as MM-dd with no year; getFetureDays
			// runs the same way toward later days.
			pastDaysList.add(getPastDate(i));
		}
		return pastDaysList;
	}

	public static ArrayList<String> getFetureDays(int pDayCount) {
		ArrayList<String> pastDaysList = new ArrayList<String>();
		for (int i = 0; i < pDayCount; ++i) {
			pastDaysList.add(getFetureDate(i));
		}
		return pastDaysList;
	}

	public static String getPastDate(int pastNum) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_YEAR, (calendar.get(Calendar.DAY_OF_YEAR) - pastNum));

		Date today = calendar.getTime();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd");
		String result = simpleDateFormat.format(today);

		return result;
	}

	public static String getFetureDate(int pastNum) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_YEAR, (calendar.get(Calendar.DAY_OF_YEAR) + pastNum));

		Date today = calendar.getTime();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd");
		String result = simpleDateFormat.format(today);

		return result;
	}

	public static ArrayList<String> getMonthFullDay(int year, int month) {
		SimpleDateFormat dateFormatYMD = new SimpleDateFormat("MM-dd");
		ArrayList<String> fullDayList = new ArrayList<String>(32);

		// 获得当前日期对象

		Calendar cal = Calendar.getInstance();

		cal.clear();// 清除信息

		cal.set(Calendar.YEAR, year);

		// 1月从0开始

		cal.set(Calendar.MONTH, month - 1);

		// clear() drops the current time fields, so the calendar starts at midnight on day one of
		// the requested 1-based month. getActualMaximum then gives that month's length, such as 29
		// for February in a leap year.
		cal.set(Calendar.DAY_OF_MONTH, 1);// 设置为1号,当前日期既为本月第一天

		int count = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		for (int j = 1; j <= count; j++) {

			fullDayList.add(dateFormatYMD.format(cal.getTime()));

			cal.add(Calendar.DAY_OF_MONTH, 1);

		}

		return fullDayList;
	}
}
