package com.dortevex.xmj.phoneholder;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ble.ble.DeviceStandIn;
import com.dortevex.phone.ContactsStandIn;
import com.dortevex.xmj.R;
import com.dortevex.xmj.widget.ActionSheet;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A holder's settings (sent over Bluetooth, or kept on the phone) and its emergency contacts. */
public class PhoneHolderSettingActivityTest extends HolderTestBase {

    @Test
    public void togglesGoToTheHolderAndTheMapChoiceIsKept() throws Exception {
        DeviceStandIn holder = inRange("A4C138000101", "m4s2");
        PhoneHolderListActivity list = openList("13800000002", 7);
        connect(list, "X0000001");
        PhoneHolderSettingActivity setting = openSetting(list);
        final CheckBox voice = setting.findViewById(R.id.voiceCheckBox);
        voice.performClick();
        assertNotNull(await(() -> "true".equals(holder.state("yyenable"))));
        assertTrue(voice.isChecked());

        setting.findViewById(R.id.modeRelativeLayout).performClick();
        tapSheetItem("模式三");
        assertNotNull(await(() -> "11".equals(holder.state("mode"))));
        assertNotNull(await(() -> ((TextView) setting.findViewById(R.id.modeTextView)).getText().toString().equals("模式三")));

        setting.findViewById(R.id.mapRelativeLayout).performClick();
        tapSheetItem("百度地图");
        assertEquals("百度地图", ((TextView) setting.findViewById(R.id.mapTextView)).getText().toString());
        assertEquals("the choice shows again on the next visit", "百度地图",
                ((TextView) openSetting(list).findViewById(R.id.mapTextView)).getText().toString());
        assertEquals("nothing is sent for the map", null, holder.state("map"));
    }

    @Test
    public void anOfflineHolderTakesNoSetting() throws Exception {
        PhoneHolderListActivity list = openList("13800000002", 7);
        // The settings screen is opened without connect. Voice changes are refused with the
        // offline toast, while the ringtone choice still takes effect.
        PhoneHolderSettingActivity setting = openSetting(list);
        setting.findViewById(R.id.voiceCheckBox).performClick();
        assertEquals("设备不在线", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.musicRelativeLayout).performClick();
        tapSheetItem("铃声三");
        assertEquals("kept on the phone", "铃声三", ((TextView) setting.findViewById(R.id.musicTextView)).getText().toString());
    }

    @Test
    public void addsAContactPickedFromThePhoneListsAndDeletesIt() throws Exception {
        PhoneHolderListActivity list = openList("13800000002", 7);
        PhoneHolderSettingActivity setting = openSetting(list);
        setting.findViewById(R.id.sosRelativeLayout).performClick();
        final PhoneHolderSOSActivity sos = openNext(setting);
        sos.findViewById(R.id.addRelativeLayout).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // Pressing OK with the number field empty must be refused before any contact is saved.
        add.findViewById(R.id.okRelativeLayout).performClick();
        assertEquals("an empty number is refused", "请输入紧急联系人号码", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        android.net.Uri mum = ContactsStandIn.add("Mum", "13900000001");
        add.findViewById(R.id.contactsRelativeLayout).performClick();
        Intent pick = shadowOf(sos).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(sos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(mum));
        // The number read from that Uri must fill the mobile field.
        assertEquals("13900000001", ((EditText) add.findViewById(R.id.contactMobileEditText)).getText().toString());
        add.findViewById(R.id.okRelativeLayout).performClick();
        assertNotNull(await(() -> contacts(sos).getCount() == 1));
        // getView with a null convertView builds a new row from the app's adapter, so its name
        // field can be read without laying out the list.
        View row = contacts(sos).getView(0, null, (ViewGroup) sos.findViewById(R.id.listview));
        assertEquals("Mum", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());

        row.findViewById(R.id.deleteRelativeLayout).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(await(() -> contacts(sos).getCount() == 0));
    }

    private PhoneHolderSettingActivity openSetting(PhoneHolderListActivity list) throws Exception {
        row(list, "X0000001").findViewById(R.id.settingRelativeLayout).performClick();
        return openNext(list);
    }

    private static ListAdapter contacts(PhoneHolderSOSActivity sos) {
        // The PullToRefreshListView's inner ListView holds a HeaderViewListAdapter.
        // getWrappedAdapter returns the app's own adapter, whose count leaves out header and
        // footer rows.
        return ((HeaderViewListAdapter) ((PullToRefreshListView) sos.findViewById(R.id.listview)).getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    /** Taps the item of the action sheet on show. */
    private static void tapSheetItem(String text) {
        ActionSheet sheet = (ActionSheet) ShadowDialog.getLatestDialog();
        withText(sheet.getWindow().getDecorView(), text).performClick();
    }
}
