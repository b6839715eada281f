/*
 * Collects an emergency contact in a dialog. The constructor keeps the user's number and the
 * listener. onCreate inflates the layout, fills in the user's number and routes both clickable
 * areas to onClick. onClick either hands the contacts request to the listener or passes the four
 * trimmed fields to onOkListener. onClick never dismisses the dialog; the listener receives it and
 * decides.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dortevex.xmj.R;

/**
 * 功能:添加紧急联系人弹层. The contact's name and number are typed or picked from the phone's
 * contacts (left button); OK hands them on with the user's own name and number, unless the
 * contact's number is empty.
 */
public class AddSOSDialog extends Dialog implements View.OnClickListener {

    private final String mMyMobile;
    private final DialogClickListener mListener;
    private EditText mContactNameEditText, mContactMobileEditText, mMyNameEditText, mMyMobileEditText;

    public AddSOSDialog(Context context, String myMobile, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        mMyMobile = myMobile;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_sos);
        mContactNameEditText = (EditText) findViewById(R.id.contactNameEditText);
        mContactMobileEditText = (EditText) findViewById(R.id.contactMobileEditText);
        mMyNameEditText = (EditText) findViewById(R.id.myNameEditText);
        mMyMobileEditText = (EditText) findViewById(R.id.myMobileEditText);
        mMyMobileEditText.setText(mMyMobile);
        findViewById(R.id.contactsRelativeLayout).setOnClickListener(this);
        findViewById(R.id.okRelativeLayout).setOnClickListener(this);
    }

    /** The contact picked from the phone's contacts. */
    public void setPhoneAndName(String phone, String name) {
        // Call this only after the dialog has been shown: the fields are found in onCreate, so
        // before that they are null and this throws.
        mContactMobileEditText.setText(phone);
        mContactNameEditText.setText(name);
    }

    @Override
    public void onClick(View v) {
        // The dialog stays open, and the listener can fill the fields afterwards through
        // setPhoneAndName.
        if (v.getId() == R.id.contactsRelativeLayout) {
            mListener.onLeftBtnClick(this);
            return;
        }
        // Any other click is on the OK area, the only other view registered.
        String contactMobile = mContactMobileEditText.getText().toString().trim();
        // Only the contact's number is checked, and only for emptiness; the names and the user's
        // own number may be blank.
        if (contactMobile.isEmpty()) {
            Toast.makeText(getContext(), R.string.phone_holder_sos_mobile_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        mListener.onOkListener(this, mContactNameEditText.getText().toString().trim(), contactMobile,
                mMyNameEditText.getText().toString().trim(), mMyMobileEditText.getText().toString().trim());
    }

    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);

        void onOkListener(Dialog dialog, String contactName, String contactMobile, String myName, String myMobile);
    }
}
