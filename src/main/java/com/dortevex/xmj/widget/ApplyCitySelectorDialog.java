package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.util.MainUitl;

import org.json.JSONObject;

/**
 * Picks the city of an application: it offers the city the user was last located in, which the
 * user may change, and hands {areaname, areacode} to onRightBtnClick; the area code is the one of
 * the last located address. The listener dismisses the dialog.
 */
public class ApplyCitySelectorDialog extends Dialog implements View.OnClickListener {

    private String mCity;
    private DialogClickListener listener;
    private EditText mInputEditText;

    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);

        void onRightBtnClick(Dialog dialog, JSONObject city);
    }

    public ApplyCitySelectorDialog(Context context, String city, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        mCity = city;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_apply_selector);
        ((TextView) findViewById(R.id.titleTextView)).setText(R.string.apply_city_title);
        mInputEditText = findViewById(R.id.inputEditText);
        mInputEditText.setText(mCity);
        findViewById(R.id.sureRelativeLayout).setOnClickListener(this);
        findViewById(R.id.cancelRelativeLayout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sureRelativeLayout) {
            JSONObject city = new JSONObject();
            try {
                city.put("areaname", mInputEditText.getText().toString().trim());
                city.put("areacode", MainUitl.mCityareacode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            listener.onRightBtnClick(this, city);
        } else {
            listener.onLeftBtnClick(this);
        }
    }
}
