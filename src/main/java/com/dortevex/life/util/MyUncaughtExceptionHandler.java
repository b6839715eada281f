/*
 * Handles an uncaught exception by building a plain-text crash report on an Async pool thread and
 * passing it to sendMyEmail. The app label, package and version name form the subject. The body
 * holds the app version, device and OS fields, followed by the exception and its stack frames.
 * After the send, or after a failed package lookup, the worker waits three seconds and then ends
 * the process.
 */
package com.dortevex.life.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import javax.mail.MessagingException;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context mContext;

    public MyUncaughtExceptionHandler(Context context) {
        mContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable ex) {
        // The report work runs on another thread while this handler returns; the process ends only
        // when that task reaches System.exit.
        Async.run(new Runnable() {

            @Override
            public void run() {
                try {
                    // 获取package Name
                    String pName = mContext.getPackageName();
                    PackageInfo pI = mContext.getPackageManager().getPackageInfo(pName, 0);
                    String appName = String.valueOf(mContext.getPackageManager().getApplicationLabel(pI.applicationInfo));
                    // Subject is label:package:versionName, so a label Life with package com.x and
                    // version 1.0 gives Life:com.x:1.0.
                    appName = appName + ":" + pName + ":" + pI.versionName;

                    StringBuffer sb = new StringBuffer();
                    sb.append("AppInfo:\n"); // App的版本

                    sb.append("versionCode:");
                    sb.append(pI.versionCode);
                    sb.append("\n");

                    sb.append("versionName:");
                    sb.append(pI.versionName);
                    sb.append("\n");

                    sb.append("System Information:\n"); // system 相关信息的打印

                    sb.append("product.name:");
                    sb.append(Build.PRODUCT);
                    sb.append("\n");

                    sb.append("product.device:");
                    sb.append(Build.DEVICE);
                    sb.append("\n");

                    sb.append("product.model:");
                    sb.append(Build.MODEL);
                    sb.append("\n");

                    sb.append("osVersion:");
                    sb.append(Build.VERSION.RELEASE);
                    sb.append("\n");

                    sb.append("SDK:");
                    sb.append(Build.VERSION.SDK_INT);
                    sb.append("\n");

                    sb.append("\n\n");

                    sb.append(ex.toString());
                    sb.append("\n");
                    StackTraceElement[] elements = ex.getStackTrace();
                    // Only the top-level stack is written; causes and suppressed exceptions are
                    // not walked.
                    for (int i = 0; i < elements.length; i++) {
                        sb.append(elements[i].toString());
                        sb.append("\n");
                    }
                    sendMyEmail(appName, sb.toString());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    // The three-second pause comes before exit whether or not sending succeeded,
                    // and exit status 0 is used even after a crash.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.exit(0);
            }
        });
    }


    /**
     * Sending runs synchronously on the caller's thread; a MessagingException is printed and
     * swallowed, so the caller goes on to its sleep and exit.
     */
    public static void sendMyEmail(final String subject, final String body) {
        MailSender sender = new MailSender("", "YOUR_MAIL_PASSWORD");
        try {
            sender.sendMail(subject, body, "crash-reports@mail.example", "crash-reports@mail.example");
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }
}
