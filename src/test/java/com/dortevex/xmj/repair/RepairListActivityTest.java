/*
 * Exercises the warehouse in/out log screen as a factory user. Every scan goes through scanAt: it
 * taps the in or out button, feeds the code to the scanner, then waits for the screen's work to
 * settle. The selector buttons switch the list between holder rows and box rows. The top-right
 * menu exports the cached log to a spreadsheet under external storage, or clears it.
 */
package com.dortevex.xmj.repair;

import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.factoryout.FactoryTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The warehouse log: holders and boxes scanned in and out, searched, deleted, exported and cleared. */
public class RepairListActivityTest extends FactoryTestBase {

    private RepairListActivity openLog() throws Exception {
        // Storage is granted before the screen opens, since the export writes to external storage.
        grantStorage();
        signInAs("13800000006");
        return openTile("出入库", RepairListActivity.class);
    }

    private static void scanAt(RepairListActivity log, int button, String code) throws Exception {
        log.findViewById(button).performClick();
        scan(log, code);
        // Waiting here puts each scan's result in the list before the next tap or assertion reads
        // it.
        awaitQuiet();
    }

    private static ListView rows(RepairListActivity log) {
        return log.findViewById(R.id.repairListView);
    }

    @Test
    public void holdersAndBoxesGoInAndOutAndTheLogIsSearchedDeletedExportedAndCleared() throws Exception {
        RepairListActivity log = openLog();
        log.findViewById(R.id.selectorXMJRelativeLayout).performClick();
        scanAt(log, R.id.addRelativeLayout, "https://qr.example/xmj/x0000011");
        scanAt(log, R.id.addRelativeLayout, "https://qr.example/xmj/X0000012");
        // The out scan is uppercase while the first in scan was lowercase, yet it marks that same
        // row, shown on the detail screen as X0000011. The out updates the row instead of adding
        // one, which leaves two rows.
        scanAt(log, R.id.outRelativeLayout, "https://qr.example/xmj/X0000011");
        assertEquals(2, rows(log).getAdapter().getCount());
        shadowOf(rows(log)).performItemClick(0);
        RepairXMJDetailsActivity holder = next(log, RepairXMJDetailsActivity.class);
        assertEquals("X0000011", text(holder, R.id.snTextView));
        assertEquals("是", text(holder, R.id.isOutTextView));
        assertEquals("13800000006", text(holder, R.id.outUserTextView));

        pack("B0001", "X0000013");
        log.findViewById(R.id.selectorBoxRelativeLayout).performClick();
        // A box code has the form box/SN. The export later shows BOXSN01 in the SN column and
        // B0001 in the next one.
        scanAt(log, R.id.addRelativeLayout, "B0001/BOXSN01");
        shadowOf(rows(log)).performItemClick(0);
        RepairBoxDetailsActivity box = next(log, RepairBoxDetailsActivity.class);
        awaitQuiet();
        assertFalse("the loading dialog closes", ShadowDialog.getLatestDialog().isShowing());
        ListView packed = box.findViewById(R.id.listView);
        // The packed list shows the holder that was given to pack for this box.
        assertEquals("X0000013", text(packed.getAdapter().getView(0, null, packed), R.id.snTextView));

        log.findViewById(R.id.selectorXMJRelativeLayout).performClick();
        ((EditText) log.findViewById(R.id.snEditText)).setText("X0000012");
        log.findViewById(R.id.searchIconRelativeLayout).performClick();
        assertEquals(1, rows(log).getAdapter().getCount());
        // The long-click listener is called directly with a null view and id 0, so only position 0
        // identifies the row.
        rows(log).getOnItemLongClickListener().onItemLongClick(rows(log), null, 0, 0);
        confirm("是否删除X0000012");
        // The search filter is still applied, so the list is empty. X0000011 and the box remain,
        // as the export shows.
        assertEquals(0, rows(log).getAdapter().getCount());

        log.findViewById(R.id.rightRelativeLayout).performClick();
        menu("导出表格");
        confirm("是否倒出出入库缓存数据");
        File dir = new File(Environment.getExternalStorageDirectory(), "XMJ");
        // Waits for the first file to appear in the XMJ directory, then for the toast that names
        // its path.
        File[] sheets = await(() -> dir.listFiles() != null && dir.listFiles().length > 0 ? dir.listFiles() : null);
        assertNotNull(await(() -> toasted("导出成功：" + sheets[0].getPath())));
        Workbook book = Workbook.getWorkbook(sheets[0]);
        Sheet sheet = book.getSheet(0);
        assertEquals("a title row and the two rows left", 3, sheet.getRows());
        assertEquals("SN", sheet.getCell(0, 0).getContents());
        assertEquals("投资城市", sheet.getCell(10, 0).getContents());
        // Expected cells for the two data rows; a null skips that column for both rows. Column 8
        // follows the out state: the holder went out and the box did not.
        String[] holderRow = {"X0000011", "null", null, null, "13800000006", "13800000006", "小魔夹", "0", "是", "暂无", "长沙"};
        String[] boxRow = {"BOXSN01", "B0001", null, "暂无", "13800000006", "暂无", "包装箱", "1", "否", "暂无", "长沙"};
        for (int col = 0; col < 11; col++) {
            if (holderRow[col] != null) {
                assertEquals("column " + col, holderRow[col], sheet.getCell(col, 1).getContents());
                assertEquals("column " + col, boxRow[col], sheet.getCell(col, 2).getContents());
            }
        }
        book.close();

        log.findViewById(R.id.rightRelativeLayout).performClick();
        menu("清除缓存");
        confirm("是否清除出入库缓存");
        log.findViewById(R.id.selectorBoxRelativeLayout).performClick();
        // Switching to box mode reloads the list, which held the box before and now has no rows.
        assertEquals(0, rows(log).getAdapter().getCount());
    }

    @Test
    public void anEmptySearchShowsAllRowsAgain() throws Exception {
        RepairListActivity log = openLog();
        log.findViewById(R.id.selectorXMJRelativeLayout).performClick();
        scanAt(log, R.id.addRelativeLayout, "https://qr.example/xmj/X0000011");
        scanAt(log, R.id.addRelativeLayout, "https://qr.example/xmj/X0000012");
        ((EditText) log.findViewById(R.id.snEditText)).setText("X0000012");
        log.findViewById(R.id.searchIconRelativeLayout).performClick();
        assertEquals(1, rows(log).getAdapter().getCount());
        ((EditText) log.findViewById(R.id.snEditText)).setText("");
        log.findViewById(R.id.searchIconRelativeLayout).performClick();
        // An empty search text clears the filter rather than matching nothing.
        assertEquals(2, rows(log).getAdapter().getCount());
    }

    @Test
    public void aHolderGoesOutOnlyAfterComingInAndNotWhilePrivate() throws Exception {
        RepairListActivity log = openLog();
        log.findViewById(R.id.selectorXMJRelativeLayout).performClick();
        scanAt(log, R.id.outRelativeLayout, "https://qr.example/xmj/X0000012");
        // An out scan for a holder never scanned in is refused with a dialog.
        confirm("请先入库小魔夹");
        scanAt(log, R.id.addRelativeLayout, "https://qr.example/xmj/X0000014");
        scanAt(log, R.id.outRelativeLayout, "https://qr.example/xmj/X0000014");
        confirm("X0000014私有化小魔夹，未绑定投资人");
        shadowOf(rows(log)).performItemClick(0);
        // The refused out leaves the private holder's row not out.
        assertEquals("否", text(next(log, RepairXMJDetailsActivity.class), R.id.isOutTextView));
    }
}
