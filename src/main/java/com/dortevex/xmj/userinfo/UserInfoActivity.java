/*
 * Shows the signed-in user's profile (phone, nickname, gender, avatar, star rating and a QR row)
 * and lets the user change the avatar and gender. Values come from two places: a local content
 * provider read on every resume, and a server fetch started once in onCreate whose results are
 * shown and written back through UserInfoUtil.upDataUserInfoDB. An avatar change follows one of
 * two paths: a preset drawable is written to a JPEG file and uploaded at once, or a camera or
 * gallery image goes through a crop screen first and is uploaded when that returns. A gender
 * change is posted through changeUserInfo, and a successful upload or change triggers a fresh
 * getUserInfo. All of these paths share the single file held in mTempFile and the progress dialog
 * in mMyProgressDialog, which each network callback dismisses on the UI thread.
 */
package com.dortevex.xmj.userinfo;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.ImageLoaderUtil;
import com.dortevex.xmj.util.Util;
import com.dortevex.xmj.widget.ActionSheet;
import com.dortevex.xmj.widget.HeadPortraitDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.UserQRDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the four clickable rows bound in initView all go to
 * onClick, which tells them apart by view id.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to chain the steps: a camera result or a gallery
     * result leads to the crop screen, and a crop result leads to the upload.
     */
    private static final int REQUEST_CODE_TAKING_PICTURE = 100;
    private static final int REQUEST_CODE_SELECT_PICTURE = 200; // 照片做为头像
    private static final int REQUEST_CODE_CLIP_PHOTO = 300; //修剪照片

    private RelativeLayout mNicknameRelativeLayout, mHeadPortraitRelativeLayout, mGenderRelativeLayout, mQrRelativeLayout;
    private ImageView mHeadPortraitImageView, mStar1ImageView, mStar2ImageView, mStar3ImageView, mStar4ImageView, mStar5ImageView;
    private TextView mNickNameTextView, mGenderTextView, mPhoneTextView;


    private MyProgressDialog mMyProgressDialog;
    private HeadPortraitDialog mHeadPortraitDialog;

    /**
     * The one working image file, "userIcon.jpg" under Util.getSDPath(). The camera writes into
     * it, the crop screen writes into it, and drawableToFile rebuilds it. onCheckHeadPortrait and
     * drawableToFile delete any old copy before reuse.
     */
    private File mTempFile;

    private UserQRDialog mUserQRDialog;

    /**
     * mName is filled by the local read or the server fetch and passed to ChangeNickNameActivity.
     * mHeadPortraitUrl holds the last avatar URL that was loaded into the circular image view.
     */
    private String mName, mPhone, mHeadPortraitUrl;

    /**
     * Parsed again from the stored user info on every onResume. It is only used to find the user
     * type that decides whether the QR row is shown.
     */
    private JSONArray mUserArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.user_info_title);
        setContentView(R.layout.activity_user_info);

        // initView also starts the server fetch. That fetch therefore runs once per creation,
        // while the local read in onResume runs each time the screen comes back.
        initView();
    }

    private void initView() {
        //init
        mHeadPortraitImageView = (ImageView) findViewById(R.id.headPortraitImageView);
        mNickNameTextView = (TextView) findViewById(R.id.nickNameTextView);
        mGenderTextView = (TextView) findViewById(R.id.genderTextView);
        mPhoneTextView = (TextView) findViewById(R.id.phoneTextView);

        mStar1ImageView = (ImageView) findViewById(R.id.star1ImageView);
        mStar2ImageView = (ImageView) findViewById(R.id.star2ImageView);
        mStar3ImageView = (ImageView) findViewById(R.id.star3ImageView);
        mStar4ImageView = (ImageView) findViewById(R.id.star4ImageView);
        mStar5ImageView = (ImageView) findViewById(R.id.star5ImageView);

        mNicknameRelativeLayout = (RelativeLayout) findViewById(R.id.nicknameRelativeLayout);
        mHeadPortraitRelativeLayout = (RelativeLayout) findViewById(R.id.headPortraitRelativeLayout);
        mGenderRelativeLayout = (RelativeLayout) findViewById(R.id.genderRelativeLayout);
        mQrRelativeLayout = (RelativeLayout) findViewById(R.id.qrRelativeLayout);

        //setting
        mPhone = User.get(this).getUsername();
        mPhoneTextView.setText(mPhone);

        mNicknameRelativeLayout.setOnClickListener(this);
        mHeadPortraitRelativeLayout.setOnClickListener(this);
        mGenderRelativeLayout.setOnClickListener(this);
        mQrRelativeLayout.setOnClickListener(this);


        //get
        getUserInfo();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reads cached values each time the screen returns to the front, so values stored while
        // another screen was open appear without a network call.
        getDBUserInfo();
        try {
            // If the stored info is not valid JSON, or any step throws, the exception is printed
            // and the QR row keeps its current visibility. For the nine listed types the row is
            // hidden. For any other type it is left unchanged.
            mUserArray=new JSONArray(User.get(this).getUserInfo());
            if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)){
                mQrRelativeLayout.setVisibility(View.GONE);
            }else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)){
                mQrRelativeLayout.setVisibility(View.GONE);
            }else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD)) {
                mQrRelativeLayout.setVisibility(View.GONE);
            }else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {
                mQrRelativeLayout.setVisibility(View.GONE);
            }else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)) {
                mQrRelativeLayout.setVisibility(View.GONE);
            }else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)){
                mQrRelativeLayout.setVisibility(View.GONE);
            }else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_DISPATCHER)){
                mQrRelativeLayout.setVisibility(View.GONE);
            }else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FIELDREPAIRMAN)){
                mQrRelativeLayout.setVisibility(View.GONE);
            }else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FTYREPAIRMAN)){
                mQrRelativeLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still attached so that none outlive the window. disDialog does the
        // same for the progress dialog.
        if (mHeadPortraitDialog != null)
            mHeadPortraitDialog.dismiss();
        if (mUserQRDialog!=null && mUserQRDialog.isShowing())
            mUserQRDialog.dismiss();
        disDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If this instance never set mTempFile, for example after being recreated while another
        // app was in front, the field is rebuilt with the same path that onCheckHeadPortrait and
        // drawableToFile use. The file written by the camera or crop screen is then still found.
        if (mTempFile == null)
            mTempFile = new File(Util.getSDPath(), "userIcon.jpg");
        switch (requestCode) {
            case REQUEST_CODE_TAKING_PICTURE:
                // mTempFile was set by onCheckHeadPortrait before the camera started, and the
                // exists() check relies on that method deleting any earlier file first. From
                // Android M a content Uri from the FileProvider is passed to the crop screen; older
                // versions get a plain file Uri. The cropped image overwrites the photo in the
                // same file.
                if (resultCode == RESULT_OK && mTempFile.exists()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Uri contentUri = FileProvider.getUriForFile(this, "com.dortevex.xmj.FileProvider", mTempFile);
                        cropImage(contentUri, contentUri);
                    } else {
                        cropImage(Uri.fromFile(mTempFile), Uri.fromFile(mTempFile));
                    }
                }
                break;
            case REQUEST_CODE_SELECT_PICTURE:
                // A gallery pick crops from the returned content Uri. The output always goes to a
                // plain file Uri for mTempFile, whatever the Android version.
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    cropImage(uri, Uri.fromFile(mTempFile));
                }
                break;
            // 取得裁剪后的图片
            case REQUEST_CODE_CLIP_PHOTO:
                // The crop screen wrote its result into mTempFile, so that file is uploaded. The
                // progress dialog shown here is closed by whichever upload callback runs.
                if (resultCode == RESULT_OK && mTempFile.exists()) {
                    showDialog();
                    upDataHeadPortrait(mTempFile);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which matches the single CAMERA permission requested
        // in onCheckHeadPortrait. The request code is not looked at. An empty result array, as on
        // an interrupted request, only goes to super.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Builds the same camera intent as onCheckHeadPortrait. It relies on mTempFile
                // having been set there before the permission prompt appeared.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (Build.VERSION.SDK_INT >= 23) {
                    Uri contentUri = FileProvider.getUriForFile(this, "com.dortevex.xmj.FileProvider", mTempFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                } else
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                Toast.makeText(getApplication(), R.string.user_info_failure_open_camera_failure, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nicknameRelativeLayout: {
                Intent changeNickName = new Intent(UserInfoActivity.this, ChangeNickNameActivity.class);
                // Passes the nickname currently held, which is null if neither the local read nor
                // the server fetch has supplied one yet.
                changeNickName.putExtra("com.dortevex.EXTRA_NAME", mName);
                startActivity(changeNickName);
            }
            break;
            case R.id.headPortraitRelativeLayout: {
                showHeadDialog();
            }
            break;
            case R.id.genderRelativeLayout: {
                genderMode();
            }
            break;
            case R.id.qrRelativeLayout: {
                showUserQRDialog();
            }
            break;
            default:
                break;
        }
    }

    private void getDBUserInfo() {
        try {
            // Only the first matching row is used. A null column leaves its view untouched, so a
            // value set earlier by the server fetch is not cleared. Any exception, including a
            // failed query, is printed and ignored.
            Cursor cursor = getContentResolver().query(UserInfoMetaData.CONTENT_URI, null, "phone=?", new String[]{User.get(this).getUsername()}, null);
            if (cursor.moveToFirst()) {
                String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                if (nickname != null) {
                    mName = nickname;
                    mNickNameTextView.setText(nickname);
                }

                String imageUrl = cursor.getString(cursor.getColumnIndex("head_url"));
                if (imageUrl != null) {
                    mHeadPortraitUrl = imageUrl;
                    ImageLoaderUtil.getInstance().disCircularIcon(this, mHeadPortraitUrl, mHeadPortraitImageView);
                }

                String gender = cursor.getString(cursor.getColumnIndex("gender"));
                // A stored "1" shows as male and any other non-null value shows as female. This
                // matches the values "1" and "0" that genderMode sends.
                if (gender != null)
                    mGenderTextView.setText(gender.equalsIgnoreCase("1") ? getString(R.string.user_info_male) : getString(R.string.user_info_female));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces the stored reference, so disDialog only dismisses the most recently shown
     * progress dialog.
     */
    private void showDialog() {
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.user_info_change_info));
    }

    private void disDialog() {
        if (mMyProgressDialog != null)
            mMyProgressDialog.dismiss();
    }

    private void showHeadDialog() {
        // Handles the choice in the avatar dialog by position: 1 to 4 pick the preset drawables
        // ic_head_icon_1 to ic_head_icon_4, 5 opens the camera and 6 opens the gallery, both
        // through onCheckHeadPortrait. Any other position only closes the dialog.
        mHeadPortraitDialog = new HeadPortraitDialog(this, new HeadPortraitDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog, int position) {
                dialog.dismiss();

                if (position == 5 || position == 6)
                    onCheckHeadPortrait(position);
                else if (position == 1) {
                    // A preset avatar skips the crop step. The drawable is written over the shared
                    // file and uploaded straight away, with the progress dialog shown until the
                    // upload callback runs.
                    mTempFile = drawableToFile(R.drawable.ic_head_icon_1);
                    showDialog();
                    upDataHeadPortrait(mTempFile);
                } else if (position == 2) {
                    mTempFile = drawableToFile(R.drawable.ic_head_icon_2);
                    showDialog();
                    upDataHeadPortrait(mTempFile);
                } else if (position == 3) {
                    mTempFile = drawableToFile(R.drawable.ic_head_icon_3);
                    showDialog();
                    upDataHeadPortrait(mTempFile);
                } else if (position == 4) {
                    mTempFile = drawableToFile(R.drawable.ic_head_icon_4);
                    showDialog();
                    upDataHeadPortrait(mTempFile);
                }
            }
        });
        mHeadPortraitDialog.show();
    }

    private void showUserQRDialog() {
        // Both buttons only close the dialog. Nothing here acts on the name handed to
        // onRightBtnClick.
        mUserQRDialog = new UserQRDialog(this, "", new UserQRDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String name) {
                dialog.dismiss();
            }
        });
        mUserQRDialog.show();
    }

    private void genderMode() {
        ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.addMenuItem(getString(R.string.user_info_male), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the key "sex" with "1" for male and "0" for female. The reply is handled
                // in changeUserInfo, which fetches the profile again on success.
                changeUserInfo("sex", "1");
            }
        });
        actionSheet.addMenuItem(getString(R.string.user_info_female), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUserInfo("sex", "0");
            }
        });
        actionSheet.show();
    }

    /**
     * 默认头像drawable转file
     */
    private File drawableToFile(int defaultId) {
        // Decodes the resource, deletes any older file at the shared path and writes the bitmap as
        // a JPEG at quality 100. If writing throws, the error is printed and the file is returned
        // anyway, so the caller goes on to upload whatever is at that path.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), defaultId);
        File file = new File(Util.getSDPath(), "userIcon.jpg");
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Clears all five stars, then checks each star whose position is at most starLevel. For
     * example, 3 checks stars 1 to 3 and leaves 4 and 5 unchecked. Any value of 5 or more checks
     * all five, and 0 or less checks none.
     */
    private void setStarLevel(int starLevel) {
        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        if (starLevel > 0)
            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        else
            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);

        if (starLevel > 1)
            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        else
            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);

        if (starLevel > 2)
            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        else
            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);

        if (starLevel > 3)
            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        else
            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);

        if (starLevel > 4)
            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        else
            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
    }

    /**
     * 获取用户基本信息
     */
    private void getUserInfo() {
        // Sends the stored token and user id. The profile fields are read from the reply's
        // "entity" object.
        Map<String, String> map = new HashMap<>();
        map.put("token", User.get(this).getUserToken());
        map.put("userid", User.get(this).getUserId());
        ServiceApi.getUserInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject result = new JSONObject(response.body().string());
                    // optJSONObject returns null when "entity" is missing. The next line then
                    // throws, the exception is printed, and no view or cache is updated.
                    final JSONObject info = result.optJSONObject("entity");
                    // Set on the network thread before posting, so the Runnable below and later
                    // clicks on the nickname row see the new name.
                    mName = info.optString("nickname");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNickNameTextView.setText(mName);
                            // Each upDataUserInfoDB call here passes one value and nulls for the
                            // others, so each field is written on its own, and only when the
                            // server supplied it.
                            UserInfoUtil.upDataUserInfoDB(UserInfoActivity.this, mName, null, null, -1);

                            // The gender counts as absent when it is JSON null, an empty string or
                            // the literal text "null". In that case the "not set" label is shown
                            // and the cache is left alone.
                            if (!info.isNull("sex") && !info.optString("sex").equalsIgnoreCase("") && !info.optString("sex").equalsIgnoreCase("null")) {
                                String gender = info.optString("sex");
                                mGenderTextView.setText(gender.equalsIgnoreCase("1") ? getString(R.string.user_info_male) : getString(R.string.user_info_female));
                                UserInfoUtil.upDataUserInfoDB(UserInfoActivity.this, null, null, gender, -1);
                            } else {
                                mGenderTextView.setText(R.string.user_info_gender_no);
                            }

                            if (!info.isNull("avatarurl") && !info.optString("avatarurl").equalsIgnoreCase("") && !info.optString("avatarurl").equalsIgnoreCase("null")) {
                                mHeadPortraitUrl = info.optString("avatarurl");
                                UserInfoUtil.upDataUserInfoDB(UserInfoActivity.this, null, mHeadPortraitUrl, null, -1);
                                ImageLoaderUtil.getInstance().disCircularIcon(UserInfoActivity.this, mHeadPortraitUrl, mHeadPortraitImageView);
                            } else {
                                // With no avatar URL, the default icon is set as the view's
                                // background rather than as its image.
                                mHeadPortraitImageView.setBackgroundResource(R.drawable.ic_normal_user_icon);
                            }

                            // optInt gives 0 when "star" is missing or not a number, and 0 is
                            // turned into 5. A reply with no rating therefore shows all five
                            // stars, while a rating of 2 shows two.
                            int starLevel = info.optInt("star");
                            if (starLevel == 0)
                                starLevel = 5;
                            setStarLevel(starLevel);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends one changed field together with userid and token. The progress dialog opens before the
     * call, and every outcome (network failure, a reply without code 200, or a reply that cannot
     * be parsed) dismisses it on the UI thread and shows a toast.
     */
    private void changeUserInfo(final String key, final String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        map.put("userid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        showDialog();
        ServiceApi.changeUserInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.user_info_change_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject result = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (result.optInt("code") == 200) {
                                // On code 200 the profile is fetched again, which refreshes the
                                // views and writes the new values to the local cache.
                                getUserInfo();
                                Toast.makeText(getApplication(), R.string.user_info_change_success, Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(getApplication(), result.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.user_info_change_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Uploads the image file with the user's token and id. On code 200 it fetches the profile
     * again, which picks up the new avatarurl. Unlike changeUserInfo, success shows no toast,
     * while failures show the same toasts.
     */
    private void upDataHeadPortrait(File file) {
        ServiceApi.upDataHeadPortrait(User.get(this).getUserToken(), User.get(this).getUserId(), file, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.user_info_change_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject result = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (result.optInt("code") == 200)
                                getUserInfo();
                            else
                                Toast.makeText(getApplication(), result.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.user_info_change_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }

    /**
     * Deletes any earlier file first. After the camera returns, onActivityResult checks that the
     * file exists, and this deletion means that check only passes if the camera actually wrote a
     * photo. Position 5 starts the camera and position 6 opens the gallery picker.
     */
    public void onCheckHeadPortrait(int position) {
        mTempFile = new File(Util.getSDPath(), "userIcon.jpg");
        if (mTempFile.exists()) {
            mTempFile.delete();
        }
        if (position == 5) {
            // Without a camera a toast is shown and nothing starts. The old file has already been
            // deleted at this point.
            if (!hasCarema())
                return;

            if (Build.VERSION.SDK_INT >= 23) {
                // Without the CAMERA grant the permission is requested with request code 0, and
                // the camera is started later from onRequestPermissionsResult. With the grant it
                // starts here.
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);

                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
                    }

                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (Build.VERSION.SDK_INT >= 23) {
                        // From API 23 the photo target is shared as a FileProvider content Uri
                        // with a read grant. Older versions pass a plain file Uri.
                        Uri contentUri = FileProvider.getUriForFile(this, "com.dortevex.xmj.FileProvider", mTempFile);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                    } else
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                    startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);

                }
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (Build.VERSION.SDK_INT >= 23) {
                    Uri contentUri = FileProvider.getUriForFile(this, "com.dortevex.xmj.FileProvider", mTempFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                } else
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
            }
        } else if (position == 6) {
            // Opens a picker over external images only. Its result arrives as
            // REQUEST_CODE_SELECT_PICTURE.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
        }
    }

    /**
     * Returns true if either a back or a front camera feature is reported. Otherwise it shows a
     * toast and returns false.
     */
    private boolean hasCarema() {
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
            return true;

        Toast.makeText(this, "No camera found", Toast.LENGTH_SHORT).show();

        return false;
    }

    private void uploadPhotoImage(Bitmap bitmap) {

        mHeadPortraitImageView.setImageBitmap(bitmap);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] data = stream.toByteArray();
    }

    /**
     * 裁切照片
     */
    private void cropImage(Uri uri, Uri outputUri) {
        // Asks an external crop screen for a square cut of uri scaled to 320 by 320. The result is
        // written to outputUri, and onActivityResult reads it back from mTempFile rather than from
        // returned data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("scale", true);
        // true-->返回数据

        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // The read and write grants let the crop screen read a content-Uri source and write the
        // result to the output Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_CLIP_PHOTO);
    }


}
