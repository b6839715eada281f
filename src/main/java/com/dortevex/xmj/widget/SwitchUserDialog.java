/*
 * Lets the user pick one of nine user roles from a bottom sheet. Constructor flags decide which
 * optional role rows and their separator views are made visible, and the starting role code
 * chooses the row marked as current. onCreate wires every role row to onClick, which moves the
 * mark to the tapped row and then reports a role code through DialogClickListener. onClick and
 * setImageShow use the same code table: 0 normal, 1 investment, 2 field, 3 city, 4 test, 5 sell, 6
 * dispatcheru, 7 repair, 8 factory repair. The dialog never dismisses itself.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortevex.xmj.R;

/**
 * The dialog is its own OnClickListener, so a single onClick handles all nine role rows.
 */
public class SwitchUserDialog extends Dialog implements View.OnClickListener {
    private RelativeLayout mNormalUserRelativeLayout;
    private RelativeLayout mInvestmentUserRelativeLayout;
    private RelativeLayout mFieldUserRelativeLayout;
    private RelativeLayout mRepairUserRelativeLayout;
    private RelativeLayout mFactoryRepairUserRelativeLayout;
    private RelativeLayout mCityUserRelativeLayout;
    private RelativeLayout mSellUserRelativeLayout;
    private RelativeLayout mCancelRelativeLayout;
    private RelativeLayout mTestUserRelativeLayout;
    private RelativeLayout mDispatcheruUserRelativeLayout;
    /**
     * Separator views paired with the optional rows. Each one is shown together with its row in
     * onCreate.
     */
    private View mInvestView;
    private View mFieldView;
    private View mCityView;
    private View mTestView;
    private View mSellView;
    private View mDispatcheruView;
    private View mRepairView;
    private View mFactoryRepairView;
    private Context context;
    /**
     * Role code of the starting selection. Only setImageShow reads it, during onCreate, and taps
     * do not update it.
     */
    private int mUserType;
    private DialogClickListener listener;
    private ImageView mNormalUserImageView;
    private ImageView mInvestmentUserImageView;
    private ImageView mFieldUserImageView;
    private ImageView mCityUserImageView;
    private ImageView mTestUserImageView;
    private ImageView mSellUserImageView;
    private ImageView mDispatcheruUserImageView;
    private ImageView mRepairUserImageView;
    private ImageView mFactoryRepairUserImageView;

    /**
     * Visibility switches for the optional rows. Any flag that a constructor does not take stays
     * false.
     */
    private boolean isInvestor;
    private boolean isCity;
    private boolean isField;
    private boolean isSell;
    private boolean isDispatcheru;
    private boolean isTest;
    private boolean isRepair;
    private boolean isFactoryRepair;


    /**
     * onOkListener gets a role code from the table in onClick, and onLeftBtnClick fires only from
     * the cancel row.
     */
    public interface DialogClickListener {
        void onOkListener(Dialog dialog, int userType);
        void onLeftBtnClick(Dialog dialog);
    }


    /**
     * The constructors take growing flag lists, always in the order investor, field, city, sell,
     * dispatcheru, test, repair, factory repair. Each sets only the flags it names, and the normal
     * row has no flag. For example, the seven-argument form leaves dispatcheru, test, repair and
     * factory repair false.
     */
    public SwitchUserDialog(Context context, int userType, boolean isInvestor, boolean isField, boolean isCity, DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.mUserType = userType;
        this.context = context;
        this.listener = listener;
        this.isInvestor = isInvestor;
        this.isCity = isCity;
        this.isField = isField;
    }
    public SwitchUserDialog(Context context, int userType, boolean isInvestor, boolean isField, boolean isCity,boolean isSell, DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.mUserType = userType;
        this.context = context;
        this.listener = listener;
        this.isInvestor = isInvestor;
        this.isCity = isCity;
        this.isField = isField;
        this.isSell = isSell;
    }

    public SwitchUserDialog(Context context, int userType, boolean isInvestor, boolean isField, boolean isCity,boolean isSell,boolean isDispatcheru, DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.mUserType = userType;
        this.context = context;
        this.listener = listener;
        this.isInvestor = isInvestor;
        this.isCity = isCity;
        this.isField = isField;
        this.isSell = isSell;
        this.isDispatcheru = isDispatcheru;
    }
    public SwitchUserDialog(Context context, int userType,
                            boolean isInvestor,
                            boolean isField,
                            boolean isCity,
                            boolean isSell,
                            boolean isDispatcheru,
                            boolean isTest, DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.mUserType = userType;
        this.context = context;
        this.listener = listener;
        this.isInvestor = isInvestor;
        this.isCity = isCity;
        this.isField = isField;
        this.isSell = isSell;
        this.isDispatcheru = isDispatcheru;
        this.isTest = isTest;
    }

    public SwitchUserDialog(Context context, int userType,
                            boolean isInvestor,
                            boolean isField,
                            boolean isCity,
                            boolean isSell,
                            boolean isDispatcheru,
                            boolean isTest,
                            boolean isRepair,
                            DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.mUserType = userType;
        this.context = context;
        this.listener = listener;
        this.isInvestor = isInvestor;
        this.isCity = isCity;
        this.isField = isField;
        this.isSell = isSell;
        this.isDispatcheru = isDispatcheru;
        this.isTest = isTest;
        this.isRepair = isRepair;
    }

    /**
     * The widest form sets all eight optional flags. A new optional row needs a flag here, a
     * visibility block in onCreate, a mark in onClick and setImageShow, and a code in the switch.
     */
    public SwitchUserDialog(Context context, int userType,
                            boolean isInvestor,
                            boolean isField,
                            boolean isCity,
                            boolean isSell,
                            boolean isDispatcheru,
                            boolean isTest,
                            boolean isRepair,
                            boolean isFactoryRepair,
                            DialogClickListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.mUserType = userType;
        this.context = context;
        this.listener = listener;
        this.isInvestor = isInvestor;
        this.isCity = isCity;
        this.isField = isField;
        this.isSell = isSell;
        this.isDispatcheru = isDispatcheru;
        this.isTest = isTest;
        this.isRepair = isRepair;
        this.isFactoryRepair = isFactoryRepair;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same full-width bottom sizing as the other sheets: the width comes from the default
        // display metrics and the height wraps the content.
        getWindow().setGravity(Gravity.BOTTOM);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_switch_user, null);
        setContentView(view, lp);
        // Every row, mark image and separator looked up here is dereferenced below without a null
        // check. Each id must therefore exist in the inflated layout.
        mNormalUserRelativeLayout = view.findViewById(R.id.normalUserRelativeLayout);
        mInvestmentUserRelativeLayout = view.findViewById(R.id.investmentUserRelativeLayout);
        mFieldUserRelativeLayout = view.findViewById(R.id.fieldUserRelativeLayout);
        mRepairUserRelativeLayout = view.findViewById(R.id.repairUserRelativeLayout);
        mFactoryRepairUserRelativeLayout = view.findViewById(R.id.factoryRepairUserRelativeLayout);
        mCityUserRelativeLayout = view.findViewById(R.id.cityUserRelativeLayout);
        mSellUserRelativeLayout = view.findViewById(R.id.sellUserRelativeLayout);
        mCancelRelativeLayout = view.findViewById(R.id.cancelRelativeLayout);
        mDispatcheruUserRelativeLayout = view.findViewById(R.id.dispatcheruUserRelativeLayout);
        mTestUserRelativeLayout = view.findViewById(R.id.testUserRelativeLayout);


        mNormalUserImageView = view.findViewById(R.id.normalUserImageView);
        mInvestmentUserImageView = view.findViewById(R.id.investmentUserImageView);
        mFieldUserImageView = view.findViewById(R.id.fieldUserImageView);
        mRepairUserImageView = view.findViewById(R.id.repairUserImageView);
        mFactoryRepairUserImageView = view.findViewById(R.id.factoryRepairUserImageView);
        mCityUserImageView = view.findViewById(R.id.cityUserImageView);
        mSellUserImageView = view.findViewById(R.id.sellUserImageView);
        mDispatcheruUserImageView = view.findViewById(R.id.dispatcheruUserImageView);
        mTestUserImageView = view.findViewById(R.id.testUserImageView);

        mCityView = view.findViewById(R.id.cityView);
        mInvestView = view.findViewById(R.id.investView);
        mFieldView = view.findViewById(R.id.fieldView);
        mRepairView = view.findViewById(R.id.repairView);
        mFactoryRepairView = view.findViewById(R.id.factoryRepairView);
        mSellView = view.findViewById(R.id.sellView);
        mDispatcheruView = view.findViewById(R.id.dispatcheruView);
        mTestView = view.findViewById(R.id.testView);

        // The normal row gets this listener too, while the cancel row gets its own listener at the
        // end of onCreate.
        mNormalUserRelativeLayout.setOnClickListener(this);
        mInvestmentUserRelativeLayout.setOnClickListener(this);
        mFieldUserRelativeLayout.setOnClickListener(this);
        mRepairUserRelativeLayout.setOnClickListener(this);
        mFactoryRepairUserRelativeLayout.setOnClickListener(this);
        mCityUserRelativeLayout.setOnClickListener(this);
        mSellUserRelativeLayout.setOnClickListener(this);
        mDispatcheruUserRelativeLayout.setOnClickListener(this);
        mTestUserRelativeLayout.setOnClickListener(this);
        // Rows are only ever set VISIBLE here, never GONE. A false flag leaves the row and its
        // separator as the inflated layout defines them.
        if(isInvestor){
            mInvestmentUserRelativeLayout.setVisibility(View.VISIBLE);
            mInvestView.setVisibility(View.VISIBLE);
        }
        if(isField){
            mFieldUserRelativeLayout.setVisibility(View.VISIBLE);
            mFieldView.setVisibility(View.VISIBLE);
        }if(isCity){
            mCityUserRelativeLayout.setVisibility(View.VISIBLE);
            mCityView.setVisibility(View.VISIBLE);
        }if(isSell){
            mSellUserRelativeLayout.setVisibility(View.VISIBLE);
            mSellView.setVisibility(View.VISIBLE);
        }if(isDispatcheru){
            mDispatcheruUserRelativeLayout.setVisibility(View.VISIBLE);
            mDispatcheruView.setVisibility(View.VISIBLE);
        }
        // The test row follows the same rule. Its flag can be true only through the constructors
        // that take isTest.
        if(isTest) {
            mTestUserRelativeLayout.setVisibility(View.VISIBLE); //  测试
            mTestView.setVisibility(View.VISIBLE); //  测试
        }
        if(isRepair) {
            mRepairUserRelativeLayout.setVisibility(View.VISIBLE);
            mRepairView.setVisibility(View.VISIBLE);
        }
        if(isFactoryRepair) {
            mFactoryRepairUserRelativeLayout.setVisibility(View.VISIBLE);
            mFactoryRepairView.setVisibility(View.VISIBLE);
        }
        // This runs after the mark images are looked up, because it dereferences all nine of them.
        setImageShow();
        // Cancel is wired separately, so a cancel tap skips onClick's mark clearing and the
        // current mark stays.
        mCancelRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLeftBtnClick(SwitchUserDialog.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clearing all nine marks before showing one leaves exactly one mark visible after a tap
        // on a role row.
        mNormalUserImageView.setVisibility(View.GONE);
        mInvestmentUserImageView.setVisibility(View.GONE);
        mCityUserImageView.setVisibility(View.GONE);
        mFieldUserImageView.setVisibility(View.GONE);
        mSellUserImageView.setVisibility(View.GONE);
        mDispatcheruUserImageView.setVisibility(View.GONE);
        mTestUserImageView.setVisibility(View.GONE);
        mRepairUserImageView.setVisibility(View.GONE);
        mFactoryRepairUserImageView.setVisibility(View.GONE);

        // The mark changes before the callback, so the new mark is already in place if the
        // listener keeps the dialog open.
        if(v.getId() == R.id.normalUserRelativeLayout){
            mNormalUserImageView.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.investmentUserRelativeLayout){
            mInvestmentUserImageView.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.fieldUserRelativeLayout){
            mFieldUserImageView.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.cityUserRelativeLayout){
            mCityUserImageView.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.sellUserRelativeLayout){
            mSellUserImageView.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.dispatcheruUserRelativeLayout){
            mDispatcheruUserImageView.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.testUserRelativeLayout){
            mTestUserImageView.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.repairUserRelativeLayout){
            mRepairUserImageView.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.factoryRepairUserRelativeLayout){
            mFactoryRepairUserImageView.setVisibility(View.VISIBLE);
        }

        // Codes do not follow the order of the if-chain above: test is 4 and sell is 5. Tapping
        // the sell row shows mSellUserImageView and sends 5. Any change to this table must be
        // matched in setImageShow.
        switch (v.getId()) {
            case R.id.normalUserRelativeLayout:
                listener.onOkListener(SwitchUserDialog.this,0);
                break;
            case R.id.investmentUserRelativeLayout:
                listener.onOkListener(SwitchUserDialog.this,1);
                break;
            case R.id.fieldUserRelativeLayout:
                listener.onOkListener(SwitchUserDialog.this,2);
                break;
            case R.id.cityUserRelativeLayout:
                listener.onOkListener(SwitchUserDialog.this,3);
                break;
            case R.id.testUserRelativeLayout: // 测试
                listener.onOkListener(SwitchUserDialog.this,4);
                break;
            case R.id.sellUserRelativeLayout:
                listener.onOkListener(SwitchUserDialog.this,5);
                break;
            case R.id.dispatcheruUserRelativeLayout:
                listener.onOkListener(SwitchUserDialog.this,6);
                break;
            case R.id.repairUserRelativeLayout:
                listener.onOkListener(SwitchUserDialog.this,7);
                break;
            case R.id.factoryRepairUserRelativeLayout:
                listener.onOkListener(SwitchUserDialog.this,8);
                break;
        }
    }


    /**
     * Marks the row for mUserType. For example, mUserType 7 shows only the repair mark, while a
     * code outside 0 to 8, such as -1, leaves every mark hidden.
     */
    private void setImageShow(){
        mNormalUserImageView.setVisibility(View.GONE);
        mInvestmentUserImageView.setVisibility(View.GONE);
        mFieldUserImageView.setVisibility(View.GONE);
        mCityUserImageView.setVisibility(View.GONE);
        mSellUserImageView.setVisibility(View.GONE);
        mDispatcheruUserImageView.setVisibility(View.GONE);
        mTestUserImageView.setVisibility(View.GONE);
        mRepairUserImageView.setVisibility(View.GONE);
        mFactoryRepairUserImageView.setVisibility(View.GONE);

        if(mUserType == 0){
            mNormalUserImageView.setVisibility(View.VISIBLE);
        }else if(mUserType == 1){
            mInvestmentUserImageView.setVisibility(View.VISIBLE);
        }else if(mUserType == 2){
            mFieldUserImageView.setVisibility(View.VISIBLE);
        }else if(mUserType == 3){
            mCityUserImageView.setVisibility(View.VISIBLE);
        }else if(mUserType == 4){
            mTestUserImageView.setVisibility(View.VISIBLE);
        }else if(mUserType == 5){
            mSellUserImageView.setVisibility(View.VISIBLE);
        }else if(mUserType == 6){
            mDispatcheruUserImageView.setVisibility(View.VISIBLE);
        }else if(mUserType == 7){
            mRepairUserImageView.setVisibility(View.VISIBLE);
        }else if(mUserType == 8){
            mFactoryRepairUserImageView.setVisibility(View.VISIBLE);
        }
    }
}
