package com.dortevex.xmj.activity;

import android.app.Application;

import com.dortevex.life.util.MyUncaughtExceptionHandler;
import com.dortevex.xmj.rongim.CustomizeMessage;
import com.dortevex.xmj.rongim.MyExtentsionModule;

import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;

/**
 * The application, and the process-wide flags its screens share.
 */
public class MyApplication extends Application {

    /** Set once a WeChat sign-in is in force. */
    public static boolean IS_WX_LOGIN = false;
    /** Worked out at every launch by SplashActivity from the stored app variant. */
    public static boolean IS_NEW_APP = true;
    /** Set when the account was signed in elsewhere; LoginActivity then says so. */
    public static boolean IS_LOGIN_OUT = false;
    public static boolean IS_DOU_YIN_APP = false;
    /** Background reconnection of the user's devices by AppService. */
    public static boolean IS_AUTO_CONNECTION = false;
    /** Whether a device's stored password is Blowfish-decoded before it is sent. */
    public static boolean IS_DECODE_PWD = false;
    public static boolean IS_LEASE_ON_BLUETOOTH = false;
    public static boolean IS_XMJ_CONNECTION_TO_BLUETOOTH = false;
    public static boolean IS_TO_INVERSTOR_ORDER = false;
    public static String mCurrentCity;

    @Override
    public void onCreate() {
        super.onCreate();
        // A crash is mailed before the process ends.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));
        // The chat kit, with the app's own message type and input extension.
        RongIM.init(this);
        RongIM.registerMessageType(CustomizeMessage.class);
        RongExtensionManager.getInstance().registerExtensionModule(new MyExtentsionModule());
    }
}
