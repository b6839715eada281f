// Stand-in for xUtils' HttpUtils (not served by any registry): only the download that
// HttpConnectService calls, done for real over HTTP with the callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with HttpURLConnection on its own thread and writes the body to the target file,
 * posting onStart, onLoading after each chunk, then onSuccess or onFailure on the main looper;
 * download returns nothing here, unlike xUtils, whose download gives back a handler for
 * cancelling.
 */
public class HttpUtils {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mTimeout = 15000;
    private int mSoTimeout = 15000;

    public HttpUtils configTimeout(int timeout) {
        mTimeout = timeout;
        return this;
    }

    public HttpUtils configSoTimeout(int timeout) {
        mSoTimeout = timeout;
        return this;
    }

    /** Downloads url into target; resuming and renaming are not done here. */
    public void download(final String url, final String target, boolean autoResume, boolean autoRename,
                         final RequestCallBack<File> callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = fetch(url, new File(target), callBack);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<File>(file));
                        }
                    });
                } catch (final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e instanceof HttpException ? (HttpException) e : new HttpException(e), e.getMessage());
                        }
                    });
                }
            }
        }, "xutils-download").start();
    }

    private File fetch(String url, File file, final RequestCallBack<File> callBack) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(mTimeout);
        connection.setReadTimeout(mSoTimeout);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            final long total = connection.getContentLengthLong();
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new HttpException("Cannot create " + dir);
            }
            byte[] buffer = new byte[8192];
            long current = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    final long done = current;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onLoading(total, done, false);
                        }
                    });
                }
            }
            return file;
        } finally {
            connection.disconnect();
        }
    }
}
