/*
 * Tests the tester's cabinet shipment screen and the screen that switches a cabinet's repairman.
 * Both are opened directly and given a scanned QR URL that ends in the SN. The main test runs the
 * whole chain: the scan fills the SN and MAC, the repairman is switched, the cabinet is made
 * public and shipped out, and the local history is read, searched and exported as an Excel sheet
 * that jxl reads back. State carries across screens, so a second scan of the same cabinet shows
 * the public flag already set. Shipment toasts and finishes come after a delay, which is why those
 * steps idle the main looper for a second.
 */
package com.dortevex.xmj.cabinet;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.factoryout.FactoryTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tester's cabinet out of the factory, from the holder list's tester menu, and its local history. */
public class CabinetOutFactoryActivityTest extends FactoryTestBase {

    /** Opens the screen as the tester menu does and scans the cabinet. */
    private <T extends Activity> T scanned(Class<T> screen, String sn) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        activity.findViewById(R.id.scanRelativeLayout).performClick();
        // The /xg/ path marks a cabinet code; the holder test below scans a /x/ path, which the
        // screen refuses.
        scan(activity, "https://qr.example/xg/" + sn);
        // Waits for the lookup the scan starts, so the fields read next are filled.
        awaitQuiet();
        return activity;
    }

    @Test
    public void aCabinetGetsItsRepairmanGoesPublicLeavesAndIsLoggedSearchedAndExported() throws Exception {
        // Storage access is granted first because the export writes into external storage.
        grantStorage();
        signInAs("13800000005");
        CabinetOutFactoryActivity screen = scanned(CabinetOutFactoryActivity.class, "XG00001");
        assertEquals("XG00001", text(screen, R.id.snEditText));
        assertEquals("XGA4C138000009", text(screen, R.id.macEditText));
        // A cabinet starts out not public.
        assertFalse(((CheckBox) screen.findViewById(R.id.releaseCheckBox)).isChecked());

        ((EditText) screen.findViewById(R.id.phoneEditText)).setText("13800000008");
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Repairman");
        screen.findViewById(R.id.switchButton).performClick();
        // The toast "切换成功" reports that the switch succeeded.
        assertTrue(toasted("切换成功"));
        // A switch clears the scan.
        screen.findViewById(R.id.scanRelativeLayout).performClick();
        scan(screen, "https://qr.example/xg/XG00001");
        awaitQuiet();
        // Ticking the box makes the cabinet public straight away, and shows the same success toast
        // the add screen uses.
        screen.findViewById(R.id.releaseCheckBox).performClick();
        assertTrue(toasted(screen.getString(R.string.field_add_success)));
        screen.findViewById(R.id.outButton).performClick();
        awaitQuiet();
        // The success toast and the finish come after a delay, so the main looper is run one
        // second ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(toasted("出厂成功"));
        assertTrue(screen.isFinishing());

        screen = scanned(CabinetOutFactoryActivity.class, "XG00001");
        // Scanning the cabinet again shows the public flag the server kept.
        assertTrue("public now", ((CheckBox) screen.findViewById(R.id.releaseCheckBox)).isChecked());
        screen.findViewById(R.id.rightRelativeLayout).performClick();
        CabinetOutFactoryHistoryActivity history = next(screen, CabinetOutFactoryHistoryActivity.class);
        ListView rows = history.findViewById(R.id.boxListView);
        // The history holds the one shipment just made.
        assertEquals(1, rows.getAdapter().getCount());
        ((EditText) history.findViewById(R.id.snEditText)).setText("XG00002");
        history.findViewById(R.id.searchIconRelativeLayout).performClick();
        // A search with no matching SN empties the adapter, and a matching one brings the row back
        // with the tester's phone.
        assertEquals(0, rows.getAdapter().getCount());
        ((EditText) history.findViewById(R.id.snEditText)).setText("XG00001");
        history.findViewById(R.id.searchIconRelativeLayout).performClick();
        assertEquals("13800000005", text(rows.getAdapter().getView(0, null, rows), R.id.phoneTextView));

        history.findViewById(R.id.rightRelativeLayout).performClick();
        // Export is picked from the right-hand menu and confirmed in a dialog before any file is
        // written.
        menu("导出表格");
        confirm("是否导出小魔柜出厂数据");
        File dir = new File(Environment.getExternalStorageDirectory(), "XMJ");
        // await polls until the XMJ folder holds a file and then returns the listing. sheets is
        // used inside the lambdas below, which needs it to be effectively final.
        File[] sheets = await(() -> dir.listFiles() != null && dir.listFiles().length > 0 ? dir.listFiles() : null);
        // The success toast names the path of the written file.
        assertNotNull(await(() -> toasted("导出成功：" + sheets[0].getPath())));
        Workbook book = Workbook.getWorkbook(sheets[0]);
        Sheet sheet = book.getSheet(0);
        // The sheet has two rows: a header and the one shipment. jxl's getCell takes the column
        // first and then the row, so cell (1,0) is the second header, "出厂人", and row 1 holds the
        // SN and then the phone.
        assertEquals(2, sheet.getRows());
        assertEquals("出厂人", sheet.getCell(1, 0).getContents());
        assertEquals("XG00001", sheet.getCell(0, 1).getContents());
        assertEquals("13800000005", sheet.getCell(1, 1).getContents());
        book.close();
    }

    @Test
    public void aHolderScannedAfterTheCabinetLeavesTheCabinetToShip() throws Exception {
        signInAs("13800000005");
        CabinetOutFactoryActivity screen = scanned(CabinetOutFactoryActivity.class, "XG00001");
        screen.findViewById(R.id.scanRelativeLayout).performClick();
        // A holder's /x/ code is refused with a toast asking for a cabinet code. The cabinet
        // scanned before stays selected, so shipping still succeeds.
        scan(screen, "https://qr.example/x/X0000021");
        assertTrue(toasted("不是小魔柜设备，请扫描小魔柜设备二维码"));
        screen.findViewById(R.id.outButton).performClick();
        awaitQuiet();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(toasted("出厂成功"));
    }

    @Test
    public void theSwitchScreenTurnsACabinetPublicAndRefusesAnUnknownRepairman() throws Exception {
        signInAs("13800000005");
        CabinetSwitchUserActivity screen = scanned(CabinetSwitchUserActivity.class, "C0000002");
        screen.findViewById(R.id.releaseCheckBox).performClick();
        // On the switch screen the public box takes effect by itself, before and apart from the
        // repairman switch.
        assertTrue(toasted(screen.getString(R.string.field_add_success)));
        ((EditText) screen.findViewById(R.id.phoneEditText)).setText("13811112222");
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Nobody");
        screen.findViewById(R.id.switchButton).performClick();
        // A phone number with no repairman account is refused with a toast saying that account
        // does not exist.
        assertTrue(toasted("维修员账号不存在"));

        screen = scanned(CabinetSwitchUserActivity.class, "C0000002");
        // The refused switch leaves the public flag that was set earlier.
        assertTrue(((CheckBox) screen.findViewById(R.id.releaseCheckBox)).isChecked());
    }
}
