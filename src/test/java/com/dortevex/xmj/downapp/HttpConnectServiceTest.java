/*
 * Tests the app's APK download against the local test server under Robolectric. runDownload starts
 * HttpConnectService.connectDownLoad from an AboutActivity and then steps the main looper one task
 * at a time. After each task it reads the texts of the progress notification and checks that its
 * bar agrees with them. The first test follows a good download to the installer intent and
 * compares the served bytes with target/xmj.ap_. The second follows a missing file to the failure
 * text. The third skips the download and sends DOWNLOAD_COMPLETE to the registered
 * DownloadCompleteReceiver for a DownloadManager entry.
 */
package com.dortevex.xmj.downapp;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.ServerTestBase;
import com.dortevex.xmj.setting.AboutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HttpConnectServiceTest extends ServerTestBase {

    /**
     * MIME type the installer intent must carry; the platform's package installer opens files of
     * this type.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        // Both fields are set again before each test, so no state carries over between tests
        // through them.
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** FileProvider keeps the storage roots of the first use; each test has storage of its own. */
    @After
    public void forgetStorageRoots() throws Exception {
        // The field is private and static, so it is read by reflection and get(null) reaches it
        // without an instance. Without clearing it, the storage directory set by the third test
        // would not change the roots that content URIs resolve against.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Runs the download's callbacks one by one until the app starts the installer or the
     * notification says the download failed; returns the notification's texts along the way.
     */
    private List<String> runDownload(String url) throws Exception {
        // Started from a screen.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The loop below runs whatever the download posts to the main looper; nothing here waits
        // for the download by any other means.
        new HttpConnectService().connectDownLoad(screen, mApp.getPackageName(), url);
        // A shadow of the main looper lets the test run posted tasks by hand instead of having
        // them run on their own.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> texts = new ArrayList<>();
        // The loop stops after 2000 rounds, once any activity has been started, or once the
        // failure text is recorded. peekNextStartedActivity leaves the intent queued, so the tests
        // can still take it with getNextStartedActivity. Idle rounds count toward the 2000 as
        // well, so the wait while idling is bounded at about 2000 × 10 ms, or 20 s.
        for (int i = 0; i < 2000 && shadowOf(mApp).peekNextStartedActivity() == null
                && !texts.contains("下载失败"); i++) {
            // An idle looper means the background side has posted nothing yet, so the loop sleeps
            // briefly rather than spinning.
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            // Running exactly one task at a time lets every intermediate notification state be
            // seen, not only the last one.
            looper.runOneTask();
            // Notification id 0 is where both tests find the download's progress notification.
            Notification shown = shadowOf(mNotifications).getNotification(0);
            if (shown != null) {
                // contentView is a RemoteViews, so it must be inflated with apply before its
                // TextView and ProgressBar can be read.
                View view = shown.contentView.apply(mApp, null);
                String text = ((TextView) view.findViewById(R.id.tv_progress)).getText().toString();
                // Only a text that differs from the previous entry is recorded. For example, the
                // updates 0%, 0%, 5% give the list [0%, 5%].
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text)) {
                    texts.add(text);
                }
                // A text such as "42%" must come with the bar at 42. Any other text, such as the
                // empty starting text or the failure text, expects the bar at 0.
                assertEquals(text.endsWith("%") ? Integer.parseInt(text.replace("%", "")) : 0,
                        ((ProgressBar) view.findViewById(R.id.progressbar)).getProgress());
            }
        }
        return texts;
    }

    @Test
    public void downloadsTheApkShowingItsProgressAndHandsItToTheInstaller() throws Exception {
        // The port comes from the server that ServerTestBase runs.
        List<String> texts = runDownload("http://127.0.0.1:" + mServer.port() + "/download/xmj.apk");

        // More than two texts proves that progress was shown in between the start and the end; on
        // failure, the message prints the whole list.
        assertTrue(texts.toString(), texts.size() > 2);
        assertEquals("100%", texts.get(texts.size() - 1));
        // The progress notification is gone once the download has succeeded.
        assertNull(shadowOf(mNotifications).getNotification(0));
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        assertEquals("content", install.getData().getScheme());
        // Only this bit is compared, because the intent may carry other flags; starting an
        // activity from a context that is not an Activity needs NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The provider serves the file under this name, which is the last segment of the content
        // URI.
        assertEquals("小魔夹.apk", install.getData().getLastPathSegment());
        // Reading through the content resolver proves that the URI resolves to a file holding
        // exactly the downloaded bytes.
        assertArrayEquals(Files.readAllBytes(new File("target/xmj.ap_").toPath()),
                mApp.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void aFailedDownloadSaysSoInItsNotification() throws Exception {
        // This path is expected to fail on the server, so the loop ends on the failure text
        // instead of on an installer start.
        List<String> texts = runDownload("http://127.0.0.1:" + mServer.port() + "/download/none.apk");

        // Exactly two distinct texts are shown: the empty one from the start and then the failure
        // text, with no percentage in between.
        assertEquals("[, 下载失败]", texts.toString());
        // On failure, the notification stays up so that the failure text remains visible.
        assertNotNull(shadowOf(mNotifications).getNotification(0));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void theCompletedDownloadIsHandedToTheInstaller() throws Exception {
        // On a phone the app's working directory is "/", which the receiver's "." + path relies
        // on; here it is the project's, so the phone's storage lies under it and the download
        // manager names the file from there.
        File storage = new File("target/download-sd").getAbsoluteFile();
        // Environment's external storage now points under target, so the FileProvider root named
        // "sd" resolves there.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        File apk = new File(storage, "apk/update.apk");
        apk.getParentFile().mkdirs();
        // The receiver is handed this three-byte file; its contents play no part in the
        // assertions.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        DownloadManager manager = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow download manager only records the entry and downloads nothing. Its
        // destination path /target/download-sd/apk/update.apk, read from the working directory, is
        // the file written above.
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/xmj.apk"))
                .setDestinationUri(Uri.parse("file:///target/download-sd/apk/update.apk")));
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // This confirms that the manifest registers DownloadCompleteReceiver for this action, so
        // the broadcast reaches it first.
        assertTrue(shadowOf(mApp).getReceiversForIntent(complete).get(0) instanceof DownloadCompleteReceiver);

        mApp.sendBroadcast(complete);
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        // The URI is built from the provider's authority and the "sd" root, followed by the path
        // below the storage directory.
        assertEquals("content://com.dortevex.xmj.FileProvider/sd/apk/update.apk", install.getData().toString());
    }
}
