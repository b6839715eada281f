/*
 * Drives a tag-burning screen: it scans a QR code for a serial number, asks the server for the
 * matching MAC, reads a nearby MIFARE Classic tag, and writes an encoded UID-plus-MAC block into
 * sector 4. NfcCheck and NfcInit set up NFC foreground dispatch, and onResume and onPause switch
 * it on and off, so each tapped tag reaches onNewIntent. onNewIntent stores the intent and UID,
 * dumps every sector readable with the default key into the shared static list, and keeps the
 * connection open in mMifareClassic when a sector authenticates. The record button combines mNFCId
 * and mMac through hexToByteArray and encrypt, and recordMac writes the result over that open
 * connection. Other buttons read or write a plain NDEF text record using the last stored intent.
 */
package com.dortevex.xmj.nfcbrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class NFCMainActivity extends BaseActivity implements View.OnClickListener, NfcAdapter.CreateNdefMessageCallback {

    private TextView mInitTextView, mValueTextView, mReadDataTextView;
    private EditText mWriteDataTextView;
    private Button mStartButton, mDataButton, mWriteButton, mReadButton, mRecordButton;

    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent = null;
    private IntentFilter[] mIntentFilter = null;
    private IntentFilter[] mFilters = null;
    private String[][] mTechList = null;
    private String[][] mTechLists = mTechList;
    private MsgTipDialog mMsgTipDialog;

    /**
     * Stays false until NfcInit runs. While it is false, onResume calls NfcCheck again, so
     * returning from the NFC settings screen retries setup.
     */
    private boolean mIsNfcInit;

    private Handler mHandler = new Handler();
    /**
     * Holds the most recent tag intent from onNewIntent. The read and write buttons work on the
     * tag it carries, and they refuse to act while it is null.
     */
    private Intent mNFCIntent;
    /**
     * Shared static dump of the last tag: one label entry per sector, followed by one hex entry
     * per readable block. It is cleared on each new tag, on each QR scan and when the record
     * dialog closes.
     */
    public static List<String> mNFCDataList = new ArrayList<>();
    private RelativeLayout mScanRelativeLayout;
    private static final int REQUEST_MAC_CODE = 880;
    private TextView mSnEditText, mMacEditText, mNfcIdTextView;
    /**
     * Hex UID of the last tag, written by onNewIntent. The record button needs mNFCId, mSn and
     * mMac to be non-null before it will burn.
     */
    private String mNFCId;
    private String mSn;
    private String mMac;
    /**
     * Open connection to the last tag that authenticated at least one sector. recordMac writes
     * through it. Each new tag, and onDestroy, closes the previous one before replacing it.
     */
    private MifareClassic mMifareClassic;
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_main);
        setToolBarTitle("NFC操作");
        mInitTextView = (TextView) findViewById(R.id.initTextView);
        mValueTextView = (TextView) findViewById(R.id.valueTextView);
        mReadDataTextView = (TextView) findViewById(R.id.readDataTextView);
        mWriteDataTextView = (EditText) findViewById(R.id.writeDataTextView);
        mSnEditText = (TextView) findViewById(R.id.snEditText);
        mMacEditText = (TextView) findViewById(R.id.macEditText);
        mNfcIdTextView = (TextView) findViewById(R.id.nfcIdTextView);
        mStartButton = (Button) findViewById(R.id.startButton);
        mDataButton = (Button) findViewById(R.id.dataButton);
        mWriteButton = (Button) findViewById(R.id.writeButton);
        mReadButton = (Button) findViewById(R.id.readButton);
        mRecordButton = (Button) findViewById(R.id.recordButton);
        mScanRelativeLayout = (RelativeLayout) findViewById(R.id.scanRelativeLayout);
        mStartButton.setOnClickListener(this);
        mDataButton.setOnClickListener(this);
        mWriteButton.setOnClickListener(this);
        mReadButton.setOnClickListener(this);
        mRecordButton.setOnClickListener(this);
        mScanRelativeLayout.setOnClickListener(this);
        mIsNfcInit = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // NfcCheck sets mIsNfcInit through NfcInit only when the adapter exists and is enabled.
        // Otherwise this check repeats on every resume.
        if (!mIsNfcInit)
            NfcCheck();
        if (mNfcAdapter != null && mIsNfcInit) {
            // Null filters and null tech lists act as a wildcard, so every discovered tag is
            // delivered to this activity as ACTION_TAG_DISCOVERED through onNewIntent.
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            // Foreground dispatch may only stay enabled while the activity is resumed, so it is
            // turned off here and turned back on in onResume.
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing())
            mMsgTipDialog.dismiss();
        disDialog();
        // Releases a tag connection that onNewIntent kept open for recordMac.
        closeTag(mMifareClassic);
        mMifareClassic = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_MAC_CODE) {
            String result = data.getStringExtra("result");
            try {
                // The serial is the last "/" segment of the scanned text. For "a/b/u/abc1", sn is
                // "abc1". When the segment before it is "shop", the code is rejected with a toast.
                // A null result, or text with fewer than two segments, throws inside the try and
                // shows the error toast.
                String[] strs = result.split("/");
                String sn = strs[strs.length - 1];
                if (strs[strs.length - 2].equalsIgnoreCase("shop")) {
                    Toast.makeText(getApplication(), "请扫描雨伞二维码", Toast.LENGTH_SHORT).show();
                } else {
                    showDialog("正在获取二维码信息");
                    // This uppercase value is temporary: on a 200 response, getXMJInfoOnWexin
                    // overwrites mSn with the raw sn.
                    mSn = sn.toUpperCase();
                    getXMJInfoOnWexin(sn);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startButton:
                // The first press performs setup. Later presses re-register the push callback and
                // dispatch, which matters if NFC was unavailable when the screen resumed.
                if (!mIsNfcInit) NfcInit();
                else {
                    if (mNfcAdapter != null) {
                        mNfcAdapter.setNdefPushMessageCallback(this, this);
                        mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);

                    }
                }
                break;
            case R.id.dataButton:
                startActivity(new Intent(this, NFCDataListActivity.class));
                break;
            case R.id.writeButton:
                try {
                    String data = mWriteDataTextView.getText().toString().trim();
                    if (TextUtils.isEmpty(data)) {
                        Toast.makeText(getApplication(), "请先输入需要写的文字", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Writing goes to the tag from the last onNewIntent, so a tag has to be tapped
                    // before this button can succeed.
                    if (mNFCIntent != null)
                        writeNFCToTag(data, mNFCIntent);
                    else
                        Toast.makeText(getApplication(), "请先扫一个NFC设备", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.readButton:
                try {
                    if (mNFCIntent != null) {
                        String result = readNFCFromTag(mNFCIntent);
                        mReadDataTextView.setText(result);
                    } else {
                        Toast.makeText(getApplication(), "请先扫一个NFC设备", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.recordButton:
                // Burning needs a server lookup (mSn and mMac) and a tapped tag (mNFCId).
                if (mSn == null || mMac == null) {
                    Toast.makeText(getApplication(), "请先扫描一个二维码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mNFCId == null) {
                    Toast.makeText(getApplication(), "请靠近需要烧录的雨伞", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: a UID of 8 hex chars plus a MAC of 12 hex chars gives 10 bytes. encrypt
                // adds 4 bytes, giving 14, and the two random bytes below make 16, which is the
                // size of one MIFARE Classic block.
                byte[] encrypt = encrypt(hexToByteArray(mNFCId + mMac));
                byte[] bytes = new byte[encrypt.length + 2];
                // Math.random() * 255 gives 0 to 254. These two padding bytes are the last 3 bytes
                // together with the CRC byte, and onNewIntent strips them before decrypting.
                bytes[encrypt.length] = (byte) (Math.random() * 255);
                bytes[encrypt.length + 1] = (byte) (Math.random() * 255);
                for (int i = 0; i < encrypt.length; i++) {
                    bytes[i] = encrypt[i];
                }
                recordMac(bytes);
                break;
            case R.id.scanRelativeLayout:
                // Clears all scan and tag state first, so a stale MAC or UID can never be paired
                // with the new serial.
                mNFCId = "";
                mNFCDataList.clear();
                mNfcIdTextView.setText("");
                mSnEditText.setText("");
                mMacEditText.setText("");
                mSn = null;
                mMac = null;
                mNFCId = null;
                startActivityForResult(new Intent(this, ScanQRActivity.class), REQUEST_MAC_CODE);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Stored before parsing, so the read and write buttons can use this tag even if the MIFARE
        // dump below fails.
        mNFCIntent = intent;
        Log.e("开始读数据", "开始读数据=");
        try {
            // Any tag intent updates the UID display here, whatever its action.
            mNFCId = readNFCId(intent);
            mNfcIdTextView.setText(mNFCId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // MifareClassic.get returns null for non-MIFARE tags. In that case connect throws, the
            // catch logs it, and the list stays cleared.
            MifareClassic mc = MifareClassic.get(tag);
            // Only one tag connection is kept at a time, so the previous one is closed before this
            // tag is read.
            closeTag(mMifareClassic);
            mMifareClassic = null;
            mNFCDataList.clear();
            try {
                mc.connect();
                int sectorcount = mc.getSectorCount();
                for (int sector = 0; sector < sectorcount; sector++) {
                    mNFCDataList.add("第" + sector + "扇区");
                    //读取数据
                    if (mc.authenticateSectorWithKeyA(sector, MifareClassic.KEY_DEFAULT)) {
                        //校验成功
                        int blockcount = mc.getBlockCountInSector(sector);
                        // sectorToBlock gives the first absolute block. On a 1K card, sector 4
                        // starts at block 16, so sector 4 block 1 is block 17, the block recordMac
                        // writes.
                        int bIndex = mc.sectorToBlock(sector);
                        for (int block = 0; block < blockcount; block++) {
                            byte[] data = mc.readBlock(bIndex + block);//读取数据
                            mNFCDataList.add(byteArrayToHex(data));
                            if (sector == 4 && block == 1) {
                                try {
                                    // Drops the CRC and the two padding bytes that the record
                                    // button appended. For a 16-byte block this leaves the 13-byte
                                    // encrypt header plus payload.
                                    byte[] decrypt = new byte[data.length - 3];
                                    for (int j = 0; j < data.length - 3; j++) {
                                        decrypt[j] = data[j];
                                    }
                                    if (decrypt[0] == 0 || decrypt[1] == 0 || decrypt[3] == 0)
                                        continue;
                                    String mac = ByteArrayToHexString(decrypt(decrypt));
                                    // Decryption returns the UID+MAC bytes. Dropping the first 8
                                    // hex chars, for example a 4-byte UID, leaves the MAC, such as
                                    // 12 hex chars out of 20.
                                    mac = mac.substring(8);
                                    mMacEditText.setText(mac);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Assigned after each authenticated sector, so the connection stays open
                        // for recordMac. The finally below closes it only when no sector
                        // authenticated.
                        mMifareClassic = mc;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mc != mMifareClassic)
                    closeTag(mc);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equalsIgnoreCase(action)) {
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equalsIgnoreCase(action)) {
            // Same dump and MAC decode as the TAG_DISCOVERED branch, except that blocks are
            // formatted by bytesToHexString ("0x" prefix, lowercase, no spaces).
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            MifareClassic mc = MifareClassic.get(tag);
            closeTag(mMifareClassic);
            mMifareClassic = null;
            mNFCDataList.clear();
            try {
                mc.connect();
                int sectorcount = mc.getSectorCount();
                byte[] NDEF = "zh".getBytes();
                for (int sector = 0; sector < sectorcount; sector++) {
                    mNFCDataList.add("第" + sector + "扇区");
                    //读取数据
                    if (mc.authenticateSectorWithKeyA(sector, MifareClassic.KEY_DEFAULT)) {
                        //校验成功
                        int blockcount = mc.getBlockCountInSector(sector);
                        int bIndex = mc.sectorToBlock(sector);
                        for (int block = 0; block < blockcount; block++) {
                            byte[] data = mc.readBlock(bIndex + block);//读取数据
                            mNFCDataList.add(bytesToHexString(data));
                            if (sector == 4 && block == 1) {
                                try {
                                    byte[] decrypt = new byte[data.length - 3];
                                    for (int j = 0; j < data.length - 3; j++) {
                                        decrypt[j] = data[j];
                                    }
                                    if (decrypt[0] == 0 || decrypt[1] == 0 || decrypt[3] == 0)
                                        continue;
                                    String mac = ByteArrayToHexString(decrypt(decrypt));
                                    mac = mac.substring(8);
                                    mMacEditText.setText(mac);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        mMifareClassic = mc;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mc != mMifareClassic)
                    closeTag(mc);
            }
        }
    }

    private void closeTag(MifareClassic mc) {
        // Accepts null so callers can pass mMifareClassic without checking it. Close failures are
        // only logged.
        if (mc == null)
            return;
        try {
            mc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showDialog(String msg) {
        // Replaces the reference with a new dialog without dismissing any dialog that is already
        // showing.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    private void setDialogImage(int resId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    private void delayedDisDialog() {
        // Runs on the main-thread handler, so the dialog is dismissed on the UI thread about 1000
        // ms after this call.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    private void disDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    private void showRechargeDialog(String msg) {
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing())
            mMsgTipDialog.dismiss();
        // The right button sends the user to the system NFC settings. After returning, onResume
        // runs NfcCheck again because mIsNfcInit is still false.
        mMsgTipDialog = new MsgTipDialog(this, msg, "消息提示", "开启NFC", 0xff3e95ea, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String text) {
                dialog.dismiss();
                // 打开系统NFC设置
                Intent setNfc = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivity(setNfc);
            }
        });
        mMsgTipDialog.show();
    }

    private void showRecordDialog(String msg) {
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing())
            mMsgTipDialog.dismiss();
        // Both buttons reset the same state, so after any burn attempt a new QR scan and tag tap
        // are required. The open mMifareClassic connection is left as it is.
        mMsgTipDialog = new MsgTipDialog(this, msg, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                mNFCDataList.clear();
                mNFCId = "";
                mNfcIdTextView.setText("");
                mSnEditText.setText("");
                mMacEditText.setText("");
                mSn = null;
                mMac = null;
                mNFCId = null;
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String text) {
                dialog.dismiss();
                mNFCDataList.clear();
                mNFCId = "";
                mNfcIdTextView.setText("");
                mSnEditText.setText("");
                mMacEditText.setText("");
                mSn = null;
                mMac = null;
                mNFCId = null;
            }
        });

        mMsgTipDialog.show();
    }

    /**
     * Uppercase, space-separated: {0x0A, 0xFF} becomes "0A FF". Null or empty input returns "".
     */
    private String byteArrayToHex(byte[] byteArray) {
        if (byteArray == null || byteArray.length == 0)
            return "";
        StringBuilder stringBuilder = new StringBuilder(byteArray.length);
        for (int i = 0; i < byteArray.length; i++) {
            stringBuilder.append(String.format("%02X", byteArray[i]));

            if (i < byteArray.length - 1) {
                stringBuilder.append(' ');
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Lowercase with a "0x" prefix and no separators: {0x0A, 0xFF} becomes "0x0aff". Null or empty
     * input returns null. Each pair is also printed to standard output.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("0x");
        if (src == null || src.length <= 0) {
            return null;
        }
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            // The shift is done on the sign-extended int, and the mask keeps only the high nibble.
            // Without the mask, negative bytes would give wrong digits.
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }

    /**
     * Three outcomes: no adapter shows a toast and stays uninitialised; NFC disabled offers the
     * settings dialog; otherwise any open tip dialog is closed and NfcInit runs.
     */
    private void NfcCheck() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null){
            Toast.makeText(this, "设备不支持NFC！", Toast.LENGTH_LONG).show();
        }else if (!mNfcAdapter.isEnabled()) {
            showRechargeDialog("手机NFC未开始，是否前往开启NFC功能");
        }else if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
            NfcInit();
        } else {
            NfcInit();
        }

    }

    private void NfcInit() {
        // SINGLE_TOP makes tag intents reuse this instance through onNewIntent instead of starting
        // a new copy of the activity.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, this.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter filter = new IntentFilter(
                NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter filter2 = new IntentFilter(
                NfcAdapter.ACTION_TAG_DISCOVERED);

        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        mIntentFilter = new IntentFilter[]{filter, filter2};
        mTechList = new String[][]{new String[]{IsoDep.class.getName()},
                new String[]{NfcA.class.getName()}};
        mIsNfcInit = true;
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
    }

    private String readNFCFromTag(Intent intent) throws UnsupportedEncodingException {
        Parcelable[] rawArray = intent
                .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawArray != null) {
            // Only the first record of the first NDEF message is read.
            NdefMessage mNdefMsg = (NdefMessage) rawArray[0];
            NdefRecord mNdefRecord = mNdefMsg.getRecords()[0];
            if (mNdefRecord != null) {
                // The whole payload is decoded. For a text record this includes the status byte
                // and language code ahead of the text.
                String readResult = new String(mNdefRecord.getPayload(), "UTF-8");
                return readResult;
            }
        }
        // Fallback text returned when the intent carries no NDEF messages.
        return "数据为空";
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void writeNFCToTag(String s, Intent intent) throws IOException, FormatException {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // A null language uses the default locale's language code.
        NdefRecord[] records = {NdefRecord.createTextRecord(null, s)};
        NdefMessage message = new NdefMessage(records);

        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // Tags without NDEF support are formatted with the message in one step. If the tag
                // is not formattable either, get returns null and the catch reports failure.
                NdefFormatable format = NdefFormatable.get(tag);
                format.connect();
                try {
                    format.format(message);
                } finally {
                    if (format.isConnected())
                        format.close();
                }
            } else {
                ndef.connect();
                try {
                    ndef.writeNdefMessage(message);
                } finally {
                    if (ndef.isConnected())
                        ndef.close();
                }
            }
            // Every exception is caught here, so callers never see the declared IOException or
            // FormatException; the result is shown only as a toast.
            Toast.makeText(getApplication(), "写入成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getApplication(), "写入失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent nfcEvent) {
        // Returning null means nothing is pushed when another device asks for a message.
        return null;
    }

    private String readNFCId(Intent intent) throws UnsupportedEncodingException {
        Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The UID comes from the tag's own ID bytes, so this works for any tag technology.
        String id = ByteArrayToHexString(detectedTag.getId());
        return id;
    }

    /**
     * Uppercase with no separators: {0x0A, 0xFF} becomes "0AFF". Masking with 0xff prevents
     * negative bytes from indexing outside the table. The input must not be null.
     */
    private String ByteArrayToHexString(byte[] inarray) { // converts byte arrays to string
        int i, j, in;
        String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        String out = "";

        for (j = 0; j < inarray.length; ++j) {
            in = (int) inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    static byte[] hexToByteArray(String hex) throws NumberFormatException {
        if (hex == null || hex.length() == 0) {
            return null;
        }

        byte[] ba;
        if (hex.length() % 2 == 1) {
            // Odd-length input gets a leading zero: "ABC" becomes "0ABC", which gives {0x0A,
            // 0xBC}. Non-hex characters throw NumberFormatException. Null or empty input returns
            // null.
            hex = 0 + hex;
        }
        ba = new byte[hex.length() / 2];
        String[] hexc = new String[ba.length];
        for (int i = 0; i < hexc.length; i++) {
            hexc[i] = hex.substring(i * 2, (i + 1) * 2);
            ba[i] = (byte) Integer.parseInt(hexc[i], 16);
        }
        return ba;
    }

    /**
     * For n source bytes it returns n+4 bytes: 84, 84^(n+1), 84^key, the source bytes each XORed
     * with a random key from 0 to 254, and a trailing XOR checksum. Null or empty input returns
     * null.
     */
    public byte[] encrypt(byte[] src) {
        if (src != null && src.length != 0) {
            byte[] tmp = new byte[src.length + 3];
            byte[] res = new byte[tmp.length + 1];
            int key = (int) (Math.random() * 255);
            tmp[0] = 84;
            res[0] = 84;
            tmp[1] = (byte) (84 ^ (src.length + 1));
            res[1] = (byte) (84 ^ (src.length + 1));
            tmp[2] = (byte) (84 ^ key);
            res[2] = (byte) (84 ^ key);

            int i;
            for (i = 0; i < src.length; ++i) {
                tmp[3 + i] = src[i];
            }

            // The checksum is computed over the plaintext header and source bytes in tmp, not over
            // the masked bytes in res.
            byte crc = this.getCRC(tmp);

            for (i = 0; i < src.length; ++i) {
                res[3 + i] = (byte) ((src[i]) ^ key);
            }

            res[res.length - 1] = crc;

            return res;
        } else {
            return null;
        }
    }

    private byte getCRC(byte[] enter) {
        byte crc = enter[0];
        for (int i = 1; i < enter.length; ++i) {
            crc ^= enter[i];
        }
        return crc;
    }

    /**
     * Recovers the key as enter[0]^enter[2], which is 84^(84^key). It unmasks every byte after the
     * 3-byte header, so the caller must strip the checksum first. Inputs shorter than 4 bytes
     * return null.
     */
    public byte[] decrypt(byte[] enter) {
        if (enter != null && enter.length >= 4) {
            byte[] dec = new byte[enter.length - 3];
            byte key = (byte) ((enter[0]) ^ enter[2]);
            for (int i = 0; i < enter.length - 3; ++i) {
                dec[i] = (byte) ((enter[3 + i]) ^ key);
            }
            Log.e("解密", "解密" + " - " + this.ByteArrayToHexString(enter) + " -> " + this.ByteArrayToHexString(dec));
            return dec;
        } else {
            return null;
        }
    }

    private void recordMac(byte[] bytes) {
        try {
            if (mMifareClassic != null) {
                // Re-authenticates sector 4 on the connection kept open by onNewIntent before
                // writing. Block 17 is sector 4 block 1 on a 1K card, which is the block that
                // onNewIntent decodes.
                if (mMifareClassic.authenticateSectorWithKeyA(4, MifareClassic.KEY_DEFAULT)) {
                    mMifareClassic.writeBlock(17, bytes);
                    showRecordDialog("烧录成功");
                } else {
                    showRecordDialog("烧录失败");
                }
            } else {
                showRecordDialog("请先靠近雨伞11");
            }

        } catch (Exception e) {
            e.printStackTrace();
            showRecordDialog("烧录失败11");
        }
    }

    private void getXMJInfoOnWexin(final String sn) {
        Map<String, String> param = new HashMap<>();
        param.put("sn", sn);
        // The request carries the signed-in user's token along with the scanned serial.
        param.put("token", User.get(this).getUserToken());  //这是userToken
        ServiceApi.getXMJInfo(param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp callbacks run off the main thread, so every dialog or view change is
                // posted through runOnUiThread.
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
                final String bodyStr = response.body().string();
                try {
                    // A body that is not JSON lands in the outer catch and shows the analysis
                    // error toast.
                    final JSONObject json = new JSONObject(bodyStr);
                    NFCMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                int code = json.optInt("code");
                                if (code == 200) {
                                    JSONObject obj = json.optJSONObject("record");
                                    // A missing record object throws a NullPointerException here,
                                    // which the inner catch reports as a code-analysis error.
                                    String mac = obj.optString("mac").toUpperCase();
                                    String password = obj.optString("password");
                                    String prefix = obj.optString("prefix").toUpperCase();
                                    mMac = mac;
                                    mSn = sn;
                                    // The prefix is only displayed. mMac holds only the bare MAC,
                                    // which is what the record button encodes.
                                    mMacEditText.setText(prefix + mac);
                                    mSnEditText.setText(mSn);
                                } else {
                                    Toast.makeText(getApplication(), "不是雨伞二维码", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplication(), R.string.add_device_code_analysis_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    NFCMainActivity.this.runOnUiThread(new Runnable() {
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
}
