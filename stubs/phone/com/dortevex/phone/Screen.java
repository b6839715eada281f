// Phone stand-in: the host's part only. The screen: the windows of the top activity and of its
// showing dialogs, printed as a view tree, searched by id or text, drawn into a PNG.
package com.dortevex.phone;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Screen {

    private Screen() {
    }

    /** The activity's window, then each showing dialog's, bottom to top. */
    static List<Window> windows(Activity top) {
        List<Window> windows = new ArrayList<>();
        windows.add(top.getWindow());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow());
            }
        }
        return windows;
    }

    /** Each shown view with an id or a text, indented under the shown views that hold it. */
    static String print(Activity top) {
        StringBuilder out = new StringBuilder("[" + top.getClass().getSimpleName() + "]\n");
        List<Window> windows = windows(top);
        for (int i = 0; i < windows.size(); i++) {
            if (i > 0) {
                out.append("[dialog]\n");
            }
            print(windows.get(i).getDecorView(), 1, out);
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

    /** The first shown view, topmost window first, whose id entry name or text is the key. */
    static View find(Activity top, String key) {
        List<Window> windows = windows(top);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i).getDecorView(), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (key.equals(idName(view)) || key.equals(text(view))
                || view instanceof EditText && key.equals(String.valueOf(((EditText) view).getHint()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A finger on the view: the nearest clickable view from it up takes the click, or a list its
     * item's. False when nothing takes it or the view that would is disabled.
     */
    static boolean tap(View view) {
        View v = view;
        while (v != null) {
            if (v.isClickable() || v.hasOnClickListeners()) {
                return v.isEnabled() && v.performClick();
            }
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
            v = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /** Draws the activity's window and, dimmed beneath them, its dialogs' windows into a PNG. */
    static void shot(Activity top, File file) throws IOException {
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<Window> windows = windows(top);
        for (Window window : windows.subList(1, windows.size())) {
            View view = window.getDecorView();
            int gravity = window.getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK;
            float y = gravity == Gravity.BOTTOM ? decor.getHeight() - view.getHeight()
                    : gravity == Gravity.TOP ? 0 : (decor.getHeight() - view.getHeight()) / 2f;
            canvas.drawColor(0x80000000);
            int saved = canvas.save();
            canvas.translate((decor.getWidth() - view.getWidth()) / 2f, y);
            view.draw(canvas);
            canvas.restoreToCount(saved);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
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
