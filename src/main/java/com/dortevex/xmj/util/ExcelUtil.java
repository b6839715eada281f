/*
 * Exports lists to .xls in two steps on the same path. First, initExcel creates or replaces the
 * workbook with one sheet whose row 0 holds the column titles. Then a write method reopens that
 * file and fills one row per JSON object, with columns ordered by a key array, writes it back and
 * posts a result toast. A write called before initExcel cannot open the file and shows the failure
 * toast.
 */
package com.dortevex.xmj.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dortevex.xmj.factory.FactoryDevice;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Writes the .xls sheets of the warehouse log, the boxed holders and the cabinet out-of-factory log with jxl: initExcel
 * makes the file with its title row, the write methods add one row per item under it. Callers run
 * them on a background thread.
 */
public class ExcelUtil {

    /**
     * Key order is column order, so each array must line up with the colName array the caller
     * passed to initExcel.
     */
    private static final String[] REPAIR_KEYS = {"sn", "boxId", "inTime", "outTime", "inUser", "outUser",
            "type", "xmjNum", "isOut", "name", "city"};
    private static final String[] CABINET_KEYS = {"sn", "user", "time"};
    private static final String[] DEVICE_KEYS = {"sn", "mac", "boxsn", "boxnum", "user", "time"};

    public static void initExcel(String fileName, String[] colName, String sheetName) {
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(new File(fileName));
            WritableSheet sheet = workbook.createSheet(sheetName, 0);
            for (int col = 0; col < colName.length; col++) {
                sheet.addCell(new Label(col, 0, colName[col]));
            }
            workbook.write();
            workbook.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeRepairObjListToExcel(List<JSONObject> objList, String fileName, Context c) {
        writeObjListToExcel(objList, REPAIR_KEYS, fileName, c);
    }

    /** One row per boxed holder: SN, MAC, box SN, box number, boxed by, boxed at. */
    public static void writeObjListToExcel(List<FactoryDevice> devices, String fileName, Context c) {
        List<JSONObject> rows = new ArrayList<>();
        for (FactoryDevice device : devices) {
            try {
                // The device's JID goes into the "mac" column. A device whose put throws is
                // skipped, so later devices move up a row.
                rows.add(new JSONObject().put("sn", device.getSn()).put("mac", device.getJid()).put("boxsn", device.getOutSN())
                        .put("boxnum", device.getOutNum()).put("user", device.getOutName()).put("time", device.getOutTime()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        writeObjListToExcel(rows, DEVICE_KEYS, fileName, c);
    }

    public static void writeCabinetObjListToExcel(List<JSONObject> objList, String fileName, Context c) {
        writeObjListToExcel(objList, CABINET_KEYS, fileName, c);
    }

    private static void writeObjListToExcel(List<JSONObject> objList, String[] keys, String fileName, final Context c) {
        boolean written = false;
        try {
            File file = new File(fileName);
            Workbook book = Workbook.getWorkbook(file);
            // jxl edits by copying: the read workbook is copied into a writable one aimed at the
            // same file, and both are closed after writing.
            WritableWorkbook workbook = Workbook.createWorkbook(file, book);
            WritableSheet sheet = workbook.getSheet(0);
            for (int row = 0; row < objList.size(); row++) {
                for (int col = 0; col < keys.length; col++) {
                    // Using row + 1 keeps row 0 for the titles, so the third item lands in sheet
                    // row 3. Rows already in the sheet are overwritten, not appended after, and a
                    // missing key becomes an empty cell through optString.
                    sheet.addCell(new Label(col, row + 1, objList.get(row).optString(keys[col])));
                }
            }
            workbook.write();
            workbook.close();
            book.close();
            written = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String msg = written ? "导出成功：" + fileName : "导出失败";
        // A Toast needs a looper thread, and the writers run in the background, so the message is
        // posted to the main looper using the application context.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(c.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
