/*
 * Runs the same blocking broadcast session as EspTouch_V_1_0, with two differences. The encoder is
 * built inside start from the local address a broadcast would leave from, and replies are awaited
 * on port 18266. The volatile flag links the send loop, the listener thread and stop. mSocket is
 * closed at the end of start whether or not sending ran.
 */
package com.dortevex.esptouch;

import com.dortevex.smart.config.ISmartConfig;
import com.dortevex.smart.config.OnSmartConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class EspTouch_V_2_0 implements ISmartConfig
{
	private final byte[] DUMMY_DATA = new byte[1500];
	private static final int PORT = 7001;
	private static final int LISTEN_PORT = 18266;

	private String ssid;
	private String password;
	private String bssid;
	private boolean hidden;
	private volatile boolean flag;
	private OnSmartConfig onSmartConfig;
	private DatagramSocket mSocket;
	private DatagramSocket udpServerSocket;

	public EspTouch_V_2_0(String ssid, String bssid, String password, boolean hidden, OnSmartConfig onSmartConfig)
	{
		this.ssid = ssid;
		this.password = password;
		this.bssid = bssid;
		this.hidden = hidden;
		this.onSmartConfig = onSmartConfig;

	}

	/**
	 * Rebuilt on each start, so a changed local address is picked up.
	 */
	private EspTouchEncoder_V_2_0 encoder;

	@Override
	public void start()
	{
		flag = true;
		try {
			mSocket = new DatagramSocket();
			mSocket.setBroadcast(true);
		} catch (SocketException e) {
			e.printStackTrace();
			onSmartConfig.onStartFail(e);
			flag = false;
		}

		InetAddress local = null;
		// Connecting a UDP socket sends nothing, it only fixes a route, so getLocalAddress then
		// reports its source address; this runs even if mSocket failed, and a failure here also
		// clears flag.
		try (DatagramSocket probe = new DatagramSocket()) {
			// the address the broadcast leaves from (the Wi-Fi one), which the device answers to
			probe.setBroadcast(true);
			probe.connect(new InetSocketAddress("255.255.255.255", PORT));
			local = probe.getLocalAddress();
		} catch (SocketException e) {
			e.printStackTrace();
			onSmartConfig.onStartFail(e);
			flag = false;
		}

		if (flag) {
			// local was set by the probe, since any probe failure cleared flag.
			encoder = new EspTouchEncoder_V_2_0(ssid, bssid, password, hidden, local);
			long startTime;
			int transferCount = 0;

			onSmartConfig.onStart();

			listenResult();

			int[] datas = encoder.getEncodedData();
			onSmartConfig.onTransfer(ssid, password);
			startTime = System.currentTimeMillis();
			while (flag && System.currentTimeMillis() - startTime < 40000L) {

				transferCount++;
				for (int i = 0; i < datas.length && flag; i++) {
					sendPacketAndSleep(datas[i]);
				}
				onSmartConfig.onTransferComplate(transferCount, ssid, password);

				if (flag) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// stop also closes the listener socket, unblocking its receive.
			stop();
			onSmartConfig.onStop();
		}
		// Outside the flag check so mSocket is closed even when the probe failed after it was
		// opened.
		if (null != mSocket) {
			mSocket.close();
		}
	}

	private void sendPacketAndSleep(int datalen)
	{
		try {
			DatagramPacket localDatagramPacket = new DatagramPacket(DUMMY_DATA, datalen, InetAddress.getByName("255.255.255.255"), PORT);
			mSocket.send(localDatagramPacket);
			Thread.sleep(5);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void listenResult()
	{
		new Thread(new Runnable()
		{
			byte[] buffer = new byte[15000];

			public void run()
			{
				try {
					// If the port cannot be bound, the SocketException ends the listener while
					// sending continues.
					udpServerSocket = new DatagramSocket(LISTEN_PORT);
					DatagramPacket localDatagramPacket = new DatagramPacket(buffer, buffer.length);
					while (flag) {
						try {
							udpServerSocket.receive(localDatagramPacket);
							byte[] msg = localDatagramPacket.getData();
							int code = (ssid + password).length();
							// getData returns the whole 15000-byte buffer, so only msg[0] is
							// checked against the SSID plus password character count.
							if (msg[0] == code) {
								onSmartConfig.onResult(localDatagramPacket.getAddress());
							}
						} catch (SocketTimeoutException localSocketTimeoutException) {
							localSocketTimeoutException
									.printStackTrace();
						} catch (IOException localIOException) {
							localIOException.printStackTrace();
						}
					}
					udpServerSocket.close();

				} catch (SocketException e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	@Override
	public void stop()
	{
		flag = false;
		if (null != udpServerSocket && !udpServerSocket.isClosed()) {
			udpServerSocket.close();
		}
	}

	@Override
	public boolean isRunning()
	{
		return flag;
	}

}
