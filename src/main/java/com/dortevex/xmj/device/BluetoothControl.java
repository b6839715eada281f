/*
 * Process-wide singleton that starts and binds AppService and keeps the binding state in static
 * fields. Call startService first to store the intent, then initBluetoothControl to bind.
 * mServiceConn fills mApplicationService and mIsInit when the connection arrives,
 * getApplicationService reports a missing service to the registered AppServiceState, and unBine
 * resets the state.
 */
package com.dortevex.xmj.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BluetoothControl {

	private static boolean mIsInit; // 是否初始化
	private static BluetoothControl mInstance;
	private static Intent mServiceIntent;
	private static Context mContext;
	private static boolean mIsStart;
	private static AppServiceState mAppServiceState;
	private AppService mApplicationService; // 服务
	
	public static void setAppServiceState(AppServiceState appServiceState){
		mAppServiceState = appServiceState;
	}
	
	public static BluetoothControl getInstance() {
		if (null == mInstance) {
			mInstance = new BluetoothControl();
		}
		return mInstance;
	}

	public void startService(Context context) {
		// initBluetoothControl binds with the intent stored here, so this must run first.
		mServiceIntent = new Intent(context, AppService.class);
		context.startService(mServiceIntent);
	}

	public void initBluetoothControl(Context context) {
		// Returns early only once onServiceConnected has set mIsInit.
		if (mIsInit) {
			return;
		}

		mContext = context;

		context.bindService(mServiceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	// 是否初始化设置
	public boolean isInit() {
		return mIsInit;
	}

	public AppService getApplicationService() {
		// Also updates mIsStart, so isStart reflects the most recent call to this method.
		if (null == mApplicationService) {
			// 服务还没有打开
			if (null != mAppServiceState) {
				mAppServiceState.onServiceNo();
			}
			mIsStart = false;
		}else{
			mIsStart = true;
		}
		return mApplicationService;
	}

	// 服务是否已经开启
	public boolean isStart() {
		return mIsStart;
	}

	public void stopService(Context context) {
		try {
			// Uses the context stored at bind time, not the argument.
			mContext.stopService(mServiceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unBine() {
		try {
			mContext.unbindService(mServiceConn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The state is cleared whether or not unbinding threw.
		mApplicationService = null;
		mIsInit = false;
	}

	// 服务连接结果事件
	public ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mApplicationService = null;
			mIsInit = false;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

			mApplicationService = ((AppService.LocalBinder) iBinder).getService();
			if (!mApplicationService.initialize()) {
				mIsInit = false;
				return;
			}

			mIsInit = true;
		}
	};

	public interface AppServiceState {
		public void onServiceNo();
	}

}
