package com.dortevex.esptouch;

import com.dortevex.smart.config.ISmartConfig;
import com.dortevex.smart.config.OnSmartConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class EspTouch_V_1_0 implements ISmartConfig
{
	/**
	 * Never written, so every datagram is zeros and only its length carries data; a value above
	 * 1500 makes the DatagramPacket constructor throw, caught in sendPacketAndSleep.
	 */
	private final byte[] DUMMY_DATA = new byte[1500];
	private static final int PORT = 7001;
	private static final int LISTEN_PORT = 10000;

	private String ssid;
	private String password;
	private volatile boolean flag;
	private OnSmartConfig onSmartConfig;
	private DatagramSocket mSocket;
	private DatagramSocket udpServerSocket;
	private EspTouchEncoder_V_1_0 espTouchEncoder_V_1_5;

	public EspTouch_V_1_0(String ssid, String password, OnSmartConfig onSmartConfig)
	{
		this.ssid = ssid;
		this.password = password;
		this.onSmartConfig = onSmartConfig;
		// Encoding happens once here, so every start of this instance sends the same values.
		this.espTouchEncoder_V_1_5 = new EspTouchEncoder_V_1_0(ssid, password);
	}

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
			// Without a socket the session ends here, with no onStop.
			flag = false;
		}

		if (flag) {
			long startTime;
			int transferCount = 0;

			onSmartConfig.onStart();

			// The listener runs on its own thread; start goes on to the send loop at once.
			listenResult();

			int[] datas = espTouchEncoder_V_1_5.getEncodedData();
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
			stop();
			mSocket.close();
			onSmartConfig.onStop();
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
					udpServerSocket = new DatagramSocket(LISTEN_PORT);
					DatagramPacket localDatagramPacket = new DatagramPacket(buffer, buffer.length);
					while (flag) {
						try {
							// No timeout is set, so receive blocks; stop closes the socket, which
							// throws a SocketException (an IOException) here and lets the loop see
							// flag false.
							udpServerSocket.receive(localDatagramPacket);
							byte[] msg = localDatagramPacket.getData();
							int code = (ssid + password).length();
							// A reply matches when its first byte equals the character count of
							// SSID plus password; each matching reply calls onResult, repeats
							// included.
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
		if (udpServerSocket != null && !udpServerSocket.isClosed()) {
			udpServerSocket.close();
		}
	}

	@Override
	public boolean isRunning()
	{
		return flag;
	}

}
