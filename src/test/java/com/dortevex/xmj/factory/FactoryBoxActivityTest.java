/*
 * Drives the packing-box screens through the FactoryTestBase helpers. openFirstOfTwoBoxes creates
 * two boxes through AddFactoryBoxActivity, the first from a scanned code and the second from typed
 * fields, and then opens the first one. pack scans a holder code into the open box and waits for
 * the work to settle. The tests cover adding and removing holders while the list's count follows,
 * searching on both screens, a holder being in one box at a time, and the full-box refusal. That
 * last case is reached by writing sixty rows straight into the content provider.
 */
package com.dortevex.xmj.factory;

import android.content.ContentValues;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.factoryout.FactoryTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Packing holders into boxes, from the box list the holder list's menu opens. */
public class FactoryBoxActivityTest extends FactoryTestBase {

    /**
     * The list screen's controller is kept so that tests can pause and resume it to reload its
     * boxes, and can still reach it after a box screen closes.
     */
    private ActivityController<FactoryBoxActivity> mBoxes;

    /** Adds the boxes B0001 (scanned) and B0002 (typed) and opens the first. */
    private FactoryBoxDeviceActivity openFirstOfTwoBoxes() throws Exception {
        // Every step below runs as the account signed in here.
        signInAs("13800000006");
        mBoxes = Robolectric.buildActivity(FactoryBoxActivity.class).setup();
        mBoxes.get().findViewById(R.id.addRelativeLayout).performClick();
        AddFactoryBoxActivity add = next(mBoxes.get(), AddFactoryBoxActivity.class);
        add.findViewById(R.id.scanRelativeLayout).performClick();
        // The scanned text carries the box name and its SN separated by a slash, and a successful
        // add closes the add screen.
        scan(add, "B0001/BOXSN01");
        assertTrue(add.isFinishing());
        mBoxes.get().findViewById(R.id.addRelativeLayout).performClick();
        add = next(mBoxes.get(), AddFactoryBoxActivity.class);
        ((EditText) add.findViewById(R.id.nameEditText)).setText("B0002");
        ((EditText) add.findViewById(R.id.macEditText)).setText("BOXSN02");
        add.findViewById(R.id.addButton).performClick();
        assertTrue(add.isFinishing());

        // Pausing and resuming makes the list reload, so both new boxes appear in it.
        mBoxes.pause().resume();
        GridView grid = mBoxes.get().findViewById(R.id.boxGridView);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("BOXSN01", text(grid.getAdapter().getView(0, null, grid), R.id.snTextView));
        shadowOf(grid).performItemClick(0);
        FactoryBoxDeviceActivity box = next(mBoxes.get(), FactoryBoxDeviceActivity.class);
        // The box screen loads its holders on its own, so the helper waits for that before
        // returning the screen.
        awaitQuiet();
        return box;
    }

    private static void pack(FactoryBoxDeviceActivity box, String sn) throws Exception {
        box.findViewById(R.id.addDeviceRelativeLayout).performClick();
        // Holder codes are URLs whose last path segment is the holder's SN.
        scan(box, "https://qr.example/xmj/" + sn);
        awaitQuiet();
    }

    @Test
    public void holdersArePackedByScanAndTakenOutAgain() throws Exception {
        FactoryBoxDeviceActivity box = openFirstOfTwoBoxes();
        pack(box, "X0000011");
        pack(box, "X0000012");
        assertTrue(toasted("添加成功"));
        // On the box screen, the id boxGridView belongs to a ListView of holders, not a GridView.
        ListView holders = box.findViewById(R.id.boxGridView);
        assertEquals(2, holders.getAdapter().getCount());
        assertEquals("X0000011", text(holders.getAdapter().getView(0, null, holders), R.id.snTextView));

        // Removing a holder is also done by scan and is confirmed by a dialog that names the SN.
        box.findViewById(R.id.deleteDeviceRelativeLayout).performClick();
        scan(box, "https://qr.example/xmj/X0000011");
        confirm("是否删除X0000011");
        awaitQuiet();
        assertEquals(1, holders.getAdapter().getCount());
        mBoxes.pause().resume();
        GridView grid = mBoxes.get().findViewById(R.id.boxGridView);
        // The count column of the box on the list drops to 1 after one of its two holders is
        // removed.
        assertEquals("1", text(grid.getAdapter().getView(0, null, grid), R.id.numTextView));
    }

    @Test
    public void searchShowsTheHolderAndTheBoxWhoseSnIsTyped() throws Exception {
        FactoryBoxDeviceActivity box = openFirstOfTwoBoxes();
        pack(box, "X0000011");
        pack(box, "X0000012");
        ((EditText) box.findViewById(R.id.searchEditText)).setText("X0000012");
        box.findViewById(R.id.searchIconRelativeLayout).performClick();
        ListView holders = box.findViewById(R.id.boxGridView);
        assertEquals(1, holders.getAdapter().getCount());
        assertEquals("X0000012", text(holders.getAdapter().getView(0, null, holders), R.id.snTextView));

        ((EditText) mBoxes.get().findViewById(R.id.searchEditText)).setText("BOXSN02");
        mBoxes.get().findViewById(R.id.searchIconRelativeLayout).performClick();
        GridView grid = mBoxes.get().findViewById(R.id.boxGridView);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("BOXSN02", text(grid.getAdapter().getView(0, null, grid), R.id.snTextView));
    }

    @Test
    public void aFullBoxTakesNoMoreAndAHolderIsInOneBoxAtATime() throws Exception {
        FactoryBoxDeviceActivity box = openFirstOfTwoBoxes();
        pack(box, "X0000011");
        // Closing the first box screen leaves the list on top so the second box can be opened from
        // it.
        box.finish();
        GridView grid = mBoxes.get().findViewById(R.id.boxGridView);
        shadowOf(grid).performItemClick(1);
        FactoryBoxDeviceActivity second = next(mBoxes.get(), FactoryBoxDeviceActivity.class);
        pack(second, "X0000011");
        // The second box refuses the holder, and the toast names the box B0001 that already holds
        // it.
        assertTrue(toasted("小魔夹已在包装箱B0001中"));

        // The box as the test screens leave it after packing 60 holders.
        for (int i = 0; i < 60; i++) {
            ContentValues values = new ContentValues();
            values.put("jid", "A4:C1:38:00:09:" + String.format("%02X", i));
            values.put("sn", "X09" + i);
            values.put("out_num", "B0002");
            RuntimeEnvironment.getApplication().getContentResolver().insert(FactoryDeviceMetaData.CONTENT_URI, values);
        }
        // A new screen built from the same intent reads the inserted rows, which the already open
        // screen has not loaded.
        second = Robolectric.buildActivity(FactoryBoxDeviceActivity.class, second.getIntent()).setup().get();
        awaitQuiet();
        pack(second, "X0000012");
        // With sixty holders already in B0002, the next one is refused with the full-box toast.
        assertTrue(toasted("包装箱已满，请换另一个"));
    }
}
