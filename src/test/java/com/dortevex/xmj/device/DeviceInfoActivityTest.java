/*
 * Tests a connected holder's information screen from start to finish. The screen shows the model
 * and firmware version and marks a newer firmware from the server. It renames the holder through
 * ChangeXMJNickNameActivity, then downloads the new firmware and writes it over Bluetooth. The
 * holder is put in range with a battery level, connected from the holder list, and its info screen
 * is opened from its row. The update runs through a chain of alert dialogs, each awaited by its
 * title with dialogOf and confirmed with button.
 */
package com.dortevex.xmj.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dortevex.xmj.R;
import com.dortevex.xmj.investorxmj.ChangeXMJNickNameActivity;
import com.dortevex.xmj.phoneholder.HolderTestBase;
import com.dortevex.xmj.phoneholder.PhoneHolderListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A holder's information, renaming it (its investor), and a firmware update over Bluetooth. */
public class DeviceInfoActivityTest extends HolderTestBase {

    @Test
    public void updatesTheFirmwareTheServerOffersToItsEnd() throws Exception {
        inRange("A4C138000121", "m4s").setBattery(88);
        // The firmware folder is created first so the download has a place to be written.
        new File(DeviceInfoActivity.BLUETOOTH_BIN).mkdirs();
        PhoneHolderListActivity list = openList("13800000002", 7);
        connect(list, "X0000021");
        row(list, "X0000021").findViewById(R.id.infoRelativeLayout).performClick();
        final DeviceInfoActivity info = openNext(list);
        // The model given as "m4s" is shown in upper case.
        assertEquals("M4S", ((TextView) info.findViewById(R.id.modelTextView)).getText().toString());
        assertEquals("1.1", ((TextView) info.findViewById(R.id.versionTextView)).getText().toString());
        // The new-version marker appears only after the server answers, so the test waits for it.
        assertNotNull(await(() -> info.findViewById(R.id.newImageView).getVisibility() == View.VISIBLE));

        info.findViewById(R.id.nameRelativeLayout).performClick();
        ChangeXMJNickNameActivity rename = openNext(info);
        ((EditText) rename.findViewById(R.id.nameEditTextView)).setText("Desk holder");
        rename.findViewById(R.id.changeButton).performClick();
        assertNotNull(await(rename::isFinishing));
        // Back on the info screen, which asks the server for the name again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(info);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(info);
        assertNotNull(await(() -> "Desk holder".equals(((TextView) info.findViewById(R.id.nameTextView)).getText().toString())));

        info.findViewById(R.id.versionRelativeLayout).performClick();
        // The first dialog's positive button starts the update, which leads to the dialog titled
        // "更新固件".
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        // What the screen knew when it went wrong: a run on a busy machine once timed out here.
        assertTrue("online " + ReflectionHelpers.getField(info, "mIsOnline") + ", battery "
                + ReflectionHelpers.getField(info, "mCurrentBattery") + ", latest dialog "
                + shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle(), awaitLonger(() -> dialogOf("更新固件")));
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        // awaitTicking waits for the "固件更新" dialog, whose message then reports the update
        // finished.
        assertTrue(awaitTicking(() -> dialogOf("固件更新")));
        assertEquals("固件更新完成", String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()));
        // The downloaded image is stored under BLUETOOTH_BIN at xiaomojia/1.2.bin, the version
        // offered over the installed 1.1.
        assertTrue(new File(DeviceInfoActivity.BLUETOOTH_BIN + "xiaomojia/1.2.bin").length() > 0);
    }

    private static View button(int which) {
        // The cast fails if the latest dialog is not an AlertDialog.
        return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which);
    }

    /** Whether the latest dialog has the title. */
    private static boolean dialogOf(String title) {
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        // The instanceof check makes a null or non-alert dialog give false, and String.valueOf
        // turns a null title into "null", so the comparison never throws.
        return dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
    }
}
