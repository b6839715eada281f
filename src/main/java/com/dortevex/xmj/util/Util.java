package com.dortevex.xmj.util;

import android.os.Environment;

import java.io.File;

/**
 * Checks of what the user types, and the app's place in storage.
 */
public class Util {

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean validationPhoneNumber(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    /** A password of 6 to 16 characters. */
    public static boolean validationPassword(String password) {
        return password != null && password.length() >= 6 && password.length() <= 16;
    }

    /** Whether the text holds a Chinese character. */
    public static boolean isChinse(String text) {
        return text != null && text.matches(".*[\\u4e00-\\u9fa5].*");
    }

    /** The external storage directory where the app keeps its pictures and downloads. */
    public static File getSDPath() {
        return Environment.getExternalStorageDirectory();
    }
}
