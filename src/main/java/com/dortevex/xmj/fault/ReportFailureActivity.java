/*
 * Collects a fault report for a rented device and uploads it: up to three photos, a text
 * description, the device's sn and mac and, for some roles, whether the fault was resolved.
 * onCreate reads the user's role and either an order passed in the Intent or the server's current
 * order to fill mMac, mSn and mTransferid; a QR scan can fill them instead. Each photo slot sets
 * ImageType, then picks or shoots an image, and showPhoto with saveBitmap compresses it into that
 * slot's file in mFile1..mFile3. Submit first posts the text fields to get a fault id, then
 * uploads the filled slots one at a time in slot order, each success starting the next and the
 * last one closing the screen. Network callbacks arrive off the main thread, so every view or
 * dialog change is posted through runOnUiThread.
 */
package com.dortevex.xmj.fault;

import android.Manifest;
import android.app.Dialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.userinfo.UserInfoMetaData;
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.EmailUtil;
import com.dortevex.xmj.util.PermissionUtil;
import com.dortevex.xmj.util.PhotoSmallUtil;
import com.dortevex.xmj.util.Util;
import com.dortevex.xmj.widget.ActionSheet;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 故障上报
 */
public class ReportFailureActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tappable frames of the three photo slots; the image views inside them share the same click
     * handling.
     */
    private RelativeLayout mPic1RelativeLayout, mPic2RelativeLayout, mPic3RelativeLayout;
    private ImageView mPic1ImageView, mPic2ImageView, mPic3ImageView;
    /**
     * mSnEditText is bound as a plain TextView and is only ever filled from order or scan data,
     * never read back.
     */
    private TextView mShotTipTextView, mSnEditText;
    private RelativeLayout mScanRelativeLayout;
    private EditText mDiscEditText;
    private LinearLayout mFinishLinearLayout, mHasFinishLinearLayout, mNoFinishLinearLayout;
    private ImageView mHasFinishImageView, mNoFinishImageView;
    private Button mSubmitButton;
    private MyProgressDialog mMyProgressDialog;
    private MsgTipDialog mMsgTipDialog;
    /**
     * Handler on the main thread, used only by delayedDisDialog to dismiss the progress dialog one
     * second later.
     */
    private Handler mHandler = new Handler();
    /**
     * mFile1..mFile3 hold the compressed copies to upload for slots 1-3; null means the slot is
     * empty. mTempFile first holds the camera target and, after saveBitmap, the last saved copy.
     */
    private File mFile1, mFile2, mFile3, mTempFile;
    /**
     * Slot chosen by the last photo tap: 1, 2 or 3, or 0 before any tap; showPhoto and saveBitmap
     * route their results by it.
     */
    private int ImageType;
    /**
     * imageUri1..3 record each slot's source path. mMac, mSn and mTransferid identify the device
     * and order sent with the report; mFaultId is the server id that ties the picture uploads to
     * it.
     */
    private String imageUri1, imageUri2, imageUri3, mFaultId, mSn, mMac, mTransferid;
    private JSONArray mUserArray;
    private JSONObject mOrderJson;
    /**
     * mIsRepair decides whether solvestatus is sent; mIsOrder is true when the caller says the
     * screen was opened from an order.
     */
    private boolean mIsRepair, mIsOrder;
    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. The permission
     * requests use their own codes, 0 for camera and 1 for storage.
     */
    private static final int REQUEST_MAC_CODE = 880;
    private static final int REQUEST_CODE_TAKING_PICTURE = 100;
    private static final int REQUEST_CODE_SELECT_PICTURE = 200;
    private static final int REQUEST_CODE_CLIP_PHOTO = 300;
    /**
     * Base file names per slot: showLocation adds ".png" for the camera target, while saveBitmap
     * uses them bare inside the XMJ directory, so a new pick for a slot overwrites that slot's
     * earlier copy.
     */
    private String failureImage1 = "image1", failureImage2 = "image2", failureImage3 = "image3";
    private int mFinishStatus = 1;//1已解决 0未解决

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera writes into mTempFile; a screen recreated meanwhile takes it back here.
        if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
            mTempFile = new File(savedInstanceState.getString("tempFile"));
            ImageType = savedInstanceState.getInt("imageType");
        }
        setContentView(R.layout.activity_report_failure);
        setToolBarTitle(R.string.report_failure_title);
        setRightButtonText(R.string.report_failure_history);
        mPic1RelativeLayout = (RelativeLayout) findViewById(R.id.pic1RelativeLayout);
        mPic2RelativeLayout = (RelativeLayout) findViewById(R.id.pic2RelativeLayout);
        mPic3RelativeLayout = (RelativeLayout) findViewById(R.id.pic3RelativeLayout);
        mPic1ImageView = (ImageView) findViewById(R.id.pic1ImageView);
        mPic2ImageView = (ImageView) findViewById(R.id.pic2ImageView);
        mPic3ImageView = (ImageView) findViewById(R.id.pic3ImageView);
        mShotTipTextView = (TextView) findViewById(R.id.shotTipTextView);
        mSnEditText = (TextView) findViewById(R.id.snEditText);
        mScanRelativeLayout = (RelativeLayout) findViewById(R.id.scanRelativeLayout);
        mDiscEditText = (EditText) findViewById(R.id.discEditText);
        mFinishLinearLayout = (LinearLayout) findViewById(R.id.finishLinearLayout);
        mHasFinishLinearLayout = (LinearLayout) findViewById(R.id.hasFinishLinearLayout);
        mHasFinishImageView = (ImageView) findViewById(R.id.hasFinishImageView);
        mNoFinishLinearLayout = (LinearLayout) findViewById(R.id.noFinishLinearLayout);
        mNoFinishImageView = (ImageView) findViewById(R.id.noFinishImageView);
        mSubmitButton = (Button) findViewById(R.id.submitButton);
        String tipString = mShotTipTextView.getText().toString();
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(tipString);
        // Colours the first five characters of the layout's tip text; the text must be at least
        // five characters long, or setSpan throws IndexOutOfBoundsException.
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 5,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mShotTipTextView.setText(spannable);
        mShotTipTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mPic1RelativeLayout.setOnClickListener(this);
        mPic2RelativeLayout.setOnClickListener(this);
        mPic3RelativeLayout.setOnClickListener(this);
        mPic1ImageView.setOnClickListener(this);
        mPic2ImageView.setOnClickListener(this);
        mPic3ImageView.setOnClickListener(this);
        mScanRelativeLayout.setOnClickListener(this);
        mHasFinishLinearLayout.setOnClickListener(mFinishListener);
        mNoFinishLinearLayout.setOnClickListener(mFinishListener);
        mSubmitButton.setOnClickListener(this);
        mHasFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_check);
        mNoFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
        //用户角色 用来权限管理
        try {
            // The stored user info is parsed as a JSON array and its user type sets the layout. A
            // type matching no branch keeps the layout's own visibility and leaves mIsRepair
            // false; a parse failure is only logged.
            mUserArray = new JSONArray(User.get(this).getUserInfo());
            if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
                mFinishLinearLayout.setVisibility(View.GONE);
                mIsRepair = false;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
                mFinishLinearLayout.setVisibility(View.GONE);
                mIsRepair = false;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD) || UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {
                mFinishLinearLayout.setVisibility(View.VISIBLE);
                setToolBarTitle(R.string.report_failure_title_1);
                mIsRepair = true;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)) {
                mFinishLinearLayout.setVisibility(View.GONE);
                mIsRepair = false;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)) {
                mFinishLinearLayout.setVisibility(View.GONE);
                mIsRepair = false;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_DISPATCHER)) {
                mFinishLinearLayout.setVisibility(View.GONE);
                mIsRepair = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Three entry cases. EXTRA_TYPE true: the order JSON supplies transferid, upper-cased mac
        // and sn, and scanning is hidden. EXTRA_TYPE false: the same fields are read, scanning is
        // shown, and getCurrentOrder may replace them. No EXTRA_TYPE: scanning stays hidden unless
        // getCurrentOrder finds no current order. A missing or unparsable order JSON throws before
        // any field is set and is only logged.
        try {
            //订单页面进入
            if (getIntent().hasExtra("com.dortevex.EXTRA_TYPE")) {
                mIsOrder = getIntent().getBooleanExtra("com.dortevex.EXTRA_TYPE", false);
                mOrderJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
                mTransferid = mOrderJson.optString("transferid");
                mMac = mOrderJson.optString("phoneholdermac").toUpperCase();
                mSn = mOrderJson.optString("phoneholdersn");
                mSnEditText.setText(mSn);
                if (mIsOrder) {
                    mScanRelativeLayout.setVisibility(View.GONE);
                } else {
                    mScanRelativeLayout.setVisibility(View.VISIBLE);
                    getCurrentOrder();
                }
            } else {
                mScanRelativeLayout.setVisibility(View.GONE);
                getCurrentOrder();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works as a two-way choice: sets mFinishStatus and swaps the check and uncheck drawables so
     * exactly one shows checked. The initial drawables set in onCreate match the default of 1.
     */
    private LinearLayout.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.hasFinishLinearLayout:
                    mFinishStatus = 1;
                    mHasFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_check);
                    mNoFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
                    break;
                case R.id.noFinishLinearLayout:
                    mFinishStatus = 0;
                    mHasFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
                    mNoFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_check);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pic1ImageView:
            case R.id.pic1RelativeLayout:
                // Each slot needs the storage permission first; without it only the request dialog
                // opens and ImageType is not changed.
                if (PermissionUtil.hasOpenSDCardPermission(this)) {
                    ImageType = 1;
                    showLocation(failureImage1);
                } else {
                    showSDCardPermissionDialog();
                }
                break;
            case R.id.pic2ImageView:
            case R.id.pic2RelativeLayout:
                if (PermissionUtil.hasOpenSDCardPermission(this)) {
                    ImageType = 2;
                    showLocation(failureImage2);
                } else {
                    showSDCardPermissionDialog();
                }
                break;
            case R.id.pic3ImageView:
            case R.id.pic3RelativeLayout:
                if (PermissionUtil.hasOpenSDCardPermission(this)) {
                    ImageType = 3;
                    showLocation(failureImage3);
                } else {
                    showSDCardPermissionDialog();
                }
                break;
            case R.id.scanRelativeLayout:
                // The scanner's result comes back to onActivityResult under REQUEST_MAC_CODE.
                startActivityForResult(new Intent(this, ScanQRActivity.class), REQUEST_MAC_CODE);
                break;
            case R.id.submitButton:
                // Checks run in this order and stop at the first failure, each with its own toast:
                // a known mac, at least one filled photo slot, and a description that is non-blank
                // after trimming.
                if (mMac == null) {
                    Toast.makeText(getApplication(), R.string.report_failure_scan_qrcode, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mFile1 == null && mFile2 == null && mFile3 == null) {
                    Toast.makeText(getApplication(), R.string.report_failure_tacke_pic_no_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                String desc = mDiscEditText.getText().toString().trim();
                if (TextUtils.isEmpty(desc)) {
                    Toast.makeText(getApplication(), R.string.report_failure_input_desc, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The progress dialog opened here stays up through the whole upload chain and is
                // dismissed by whichever callback ends it, on success or failure.
                showDialog(getString(R.string.report_failure_updata_fail_tip));
                upDataFaultInfo(desc);
                break;
        }
    }

    /**
     * The toolbar's right button opens the fault history list.
     */
    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        startActivity(new Intent(this, FaultHistoryActivity.class));
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving the window when the screen
        // closes mid-upload.
        super.onDestroy();
        disDialog();
    }

    /**
     * Each call shows a new dialog and keeps only the newest in mMyProgressDialog, which the other
     * dialog helpers act on.
     */
    private void showDialog(String message) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(message);
    }

    /**
     * Does nothing when no dialog was ever shown; used to report which picture is uploading.
     */
    private void setDialogMsg(String message) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(message);
        }
    }

    /**
     * Stops the dialog's message runnable and shows an icon in its place; does nothing without a
     * dialog.
     */
    private void setDialogImage(int res) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(res);
        }
    }

    private void delayedDisDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000L);
    }

    /**
     * Exceptions from dismiss are logged and swallowed, so every ending path can call this.
     */
    private void disDialog() {
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提示并申请存储权限
     */
    private void showSDCardPermissionDialog() {
        // Opens the storage permission request after the user confirms. The result comes back in
        // onRequestPermissionsResult with request code 1.
        mMsgTipDialog = new MsgTipDialog(this, "\u62cd\u7167\u6216\u8005\u83b7\u53d6\u624b\u673a\u76f8\u5e93\u56fe\u7247\u9700\u8981\u5f00\u542f\u624b\u673a\u5b58\u50a8\uff0c\u662f\u5426\u5f00\u542f", "\u4fe1\u606f\u63d0\u793a", true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String text) {
                dialog.dismiss();
                // Both branches issue the same request for write and read storage; the rationale
                // check does not change what is asked.
                if (ActivityCompat.shouldShowRequestPermissionRationale(ReportFailureActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(ReportFailureActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else {
                    ActivityCompat.requestPermissions(ReportFailureActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Deleting any leftover target first means the exists() check after the camera returns only
     * sees a file the camera wrote. Album picks do not use mTempFile; their path comes from the
     * returned Uri.
     */
    private void showLocation(String name) {
        mTempFile = new File(Util.getSDPath(), name + ".png");
        if (mTempFile.exists()) {
            mTempFile.delete();
        }
        ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.addMenuItem(getString(R.string.report_failure_album), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks from the external image store; the chosen item's Uri comes back in
                // result.getData().
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
            }
        });
        actionSheet.addMenuItem(getString(R.string.report_failure_photo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasCarema shows its own toast when it returns false.
                if (!hasCarema()) {
                    return;
                }
                // On Android 6.0 and later the camera permission is checked at runtime; a missing
                // one is requested with code 0, and onRequestPermissionsResult then opens the
                // camera with the same mTempFile target.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(ReportFailureActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ReportFailureActivity.this, Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(ReportFailureActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                    } else {
                        ActivityCompat.requestPermissions(ReportFailureActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                    }
                } else {
                    Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // From Android 6.0 the output target is shared through the app's FileProvider
                    // authority with read permission granted; earlier versions pass a plain file
                    // Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Uri uri = FileProvider.getUriForFile(ReportFailureActivity.this, "com.dortevex.xmj.FileProvider", mTempFile);
                        intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent1.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    } else {
                        intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                    }
                    startActivityForResult(intent1, REQUEST_CODE_TAKING_PICTURE);
                }
            }
        });
        actionSheet.show();
    }

    // 判断设备是否有摄像头
    private boolean hasCarema() {
        // True when either a back or a front camera feature is reported; with neither it toasts
        // and returns false.
        PackageManager packageManager = this.getPackageManager();
        boolean flag = true;
        if (!packageManager.hasSystemFeature("android.hardware.camera") && !packageManager.hasSystemFeature("android.hardware.camera.front")) {
            flag = false;
            Toast.makeText(this, "No camera found", Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request uses request code 0; the storage request uses 1 and does not
        // open the camera. Only grantResults[0] is read. A granted camera permission opens the
        // camera with mTempFile. An empty result, as on a cancelled request, does nothing.
        if (requestCode == 0 && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                Toast.makeText(getApplication(), R.string.report_failure_camera_failure, Toast.LENGTH_SHORT).show();
            } else {
                // Same camera launch as in showLocation, reached here when the photo item had to
                // ask for the permission first.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Uri uri = FileProvider.getUriForFile(ReportFailureActivity.this, "com.dortevex.xmj.FileProvider", mTempFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                }
                startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Pairs with the restore at the top of onCreate; the "tempFile" and "imageType" keys must
     * match there.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTempFile != null)
            outState.putString("tempFile", mTempFile.getAbsolutePath());
        outState.putInt("imageType", ImageType);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        switch (requestCode) {
            case REQUEST_CODE_TAKING_PICTURE://相机
                if (resultCode == RESULT_OK) {
                    if (mTempFile.exists()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showPhoto(Uri.parse(mTempFile.getAbsolutePath()));
                        } else {
                            showPhoto(Uri.parse(mTempFile.getAbsolutePath()));
                        }
                    }
                }
                break;
            case REQUEST_CODE_SELECT_PICTURE://相册
                if (resultCode == RESULT_OK) {
                    // The picked Uri is resolved to a file path through MediaStore's DATA column
                    // before showPhoto; RESULT_OK with no Intent only clears mTempFile.
                    if (result != null) {
                        showPhoto(Uri.parse(getRealPathFromURI(result.getData())));
                    } else {
                        mTempFile = null;
                    }
                }
                break;
            case REQUEST_CODE_CLIP_PHOTO:
                if (resultCode == RESULT_OK) {
                    if (mTempFile.exists()) {
                        BitmapFactory.decodeFile(mTempFile.getAbsolutePath());
                    }
                }
                break;
            case REQUEST_MAC_CODE:
                try {
                    // A cancelled scan gives a null result, so this line throws and the catch only
                    // logs it; no dialog has been opened yet at that point.
                    String sn = result.getStringExtra("result").trim();
                    // Keeps the text after the last "/", so "a/b/ABC123" yields "ABC123", and a
                    // code without "/" is used whole.
                    String[] snString = sn.split("/");
                    sn = snString[snString.length - 1];
                    showDialog("\u6b63\u5728\u83b7\u53d6\u4e8c\u7ef4\u7801\u4fe1\u606f");
                    //扫描的设备须与当前设备号一致
                    if (mSn != null) {
                        // When an sn is already known from an order, the scanned one must match it
                        // ignoring case; a mismatch closes the dialog, shows a toast and stops
                        // before any request.
                        if (!mSn.equalsIgnoreCase(sn)) {
                            disDialog();
                            Toast.makeText(getApplication(), "\u4e0d\u662f\u5f53\u524d\u79df\u8d41\u7684\u5c0f\u9b54\u5939", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    //请求网络获取设备信息
                    getXMJInfoOnWexin(sn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void showPhoto(Uri imageUri) {
        String path;
        if (imageUri.toString().contains("content://")) {
            path = getRealPathFromURI(imageUri);
        } else {
            path = imageUri.toString();
        }
        // A null preview clears mTempFile and returns before saveBitmap, so the slot keeps its
        // earlier picture and file.
        Bitmap bitmap = PhotoSmallUtil.compressBySize(path, 720, 1280, 80);
        if (bitmap == null) {
            mTempFile = null;
            return;
        }
        // The compressed upload copy is written before the preview is shown; if that save fails it
        // clears the slot's file, but the preview below is still set.
        saveBitmap(path);
        if (ImageType == 1) {
            imageUri1 = path;
            mPic1ImageView.setImageBitmap(bitmap);
        } else if (ImageType == 2) {
            imageUri2 = path;
            mPic2ImageView.setImageBitmap(bitmap);
        } else if (ImageType == 3) {
            imageUri3 = path;
            mPic3ImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * 将图片压缩后存入XMJ目录
     *
     * @param path 原图路径
     */
    public void saveBitmap(String path) {
        // mkdir creates only the last directory level, so the SD path returned by Util.getSDPath()
        // must already exist.
        File file = new File(Util.getSDPath(), "XMJ");
        if (!file.exists()) {
            file.mkdir();
        }
        // ImageType 0, with no slot chosen, gives no name and nothing is saved.
        String name = null;
        if (ImageType == 1) {
            name = failureImage1;
        } else if (ImageType == 2) {
            name = failureImage2;
        } else if (ImageType == 3) {
            name = failureImage3;
        }
        if (name == null) {
            return;
        }
        // The slot's file field is assigned before the bytes are written. It is cleared again if
        // the write below fails.
        mTempFile = new File(file, name);
        if (ImageType == 1) {
            mFile1 = mTempFile;
        } else if (ImageType == 2) {
            mFile2 = mTempFile;
        } else if (ImageType == 3) {
            mFile3 = mTempFile;
        }
        // FileOutputStream truncates an existing file, so a second pick for the same slot replaces
        // the earlier copy.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mTempFile);
            // The upload copy is compressed separately from the preview, with its own arguments; a
            // null result is turned into an IOException so it takes the same failure path as a
            // write error.
            byte[] bytes = PhotoSmallUtil.compressSize(path, 700, 1280, 80);
            if (bytes == null) {
                throw new IOException("compress failed");
            }
            fos.write(bytes);
            fos.flush();
            // The finally block closes the stream again, which FileOutputStream allows; on the
            // failure paths the finally is the only close.
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            clearSlotFile();
        } catch (IOException e) {
            e.printStackTrace();
            clearSlotFile();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Forgets the current slot's upload file so submit counts the slot as empty; does nothing when
     * ImageType is 0.
     */
    private void clearSlotFile() {
        if (ImageType == 1) {
            mFile1 = null;
        } else if (ImageType == 2) {
            mFile2 = null;
        } else if (ImageType == 3) {
            mFile3 = null;
        }
    }

    /**
     * loadInBackground runs the query synchronously on the calling thread. The path is the DATA
     * column of the first row; getColumnIndexOrThrow throws if the provider lacks that column, and
     * the cursor is closed either way.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    /**
     * Looks up the local profile row for the logged-in phone number. With no row it uses a fixed
     * default label; a row whose nickname is null or empty falls back to the account's own
     * nickname.
     */
    private String getNickName() {
        Cursor cursor = getContentResolver().query(UserInfoMetaData.CONTENT_URI, null, "phone=?", new String[]{User.get(this).getUsername()}, null);
        String nickName;
        if (cursor.moveToFirst()) {
            nickName = cursor.getString(cursor.getColumnIndex("nickname"));
        } else {
            nickName = "\u7533\u62a5\u4eba";
        }
        cursor.close();
        if (nickName == null || nickName.equalsIgnoreCase("")) {
            nickName = User.get(this).getNickname();
        }
        return nickName;
    }

    /**
     * 根据设备sn获取订单ID
     */
    private void getXMJInfoOnWexin(final String sn) {
        // Asks the server for the device and order behind a scanned sn; every outcome closes the
        // progress dialog opened by the caller.
        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getXMJInfo(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.add_device_request_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // body().string() reads the whole response on the callback thread; a body that is
                // not JSON goes to the outer catch with its analysis-error toast.
                String body = response.body().string();
                try {
                    final JSONObject json = new JSONObject(body);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                if (json.optInt("code") == 200) {
                                    final JSONObject jsonObject = json.optJSONObject("record");
                                    // The record is applied in a second posted runnable, so these
                                    // fields change only after the current runnable returns.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A transferid that is JSON null or the literal text
                                            // "null" is kept as Java null, which upDataFaultInfo
                                            // later sends as "0".
                                            if (jsonObject.isNull("transferid") || jsonObject.optString("transferid").equalsIgnoreCase("null")) {
                                                mTransferid = null;
                                            } else {
                                                mTransferid = jsonObject.optString("transferid");
                                            }
                                            // The upper-cased mac from this record makes mMac
                                            // non-null, which lets submit pass its first check.
                                            mMac = jsonObject.optString("mac").toUpperCase();
                                            mSnEditText.setText(sn);
                                        }
                                    });
                                } else {
                                    // Any other code counts as an unrecognised QR code: besides
                                    // the toast, the full response JSON is passed to
                                    // EmailUtil.sendEmailException.
                                    Toast.makeText(getApplication(), R.string.add_device_code_error, Toast.LENGTH_SHORT).show();
                                    // 发送邮件
                                    EmailUtil.sendEmailException("\u5c0f\u9b54\u5939\u4e8c\u7ef4\u7801\u9519\u8bef", json.toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplication(), R.string.add_device_code_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.add_device_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 上报故障信息
     */
    private void upDataFaultInfo(String faultDesc) {
        // Builds the form for the text part of the report. The picture files go in separate
        // requests once the server returns a fault id.
        Map<String, String> map = new HashMap<>();
        map.put("description", faultDesc);
        map.put("contactname", getNickName());
        // A null or "0" transferid is sent as "0", any other value as is; for example, a scan
        // whose record had no transferid sends "0".
        if (mTransferid == null || mTransferid.equalsIgnoreCase("0")) {
            map.put("transferid", "0");
        } else {
            map.put("transferid", mTransferid);
        }
        // The login username doubles as the contact phone; contactname comes from getNickName,
        // which queries a ContentProvider on this thread.
        map.put("contactmobile", User.get(this).getUsername());
        // The device as the order or the scan named it; an sn not yet known (null) is left out.
        map.put("mac", mMac);
        map.put("phoneholdersn", mSn);
        // Only landlords and repairmen are shown the resolved/unresolved choice.
        if (mIsRepair) {
            map.put("solvestatus", mFinishStatus + "");//1已解决 0未解决
        }
        map.put("token", User.get(this).getUserToken());
        ServiceApi.upDataOrderFaultInfo(map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        mFaultId = null;
                        Toast.makeText(getApplication(), R.string.report_failure_updata_info_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On code 200 the record's faultid is stored and the lowest-numbered filled slot
                // is uploaded first, its number sent as type. Example: slots 2 and 3 filled sends
                // type "2" with mFile2, and its success leads on to "3".
                try {
                    String body = response.body().string();
                    final JSONObject json = new JSONObject(body);
                    if (json.optInt("code") == 200) {
                        JSONObject result = json.optJSONObject("record");
                        mFaultId = result.optString("faultid");
                        // Submit requires at least one filled slot, so when slots 1 and 2 are
                        // empty slot 3 is filled.
                        if (mFile1 == null) {
                            if (mFile2 == null) {
                                upDataFultPic("3", mFile3);
                            } else {
                                upDataFultPic("2", mFile2);
                            }
                        } else {
                            upDataFultPic("1", mFile1);
                        }
                        // The progress text is formatted with "1" whichever slot goes first.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = String.format(getResources().getString(R.string.report_failure_updata_pic_tip), "1");
                                setDialogMsg(message);
                            }
                        });
                    } else {
                        // A non-200 code shows the server's message text and ends the flow; no
                        // picture is sent.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            mFaultId = null;
                            Toast.makeText(getApplication(), R.string.report_failure_updata_info_fail_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Uploads one slot's file under mFaultId. type is the slot number as text, "1" to "3", and
     * also picks the next step: on success the chain moves to the next filled later slot, and
     * after the last one the dialog closes, the screen finishes and a success toast shows. Any
     * failure closes the dialog with a toast naming the slot and stops the chain.
     */
    private void upDataFultPic(final String type, File file) {
        ServiceApi.upDataOrderFultPic(User.get(this).getUserToken(), mFaultId, type, file, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        String message = String.format(getResources().getString(R.string.report_failure_updata_pic_analysis), type);
                        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);
                    if (json.optInt("code") == 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Trace: slots 1 and 3 filled. Type "1" succeeds and mFile2 is
                                // null, so slot 3 is sent; type "3" succeeds and the screen
                                // finishes.
                                if (type.equalsIgnoreCase("1")) {
                                    if (mFile2 != null) {
                                        //有第2张图片继续上传
                                        String message = String.format(getResources().getString(R.string.report_failure_updata_pic_tip), "2");
                                        setDialogMsg(message);
                                        upDataFultPic("2", mFile2);
                                    } else if (mFile3 != null) {
                                        //没有第2张 继续上传第3张
                                        String message = String.format(getResources().getString(R.string.report_failure_updata_pic_tip), "3");
                                        setDialogMsg(message);
                                        upDataFultPic("3", mFile3);
                                    } else {
                                        disDialog();
                                        finish();
                                        Toast.makeText(getApplication(), R.string.report_failure_updata_info_success, Toast.LENGTH_SHORT).show();
                                    }
                                } else if (type.equalsIgnoreCase("2")) {
                                    if (mFile3 != null) {
                                        String message = String.format(getResources().getString(R.string.report_failure_updata_pic_tip), "3");
                                        setDialogMsg(message);
                                        upDataFultPic("3", mFile3);
                                    } else {
                                        disDialog();
                                        finish();
                                        Toast.makeText(getApplication(), R.string.report_failure_updata_info_success, Toast.LENGTH_SHORT).show();
                                    }
                                } else if (type.equalsIgnoreCase("3")) {
                                    disDialog();
                                    finish();
                                    Toast.makeText(getApplication(), R.string.report_failure_updata_info_success, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // A non-200 reply stops the chain, so no later slot is sent.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                String message = String.format(getResources().getString(R.string.report_failure_updata_pic_fail), type);
                                Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Covers an unreadable body or a reply that is not JSON; it ends the chain the
                    // same way as a network failure.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            String message = String.format(getResources().getString(R.string.report_failure_updata_pic_analysis), type);
                            Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up the logged-in user's current order. A record switches the screen to that order's
     * device: scanning is hidden, the mac is upper-cased and passed through
     * BluetoothUtil.addMacColon, and transferid and sn are stored, with the sn shown. No record
     * shows the scan button.
     */
    private void getCurrentOrder() {
        Map<String, String> params = new HashMap<>();
        params.put("thenuserid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());
        ServiceApi.queryCurrentOrder(params, new okhttp3.Callback() {
            // Network failures are ignored: fields and scan visibility stay as onCreate set them.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    final JSONObject json = new JSONObject(body);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reply without a record object, including an error reply, counts as
                            // no current order.
                            JSONObject jsonObject = json.optJSONObject("record");
                            if (jsonObject != null) {
                                //有当前订单 隐藏扫描按钮
                                mScanRelativeLayout.setVisibility(View.GONE);
                                mMac = BluetoothUtil.addMacColon(jsonObject.optString("phoneholdermac").toUpperCase());
                                mTransferid = jsonObject.optString("transferid");
                                mSn = jsonObject.optString("phoneholdersn");
                                mSnEditText.setText(mSn);
                            } else {
                                mScanRelativeLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Parse failures are only logged, leaving the screen in its onCreate state as
                    // with a network failure.
                    e.printStackTrace();
                }
            }
        });
    }
}
