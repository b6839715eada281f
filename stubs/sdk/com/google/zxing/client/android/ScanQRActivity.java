/*
 * Stand-in for the zxing scanner screen (com.google.zxing.client.android.ScanQRActivity), whose
 * camera cannot be had here: the user types the text of the code instead of showing it to the
 * camera, and the screen returns that text as the "result" extra, as the scanner does.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ScanQRActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText code = new EditText(this);
        code.setId(android.R.id.input);
        code.setHint("Text of the QR code");
        Button scan = new Button(this);
        scan.setId(android.R.id.button1);
        scan.setText("Scan");
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("result", code.getText().toString()));
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(scan);
        setContentView(layout);
    }
}
