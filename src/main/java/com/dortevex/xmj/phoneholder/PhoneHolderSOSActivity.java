/*
 * Shows the signed-in user's emergency contacts and lets the user add and remove them; the
 * contacts are fetched page by page from the server and kept in mItems, which the anonymous
 * BaseAdapter draws into a pull-to-refresh list. Each server operation has two request forms,
 * chosen by MyApplication.IS_NEW_APP: form parameters that carry the token, or a JSON body with
 * the token passed separately. Loading starts on each resume and on each pull. Pulling from the
 * top clears the list and asks for page 1, and pulling from the bottom asks for the next page
 * while mLastPage is below mToltal. Adding goes through AddSOSDialog, which can open the system
 * contact picker once READ_CONTACTS is granted; the picked name and number return through
 * onActivityResult, and network callbacks post their view updates with runOnUiThread.
 */
package com.dortevex.xmj.phoneholder;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.AddSOSDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The add row in the layout is wired to this activity's onClick, so the row and the toolbar's
 * right button both end in showAddDialog.
 */
public class PhoneHolderSOSActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A pull-to-refresh list whose mode is set to BOTH in onCreate, so both the top and the bottom
     * edge fire onRefresh.
     */
    private PullToRefreshListView mListview;
    /**
     * The list layout and the empty layout are switched as a pair: only one of them is visible
     * after each query or add.
     */
    private RelativeLayout mListRelativeLayout, mEmptyRelativeLayout, mAddRelativeLayout;
    /**
     * Backing data for mAdapter; each element is one contact object from the server, read through
     * the keys contactname, contactmobile and emergencycontactid. In this class it is changed only
     * in UI callbacks or inside runOnUiThread.
     */
    private List<JSONObject> mItems = new ArrayList<JSONObject>();
    /**
     * mLastPage is the 1-based number of the last page requested. mToltal is the page count from
     * the latest query response, as worked out by getPageTotal; it is written on the network
     * callback thread before the UI update is posted.
     */
    private int mLastPage, mToltal;
    /**
     * Holds only the most recent progress dialog; showDialog replaces the reference and disDialog
     * dismisses whatever it points to.
     */
    private MyProgressDialog mMyProgressDialog;
    /**
     * Kept so that onActivityResult can fill in the picked contact and so that a second tap does
     * not open a second dialog while this one is showing.
     */
    private AddSOSDialog mAddSOSDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.phone_holder_sos_title);
        setRightButtonText(R.string.phone_holder_sos_add);

        setContentView(R.layout.activity_phone_holder_sos);
        mListview = (PullToRefreshListView) findViewById(R.id.listview);
        mListRelativeLayout = (RelativeLayout) findViewById(R.id.listRelativeLayout);
        mEmptyRelativeLayout = (RelativeLayout) findViewById(R.id.emptyRelativeLayout);
        mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);

        // The adapter field is set up when the object is created, so it already exists here even
        // though it is declared further down.
        mListview.setAdapter(mAdapter);
        mListview.setMode(PullToRefreshBase.Mode.BOTH);
        // The first label is the "last" variant; onPullEvent below swaps it for the pull direction
        // each time the user starts a pull.
        mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        // A top pull starts paging over: the counter goes back to 1 and the old
                        // rows are cleared before page 1 is requested, because the query callbacks
                        // only append.
                        mLastPage = 1;
                        mItems.clear();
                        mAdapter.notifyDataSetChanged();
                        if (MyApplication.IS_NEW_APP) {
                            querySOSUserNew("1");
                        } else {
                            querySOSUser("1");
                        }
                        // The spinner is closed after a fixed 2000 ms whatever the request does,
                        // so it can close before the data arrives or after it has arrived.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListview.onRefreshComplete();
                            }
                        }, 2000);
                        break;

                    case PULL_FROM_END:
                        // Example: 23 contacts give mToltal 3, so with mLastPage at 3 a bottom
                        // pull sends no request and only closes the spinner. With 0 contacts
                        // mToltal is 0, and a bottom pull never sends a request.
                        if (mLastPage < mToltal) {
                            if (MyApplication.IS_NEW_APP) {
                                // The pre-increment moves mLastPage forward before the request is
                                // made; if that page fails, showQueryError moves it back.
                                querySOSUserNew(Integer.toString(++mLastPage));
                            } else {
                                querySOSUser(Integer.toString(++mLastPage));
                            }
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListview.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                }
            }
        });
        mListview.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Only the label changes here; loading is left to onRefresh.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;

                    case PULL_FROM_END:
                        mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                }
            }
        });
        mAddRelativeLayout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt from page 1 on every resume, which includes returning from the
        // contact picker, so rows added or removed elsewhere show up again.
        mLastPage = 1;
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        if (MyApplication.IS_NEW_APP) {
            querySOSUserNew("1");
        } else {
            querySOSUser("1");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both dialogs are closed so that neither is still showing once the activity is destroyed.
        disDialog();
        disAddDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the contact picker started by onLeftBtnClick or by
        // onRequestPermissionsResult; data is null when the user backs out of the picker without
        // choosing.
        if (requestCode == 0) {
            if (data == null) {
                return;
            }
            // getPhoneContacts returns the name at index 0 and the number at index 1, so the pair
            // is passed to the dialog in reverse order, phone first.
            String[] numbers = getPhoneContacts(data.getData());
            if (mAddSOSDialog != null) {
                mAddSOSDialog.setPhoneAndName(numbers[1], numbers[0]);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is not checked against a request code; the only permission this class asks
        // for is READ_CONTACTS, so grantResults[0] is that answer.
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // Permission: get contact fail
                Toast.makeText(getApplication(), "读取联系人失败，请开启手机获取联系人权限", Toast.LENGTH_SHORT).show();
            } else {
                // Once permission is granted, the picker opens straight away, so the user does not
                // have to tap the dialog's button a second time.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 0);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        showAddDialog();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.addRelativeLayout) {
            showAddDialog();
        }
    }

    /**
     * Each row shows the contact's name and mobile number and has a delete area that starts the
     * remove flow.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, since the contact objects have no numeric id that
            // the adapter uses.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder viewHolder;
            // Standard view recycling: a new row is inflated and its views are cached in a
            // ViewHolder tag only when no recycled row is offered.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater mInflater = getLayoutInflater();
                view = mInflater.inflate(R.layout.item_phone_holder_sos, null);
                viewHolder.mNameTextView = (TextView) view.findViewById(R.id.nameTextView);
                viewHolder.mPhoneTextView = (TextView) view.findViewById(R.id.phoneTextView);
                viewHolder.mDeleteRelativeLayout = (RelativeLayout) view.findViewById(R.id.deleteRelativeLayout);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            final JSONObject item = mItems.get(position);
            viewHolder.mNameTextView.setText(item.optString("contactname"));
            viewHolder.mPhoneTextView.setText(item.optString("contactmobile"));
            // The contact object is stored on the delete view so that one shared listener can tell
            // which contact to remove; it is reset on every bind because recycled rows change
            // position.
            viewHolder.mDeleteRelativeLayout.setTag(item);
            viewHolder.mDeleteRelativeLayout.setOnClickListener(mRemoveSOSClickListener);
            return view;
        }
    };

    private View.OnClickListener mRemoveSOSClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The object here is the one bound in getView, so after confirmation the same contact
            // is passed to removeSOS or removeSOSNew.
            final JSONObject item = (JSONObject) v.getTag();
            new AlertDialog.Builder(PhoneHolderSOSActivity.this).setMessage(R.string.phone_holder_sos_remove_dialog_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    if (MyApplication.IS_NEW_APP) {
                        removeSOSNew(item);
                    } else {
                        removeSOS(item);
                    }
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    };

    /**
     * Reads the contact the picker returned. It takes the display name from the contact row, then
     * looks up that contact's phone rows by its _ID and uses the first number. It returns null if
     * the first query gives no cursor, and index 1 stays null if the contact has no phone number.
     */
    private String[] getPhoneContacts(Uri uri) {
        String[] contact = new String[2];
        //得到ContentResolver对象
        ContentResolver cr = getContentResolver();
        //取得电话本中开始一项的光标
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            // The picker URI points to a single contact, so the first row is the one that was
            // chosen.
            cursor.moveToFirst();
            //取得联系人姓名
            int nameFieldColumnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
            contact[0] = cursor.getString(nameFieldColumnIndex);
            //取得电话号码
            String ContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // Phone rows are matched by CONTACT_ID, so a contact with several numbers yields
            // whichever row comes first.
            Cursor phone = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + ContactId, null, null);
            if (phone != null) {
                if (phone.moveToFirst()) {
                    contact[1] = phone.getString(phone.getColumnIndex(Phone.NUMBER));
                }
                phone.close();
            }
            cursor.close();
        } else {
            return null;
        }
        return contact;
    }

    class ViewHolder {
        TextView mNameTextView, mPhoneTextView;
        RelativeLayout mDeleteRelativeLayout;
    }

    private void showAddDialog() {
        // A tap while the dialog is already open does nothing, so the field always points to the
        // dialog that is showing.
        if (mAddSOSDialog != null && mAddSOSDialog.isShowing()) {
            return;
        }
        // The signed-in username goes into the dialog; the left button picks from the phone's
        // contacts and the OK button sends the entry to the server.
        mAddSOSDialog = new AddSOSDialog(PhoneHolderSOSActivity.this, User.get(this).getUsername(), new AddSOSDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                // Runtime permission checks apply only from API 23 on; on older versions the
                // picker opens directly.
                if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(PhoneHolderSOSActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // Both branches make the same request with request code 0, and
                    // onRequestPermissionsResult handles the answer.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(PhoneHolderSOSActivity.this, Manifest.permission.READ_CONTACTS)) {
                        ActivityCompat.requestPermissions(PhoneHolderSOSActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
                    } else {
                        ActivityCompat.requestPermissions(PhoneHolderSOSActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 0);
                }
            }

            @Override
            public void onOkListener(Dialog dialog, String contactName, String contactMobile, String myName, String myMobile) {
                // The progress dialog stays up until the add callback dismisses it on success, on
                // a server error, on a network error or on a parse error.
                showDialog(getString(R.string.phone_holder_sos_add_tip));
                if (MyApplication.IS_NEW_APP) {
                    addSOSUserNew(dialog, myName, myMobile, contactName, contactMobile);
                } else {
                    addSOSUser(dialog, myName, myMobile, contactName, contactMobile);
                }
            }
        });
        mAddSOSDialog.show();
    }

    private void showDialog(String msg) {
        // The old reference is dropped without being dismissed, so only the newest progress dialog
        // can be closed through disDialog.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void disDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    private void disAddDialog() {
        if (mAddSOSDialog != null) {
            mAddSOSDialog.dismiss();
        }
    }

    /**
     * Sends the new contact as form parameters with the user token. On a code of 200 in the
     * response body, the returned record is appended to the list locally without reloading the
     * pages.
     */
    private void addSOSUser(final Dialog dialog, String myName, String myPhone, String name, String phone) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("contactmobile", phone);
        params.put("contactname", name);
        params.put("mymobile", myPhone);
        params.put("myname", myName);
        params.put("token", User.get(PhoneHolderSOSActivity.this).getUserToken());
        ServiceApi.addSOSUser(params, new Callback() {

            @Override
            public void onFailure(Call arg0, IOException arg1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.phone_holder_sos_network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call arg0, Response arg1) throws IOException {
                try {
                    // Reading the body and parsing the JSON happen on the OkHttp callback thread;
                    // only the outcome is posted to the UI thread.
                    final JSONObject json = new JSONObject(arg1.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success is judged by the code field in the JSON body, not by the
                            // HTTP status; any other value, or a missing code (optInt gives 0),
                            // shows the add-failed message.
                            if (json.optInt("code") == 200) {
                                if (dialog != null) {
                                    // The dialog passed to the callback is dismissed, and then
                                    // disAddDialog closes the AddSOSDialog field as well.
                                    dialog.dismiss();
                                }
                                disDialog();
                                disAddDialog();
                                JSONObject record = json.optJSONObject("record");
                                // The appended record joins whatever pages are already loaded, so
                                // the list is not in server order again until the next page-1
                                // reload.
                                mItems.add(record);
                                mListRelativeLayout.setVisibility(View.VISIBLE);
                                mEmptyRelativeLayout.setVisibility(View.GONE);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                disDialog();
                                Toast.makeText(getApplication(), R.string.phone_holder_sos_add_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure while reading or parsing the body ends up here and is reported
                    // as a parse error rather than a network error.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.phone_holder_sos_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }

    /**
     * Does the same work as addSOSUser, but sends a JSON body and passes the token as a separate
     * argument to ServiceApi.addSOSUserNew.
     */
    private void addSOSUserNew(final Dialog dialog, String myName, String myPhone, String name, String phone) {
        try {
            JSONObject json = new JSONObject();
            json.put("contactmobile", phone);
            json.put("contactname", name);
            json.put("mymobile", myPhone);
            json.put("myname", myName);
            ServiceApi.addSOSUserNew(User.get(PhoneHolderSOSActivity.this).getUserToken(), json.toString(), new Callback() {

                @Override
                public void onFailure(Call arg0, IOException arg1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.phone_holder_sos_network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call arg0, Response arg1) throws IOException {
                    try {
                        final JSONObject json = new JSONObject(arg1.body().string());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (json.optInt("code") == 200) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    disDialog();
                                    disAddDialog();
                                    JSONObject record = json.optJSONObject("record");
                                    mItems.add(record);
                                    mListRelativeLayout.setVisibility(View.VISIBLE);
                                    mEmptyRelativeLayout.setVisibility(View.GONE);
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    disDialog();
                                    Toast.makeText(getApplication(), R.string.phone_holder_sos_add_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), R.string.phone_holder_sos_analysis_error, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
            });
        } catch (Exception e) {
            // This outer catch covers building the JSON body and starting the call; it closes the
            // progress dialog shown in onOkListener.
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disDialog();
                    Toast.makeText(getApplication(), R.string.phone_holder_sos_analysis_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Requests one page of contacts for the signed-in username; the callers clear mItems before
     * asking for page 1, and the results are appended.
     */
    private void querySOSUser(final String page) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mymobile", User.get(PhoneHolderSOSActivity.this).getUsername());
        params.put("page", page);
        params.put("token", User.get(PhoneHolderSOSActivity.this).getUserToken());
        ServiceApi.querySOSUser(params, new Callback() {

            @Override
            public void onResponse(Call arg0, Response arg1) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(arg1.body().string());
                    // Example: a totalCount of 23 with 10 rows per page gives mToltal 3, which
                    // limits how far a bottom pull can go.
                    mToltal = getPageTotal(jsonObject.optInt("totalCount"));
                    final JSONArray array = jsonObject.optJSONArray("result");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A missing result array or an empty one adds nothing; the visibility
                            // check below still runs, so an empty first page shows the empty
                            // layout.
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.optJSONObject(i);
                                    mItems.add(object);
                                }
                            }
                            // The layout choice depends on the whole list, not on this page, so an
                            // empty later page leaves the rows already loaded on screen.
                            if (mItems.size() > 0) {
                                mListRelativeLayout.setVisibility(View.VISIBLE);
                                mEmptyRelativeLayout.setVisibility(View.GONE);
                            } else {
                                mListRelativeLayout.setVisibility(View.GONE);
                                mEmptyRelativeLayout.setVisibility(View.VISIBLE);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A null page means a parse error never moves mLastPage back; only a network
                    // failure does.
                    showQueryError(R.string.phone_holder_sos_analysis_error, null);
                }
            }

            @Override
            public void onFailure(Call arg0, IOException arg1) {
                // The page that was requested is passed on, so showQueryError can move the counter
                // back to the page before it.
                showQueryError(R.string.phone_holder_sos_network_error, page);
            }
        });
    }

    /**
     * Sends {"current": page, "size": "10", "entity": {"mymobile": username}}. The response is
     * read through total and records rather than totalCount and result.
     */
    private void querySOSUserNew(final String page) {
        try {
            JSONObject json = new JSONObject();
            JSONObject entity = new JSONObject();
            entity.put("mymobile", User.get(PhoneHolderSOSActivity.this).getUsername());

            json.put("current", page);
            // The page size sent here matches the divisor of 10 in getPageTotal; if one changes
            // without the other, the bottom-pull limit comes out wrong.
            json.put("size", "10");
            json.put("entity", entity);

            ServiceApi.querySOSUserNew(User.get(PhoneHolderSOSActivity.this).getUserToken(), json.toString(), new Callback() {
                @Override
                public void onResponse(Call arg0, Response arg1) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(arg1.body().string());
                        mToltal = getPageTotal(jsonObject.optInt("total"));
                        final JSONArray array = jsonObject.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.optJSONObject(i);
                                        mItems.add(object);
                                    }
                                }
                                if (mItems.size() > 0) {
                                    mListRelativeLayout.setVisibility(View.VISIBLE);
                                    mEmptyRelativeLayout.setVisibility(View.GONE);
                                } else {
                                    mListRelativeLayout.setVisibility(View.GONE);
                                    mEmptyRelativeLayout.setVisibility(View.VISIBLE);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        showQueryError(R.string.phone_holder_sos_analysis_error, null);
                    }
                }

                @Override
                public void onFailure(Call arg0, IOException arg1) {
                    showQueryError(R.string.phone_holder_sos_network_error, page);
                }
            });
        } catch (Exception e) {
            // If building the request body throws, nothing is sent and the user sees no message.
            e.printStackTrace();
        }

    }

    /**
     * Tells the user the contact list did not load; a failed page is asked for again by the next
     * pull.
     */
    private void showQueryError(final int message, final String page) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: a bottom pull raises mLastPage from 2 to 3 and page "3" fails, so the
                // counter drops back to 2. Page 1 is never moved back, and a later reset that
                // changed mLastPage leaves it alone because the string no longer matches.
                if (mLastPage > 1 && Integer.toString(mLastPage).equals(page)) {
                    mLastPage--;
                }
                Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Removes one contact through the form-parameter call, identified by its emergencycontactid;
     * on success the whole list is reloaded from page 1.
     */
    private void removeSOS(final JSONObject item) {
        showDialog(getString(R.string.phone_holder_sos_remove_tip));
        Map<String, String> params = new HashMap<String, String>();
        params.put("emergencycontactid", item.optString("emergencycontactid"));
        params.put("token", User.get(PhoneHolderSOSActivity.this).getUserToken());
        ServiceApi.removeSOS(params, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.phone_holder_sos_network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is closed before the result is checked, so it
                            // goes away on both success and server failure.
                            disDialog();
                            if (json.optInt("code") == 200) {
                                mItems.remove(item);
                                // The list is cleared and page 1 is fetched again so that paging
                                // and the total are rebuilt from the server after the removal.
                                mLastPage = 1;
                                mItems.clear();
                                mAdapter.notifyDataSetChanged();
                                querySOSUser("1");
                            } else {
                                Toast.makeText(getApplication(), R.string.phone_holder_sos_remove_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.phone_holder_sos_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Does the same work as removeSOS through the JSON endpoint and reloads with querySOSUserNew.
     */
    private void removeSOSNew(final JSONObject item) {
        try {
            JSONObject json = new JSONObject();
            // Only the emergencycontactid of the bound contact object is sent; optString gives an
            // empty string if that key is missing.
            json.put("emergencycontactid", item.optString("emergencycontactid"));
            ServiceApi.removeSOSNew(User.get(PhoneHolderSOSActivity.this).getUserToken(), json.toString(), new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.phone_holder_sos_network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                // On code 200 the list is cleared and page 1 is fetched again, as
                                // in removeSOS; any other code keeps the current rows and shows
                                // the remove-failed message.
                                if (json.optInt("code") == 200) {
                                    mItems.remove(item);
                                    mLastPage = 1;
                                    mItems.clear();
                                    mAdapter.notifyDataSetChanged();
                                    querySOSUserNew("1");
                                } else {
                                    Toast.makeText(getApplication(), R.string.phone_holder_sos_remove_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), R.string.phone_holder_sos_analysis, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disDialog();
                    Toast.makeText(getApplication(), R.string.phone_holder_sos_analysis, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Turns an item count into a page count at 10 items per page, rounding up. Example: 23 gives 2
     * with a remainder of 3, so 3 pages; 20 gives exactly 2; 0 gives 0.
     */
    private int getPageTotal(int total) {
        int totalPage = total / 10;
        // A partial last page counts as one more page, so the remaining items can still be reached
        // by a bottom pull.
        if (total % 10 > 0) {
            totalPage++;
        }
        return totalPage;
    }
}
