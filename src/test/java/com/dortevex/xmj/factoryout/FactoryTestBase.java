package com.dortevex.xmj.factoryout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.login.AccountTestBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Base of the factory's tests: an operator signed in, its More tiles, scans, dialogs and toasts. */
public abstract class FactoryTestBase extends AccountTestBase {

    protected void signInAs(String phone) throws Exception {
        signIn(phone, "123456");
        assertNotNull(await(() -> mUser.getUserToken() != null && mUser.getUserTypeInfo() != null));
        // The roles the sign-in gave, as the role list (fetched after it) has them.
        assertNotNull(await(() -> mUser.getUserTypeInfo().equals(mUser.getUserInfo())));
    }

    /** Taps the More grid's tile of that name and opens the screen its intent resolves to, loaded. */
    protected <T extends Activity> T openTile(String name, Class<T> screen) throws Exception {
        InvestorMoreActivity more = Robolectric.buildActivity(InvestorMoreActivity.class).setup().get();
        GridView grid = more.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView label = grid.getAdapter().getView(i, null, grid).findViewById(R.id.nameTextView);
            if (name.equals(label.getText().toString())) {
                shadowOf(grid).performItemClick(i);
            }
        }
        Intent tile = shadowOf(more).getNextStartedActivity();
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tile, 0);
        org.junit.Assert.assertEquals(screen.getName(), found.activityInfo.name);
        T opened = Robolectric.buildActivity(screen, tile.setClassName(found.activityInfo.packageName, found.activityInfo.name)).setup().get();
        // Its first load in, as the user sees it before choosing a filter.
        awaitQuiet();
        return opened;
    }

    /** Packs the holder into the box on the server, as the box screen does. */
    protected void pack(String box, String sn) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("boxid", box);
        params.put("phoneholdersn", sn);
        params.put("token", mUser.getUserToken());
        ServiceApi.addXMJToBox(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
        awaitQuiet();
    }

    /** Opens the screen the activity started last. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        Intent intent = nextScreen(from);
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Answers the scanner the activity opened with the code's text. */
    protected static void scan(Activity activity, String code) throws Exception {
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));
    }

    /** Waits for the calls under way; whether a toast with this text showed. */
    protected static boolean toasted(String text) throws Exception {
        awaitQuiet();
        return ShadowToast.showedToast(text);
    }

    /** Waits until a dialog with this message shows, then taps its OK. */
    protected static void confirm(String message) throws Exception {
        assertNotNull(message, await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null ? null : dialog.findViewById(R.id.msgTextView);
            return dialog != null && dialog.isShowing() && text != null && text.getText().toString().contains(message);
        }));
        ShadowDialog.getLatestDialog().findViewById(R.id.sureRelativeLayout).performClick();
    }

    /** Taps the item of that title in the latest menu sheet. */
    protected static void menu(String title) {
        // The newest showing dialog that has it: a progress dialog may have come up over the sheet.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && tapText(shown.get(i).getWindow().getDecorView(), title)) {
                return;
            }
        }
    }

    protected static boolean tapText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            if (tapText(((android.view.ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The row views the list shows now. */
    protected static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
