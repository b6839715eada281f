// Phone stand-in: the host's part only. The screen: the windows of the top activity and of its
// showing dialogs and popups, printed as a view tree, searched by id or text, drawn into a PNG.
package com.dortevex.phone;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Screen {

    private Screen() {
    }

    /** "<id or text> #n": the n-th shown view of that id or text. */
    private static final Pattern NTH = Pattern.compile("(.*) #(\\d+)");

    /** The root views of the activity's window, then of its dialogs' and popups', bottom to top. */
    static List<View> windows(Activity top) {
        List<View> windows = new ArrayList<>();
        windows.add(top.getWindow().getDecorView());
        for (ViewRootImpl root : WindowManagerGlobal.getInstance().getRootViews(top.getActivityToken())) {
            if (root.getView() != windows.get(0)) {
                windows.add(root.getView());
            }
        }
        return windows;
    }

    private static boolean isPopup(View window) {
        int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
        return type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
    }

    /** Each shown view with an id or a text, indented under the shown views that hold it. */
    static String print(Activity top) {
        StringBuilder out = new StringBuilder("[" + top.getClass().getSimpleName() + "]\n");
        List<View> windows = windows(top);
        for (int i = 0; i < windows.size(); i++) {
            if (i > 0) {
                out.append(isPopup(windows.get(i)) ? "[popup]\n" : "[dialog]\n");
            }
            print(windows.get(i), 1, out);
        }
        return out.toString();
    }

    private static void print(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String text = text(view);
        if (id != null || text != null) {
            out.append("  ".repeat(depth)).append(id != null ? id : "-");
            if (text != null) {
                out.append(" \"").append(text.replace("\n", "\\n")).append('"');
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                out.append(" [").append(((EditText) view).getHint()).append(']');
            }
            if (view instanceof Checkable && ((Checkable) view).isChecked()) {
                out.append(" (checked)");
            }
            out.append('\n');
            depth++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth, out);
            }
        }
    }

    /**
     * The first shown view, topmost window first, whose id entry name or text is the key; with
     * " #n" after the key, the n-th such view.
     */
    static View find(Activity top, String key) {
        Matcher nth = NTH.matcher(key);
        int n = nth.matches() ? Integer.parseInt(nth.group(2)) : 1;
        List<View> found = new ArrayList<>();
        List<View> windows = windows(top);
        for (int i = windows.size() - 1; i >= 0; i--) {
            find(windows.get(i), nth.matches() ? nth.group(1) : key, found);
        }
        return n >= 1 && n <= found.size() ? found.get(n - 1) : null;
    }

    private static void find(View view, String key, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (key.equals(idName(view)) || key.equals(text(view))
                || view instanceof EditText && key.equals(String.valueOf(((EditText) view).getHint()))) {
            found.add(view);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), key, found);
            }
        }
    }

    /**
     * A finger on the view: the nearest clickable view from it up takes the click, or a list its
     * item's; held, the nearest clickable or long-clickable one takes the long click, or a list its
     * item's. False when nothing takes it or the view that would is disabled.
     */
    static boolean tap(View view, boolean hold) {
        View v = view;
        while (v != null) {
            if (v.isClickable() || (hold ? v.isLongClickable() : v.hasOnClickListeners())) {
                return v.isEnabled() && (hold ? v.isLongClickable() && v.performLongClick() : v.performClick());
            }
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                long id = list.getItemIdAtPosition(position);
                if (hold) {
                    return list.getOnItemLongClickListener() != null
                            && list.getOnItemLongClickListener().onItemLongClick(list, v, position, id);
                }
                return list.performItemClick(v, position, id);
            }
            v = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Draws the activity's window and, dimmed beneath them, its dialogs' windows into a PNG, its
     * popups where they drop down.
     */
    static void shot(Activity top, File file) throws IOException {
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<View> windows = windows(top);
        for (View view : windows.subList(1, windows.size())) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            int gravity = params.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            float y = isPopup(view) ? params.y : gravity == Gravity.BOTTOM ? decor.getHeight() - view.getHeight()
                    : gravity == Gravity.TOP ? 0 : (decor.getHeight() - view.getHeight()) / 2f;
            if (!isPopup(view)) {
                canvas.drawColor(0x80000000);
            }
            int saved = canvas.save();
            canvas.translate(isPopup(view) ? params.x : (decor.getWidth() - view.getWidth()) / 2f, y);
            view.draw(canvas);
            canvas.restoreToCount(saved);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A finger's scroll on a number wheel, a step at a time to the value; its change listener hears each. */
    static boolean turn(NumberPicker wheel, int value) {
        if (value < wheel.getMinValue() || value > wheel.getMaxValue()) {
            return false;
        }
        for (int steps = wheel.getMaxValue() - wheel.getMinValue(); steps >= 0 && wheel.getValue() != value; steps--) {
            ReflectionHelpers.callInstanceMethod(NumberPicker.class, wheel, "setValueInternal",
                    ClassParameter.from(int.class, wheel.getValue() + Integer.signum(value - wheel.getValue())),
                    ClassParameter.from(boolean.class, true));
        }
        return true;
    }

    /**
     * A finger's swipe up (down) on the first shown list, topmost window first, with rows further
     * down (up): it scrolls by the list's height.
     */
    static boolean swipe(Activity top, boolean up) {
        List<View> windows = windows(top);
        for (int i = windows.size() - 1; i >= 0; i--) {
            AbsListView list = list(windows.get(i), up ? 1 : -1);
            if (list != null) {
                list.scrollListBy(up ? list.getHeight() : -list.getHeight());
                return true;
            }
        }
        return false;
    }

    private static AbsListView list(View view, int direction) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof AbsListView && ((AbsListView) view).canScrollList(direction)) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView list = list(((ViewGroup) view).getChildAt(i), direction);
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? text.toString() : null;
        }
        return null;
    }
}
