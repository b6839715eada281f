/*
 * Sends diagnostic emails on a background task through Async and leaves the actual sending to
 * MyUncaughtExceptionHandler.sendMyEmail. sendEmailOrderFail first builds a labelled body from the
 * user name, the current time, lockMac, lockSlot, cartMac and errorCode. Both methods print any
 * sending exception and otherwise ignore it.
 */
package com.dortevex.xmj.util;

import com.dortevex.life.util.Async;
import com.dortevex.life.util.MyUncaughtExceptionHandler;

import java.text.SimpleDateFormat;

public class EmailUtil {

	private static SimpleDateFormat mFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static void sendEmailException(final String title,
			final String content) {
		Async.run(new Runnable() {
			@Override
			public void run() {
				try {
					MyUncaughtExceptionHandler.sendMyEmail(title, content);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void sendEmailOrderFail(final String title, String lockMac,
			String lockSlot, String cartMac, String userName, String errorCode) {

		final StringBuffer content = new StringBuffer();
		content.append("用户：" + userName);
		content.append("\n");
		// The timestamp is taken when the body is built on the calling thread, not when the email
		// is sent.
		content.append("时间：" + mFormat.format(System.currentTimeMillis()));
		content.append("\n");
		// A null lockMac or lockSlot is written as the text null, so its labelled line still
		// appears.
		if (lockMac == null) {
			content.append("机柜MAC：" + "null");
			content.append("\n");
		} else {
			content.append("机柜MAC：" + lockMac);
			content.append("\n");
		}
		if (lockSlot == null) {
			content.append("仓位口：" + "null");
			content.append("\n");
		} else {
			content.append("仓位口：" + lockSlot);
			content.append("\n");
		}
		content.append("小魔夹：" + cartMac);
		content.append("原因：" + errorCode);
		// The body and title are final so the runnable can capture them; a sending failure is only
		// printed, and the caller is never told.
		Async.run(new Runnable() {
			@Override
			public void run() {
				try {
					MyUncaughtExceptionHandler.sendMyEmail(title,
							content.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
