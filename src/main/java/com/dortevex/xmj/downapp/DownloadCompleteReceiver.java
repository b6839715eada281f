/*
 * Reacts to a finished system download by finding the downloaded file and launching the package
 * installer for it, then tearing down Bluetooth scanning and connections. onReceive resolves the
 * file path from the DownloadManager row and hands it to installAPK. installAPK builds the view
 * intent, starts it, shuts down the Bluetooth helpers and finally clears the static mDownloadId.
 */
package com.dortevex.xmj.downapp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.device.BluetoothControl;
import com.dortevex.xmj.device.LeProxy;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    public static final String UPDATA_APP_ACTION = "com.dortevex.xmj.updata_app";
    public static final String UPDATA_APP_DATA = "com.dortevex.xmj.updata_app_data";
    private DownloadManager manager;
    /**
     * Static download id shared across the app; this receiver only resets it to 0 once an install
     * has been launched.
     */
    public static long mDownloadId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        String action = intent.getAction();
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // A broadcast without the id extra yields -1, which matches no row, so moveToFirst
            // fails and nothing is installed.
            long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downId);
            Cursor c = manager.query(query);
            if (c.moveToFirst()) {
                String fileName = null;
                // Above API 23 the path is the path part of the local URI column; older releases
                // read the local filename column directly.
                if (Build.VERSION.SDK_INT > 23) {
                    int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    String downloadedPackageUriString = c.getString(statusIndex);
                    if (downloadedPackageUriString != null) {
                        fileName = Uri.parse(downloadedPackageUriString).getPath();
                    }
                } else {
                    int fileUriIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                    fileName = c.getString(fileUriIdx);
                }
                installAPK(fileName,context);
            }
            c.close();
        }
    }

    private void installAPK(String fileName, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            // API 24 and later needs a content URI with a read grant; NEW_TASK is set in both
            // branches because the activity is started from a receiver context, not an Activity.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The path is prefixed with ".", so an absolute path such as /x/app.apk becomes
            // ./x/app.apk before the FileProvider maps it to a content URI.
            Uri contentUri = FileProvider.getUriForFile(context, "com.dortevex.xmj.FileProvider", new File("." + fileName));
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File("." + fileName)), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        //停止蓝牙扫描并断开所有设备
        try {
            // Teardown errors are caught, so mDownloadId is still reset even if one of these
            // Bluetooth calls throws.
            if (MyApplication.IS_AUTO_CONNECTION){
                BluetoothControl.getInstance().getApplicationService().stopScan();
                BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                BluetoothControl.getInstance().getApplicationService().stopConnection();
                BluetoothControl.getInstance().getApplicationService().stopLoginRunnable();
            }
            LeProxy.getInstance().disConnectionAllDevice(context);
            LeProxy.getInstance().unInitBluetoothControl(context);
            LeProxy.getInstance().stopService(context);
        }catch (Exception e){
            e.printStackTrace();
        }
        mDownloadId = 0;
    }
}
