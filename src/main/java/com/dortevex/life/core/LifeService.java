/*
 * Android service that watches the connection created by LifeKit and turns its events into
 * app-wide broadcasts. onCreate registers it as connection listener and sets a 30-second ping, or
 * stops the service at once when no connection exists. A failed ping closes the connection and
 * starts mConnectionRunnable on mHandler. That runnable calls LifeKit.reconnect every 10 seconds
 * until the connection is connected and authenticated, then arms the ping again. onDestroy
 * unregisters, tears the connection down through LifeKit.disconnect and cancels any pending
 * runnable.
 */
package com.dortevex.life.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dortevex.life.user.User;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * 类    名: LifeService
 * 描    述: 处理连接服务
 */

public class LifeService  extends Service implements ConnectionListener {

    /**
     * Broadcast actions for the user going offline or online; LifeKit sends the online one after
     * login.
     */
    public static final String UPDATA_USER_OFFLINE = "updata_user_offline";
    public static final String UPDATA_USER_ONLINE = "updata_user_online";

    /**
     * Captured once in onCreate and not refreshed if LifeKit later holds a different connection.
     */
    public XMPPConnection mConnection;
    private User mUser;

    /**
     * Cleared in connected and set back by the first reconnectionFailed after it, so each connect
     * leads to at most one connect-fail broadcast; failures before any connect send none.
     */
    private boolean isConnected = true;
    /**
     * Created on the thread running onCreate, the main thread for a service, so the runnables
     * posted here run there.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        mUser = User.get(this);
        mConnection = LifeKit.getConnection();

        if(mConnection == null){
            stopSelf();
        }else{
            // Removing before adding keeps the service registered once even if the same connection
            // is seen again.
            mConnection.removeConnectionListener(this);
            mConnection.addConnectionListener(this);


            //心跳管理器
            //每30s检测一次
            mPingManager =  PingManager.getInstanceFor(mConnection);
            // Interval is in seconds.
            mPingManager.setPingInterval(30);
            mPingManager.registerPingFailedListener(mPingFailedListener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // reads the connection again.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mConnection != null){
            mConnection.removeConnectionListener(this);
            // After this, LifeKit holds no connection, so destroying the service ends the session
            // as well.
            LifeKit.disconnect();
            mConnection = null;
        }

        // Cancels any pending reconnect check so it cannot run after destruction.
        mHandler.removeCallbacks(mConnectionRunnable);
    }



    @Override
    public void connected(XMPPConnection xmppConnection) {
        isConnected = false;

        Log.e("连接着","连接着");
    }

    @Override
    public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
        Log.e("连接认证","连接认证="+resumed);
        // An authenticated connection counts as a successful reconnect, whether the stream was
        // resumed or logged in anew; only one that lost its authentication meanwhile broadcasts
        // connect-fail and offline.
        if(xmppConnection.isAuthenticated()){
            sendBroadcast(new Intent("com.dortevex.life.ACTION_NETWORK_CONNECTION_SUCCESSFUL"));
        }else{
            sendBroadcast(new Intent("com.dortevex.life.ACTION_CONDITION_CONNECTFAIL"));
            sendBroadcast(new Intent(UPDATA_USER_OFFLINE));
        }
    }

    @Override
    public void connectionClosed() {
        Log.e("连接关闭","连接关闭");
        // A clean close also triggers a reconnect; when the close came from LifeKit.disconnect,
        // sConnection is already null and reconnect does nothing.
        LifeKit.reconnect();
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        e.printStackTrace();
        Log.e("连接错误","连接错误");
        // A conflict stream error, meaning another login took the same resource, sends the
        // conflict broadcast, and other stream errors send nothing. Any other exception announces
        // reconnection.
        if (e instanceof XMPPException.StreamErrorException) {
            XMPPException.StreamErrorException exception = (XMPPException.StreamErrorException) e;
            StreamError streamError = exception.getStreamError();
            StreamError.Condition condition = streamError.getCondition();

            if (StreamError.Condition.conflict == condition) {
                sendBroadcast(new Intent("com.dortevex.life.ACTION_CONDITION_CONFLICT"));
            }
        }else{
            sendBroadcast(new Intent("com.dortevex.life.ACTION_NETWORK_RECONNECTION"));
        }
    }

    @Override
    public void reconnectionSuccessful() {

        Log.e("连接成功","连接成功");
    }

    @Override
    public void reconnectingIn(int i) {
        Log.e("重连中...","重连中..."+i);

        // Each scheduled reconnect attempt marks the user offline and broadcasts it.
        LifeKit.setOnline(false);

        sendBroadcast(new Intent(UPDATA_USER_OFFLINE));
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.e("重连失败","重连失败");

        if(isConnected == false){
            isConnected = true;

            sendBroadcast(new Intent("com.dortevex.life.ACTION_CONDITION_CONNECTFAIL"));
        }
    }


    //心跳初始化
    private PingManager mPingManager ;

    private PingFailedListener mPingFailedListener = new PingFailedListener() {
        @Override
        public void pingFailed() {
            // Runs when a ping gets no reply.
            AbstractXMPPConnection connection = (AbstractXMPPConnection)mConnection;

            if(connection != null){
                sendBroadcast(new Intent("com.dortevex.life.ACTION_NETWORK_RECONNECTION"));
                connection.disconnect();
                // Unregistered so no further ping failures fire while reconnecting;
                // mConnectionRunnable registers it again once the connection is back.
                mPingManager.unregisterPingFailedListener(this);
                mPingManager = null;
                // The first reconnect check runs 1000 ms later.
                mHandler.postDelayed(mConnectionRunnable,1000);
            }
        }
    };

    private Runnable mConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends without rescheduling once LifeKit holds no connection, for example after
            // logout.
            if(LifeKit.getConnection() != null){
                AbstractXMPPConnection connection = (AbstractXMPPConnection) mConnection;
                if(connection != null &&(!connection.isConnected() || !connection.isAuthenticated() )){
                    LifeKit.reconnect();
                    // Keeps checking every 10 s while the connection is down or unauthenticated.
                    mHandler.postDelayed(this,10000);//延迟10s再次检查连接
                }else if(connection != null && connection.isConnected() && connection.isAuthenticated()){
                    sendBroadcast(new Intent("com.dortevex.life.ACTION_NETWORK_CONNECTION_SUCCESSFUL"));
                    mPingManager =  PingManager.getInstanceFor(mConnection);
                    mPingManager.setPingInterval(30);
                    mPingManager.registerPingFailedListener(mPingFailedListener);

                    // Removes any pending copy of this runnable, so checks stop once the
                    // connection is healthy.
                    mHandler.removeCallbacks(this);
                }
            }
        }
    };
}
