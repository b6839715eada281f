/*
 * Holds the app's XMPP client state in static fields and drives connection setup, login, reconnect
 * and teardown. The public initialize sets Smack-wide defaults and stores the Context, so it must
 * run before login, startKeepAlive or logout. login builds a TCP connection from the stored host,
 * port and service name, then connects and logs in on a background thread. Only on success does it
 * publish the connection into sConnection and mark the user online, and results reach the caller's
 * listener on the main thread. reconnect and disconnect act on whatever sConnection holds, and the
 * keep-alive service started after login reads it too.
 */
package com.dortevex.life.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import com.dortevex.life.iot.IoTService;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Async;

import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.debugger.SmackDebuggerFactory;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.provided.SASLDigestMD5Mechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smack.util.stringencoder.Base64UrlSafeEncoder;
import org.jivesoftware.smack.util.stringencoder.android.AndroidBase64Encoder;
import org.jivesoftware.smack.util.stringencoder.android.AndroidBase64UrlSafeEncoder;
import org.jivesoftware.smackx.debugger.android.AndroidDebugger;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.util.XmppStringUtils;

/**
 * 类    名: LifeKit
 * 描    述: Life API  管理通信以及相关数据
 */

public class LifeKit {
    /**
     * Reply timeout in milliseconds (10000 ms = 10 s), handed to Smack as the default in the
     * private initialize.
     */
    private static final int REPLY_TIMEOUT = 10000;
    /**
     * Host, port and service name are overwritten by initialize(...) and by every login call, so
     * the getters return the values of the most recent call.
     */
    public static String sHost = "127.0.0.1";
    private static int sPort = 5222;
    public static String sServiceName = "chat.example";

    private static final String VERSION = "2.0.0";

    /**
     * Passed to the configuration builder only; the login step itself uses the server's stream id
     * as the resource.
     */
    private static String sResource = "mobile" ;
    /**
     * Set true by login once connected and authenticated, and changed otherwise only through
     * setOnline, for example by LifeService when a reconnect is scheduled.
     */
    private static boolean mIsOnline = false;
    /**
     * Non-null from a successful login until disconnect or a failed login; isAlive, reconnect and
     * disconnect treat null as having no session.
     */
    private static XMPPConnection sConnection;

    private static Context sContext;

    private static boolean isMultable;

    /**
     * Bound to the main looper, so listener callbacks posted from the background login thread run
     * on the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    //Android 调试器工厂
    private static SmackDebuggerFactory androidDebuggerFactory = new SmackDebuggerFactory() {
        @Override
        public SmackDebugger create(XMPPConnection connection, Writer writer, Reader reader) throws IllegalArgumentException {
            // Smack asks this factory for a debugger per connection when debugging is enabled,
            // wrapping the connection's writer and reader.
            return    new AndroidDebugger(connection, writer, reader);
        }
    };

    /**
     * Stores the context and server settings, then applies the global Smack setup.
     */
    public static void initialize(Context context, String host, int port,String serverName,boolean isMult) {
        LifeKit.sContext = context;
        sHost = host;
        sPort = port;
        sServiceName = serverName;
        LifeKit.isMultable = isMult;

        Log.e("传入的参数","传入的参数=" +sHost+" "+sPort +" "+sServiceName);

        initialize(context);
    }

    /**
     * Changes process-wide Smack defaults, so it affects every connection created afterwards,
     * including the ones built in login.
     */
    private static   void initialize(Context context){
        //设置数据回复超时时间
        SmackConfiguration.setDefaultPacketReplyTimeout(REPLY_TIMEOUT);
        //设置debugger模式
        SmackConfiguration.setDebuggerFactory(androidDebuggerFactory);
        //设置默认主机名校验
        SmackConfiguration.setDefaultHostnameVerifier(new StrictHostnameVerifier());
        //设置编码
        Base64.setEncoder(AndroidBase64Encoder.getInstance());
        Base64UrlSafeEncoder.setEncoder(AndroidBase64UrlSafeEncoder.getInstance());
        //设置自动重连的固定延迟时间
        ReconnectionManager.setDefaultFixedDelay(1);
        //初始化基于闹钟的服务器心跳
        ServerPingWithAlarmManager.onCreate(context);
        // Incoming <iot> elements are read as IoTService.
        ProviderManager.addExtensionProvider(IoTService.ELEMENT_NAME, IoTService.NAMESPACE, new IoTService.ExtensionProvider());
    }

    /**
     * Toggles Smack's global debug flag; while it is on, new connections get a debugger from
     * androidDebuggerFactory.
     */
    public static void setDebug(boolean debug) {
        SmackConfiguration.DEBUG = debug;
    }

    public static boolean isDebug(){
        return SmackConfiguration.DEBUG;
    }

    public static XMPPConnection getConnection() {
        return sConnection;
    }

    public static boolean isOnline() {
        return mIsOnline;
    }


    public static void setOnline(boolean isOnline) {
        mIsOnline = isOnline;
    }

    public static String getHost() {
        return sHost;
    }

    public static int getPort() {
        return sPort;
    }

    public static String getServiceName() {
        return sServiceName;
    }

    /**
     * Reports only whether a connection object is held, not whether it is connected or
     * authenticated; reconnect makes those checks.
     */
    public static boolean isAlive() {
        return sConnection != null;
    }

    /**
     * 维持服务在线
     * */
    private static void startKeepAlive() {
        try {
            // setPackage makes the intent explicit, so only a service in this app that handles the
            // KEEP_ALIVE action is started.
            Intent intent = new Intent("com.dortevex.life.intent.KEEP_ALIVE");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(sContext.getPackageName());

            sContext.startService(intent);
        } catch (Exception e) {
            // Failures here are only printed, so login still reports success to its listener.
            e.printStackTrace();
        }
    }

    /**
     * Stops the keep-alive service, then closes the connection through disconnect(), which also
     * turns off reconnection and pinging.
     */
    public static void logout() {
        try {
            Intent intent = new Intent("com.dortevex.life.intent.KEEP_ALIVE");
            intent.setPackage(sContext.getPackageName());

            sContext.stopService(intent);
            disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //登陆的监听器
    public static interface OnLoginListener {
        /**
         * Called on the main thread with the resource the login used, which is the server's stream
         * id.
         */
        void logined(String resoure);
        /**
         * Called on the main thread after the connection has been disconnected and sConnection
         * cleared.
         */
        void failure(Exception e);
    }

    /**
     * 登录到聊天服务
     * @param context
     * @param username
     * @param password
     * @param listener
     */
    public static void login(final Context context, String username, String password, OnLoginListener listener) {
        // Reuses the host, port and service name last stored by initialize or by a previous login.
        login(context, username, password,  sHost, sPort, sServiceName, listener);
    }

    /**
     * Returns at once after building the configuration; connect and login run through Async, and
     * the outcome arrives only through the listener.
     */
    public static void login(final Context context, final String username, final String password,String host,int port,String serviceName, final OnLoginListener listener) {
        sHost = host;
        sPort = port;
        sServiceName = serviceName;

        Log.e("服务名","服务名="+sServiceName);
        Log.e("登录的资源","登录的资源="+ sResource);
        Log.e("主机名","主机名="+ sHost);
        Log.e("端口号","端口号="+ sPort);

        //配置链接参数
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setHost(sHost);
        builder.setPort(sPort);

        // Errors in this block, such as a host name that cannot be resolved, are only printed. The
        // builder then keeps whatever settings were applied before the failing step.
        try {
            // 取消StrictMode的检查。
            StrictMode.ThreadPolicy e = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            // Permitting everything on the current thread lets the InetAddress.getByName lookups
            // below run even when login is called from the main thread.
            StrictMode.setThreadPolicy(e);
            //配置服务名
            builder.setXmppDomain(sServiceName);
            //配置登录的资源
            builder.setResource(sResource);
            Log.e("IP地址","IP地址="+InetAddress.getByName(sHost));
            //配置地址
            builder.setHostAddress(InetAddress.getByName(sHost));

        } catch (Exception e) {
            e.printStackTrace();
        }

        //登录后发送在线状态
        builder.setSendPresence(true);
        //配置登陆的用户名和密码进行转码
        builder.setUsernameAndPassword(XmppStringUtils.escapeLocalpart(username), password);
        //配置链接的安全模式
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        //去掉MD5的算法
        SASLAuthentication.unregisterSASLMechanism(SASLDigestMD5Mechanism.class.getName());

        // Kept local until login succeeds, so other callers never see a half-set-up connection
        // through getConnection.
        final XMPPTCPConnection connection = new XMPPTCPConnection(builder.build());

        //异步连接服务器并登录
        Async.run(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.connect();

                    Log.e("登录的资源1","登录的资源1="+connection.getStreamId());
                    // The stream id assigned by the server during connect is reused as the login
                    // resource and passed to the listener.
                    final String resoure = connection.getStreamId();

                    // The username is escaped exactly as in the builder, so both carry the same
                    // localpart.
                    connection.login(XmppStringUtils.escapeLocalpart(username), password,Resourcepart.from(resoure));

                    //设置链接自动重连
                    ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
                    //设置心跳计时器
                    ServerPingWithAlarmManager.getInstanceFor(connection).setEnabled(true);

                    // Credentials are saved through User only after authentication has succeeded.
                    User user = User.get(context);
                    user.setUserId(username);
                    user.setPassword(password);

                    // Publishing the connection before startKeepAlive matters: LifeService reads
                    // LifeKit.getConnection() in onCreate and stops itself when it is null.
                    sConnection = connection;
                    mIsOnline = true;
                    //启动保活服务
                    startKeepAlive();
                    // The online broadcast is sent before the success callback, both on the main
                    // thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //发送广播 用户上线了 并回调登录成功
                            context.sendBroadcast(new Intent(LifeService.UPDATA_USER_ONLINE));
                            listener.logined(resoure);
                        }
                    });
                } catch (final Exception e) {
                    //捕获异常 把还没连上报错的服务 disconnect 然后 链接清空
                    connection.disconnect();
                    // This clears any connection held from an earlier session as well, so isAlive
                    // returns false after a failed login.
                    sConnection = null;

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.failure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * 重新连接
     * */
    public static void reconnect() {
        // Acts only on the current connection; before any login or after disconnect it does
        // nothing.
        final AbstractXMPPConnection connection = (AbstractXMPPConnection) sConnection;
        if (connection != null ) {
            Async.run(new Runnable() {
                @Override
                public void run() {
                    Log.e("进入重连","进入重连");
                    // Each step is checked on its own: a connected but unauthenticated connection
                    // only logs in again, using the credentials stored in its configuration.
                    // Errors are printed and not retried here; LifeService's timer calls reconnect
                    // again.
                    if (!connection.isConnected() || !connection.isAuthenticated()) {
                        try {
                            if (!connection.isConnected()) {
                                Log.e("没有连接重连","没有连接重连");
                                connection.connect();
                            }
                            if (!connection.isAuthenticated()) {
                                Log.e("没有认证重连","没有认证重连");
                                connection.login();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }
    }

    /**
     * 断开连接
     * */
    public static void disconnect() {
        AbstractXMPPConnection connection = (AbstractXMPPConnection) sConnection;

        if (connection != null) {
            // Cleared first, so isAlive and reconnect already see no connection while teardown
            // runs.
            sConnection = null;

            //关闭重连
            ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
            //关闭心跳
            ServerPingWithAlarmManager.getInstanceFor(connection).setEnabled(false);
            // Automatic reconnection and pinging are switched off before the close, so closing is
            // not followed by an automatic reconnect attempt.
            connection.disconnect();
        }
    }

    public static String getVersion() {
        return VERSION;
    }




}
