/*
 * Builds a repair report for one scanned device and uploads it with its photos. A QR scan gives a
 * serial that the server resolves to a MAC address, kept in mMac. Photos from the gallery or
 * camera collect in mPics, which the grid shows. The user also sets a solved flag and types a
 * description. Submit posts the text fields, stores the returned maintainid in mFaultId, then
 * uploads photos one at a time: saveBitmap compresses the photo at mPicIndex into one reused file,
 * upDataFultPic sends it, and each success starts the next. A single progress dialog spans the
 * chain, and any failure dismisses it and stops it.
 */
package com.dortevex.xmj.fault;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.dortevex.xmj.util.EmailUtil;
import com.dortevex.xmj.util.ImageLoaderUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.util.PhotoSmallUtil;
import com.dortevex.xmj.util.Util;
import com.dortevex.xmj.widget.ActionSheet;
import com.dortevex.xmj.widget.MyGridView;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 上报维修人员 维修情况
 */

public class ReportRepairmanFaultActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView mSnTextView;
    private RelativeLayout mScanRelativeLayout;
    private LinearLayout mHasFinishLinearLayout;
    private ImageView mHasFinishImageView;
    private LinearLayout mNoFinishLinearLayout;
    private ImageView mNoFinishImageView;
    private EditText mDescEditText;
    private MyGridView mGridView;
    private Button mSubmitButton;
    /**
     * Routes the scanner's result in onActivityResult to the device lookup; it must differ from
     * the three picture request codes (100, 200, 300).
     */
    private final static int REQUEST_MAC_CODE = 880;//二维码
    /**
     * Stays null until a lookup returns code 200; onClick refuses to submit while it is null, and
     * upDataFaultInfo sends it as "mac".
     */
    private String mMac;
    /**
     * Changed only by mFinishListener and sent as the "solvestatus" string, so the first option
     * counts as chosen until the user taps the other.
     */
    private int mFinishStatus = 1;//1 已解决 0 未解决
    /**
     * showDialog replaces this reference, and the message, icon and dismiss helpers act on
     * whichever dialog was shown last.
     */
    private MyProgressDialog mMyProgressDialog;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper; delayedDisDialog uses it.
     */
    private Handler mHandler = new Handler();
    /**
     * Set from the report response's "maintainid" before the first photo upload, and every photo
     * upload sends it so the pictures attach to that report; failures reset it to null.
     */
    private String mFaultId;//返回的故障ID
    /**
     * Zero-based index of the photo being uploaded; the number shown and sent is mPicIndex + 1, so
     * three photos go up as "1", "2", "3".
     */
    private int mPicIndex;//发送的张数

    /**
     * Restores mTempFile before the views exist, then binds the views. Scan and submit clicks go
     * to onClick, the two status rows to mFinishListener and grid taps to onItemClick; mAdapter
     * draws mPics plus an add tile.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera writes into mTempFile; a screen recreated meanwhile takes it back here.
        if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
            mTempFile = new File(savedInstanceState.getString("tempFile"));
        }
        setToolBarTitle(R.string.report_failure_title_1);
        setContentView(R.layout.activity_report_repairman_fault);
        setRightButtonText(R.string.report_failure_history);
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mScanRelativeLayout = (RelativeLayout) findViewById(R.id.scanRelativeLayout);
        mHasFinishLinearLayout = (LinearLayout) findViewById(R.id.hasFinishLinearLayout);
        mHasFinishImageView = (ImageView) findViewById(R.id.hasFinishImageView);
        mNoFinishLinearLayout = (LinearLayout) findViewById(R.id.noFinishLinearLayout);
        mNoFinishImageView = (ImageView) findViewById(R.id.noFinishImageView);
        mDescEditText = (EditText) findViewById(R.id.descEditText);
        mGridView = (MyGridView) findViewById(R.id.gridView);
        mSubmitButton = (Button) findViewById(R.id.submitButton);
        mScanRelativeLayout.setOnClickListener(this);
        mSubmitButton.setOnClickListener(this);
        mHasFinishLinearLayout.setOnClickListener(mFinishListener);
        mNoFinishLinearLayout.setOnClickListener(mFinishListener);
        mGridView.setOnItemClickListener(this);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * This is called when a requested permission has finished processing.
     *
     * @param requestCode  The request code passed in
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see ActivityCompat#requestPermissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, and requestCode is not checked; the one request shown
        // asks just for CAMERA with code 0. An empty array, as on a cancelled request, changes
        // nothing.
        if (grantResults.length>0){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Builds the same capture intent as the camera item in showLocation, writing into
                // the mTempFile prepared there.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // From M on, the file is handed to the camera through the FileProvider authority
                // with a read grant; older versions pass a plain file Uri.
                if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
                    Uri data = FileProvider.getUriForFile(this,
                            "com.dortevex.xmj.FileProvider", mTempFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,data);
                }else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                }
                startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
            }else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // A denied permission only shows a toast; no photo is taken.
                Toast.makeText(getApplication(),R.string.report_failure_camera_failure,Toast.LENGTH_SHORT).show();
            }
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Request codes that onActivityResult uses to tell the gallery, camera and clip results apart.
     */
    private final static int REQUEST_CODE_SELECT_PICTURE = 200;
    private final static int REQUEST_CODE_TAKING_PICTURE = 100;
    private final static int REQUEST_CODE_CLIP_PHOTO = 300;

    /**
     * Output file for the camera, created fresh for each picker opening in showLocation; it
     * survives recreation through the "tempFile" key.
     */
    private File mTempFile;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is stored; with no pending file nothing is saved and onCreate leaves the
        // field null.
        if (mTempFile != null)
            outState.putString("tempFile", mTempFile.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picks the branch by request code; the photo branches also require RESULT_OK, but the
        // scan branch does not check resultCode.
        switch (requestCode) {
            case REQUEST_MAC_CODE://二维码
                // If the scanner returns no intent or no "result" extra, the exception lands in
                // the catch below and the screen stays unchanged.
                try {
                    String result = data.getStringExtra("result").trim();
                    String[] strings = result.split("/");
                    // Keeps the text after the last '/', so "a/b/SN01" and "a/b/SN01/" both give
                    // "SN01" (split drops trailing empty pieces), and text without a slash is used
                    // whole. An input made only of slashes splits to an empty array, so the index
                    // throws and the catch absorbs it.
                    String sn = strings[strings.length-1];
                    // The lookup callbacks dismiss this dialog on every outcome.
                    showDialog("正在获取二维码信息");
                    getXMJInfoOnWexin(sn);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case REQUEST_CODE_TAKING_PICTURE://拍照
                if (resultCode == RESULT_OK) {
                    if (mTempFile.exists()) {
                        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.O)
                            showPhoto(Uri.parse(mTempFile.getAbsolutePath()));
                        else
                            showPhoto(Uri.parse(mTempFile.getAbsolutePath()));
                    }
                }
                break;
            case REQUEST_CODE_SELECT_PICTURE://相册
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The gallery returns a content Uri, so it is first resolved to a file
                        // path through MediaStore; showPhoto then gets a plain path string.
                        showPhoto(Uri.parse(getRealPathFromURI(data.getData())));
                    } else {
                        mTempFile = null;
                    }
                }
                break;
            case REQUEST_CODE_CLIP_PHOTO://截图
                if (resultCode == RESULT_OK) {
                    if (mTempFile.exists()) {
                        BitmapFactory.decodeFile(mTempFile
                                .getAbsolutePath());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        // Opens the history screen; this screen stays below it in the back stack.
        startActivity(new Intent(this,RepairmanFaultHistoryActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The scanner's answer comes back to onActivityResult under REQUEST_MAC_CODE.
            case R.id.scanRelativeLayout:
                Intent intent = new Intent(this,ScanQRActivity.class);
                startActivityForResult(intent,REQUEST_MAC_CODE);
                break;
            case R.id.submitButton:
                // Checks run in this order: a device scanned, at least one photo, a non-empty
                // trimmed description. The first failing check shows its toast and nothing is
                // sent.
                if (mMac==null){
                    Toast.makeText(getApplication(),R.string.report_failure_scan_qrcode,Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mPics.size()==0){
                    Toast.makeText(getApplication(),R.string.report_failure_tacke_pic_no_tip,Toast.LENGTH_SHORT).show();
                    return;
                }
                String desc = mDescEditText.getText().toString().trim();
                if (TextUtils.isEmpty(desc)){
                    Toast.makeText(getApplication(),R.string.report_failure_input_desc,Toast.LENGTH_SHORT).show();
                    return;
                }
                // This dialog stays up across the report request and every photo upload; the
                // callbacks update its message or dismiss it.
                showDialog(getString(R.string.report_failure_updata_fail_tip));
                upDataFaultInfo(desc);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With nine photos the grid has no add tile, so every tap hits a photo and is ignored.
        // Otherwise only the cell at index mPics.size() opens the picker; with two photos,
        // positions 0 and 1 are photos and position 2 is the add tile.
        if (mPics.size()==9) return;
        if (position==mPics.size()){
            showLocation();
        }
    }

    /**
     * 选择照片
     */
    private void showLocation() {
        // Each pick gets its own file name, so the exists() check in onActivityResult passes
        // only when the camera has written a new file.
        mTempFile = new File(Util.getSDPath(), "fault" + System.currentTimeMillis() + ".png");
        // The millisecond timestamp makes a clash unlikely, and deleting any leftover file lets
        // the later exists() check reflect only what the camera wrote.
        if (mTempFile.exists()) {
            mTempFile.delete();
        }
        // Offers two choices, gallery and camera; both start activities whose results come back
        // through onActivityResult.
        ActionSheet sheet = new ActionSheet(this);
        sheet.addMenuItem(getString(R.string.report_failure_album), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks from external image storage; the returned Uri is later turned into a path
                // by getRealPathFromURI.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
            }
        });
        sheet.addMenuItem(getString(R.string.report_failure_photo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasCarema shows its own toast when the device reports no camera.
                if (hasCarema()){
                    // From M on, without CAMERA permission, the same request with code 0 is made
                    // whether or not a rationale is suggested. The camera is then started from
                    // onRequestPermissionsResult instead of here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && ActivityCompat.checkSelfPermission(ReportRepairmanFaultActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(ReportRepairmanFaultActivity.this,
                                android.Manifest.permission.CAMERA)) {
                            ActivityCompat.requestPermissions(ReportRepairmanFaultActivity.this,new String[]{android.Manifest.permission.CAMERA},0);
                        }else {
                            ActivityCompat.requestPermissions(ReportRepairmanFaultActivity.this,new String[]{android.Manifest.permission.CAMERA},0);
                        }
                    }else {
                        // Permission already held, or below M: the camera starts at once and
                        // writes into mTempFile.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Uri data = FileProvider.getUriForFile(ReportRepairmanFaultActivity.this,
                                    "com.dortevex.xmj.FileProvider", mTempFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,data);
                        }else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                        }
                        startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
                    }
                }
            }
        });
        sheet.show();
    }
    /**
     * Counts either a back or a front camera; when neither is present it shows a toast before
     * returning false.
     */
    private boolean hasCarema() {
        PackageManager pm = this.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return true;
        } else {
            Toast.makeText(this,"No camera found",Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    /**
     * Shows a new progress dialog and makes it the one that setDialogMsg, setDialogImage and
     * disDialog act on.
     */
    private void showDialog(String str){
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(str);
    }

    /**
     * Does nothing when no dialog has been shown, so callbacks can call it freely.
     */
    private void setDialogMsg(String text){
        if (mMyProgressDialog!=null) {
            mMyProgressDialog.setMessage(text);
        }
    }
    private void setDialogImage(int id){
        if (mMyProgressDialog!=null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(id);
        }
    }
    /**
     * Dismisses the current dialog 1000 ms later through mHandler, so its last message or icon
     * stays visible for one more second.
     */
    private void delayedDisDialog(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        },1000);
    }
    private void disDialog(){
        // Any exception from dismiss is printed and ignored, so callbacks can call this without
        // checking the dialog's state.
        try {
            if (mMyProgressDialog!=null) {
                mMyProgressDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 通过公众号获取小魔夹信息
     */
    private void getXMJInfoOnWexin(final String sn){
        // Sends the scanned serial and the user token. OkHttp calls these callbacks off the main
        // thread, so every dialog, toast and field change is posted with runOnUiThread.
        Map<String,String> params = new HashMap<>();
        params.put("sn",sn);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getXMJInfo(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),R.string.add_device_request_error,Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread. A body that is not JSON lands in the
                // outer catch, which dismisses the dialog and shows the analysis-error toast.
                String result = response.body().string();
                try {
                    final JSONObject js = new JSONObject(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                int code = js.optInt("code");
                                // Only code 200 accepts the device: the record's "mac" is
                                // uppercased into mMac and the serial is shown. Any other code
                                // shows an error toast and reports the raw response through
                                // EmailUtil.
                                if (code==200){
                                    final JSONObject obj = js.optJSONObject("record");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mMac = obj.optString("mac").toUpperCase();
                                            mSnTextView.setText(sn);
                                        }
                                    });
                                }else {
                                    Toast.makeText(getApplication(),R.string.add_device_code_error,Toast.LENGTH_SHORT).show();
                                    EmailUtil.sendEmailException("小魔夹二维码错误",js.toString());
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                Toast.makeText(getApplication(),R.string.add_device_code_error,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),R.string.add_device_analysis_error,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Works like a pair of radio buttons: each tap sets mFinishStatus and swaps the check and
     * uncheck backgrounds, so one option at a time looks checked.
     */
    private View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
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

    /**
     * 上报故障
     * @param desc
     */
    private void upDataFaultInfo(String desc){
        // The same description is sent as both "faultdesc" and "maintaindesc". The city code comes
        // from the static MainUitl.mCityareacode, and the status goes out as "1" or "0".
        Map<String,String> params = new HashMap<>();
        params.put("mac",mMac);
        params.put("faultdesc",desc);
        params.put("maintaindesc",desc);
        params.put("maintaineruserid",User.get(this).getUserId());
        params.put("solvestatus",mFinishStatus+"");//1 已解决 0 未解决
        params.put("cityareacode", MainUitl.mCityareacode);
        params.put("token", User.get(this).getUserToken());
        ServiceApi.reportRepairmanFault(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        mFaultId = null;
                        Toast.makeText(getApplication(),R.string.report_failure_updata_info_fail_network,Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject js = new JSONObject(response.body().string());
                    int code = js.optInt("code");
                    // On 200 the report id is stored and the index reset, and the first photo is
                    // compressed and uploaded from this callback thread. The dialog message is
                    // then posted with number "1".
                    if (code==200){
                        JSONObject data = js.optJSONObject("record");
                        mFaultId = data.optString("maintainid");
                        mPicIndex = 0;
                        saveBitmap(mPics.get(0).getImageUrl(),"1");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String format = getResources().getString(R.string.report_failure_updata_pic_tip);
                                String msg = String.format(format,"1");
                                setDialogMsg(msg);
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                // For a code other than 200, the server's "message" text is shown
                                // as is.
                                Toast.makeText(getApplication(),js.optString("message"),Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // A response that is not JSON, or a 200 without a "record" object (data is
                    // null), ends up here and clears mFaultId.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            mFaultId = null;
                            Toast.makeText(getApplication(),R.string.report_failure_updata_info_fail_analysis,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
    /**
     * Uploads one compressed photo with the token, mFaultId and its 1-based number as a string;
     * only code 200 moves the chain on.
     */
    private void upDataFultPic(final String num,File file){
        ServiceApi.reportRepairmanPic(User.get(this).getUserToken(), mFaultId, num, file, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        String text = String.format(getResources().getString(R.string.report_failure_updata_pic_analysis),num);
                        Toast.makeText(getApplication(),text,Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject js = new JSONObject(response.body().string());
                    int code = js.optInt("code");
                    if (code==200){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Continues while photos remain: the index advances and the next
                                // photo is compressed and uploaded, this time on the main thread.
                                // With three photos, after "3" succeeds mPicIndex is 2, which
                                // equals size - 1, so the dialog closes, the screen finishes and a
                                // success toast shows. A failure leaves the index where it
                                // stopped, and a new submit starts over with a new report.
                                if (mPicIndex<mPics.size()-1){
                                    mPicIndex++;
                                    saveBitmap(mPics.get(mPicIndex).getImageUrl(),(mPicIndex+1)+"");
                                    // Posted rather than run directly, so the message update runs
                                    // after this runnable returns and shows the advanced number.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String format = getResources().getString(R.string.report_failure_updata_pic_tip);
                                            String msg = String.format(format,(mPicIndex+1)+"");
                                            setDialogMsg(msg);
                                        }
                                    });
                                }else {
                                    disDialog();
                                    finish();
                                    Toast.makeText(getApplication(),R.string.report_failure_updata_info_success,Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                String text = String.format(getResources().getString(R.string.report_failure_updata_pic_fail),num);
                                Toast.makeText(getApplication(),text,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            String text = String.format(getResources().getString(R.string.report_failure_updata_pic_analysis),num);
                            Toast.makeText(getApplication(),text,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void showPhoto(final Uri photoUri) {
        // 可能返回的是content://格式的uri，需要查询出真实路径
        String path;
        if (photoUri.toString().contains("content://")){
            path = getRealPathFromURI(photoUri);
        }else {
            path = photoUri.toString();
        }
        PicObj obj = new PicObj();
        obj.setImageUrl(path);
        obj.setCurrentUrl(path);
        mPics.add(obj);
        // Adding a photo shifts the add tile one cell to the right, and at nine photos it
        // disappears.
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Every photo is written to the same file, XMJ/faultimg under Util.getSDPath(), overwriting
     * the last one. This works because the next write starts only after the previous upload
     * succeeded. mkdir creates only the last folder level.
     */
    public void saveBitmap(String photoUri,String num) {
        File dirFile = new File(Util.getSDPath(), "XMJ");
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }

        File myCaptureFile = new File(dirFile, "faultimg");
        FileOutputStream fos = null;
        try {

            // Opening the stream creates or truncates the file, so no bytes from a previous photo
            // remain.
            fos = new FileOutputStream(myCaptureFile);
            byte[] bytes = PhotoSmallUtil.compressSize(photoUri, 700, 1280, 80);
            if (bytes == null) {
                // A null from the compressor is turned into an IOException so it takes the same
                // close-and-report path as a write failure.
                throw new IOException("compress failed");
            }
            fos.write(bytes);
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showPicFail(num);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            showPicFail(num);
            return;
        }
        // Reached only after the bytes are written and the stream closed; every failure returns
        // earlier and stops the chain through showPicFail.
        upDataFultPic(num,myCaptureFile);
    }

    /**
     * Can be called from any thread; it dismisses the dialog and names the 1-based photo number
     * that failed.
     */
    private void showPicFail(final String num){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                String text = String.format(getResources().getString(R.string.report_failure_updata_pic_fail),num);
                Toast.makeText(getApplication(),text,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Order here is both the grid order and the upload order; onItemClick keeps it at nine entries
     * or fewer, and mCloseListener removes entries by position.
     */
    private List<PicObj> mPics = new ArrayList<PicObj>();//图片对象

    /**
     * The grid always ends with an add tile unless it holds nine photos: three photos give four
     * cells, nine give nine.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            if (mPics.size()==9){
                return mPics.size();
            }
            return mPics.size()+1;
        }

        @Override
        public Object getItem(int position) {
            return mPics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled through the ViewHolder tag. The cell at index mPics.size()
            // becomes the add tile, and every other cell shows its photo with a close button.
            ViewHolder holder=null;
            if (convertView==null){
                convertView = getLayoutInflater().inflate(R.layout.item_repairman_fault_image,null);
                holder = new ViewHolder();
                holder.emptyLinearLayout = (LinearLayout) convertView.findViewById(R.id.emptyLinearLayout);
                holder.picImageView = (ImageView) convertView.findViewById(R.id.picImageView);
                holder.closeRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.closeRelativeLayout);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position==mPics.size()){
                holder.emptyLinearLayout.setVisibility(View.VISIBLE);
                holder.picImageView.setVisibility(View.GONE);
                holder.closeRelativeLayout.setVisibility(View.GONE);
            }else {
                holder.emptyLinearLayout.setVisibility(View.GONE);
                holder.picImageView.setVisibility(View.VISIBLE);
                holder.closeRelativeLayout.setVisibility(View.VISIBLE);
                // The tag is set on every bind because a recycled cell may now stand at another
                // position; mCloseListener reads it to know which photo to remove.
                holder.closeRelativeLayout.setTag(position);
                holder.closeRelativeLayout.setOnClickListener(mCloseListener);
                ImageLoaderUtil.getInstance().disPlayRoundIcon(ReportRepairmanFaultActivity.this,"file://"+mPics.get(position).getImageUrl(),holder.picImageView);
            }
            return convertView;
        }
    };

    /**
     * Caches a cell's three child views so getView skips findViewById on recycled cells.
     */
    private class ViewHolder{
        LinearLayout emptyLinearLayout;
        ImageView picImageView;
        RelativeLayout closeRelativeLayout;
    }
    /**
     * imageUrl is the path that both the grid and saveBitmap read; showPhoto sets currentUrl to
     * the same path.
     */
    private class PicObj{
        private String currentUrl;
        private String imageUrl;
        private File file;

        public String getCurrentUrl() {
            return currentUrl;
        }

        public void setCurrentUrl(String currentUrl) {
            this.currentUrl = currentUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }

    /**
     * The Integer tag unboxes to an int, so remove(int) deletes by index. The refresh then rebinds
     * every cell, and each close button gets its new position.
     */
    private View.OnClickListener mCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            mPics.remove(pos);
            mAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Asks MediaStore for the DATA column of the given Uri and returns the first row's value.
     * loadInBackground runs the query synchronously on the calling thread here, and the cursor is
     * closed in finally even when a read throws.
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

}
