/*
 * Operations UmbrellaBle calls on the bound service's binder; devices are picked by MAC address,
 * and connect takes the callback that receives that device's events.
 */
package com.dortevex.xmj.umbrella;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public interface UmbrellaBleControl {
    /**
     * 连接蓝牙设备
     *
     * @return true连接调用成功  false无法调用
     */
    public boolean connect(Context context, BluetoothAdapter adapter, final String address, UmbrellaBleCallback blueCallBack, boolean isDirect);

    /**
     * 关闭蓝牙连接
     */
    public void disconnect(String macAddress);

    /**
     * 发送数据
     */
    public boolean send(String address, byte[] data);

    /**
     * 读取信号强度
     */
    public void startReadRssi(String macAddress);

    /**
     * 停止读取信号强度
     */
    public void stopReadRssi(String macAddress);


}
