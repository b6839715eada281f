/*
 * Shows a dialog with the signed-in user's QR code and profile card. onCreate inflates the layout
 * and encodes a string built from the User singleton's username, user id and student flag into a
 * square black-and-white bitmap. It then fills the name, avatar, gender icon and type label; the
 * last three come from the local user-info content provider row whose phone matches the username.
 * The type label is set from that row first and then from the constructor's type when that is
 * non-null, so the caller's value wins. The only tap handled, on the confirm area, is passed to
 * the listener's onLeftBtnClick.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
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
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.userinfo.UserInfoMetaData;
import com.dortevex.xmj.util.ImageLoaderUtil;

import java.util.Hashtable;

public class UserQRDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private DialogClickListener listener;
    private String mType;

    /**
     * Callback for the dialog's buttons; onClick reports only confirm taps through onLeftBtnClick
     * and does not dismiss the dialog itself, so the callee must.
     */
    public static interface DialogClickListener {
        public void onLeftBtnClick(Dialog dialog);

        public void onRightBtnClick(Dialog dialog, String data);
    }

    private RelativeLayout mSureRelativeLayout;
    private ImageView mQrImageView;
    private TextView mSnTextView;
    private ImageView mIconImageView;
    private TextView mNameTextView;
    private TextView mTypeTextView;
    private ImageView mGenderImageView;
    /**
     * Avatar URL from the database row, assigned only when the head_url column is non-null.
     */
    private String mHeadPortraitUrl;
    /**
     * Both QR sizes are read in createQRImage from the same dimension resource, so the code is
     * always square.
     */
    private int mQRImageWidth;
    private int mQRImageHeight;

    public UserQRDialog(Context context, String type, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.mType = type;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_qr);
        mSureRelativeLayout = (RelativeLayout) findViewById(R.id.sureRelativeLayout);
        mQrImageView = (ImageView) findViewById(R.id.qrImageView);
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mIconImageView = (ImageView) findViewById(R.id.iconImageView);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mGenderImageView = (ImageView) findViewById(R.id.genderImageView);

        mSureRelativeLayout.setOnClickListener(this);

        // The fields are joined with colons after a fixed prefix, and the student flag is rendered
        // as true or false; changing their order or separator changes what a scanner of this code
        // receives.
        String QRContent = "https://qr.example/investor/" + User.get(context).getUsername() + ":" + User.get(context).getUserId() + ":" + User.get(context).isStudentUser();//用户名:userId:是否是学生

        mQrImageView.setImageBitmap(createQRImage(QRContent));
        mNameTextView.setText(User.get(context).getNickname());
        getDBUserInfo();

        initDialog(context);

        if (this.mType != null) {
            mTypeTextView.setText(this.mType);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sureRelativeLayout://确定按钮
                listener.onLeftBtnClick(this);
                break;
        }
    }

    private void initDialog(Context context) {
        // Touches outside the dialog are ignored, so only the back key closes it.
        this.setCanceledOnTouchOutside(false);
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first back-key event dismisses; auto-repeat events from a held key
                // return false and fall through to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        Display display = this.getWindow().getWindowManager().getDefaultDisplay();// 获取屏幕宽、高用
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();

        // Stretches the dialog to the full display width; height stays as the style and layout
        // define it.
        layoutParams.width = display.getWidth();
        this.getWindow().setAttributes(layoutParams);
    }

    /**
     * 获取本地用户信息
     */
    private void getDBUserInfo() {
        try {
            String headPortraitUrl = "";
            String gender = "";
            boolean isSeedUser = false;
            boolean isShootUser = false;

            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(UserInfoMetaData.CONTENT_URI, null, "phone=?", new String[]{User.get(context).getUsername()}, null);
            // When no row matches, every default stays: no avatar is loaded, and the gender and
            // type views keep their layout state.
            if (cursor.moveToFirst()) {
                headPortraitUrl = cursor.getString(cursor.getColumnIndex("head_url"));
                if (headPortraitUrl != null) {
                    mHeadPortraitUrl = headPortraitUrl;
                    ImageLoaderUtil.getInstance().disPlayRoundIcon(context, headPortraitUrl, mIconImageView);
                } else {
                    // A null head_url falls back to the bundled default icon, set as the
                    // background, instead of loading an image.
                    mIconImageView.setBackgroundResource(R.drawable.ic_head_icon_1);
                }

                gender = cursor.getString(cursor.getColumnIndex("gender"));
                if (gender != null) {
                    // Only "1" picks the male icon; any other non-null value, such as "0" or "2",
                    // picks the other icon, and null leaves the view untouched.
                    if (gender.equalsIgnoreCase("1")) {
                        mGenderImageView.setBackgroundResource(R.drawable.ic_investor_phone_holder_male_icon);
                    } else {
                        mGenderImageView.setBackgroundResource(R.drawable.ic_investor_phone_holder_girl_icon);
                    }
                }

                int seed = cursor.getInt(cursor.getColumnIndex("seed_user"));
                int shoot = cursor.getInt(cursor.getColumnIndex("shoot_user"));
                // Flags count only when the column holds exactly 1; 0 or 2 both leave them false.
                if (seed == 1) {
                    isSeedUser = true;
                }
                if (shoot == 1) {
                    isShootUser = true;
                }

            }
            cursor.close();

            if (isSeedUser) {
                mTypeTextView.setText("种子用户");
            }
            // Checked after the seed flag, so a row with both seed_user and shoot_user equal to 1
            // ends up showing the shoot label.
            if (isShootUser) {
                mTypeTextView.setText("萌芽用户");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 生成二维码
     * */
    public Bitmap createQRImage(String url) {
        mQRImageWidth = context.getResources().getDimensionPixelSize(R.dimen.qr_image_width);
        // The height also reads qr_image_width, so a 300-pixel dimension yields a 300 by 300
        // matrix and bitmap.
        mQRImageHeight = context.getResources().getDimensionPixelSize(R.dimen.qr_image_width);
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // The UTF-8 hint fixes how non-ASCII characters in the content are encoded into the
            // code.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, mQRImageWidth, mQRImageHeight, hints);
            // Row-major buffer: pixel (x, y) sits at y * width + x, so with width 300 the point
            // (2, 1) lands at index 302.
            int[] pixels = new int[mQRImageWidth * mQRImageHeight];
            //下面这里按照二维码的算法，逐个生成二维码的图片，
            //两个for循环是图片横列扫描的结果
            for (int y = 0; y < mQRImageHeight; y++) {
                for (int x = 0; x < mQRImageWidth; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Set modules become opaque black and clear ones opaque white, both with
                        // full alpha for the ARGB_8888 bitmap.
                        pixels[y * mQRImageWidth + x] = 0xff000000;
                    } else {
                        pixels[y * mQRImageWidth + x] = 0xffffffff;
                    }

                }
            }
            //生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(mQRImageWidth, mQRImageHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, mQRImageWidth, 0, 0, mQRImageWidth, mQRImageHeight);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Reached only when encoding fails; onCreate passes this null straight to setImageBitmap.
        return null;
    }
}
