package com.dortevex.xmj.util;

import android.content.Context;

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
 * Excel (.xls) sheets through jxl: a new file with its title row, then the rows appended below it.
 */
public class ExcelUtil {

    /** Makes the file with one sheet whose first row holds the titles. */
    public static void initExcel(String path, String[] titles, String sheetName) {
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(new File(path));
            WritableSheet sheet = workbook.createSheet(sheetName, 0);
            for (int i = 0; i < titles.length; i++) {
                sheet.addCell(new Label(i, 0, titles[i]));
            }
            workbook.write();
            workbook.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Appends one row per boxed device: SN, MAC, box SN, box number, boxed by, boxed at. */
    public static void writeObjListToExcel(List<FactoryDevice> devices, String path, Context context) {
        List<String[]> rows = new ArrayList<>();
        for (FactoryDevice device : devices) {
            rows.add(new String[]{device.getSn(), device.getJid(), device.getOutSN(), device.getOutNum(),
                    device.getOutName(), device.getOutTime()});
        }
        writeRows(rows, path);
    }

    /** Appends one row per cabinet shipped: SN, shipped by, shipped at. */
    public static void writeCabinetObjListToExcel(List<JSONObject> items, String path, Context context) {
        List<String[]> rows = new ArrayList<>();
        for (JSONObject item : items) {
            rows.add(new String[]{item.optString("sn"), item.optString("user"), item.optString("time")});
        }
        writeRows(rows, path);
    }

    private static void writeRows(List<String[]> rows, String path) {
        try {
            Workbook book = Workbook.getWorkbook(new File(path));
            WritableWorkbook workbook = Workbook.createWorkbook(new File(path), book);
            WritableSheet sheet = workbook.getSheet(0);
            for (int row = 0; row < rows.size(); row++) {
                for (int column = 0; column < rows.get(row).length; column++) {
                    sheet.addCell(new Label(column, row + 1, rows.get(row)[column]));
                }
            }
            workbook.write();
            workbook.close();
            book.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
