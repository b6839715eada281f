/*
 * Reports whether the app holds storage permissions: on API 23 and later write access must also be
 * granted, and read access is checked on every version.
 */
package com.dortevex.xmj.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionUtil {

    /**
     * @Description 判断是否有读写SDCard的权限
     */
    public static boolean hasOpenSDCardPermission(Context context){
        if(Build.VERSION.SDK_INT >= 23){
            int writePermission = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(writePermission != PackageManager.PERMISSION_GRANTED){
                return false;

            }
        }
        // A missing write grant has already returned false before read access is checked.
        int readPermission = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        return readPermission == PackageManager.PERMISSION_GRANTED;
    }

}
