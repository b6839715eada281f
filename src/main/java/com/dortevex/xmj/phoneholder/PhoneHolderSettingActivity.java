/*
 * Settings screen for one phone-holder device, picked by the jid passed in the launching intent.
 * onCreate looks up the device's row in the DeviceMetaData provider to get its content Uri and
 * model, then upDateView copies the row's flags into the checkboxes; a ContentObserver on that row
 * repeats upDateView whenever the row changes, so the screen follows the stored state. Most
 * checkboxes send a "key:true" or "key:false" text command to the device through LeProxy, but only
 * while the row marks it online. The power checkbox instead posts the command to a server through
 * ServiceApi behind a progress dialog. Map, music and anti-loss sensitivity choices are only saved
 * through User setters. A DEVICE_STILL broadcast for the same address disconnects the device and
 * closes the screen.
 */
package com.dortevex.xmj.phoneholder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.NormalActionSheet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class PhoneHolderSettingActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Device address from the intent extra; it is the provider selection key, the LeProxy target,
     * the address matched by the broadcast receiver and, after deleteMacColon, the server "mac"
     * parameter.
     */
    private String mJid;
    private String mName;
    private String mModel;
    private String mVersion;
    private String mOADmac;
    private int mCurrentBattery;
    /**
     * Refreshed by upDateView from the "online" column (1 means online); every LeProxy command and
     * the mode sheet are gated on it.
     */
    private boolean mIsOnline;
    private boolean mOwner;
    /**
     * Stays null when no provider row matches mJid; upDateView then finishes the activity and no
     * content observer is registered.
     */
    private Uri mDeviceUri;

    private RelativeLayout mMapRelativeLayout;
    private TextView mMapTextView;
    private RelativeLayout mMusicRelativeLayout;
    private TextView mMusicTextView;
    private RelativeLayout mSosRelativeLayout;
    private RelativeLayout mAntiloseSensitivityRelativeLayout;
    private TextView mAntiloseSensitivityTextView;

    /**
     * Loaded from resource arrays in onCreate; the positions in these arrays are the values saved
     * through User, so reordering the resource entries changes what stored settings mean.
     */
    private String[] mMapList;
    private String[] mMusicList;
    private String[] mSensitivityList;

    private RelativeLayout mModeRelativeLayout;
    private RelativeLayout mVoiceRelativeLayout;
    private RelativeLayout mAnswerRelativeLayout;
    private RelativeLayout mChargeLightRelativeLayout;
    private TextView mModeTextView;
    private RelativeLayout mLightRelativeLayout;
    private RelativeLayout mFlyRelativeLayout;
    private TextView mPromptTextView;



    private CheckBox mInfraredInductionCheckBox;
    private CheckBox mOnPromptCheckBox;
    private CheckBox mVoiceCheckBox ;
    private CheckBox mAntiloseCheckBox;
    private CheckBox mFlyCheckBox;
    private CheckBox mAnswerCheckBox;
    private CheckBox mChargeLightCheckBox;

    private CheckBox mPowerCheckBox;

    private MyProgressDialog mMyProgressDialog;

    /**
     * The Handler is created during field initialisation on the thread that builds the activity,
     * so onChange and the view updates it triggers run on the UI thread.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };

    private View.OnClickListener mInfraredInductionCheckBoxListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // By the time the click listener runs the CheckBox has already toggled itself, so
            // flipping it back leaves it showing the last known device state when the command
            // cannot be sent.
            if(!mIsOnline) {
                mInfraredInductionCheckBox.setChecked(!mInfraredInductionCheckBox.isChecked());
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            // Boolean concatenation gives the command text, e.g. a box just ticked sends
            // "infred:true" and a box just cleared sends "infred:false".
            String str = "infred:"+mInfraredInductionCheckBox.isChecked();
            sendMessage(str);
        }
    };

    private View.OnClickListener mOnPromptCheckBoxListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Same offline revert as the infrared box; the command key here is "tone".
            if(!mIsOnline) {
                mOnPromptCheckBox.setChecked(!mOnPromptCheckBox.isChecked());
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
             String str = "tone:"+mOnPromptCheckBox.isChecked();
            sendMessage(str);
        }
    };

    private View.OnClickListener mRenInductionCheckBoxListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Offline revert as above; the voice box sends under the key "yyenable", the same name
            // as the column upDateView reads it from.
            if(!mIsOnline) {
                mVoiceCheckBox.setChecked(!mVoiceCheckBox.isChecked());
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            String str = "yyenable:"+mVoiceCheckBox.isChecked();
            sendMessage(str);
        }
    };

    private View.OnClickListener mAntiloseCheckBoxListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Anti-loss needs the phone's own Bluetooth to be on, so that is checked before the
            // device's online flag. With Bluetooth off the box is put back, the hint dialog is
            // shown and nothing is sent.
            BluetoothManager btManager =
                    (BluetoothManager) PhoneHolderSettingActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = btManager.getAdapter();
            // A null adapter, meaning the phone has no Bluetooth, is handled the same way as
            // Bluetooth being switched off.
            if (adapter != null && adapter.isEnabled()) {
                if(!mIsOnline) {
                    mAntiloseCheckBox.setChecked(!mAntiloseCheckBox.isChecked());
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                String str = "antilose:"+mAntiloseCheckBox.isChecked();
                sendMessage(str);
            } else {
                mAntiloseCheckBox.setChecked(!mAntiloseCheckBox.isChecked());
                new AlertDialog.Builder(PhoneHolderSettingActivity.this)
                        .setTitle(R.string.phone_holder_setting_antilose_dilaog_tip)
                        .setMessage(R.string.phone_holder_setting_antilose_dilaog_msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    };

    private View.OnClickListener mFlyCheckBoxListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Offline revert as above; the fly box uses the key "flymod".
            if(!mIsOnline) {
                mFlyCheckBox.setChecked(!mFlyCheckBox.isChecked());
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            String str = "flymod:"+mFlyCheckBox.isChecked();
            sendMessage(str);
        }
    };

    private View.OnClickListener mAnswerCheckBoxListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Offline revert as above; the answer box uses the key "answer".
            if(!mIsOnline) {
                mAnswerCheckBox.setChecked(!mAnswerCheckBox.isChecked());
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            String str = "answer:"+mAnswerCheckBox.isChecked();
            sendMessage(str);
        }
    };

    private View.OnClickListener mAtmosCheckBoxListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            // Offline revert as above; the charge-light box uses the key "atmos", matching the
            // column that drives it in upDateView.
            if(!mIsOnline) {
                mChargeLightCheckBox.setChecked(!mChargeLightCheckBox.isChecked());
                Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            String str = "atmos:"+mChargeLightCheckBox.isChecked();
            sendMessage(str);
        }
    };




    private View.OnClickListener mPowerCheckBoxsCheckBoxListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This box has no online check because its command goes to the server, not over
            // LeProxy; the new state is passed along so the callbacks can restore the previous
            // one.
            boolean ischeck=mPowerCheckBox.isChecked();
            String value="allcharg:"+ischeck;
            sendNBInstructions(value,ischeck);

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle(R.string.phone_holder_setting_title);
        setContentView(R.layout.activity_phone_holder_setting);

        Intent i = getIntent();
        // A missing extra leaves mJid null, so the provider query below finds no row and
        // upDateView finishes the screen.
        mJid = i.getStringExtra("com.dortevex.EXTRA_JID");

        mMapList=getResources().getStringArray(R.array.map_list);
        mMusicList=getResources().getStringArray(R.array.music_list);
        mSensitivityList=getResources().getStringArray(R.array.sensitivity_list);

        mMapRelativeLayout=(RelativeLayout)findViewById(R.id.mapRelativeLayout);
        mMapTextView=(TextView)findViewById(R.id.mapTextView);
        mMusicRelativeLayout=(RelativeLayout)findViewById(R.id.musicRelativeLayout);
        mMusicTextView=(TextView)findViewById(R.id.musicTextView);
        mSosRelativeLayout=(RelativeLayout)findViewById(R.id.sosRelativeLayout);
        mAntiloseSensitivityRelativeLayout=(RelativeLayout)findViewById(R.id.antiloseSensitivityRelativeLayout);
        mAntiloseSensitivityTextView=(TextView)findViewById(R.id.antiloseSensitivityTextView);

        mModeRelativeLayout=(RelativeLayout)findViewById(R.id.modeRelativeLayout);
        mVoiceRelativeLayout=(RelativeLayout)findViewById(R.id.voiceRelativeLayout);
        mAnswerRelativeLayout=(RelativeLayout)findViewById(R.id.answerRelativeLayout);
        mChargeLightRelativeLayout=(RelativeLayout)findViewById(R.id.chargeLightRelativeLayout);
        mModeTextView=(TextView)findViewById(R.id.modeTextView);
        mLightRelativeLayout=(RelativeLayout)findViewById(R.id.lightRelativeLayout);
        mFlyRelativeLayout=(RelativeLayout)findViewById(R.id.flyRelativeLayout);

        mInfraredInductionCheckBox =(CheckBox)findViewById(R.id.infraredInductionCheckBox);
        mVoiceCheckBox=(CheckBox)findViewById(R.id.voiceCheckBox);
        mOnPromptCheckBox=(CheckBox)findViewById(R.id.onPromptCheckBox);

        mAntiloseCheckBox =(CheckBox)findViewById(R.id.antiloseCheckBox);
        mFlyCheckBox=(CheckBox)findViewById(R.id.flyCheckBox);
        mAnswerCheckBox=(CheckBox)findViewById(R.id.answerCheckBox);
        mChargeLightCheckBox=(CheckBox)findViewById(R.id.chargeLightCheckBox);

        mPowerCheckBox=(CheckBox)findViewById(R.id.powerCheckBox);

        mPromptTextView=(TextView)findViewById(R.id.promptTextView);

        mMapRelativeLayout.setOnClickListener(this);
        mMusicRelativeLayout.setOnClickListener(this);
        mSosRelativeLayout.setOnClickListener(this);
        mLightRelativeLayout.setOnClickListener(this);
        mModeRelativeLayout.setOnClickListener(this);
        mAntiloseSensitivityRelativeLayout.setOnClickListener(this);

        mInfraredInductionCheckBox.setOnClickListener(mInfraredInductionCheckBoxListener);
        mOnPromptCheckBox.setOnClickListener(mOnPromptCheckBoxListener);
        mVoiceCheckBox.setOnClickListener(mRenInductionCheckBoxListener);
        mAntiloseCheckBox.setOnClickListener(mAntiloseCheckBoxListener);
        mFlyCheckBox.setOnClickListener(mFlyCheckBoxListener);
        mAnswerCheckBox.setOnClickListener(mAnswerCheckBoxListener);
        mChargeLightCheckBox.setOnClickListener(mAtmosCheckBoxListener);
        mPowerCheckBox.setOnClickListener(mPowerCheckBoxsCheckBoxListener);

        // map_list index 1 is shown when the user prefers Baidu and index 0 otherwise, matching
        // the order of the two items offered in switchMap.
        mMapTextView.setText(User.get(this).isBaiDu() ? mMapList[1] : mMapList[0]);
        // The saved music type and sensitivity are used directly as array indexes, so they must
        // lie within music_list and sensitivity_list.
        mMusicTextView.setText(mMusicList[User.get(this).getMusicType()]);

        mAntiloseSensitivityTextView.setText(mSensitivityList[User.get(this).getSensitivity()]);

        Cursor cursor = this.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{mJid}, null);
         // Only the first matching row is used; its _id builds the per-device Uri that upDateView
         // queries and the observer watches.
         if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
            mModel=cursor.getString(cursor.getColumnIndex("model"));
          }
        cursor.close();

        // Only the mrs01 model (or an unknown model) shows the full set of options
        if(mModel!=null&&!mModel.equalsIgnoreCase("mrs01")){
            // Other known models leave those rows at their layout-defined visibility and only
            // change the prompt text.
            mPromptTextView.setText(R.string.phone_holder_setting_mute);
        }else {
            mMapRelativeLayout.setVisibility(View.VISIBLE);
            mMusicRelativeLayout.setVisibility(View.VISIBLE);
            mVoiceRelativeLayout.setVisibility(View.VISIBLE);
            mModeRelativeLayout.setVisibility(View.VISIBLE);
            mAnswerRelativeLayout.setVisibility(View.VISIBLE);
            mChargeLightRelativeLayout.setVisibility(View.VISIBLE);
            mFlyRelativeLayout.setVisibility(View.VISIBLE);

        }

        // Called before the observer is registered so the checkboxes show stored values straight
        // away; with mDeviceUri null it finishes the activity, though the receiver below is still
        // registered.
        upDateView();

        IntentFilter filter = new IntentFilter();
        filter.addAction(DeviceProvider.DEVICE_STILL);
        // Only DEVICE_STILL is listened for; the receiver also filters by device address.
        registerReceiver(mBluetoothReceiver, filter);

        if (mDeviceUri != null) {
            getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed here so one still showing from a server request is not
        // left open when the window goes.
        disDialog();
        // Pairs with the registerReceiver and registerContentObserver calls in onCreate.
        unregisterReceiver(mBluetoothReceiver);
        getContentResolver().unregisterContentObserver(mDevicesObserver);
    }

    @Override
    public void onClick(View v) {
        // Only the layouts given this listener in onCreate reach here; the checkboxes have their
        // own listeners.
        switch (v.getId()){

            case R.id.mapRelativeLayout:switchMap();
                break;
            case R.id.musicRelativeLayout:switchMusic();
                break;
            case R.id.sosRelativeLayout:{
                Intent i =new Intent(this,PhoneHolderSOSActivity.class);
                i.putExtra("com.dortevex.EXTRA_JID", mJid);
                startActivity(i);
            }
                break;
            case R.id.modeRelativeLayout:{
                // Mode is checked for online before the sheet opens, so the three mode commands in
                // switchMode are only offered to an online device.
                if(!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                switchMode();
            }
                break;
            case R.id.antiloseSensitivityRelativeLayout:
                // Sensitivity is saved locally, but choosing it still requires the phone's
                // Bluetooth to be on, with the same hint dialog as the anti-loss box.
                BluetoothManager btManager =
                        (BluetoothManager) PhoneHolderSettingActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = btManager.getAdapter();
                if (adapter != null && adapter.isEnabled()) {
                    showAntiloseSensitivity();
                } else {
                    new AlertDialog.Builder(PhoneHolderSettingActivity.this)
                            .setTitle(R.string.phone_holder_setting_antilose_dilaog_tip)
                            .setMessage(R.string.phone_holder_setting_antilose_dilaog_msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;

        }
    }
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other devices are ignored; the address is compared with mJid ignoring
            // case, and a missing extra or a null mJid never matches.
            String jid = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (mJid != null && jid != null && jid.equalsIgnoreCase(mJid)) {
                if (intent.getAction().equalsIgnoreCase(DeviceProvider.DEVICE_STILL)) {
                    LeProxy.getInstance().disconnect(mJid);
                    finish();
                }
            }
        }
    };

    /**
     * Re-reads the whole device row and pushes its flags into the checkboxes. setChecked does not
     * fire the OnClickListeners, so refreshing never re-sends commands. A null Uri or a row that
     * no longer exists closes the screen.
     */
    private void upDateView(){
        if (mDeviceUri == null) {
            finish();
            return;
        }
        Cursor cursor = this.getContentResolver().query(mDeviceUri, null, null, null, null);
        if (cursor.moveToFirst()) {
             mName = cursor.getString(cursor.getColumnIndex("name"));
            int owner = cursor.getInt(cursor.getColumnIndex("owner"));
            // Flag columns store 1 for true; any other value, including 0, counts as false.
            mOwner = owner == 1;
             int online = cursor.getInt(cursor.getColumnIndex("online"));
            mIsOnline = online == 1;
            mVersion = cursor.getString(cursor.getColumnIndex("version"));
            mOADmac = cursor.getString(cursor.getColumnIndex("oma"));
            mCurrentBattery = cursor.getInt(cursor.getColumnIndex("battery"));

            int infraredInduction = cursor.getInt(cursor.getColumnIndex("infred"));
            boolean isinfraredInduction=infraredInduction==1;
            mInfraredInductionCheckBox.setChecked(isinfraredInduction);

            int onPrompt = cursor.getInt(cursor.getColumnIndex("tone"));
            boolean isonPrompt=onPrompt==1;
            mOnPromptCheckBox.setChecked(isonPrompt);

            int renInduction = cursor.getInt(cursor.getColumnIndex("yyenable"));
            boolean isrenInduction=renInduction==1;
            mVoiceCheckBox.setChecked(isrenInduction);


            // Mode 1 shows the mode_01 label, 10 the mode_10 label and 11 the mode_11 label; any
            // other value leaves the previous label in place.
            int mode = cursor.getInt(cursor.getColumnIndex("mode"));
            if(mode==1){
                mModeTextView.setText(R.string.phone_holder_setting_mode_01);
            }else if(mode==10){
                mModeTextView.setText(R.string.phone_holder_setting_mode_10);
            }else if(mode==11){
                mModeTextView.setText(R.string.phone_holder_setting_mode_11);
            }

            int antilose = cursor.getInt(cursor.getColumnIndex("antilose"));
            boolean isAntilose=antilose==1;
            mAntiloseCheckBox.setChecked(isAntilose);

            int flyMod = cursor.getInt(cursor.getColumnIndex("flymod"));
            boolean isflyMod=flyMod==1;
            mFlyCheckBox.setChecked(isflyMod);
            int answer = cursor.getInt(cursor.getColumnIndex("answer"));
            boolean isanswer=answer==1;
            mAnswerCheckBox.setChecked(isanswer);
            int atmos = cursor.getInt(cursor.getColumnIndex("atmos"));
            boolean isatmos=atmos==1;
            mChargeLightCheckBox.setChecked(isatmos);
         } else {
            finish();
        }
        cursor.close();

    }

    /**
     * The chosen item only sends its command; the label is not set here and changes only when the
     * mode column changes and upDateView runs.
     */
    private void switchMode() {
        NormalActionSheet normalActionSheet = new NormalActionSheet(this);
        normalActionSheet.addMenuItem(getString(R.string.phone_holder_setting_mode_01), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendMessage("mode:01");
            }
        });
        normalActionSheet.addMenuItem(getString(R.string.phone_holder_setting_mode_10), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage("mode:10");
            }
        });

        normalActionSheet.addMenuItem(getString(R.string.phone_holder_setting_mode_11), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendMessage("mode:11");
            }
        });
        normalActionSheet.show();

    }
    /**
     * All LeProxy commands go through here as bytes from String.getBytes() with the platform
     * default charset, addressed to mJid.
     */
    private void sendMessage(String string){
        LeProxy proxy = LeProxy.getInstance();
        proxy.send(mJid, string.getBytes(), true);
    }


    /**
     * Only the preference and the label change; nothing is sent to the device. Item 0 stores false
     * and item 1 stores true, matching the map_list indexes used in onCreate.
     */
    private void switchMap(){

        NormalActionSheet normalActionSheet = new NormalActionSheet(this);
        normalActionSheet.addMenuItem(getString(R.string.phone_holder_setting_gould_map), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mMapTextView.setText(mMapList[0]);
                User.get(PhoneHolderSettingActivity.this).setIsBaiBu(false);
            }
        });
        normalActionSheet.addMenuItem(getString(R.string.phone_holder_setting_baidu_map), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mMapTextView.setText(mMapList[1]);
                User.get(PhoneHolderSettingActivity.this).setIsBaiBu(true);
            }
        });
        normalActionSheet.show();
    }

    private  void switchMusic(){

        NormalActionSheet normalActionSheet = new NormalActionSheet(this);
        // The loop index is not final and cannot be captured by the listener, so each click finds
        // its position by matching the clicked view's tag text back against mMusicList.
        for(int i=0;i<mMusicList.length;i++){
            normalActionSheet.addMenuItem(mMusicList[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value=v.getTag().toString();
                    int id=getMusicId(value);
                    // An unmatched tag gives -1 and the click is ignored, leaving both the label
                    // and the saved type unchanged.
                    if(id!=-1) {
                        mMusicTextView.setText(mMusicList[id]);
                        User.get(PhoneHolderSettingActivity.this).setMusicType(id);
                    }
                }
            });
        }

        normalActionSheet.show();
    }

    /**
     * Case-insensitive linear search returning the first matching index, or -1 when none match;
     * e.g. a tag "abc" matches an entry "ABC".
     */
    private int  getMusicId(String value){
        int id=-1;
        for (int i=0;i<mMusicList.length;i++){
            if(mMusicList[i].equalsIgnoreCase(value)){
                id=i;
                break;
            }
        }
        return id;
    }


    private void showAntiloseSensitivity(){
        NormalActionSheet normalActionSheet = new NormalActionSheet(this);
        // Built the same way as switchMusic, with the position recovered from the tag text by
        // getAntiloseSensitivityId.
        for(int i=0;i<mSensitivityList.length;i++){
            normalActionSheet.addMenuItem(mSensitivityList[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value=v.getTag().toString();
                    int id=getAntiloseSensitivityId(value);
                    if(id!=-1) {
                        mAntiloseSensitivityTextView.setText(mSensitivityList[id]);
                        User.get(PhoneHolderSettingActivity.this).setSensitivity(id);
                    }
                }
            });
        }

        normalActionSheet.show();
    }
    /**
     * Same lookup as getMusicId over mSensitivityList: first case-insensitive match, otherwise -1.
     */
    private  int  getAntiloseSensitivityId(String value){
        int id=-1;
        for (int i=0;i<mSensitivityList.length;i++){
            if(mSensitivityList[i].equalsIgnoreCase(value)){
                id=i;
                break;
            }
        }
        return id;
    }


    /**
     * Each call creates a new dialog and replaces the stored reference; disDialog dismisses only
     * the dialog that reference points to.
     */
    private void showDialog(){
        mMyProgressDialog=null;
        mMyProgressDialog=MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(this.getString(R.string.phone_holder_setting_send_nb_tip));
    }

    /**
     * The reference is not cleared after dismissal, so later calls dismiss the same dialog again.
     */
    private void disDialog(){
        if(mMyProgressDialog!=null){
            mMyProgressDialog.dismiss();
        }
    }
    //协议通讯
    private void sendNBInstructions(String value, final boolean ischeck){
        showDialog();
        Map<String,String> params = new HashMap<>();
        // mJid goes through BluetoothUtil.deleteMacColon before it is sent as the "mac" field.
        params.put("mac", BluetoothUtil.deleteMacColon(mJid));
        params.put("args",value);
        params.put("token", User.get(PhoneHolderSettingActivity.this).getUserToken());

        ServiceApi.sendNBInstructions(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        // ischeck is the state the box took when clicked, so a failure restores
                        // the state before the click; e.g. off to on gives ischeck true, and
                        // failure sets it back to false.
                        mPowerCheckBox.setChecked(!ischeck);
                        Toast.makeText(getApplication(),"发送失败，请重试",Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    // The body is read and parsed here on the callback thread; a read or JSON
                    // error lands in the catch below and reverts the box.
                    final JSONObject json =new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // Only code 200 keeps the new state; any other code reverts the box.
                            // Both cases show the server's "message" text.
                            if(json.optInt("code")==200){
                                String toast=json.optString("message");
                                Toast.makeText(getApplication(),toast,Toast.LENGTH_SHORT).show();
                            }else {
                                mPowerCheckBox.setChecked(!ischeck);
                                String errorStr=json.optString("message");
                                Toast.makeText(getApplication(),errorStr,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                    // Parse failures also dismiss the dialog and restore the box, so the dialog
                    // does not stay open and the box does not keep an unconfirmed state.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            mPowerCheckBox.setChecked(!ischeck);
                            Toast.makeText(getApplication(),"解析异常，请重试",Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });

    }

}
