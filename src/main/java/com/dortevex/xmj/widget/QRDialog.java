/*
 * Shows a modal dialog with a QR code built from the device serial passed in, plus that serial as
 * text. The constructor only stores the serial, context and listener. The framework runs onCreate
 * when the dialog is first shown: it inflates the layout, renders the code with a logo bitmap
 * through QrCodeUtil, then sizes the window. Tapping the confirm area hands the dialog to the
 * listener's onLeftBtnClick, and Back dismisses it directly. createQRImage is a separate public
 * path that renders a plain black-and-white code at the same dimension.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dortevex.xmj.R;
import com.dortevex.xmj.util.QrCodeUtil;

import java.util.Hashtable;

public class QRDialog extends Dialog implements View.OnClickListener {

    private String mSn;
    private RelativeLayout mSureRelativeLayout;
    private ImageView mQrImageView;
    private TextView mSnTextView;

    private int mQRImageWidth;
    private int mQRImageHeight;

    private Context context;

    private DialogClickListener listener;

    /**
     * context must be non-null because onCreate and createQRImage read resources from it. listener
     * must be set before the confirm area is tapped, since onClick calls it without a check.
     */
    public QRDialog(Context context, String sn, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.mSn = sn;
        this.context = context;
        this.listener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_qr);

        mSureRelativeLayout = findViewById(R.id.sureRelativeLayout);
        mQrImageView = findViewById(R.id.qrImageView);
        mSnTextView = findViewById(R.id.snTextView);

        mSureRelativeLayout.setOnClickListener(this);

        // The payload is a fixed URL prefix with the serial appended, so a null serial would
        // append the text null.
        String qrStr = "https://app.example/device/" + mSn;

        mSnTextView.setText(mSn);

        // The same qr_image_width dimension sets this logo code's size and createQRImage's size,
        // so changing the resource resizes both.
        int qrImageWidth = context.getResources().getDimensionPixelSize(R.dimen.qr_image_width);
        Bitmap logoIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable
                .ic_qr_logo_icon);

        mQrImageView.setImageBitmap(QrCodeUtil.createQRCodeWithLogo(qrStr, qrImageWidth,
                logoIcon));

        initDialog(context);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.sureRelativeLayout:
                listener.onLeftBtnClick(QRDialog.this);
                break;
        }

    }

    /**
     * Ignores taps outside the dialog and sets its width to twelve thirteenths of the display
     * width. The division runs first in integers: on a 1080-pixel display, 1080 / 13 = 83, times
     * 12 gives 996 instead of the exact 996.9.
     */
    private void initDialog(Context context) {

        setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only key events with a zero repeat count dismiss the dialog; repeats from
                // holding Back return false and pass on.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
        p
                .width = this.getWindow().getWindowManager().getDefaultDisplay().getWidth() / 13 * 12;// 设置为屏幕宽度的12/13
        getWindow().setAttributes(p); // 设置生效

    }

    /**
     * Renders content as a square QR code whose side is the qr_image_width dimension, also storing
     * that size in both size fields. Each set matrix cell becomes opaque black and each unset cell
     * opaque white, written row by row at index y * width + x. For a 300-pixel side, cell (5, 2)
     * lands at 2 * 300 + 5 = 605. Returns null if encoding throws WriterException.
     */
    public Bitmap createQRImage(String content) {
        try {
            mQRImageWidth = mQRImageHeight = context.getResources().getDimensionPixelSize(R.dimen
                    .qr_image_width);
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            // The UTF-8 character set hint lets non-ASCII content be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            com.google.zxing.common.BitMatrix bitMatrix;
            bitMatrix = new QRCodeWriter()
                    .encode(content, BarcodeFormat.QR_CODE, mQRImageWidth, mQRImageHeight, hints);

            int[] pixels = new int[mQRImageWidth * mQRImageHeight];
            for (int y = 0; y < mQRImageHeight; y++) {
                for (int x = 0; x < mQRImageWidth; x++) {

                    if (bitMatrix.get(x, y)) {
                        pixels[y * mQRImageWidth + x] = 0xff000000;
                    } else {
                        pixels[y * mQRImageWidth + x] = 0xffffffff;
                    }

                }
            }
            Bitmap bitmap = Bitmap.createBitmap(mQRImageWidth, mQRImageHeight, Bitmap.Config
                    .ARGB_8888);
            bitmap
                    .setPixels(pixels, 0, mQRImageWidth, 0, 0, mQRImageWidth, mQRImageHeight);

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Only onLeftBtnClick is invoked by this dialog, from the confirm area, and the dialog does
     * not dismiss itself there, so the implementer decides whether to close it.
     */
    public interface DialogClickListener {

        void onRightBtnClick(Dialog dialog, String content);

        void onLeftBtnClick(Dialog dialog);
    }


}
