/*
 * Collects one line of free text in the shared apply-selector layout, retitled for the partner
 * step. On the sure tap it reports the text through the listener; any other wired tap reports a
 * cancel. Nothing is validated here, so an empty field reaches onRightBtnClick as an empty string
 * after trim.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevex.xmj.R;

/**
 * Names the city partner of an application by phone number: the sure button hands the typed
 * number to onRightBtnClick, cancel calls onLeftBtnClick. The listener dismisses the dialog.
 */
public class ApplyPartnerSelectorDialog extends Dialog implements View.OnClickListener {

    private DialogClickListener listener;
    private EditText mInputEditText;

    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);

        void onRightBtnClick(Dialog dialog, String mobiles);
    }

    public ApplyPartnerSelectorDialog(Context context, String city, String cityId, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same layout as the city selector; the title set on the next line is what tells the two
        // dialogs apart.
        setContentView(R.layout.dialog_apply_selector);
        ((TextView) findViewById(R.id.titleTextView)).setText(R.string.apply_partner_title);
        mInputEditText = findViewById(R.id.inputEditText);
        findViewById(R.id.sureRelativeLayout).setOnClickListener(this);
        findViewById(R.id.cancelRelativeLayout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sureRelativeLayout) {
            // Trim removes only surrounding spaces, so " 138 0000 " arrives as "138 0000", with
            // inner spaces kept.
            listener.onRightBtnClick(this, mInputEditText.getText().toString().trim());
        } else {
            listener.onLeftBtnClick(this);
        }
    }
}
