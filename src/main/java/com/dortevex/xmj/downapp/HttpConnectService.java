/*
 * Downloads an APK over HTTP to a fixed external-storage path with xUtils, mirrors progress in an
 * ongoing notification and launches the installer when the file arrives. connectDownLoad stores
 * the notification manager and starts the download. The callback creates the notification in
 * onStart, updates it in onLoading and onFailure, and on success cancels it and calls installAPK.
 * The callbacks share mNotification and mNotificationManager, so onStart must run before any
 * progress or failure update.
 */
package com.dortevex.xmj.downapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.dortevex.xmj.R;

import java.io.File;

public class HttpConnectService {

    /**
     * One id for every notify and cancel, so each update replaces the same notification.
     */
    private static final int NOTIFY_ID = 0;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    /**
     * Computed once at class load; every download targets this same file.
     */
    private static final String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/apk/小魔夹.apk";
    private String apkUrl;

    public void connectDownLoad(final Context context, final String packageName, String url) {

        this.apkUrl = url;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //创建HttpUtils对象
        HttpUtils http = new HttpUtils();
        //设置超时时间
        http.configTimeout(30000);
        http.configSoTimeout(30000);
        //发送请求
        http.download(apkUrl, savePath, false, false, new RequestCallBack<File>() {
            //下载开始
            @Override
            public void onStart() {
                setUpNotification(packageName,context);
            }

            //下载失败
            @Override
            public void onFailure(HttpException arg0, String arg1) {
                arg0.printStackTrace();
                // Reuses the existing layout to show the failure text and an empty 0-of-100 bar;
                // the notification stays ongoing.
                RemoteViews contentView = mNotification.contentView;
                contentView.setTextViewText(R.id.tv_progress, "下载失败");
                contentView.setProgressBar(R.id.progressbar, 100, 0, false);
                mNotificationManager.notify(NOTIFY_ID, mNotification);
            }

            //下载成功
            @Override
            public void onSuccess(ResponseInfo<File> arg0) {
                mNotificationManager.cancel(NOTIFY_ID);
                installAPK(arg0.result,context);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // Percent done in long arithmetic: total 2000 and current 500 give 500*100/2000 =
                // 25; an unknown or zero total shows 0 instead of dividing by zero.
                int progress = total > 0 ? (int) (current * 100 / total) : 0;
                RemoteViews contentView = mNotification.contentView;
                contentView.setTextViewText(R.id.tv_progress, progress + "%");
                contentView.setProgressBar(R.id.progressbar, 100, progress, false);
                mNotificationManager.notify(NOTIFY_ID, mNotification);
            }
        });
    }

    /**
     * 当请求下载时出现通知栏
     */
    private void setUpNotification(String packageName, Context context) {
        // The ongoing flag set below is assigned rather than OR-ed, so it is the only flag and the
        // user cannot swipe the notification away.
        mNotification = new Notification(R.drawable.ic_launcher, "正在下载",
                System.currentTimeMillis());
        // FLAG_ONGOING_EVENT 通知放置在正在运行
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;
        //设置自定义View
        RemoteViews contentView = new RemoteViews(packageName,
                R.layout.download_notification_layout);
        // RemoteViews resolves the layout from packageName, so the caller must pass the app's own
        // package; notify then shows the layout before any progress arrives.
        mNotification.contentView = contentView;
        mNotificationManager.notify(NOTIFY_ID, mNotification);
    }

    /**
     * 安装apk文件
     */
    private void installAPK(File file,Context context) {
        Intent iin = new Intent();
        iin.setAction("android.intent.action.VIEW");
        iin.addCategory("android.intent.category.DEFAULT");
        // Content URI with a read grant from API 24, plain file URI before; NEW_TASK because the
        // context passed in may not be an Activity.
        if (Build.VERSION.SDK_INT >= 24) {
            iin.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            iin.setDataAndType(FileProvider.getUriForFile(context, "com.dortevex.xmj.FileProvider", file),
                    "application/vnd.android.package-archive");
        } else {
            iin.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            iin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(iin);
    }

}
