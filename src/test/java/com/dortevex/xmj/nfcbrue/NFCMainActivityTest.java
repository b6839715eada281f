package com.dortevex.xmj.nfcbrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.phone.NfcTagStandIn;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.dortevex.xmj.phoneholder.HolderTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Burning an umbrella's NFC tag: the stand's code, the tag written and read back, the list of its blocks. */
@Config(shadows = {NfcTagStandIn.Link.class, NfcTagStandIn.Mifare.class, NfcTagStandIn.Formatable.class})
public class NFCMainActivityTest extends HolderTestBase {

    @Test
    public void burnsTheUmbrellasMacIntoItsTagAndReadsItBack() throws Exception {
        NFCMainActivity nfc = openNfc();
        nfc.findViewById(R.id.scanRelativeLayout).performClick();
        // The scanner is started for a result; receiveResult answers it as the scanner would, with
        // an umbrella URL.
        Intent scan = shadowOf(nfc).getNextStartedActivityForResult().intent;
        shadowOf(nfc).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "http://dortevex.com/umbrella/U0000001"));
        final TextView mac = nfc.findViewById(R.id.macEditText);
        // The MAC arrives after a server lookup, so the field is awaited rather than read at once.
        assertNotNull(await(() -> mac.getText().toString().equals("A4C138000201")));

        NfcTagStandIn tag = NfcTagStandIn.tag("04A1B2C3");
        // The tag's discovered intent goes to the shown screen's onNewIntent through its
        // controller.
        handTo(nfc, tag.discovered());
        assertEquals("04A1B2C3", ((TextView) nfc.findViewById(R.id.nfcIdTextView)).getText().toString());
        nfc.findViewById(R.id.recordButton).performClick();
        // A successful write is reported in a dialog, not a toast.
        assertEquals("烧录成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView)).getText().toString());
        // Block 17: 84, 84 ^ (length + 1), 84 ^ key, then the tag's id and the MAC, each byte ^ key, and the check byte.
        byte[] block = tag.block(17);
        assertEquals(84, block[0]);
        // 11 is the length plus one: 4 bytes of tag id plus 6 bytes of MAC make 10.
        assertEquals(84 ^ 11, block[1]);
        // XOR undoes itself, so 84 ^ block[2] recovers the key used for the rest of the block.
        byte key = (byte) (84 ^ block[2]);
        // Byte 3 is the first id byte, 0x04, masked with the key.
        assertEquals((byte) (0x04 ^ key), block[3]);
        // Id bytes sit at 3 to 6 and the MAC's six bytes at 7 to 12, so byte 12 is the MAC's last
        // byte, 0x01.
        assertEquals((byte) (0x01 ^ key), block[12]);

        // Handing the same tag again makes the screen read block 17 and fill the MAC field from
        // it.
        handTo(nfc, tag.discovered());
        assertEquals("the tag read back names the umbrella", "A4C138000201", mac.getText().toString());
        nfc.findViewById(R.id.dataButton).performClick();
        NFCDataListActivity blocks = openNext(nfc);
        ListView list = blocks.findViewById(R.id.listview);
        // 16 sectors times (1 title row + 4 blocks) gives 80 rows.
        assertEquals("16 sectors of a title and 4 blocks", 80, list.getAdapter().getCount());
    }

    @Test
    public void theTagIsWrittenOnlyOnceACodeIsScannedAndUnknownCodesAreRefused() throws Exception {
        NFCMainActivity nfc = openNfc();
        handTo(nfc, NfcTagStandIn.tag("04A1B2C4").discovered());
        nfc.findViewById(R.id.recordButton).performClick();
        // No QR code has been scanned yet, so the tag is not written.
        assertEquals("请先扫描一个二维码", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        nfc.findViewById(R.id.scanRelativeLayout).performClick();
        Intent scan = shadowOf(nfc).getNextStartedActivityForResult().intent;
        // A holder URL, not an umbrella one, and the screen refuses it.
        shadowOf(nfc).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "http://dortevex.com/holder/X9999999"));
        assertTrue(await(() -> "不是雨伞二维码".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void onAPhoneWithoutNfcTheStartButtonOnlySaysSo() throws Exception {
        NFCMainActivity nfc = openNfc();
        // NFC hardware is switched off after openNfc, then the screen is built again with its
        // intent, so its start-up finds no NFC.
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(false);
        nfc = org.robolectric.Robolectric.buildActivity(NFCMainActivity.class, nfc.getIntent()).setup().get();
        assertEquals("设备不支持NFC！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        nfc.findViewById(R.id.startButton).performClick();
        // Without NFC the start button leaves the screen open.
        assertTrue(!nfc.isFinishing());
    }

    /** The tester's NFC tile, on a phone with NFC on. */
    private NFCMainActivity openNfc() throws Exception {
        // Both the system feature and an enabled adapter are set before the screen is built, so
        // its start-up sees a phone with NFC on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        signIn("13800000005");
        InvestorMoreActivity more = open(new Intent(RuntimeEnvironment.getApplication(), InvestorMoreActivity.class));
        GridView grid = more.findViewById(R.id.gridView);
        // Taps each grid item whose view holds the text "NFC".
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (withText(grid.getAdapter().getView(i, null, grid), "NFC") != null) {
                shadowOf(grid).performItemClick(i);
            }
        }
        Intent tile = shadowOf(more).getNextStartedActivity();
        // The tile's intent is made explicit because open loads the screen's class from the
        // intent's component name.
        return open(new Intent(tile).setClassName(more, more.getPackageManager().resolveActivity(tile, 0).activityInfo.name));
    }
}
