// Stand-in for a Wi-Fi device being set up by ESP-Touch, which cannot be had here. It listens for
// the UDP broadcast that the app's encoders (EspTouchEncoder_V_1_0/_V_2_0) send, where the data is
// in the packets' lengths, decodes the SSID and password from it and answers on the port the app
// listens on (10000 for V1, 18266 for V2) with the length of SSID and password in its first byte.
package com.dortevex.device;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EspTouchDevice {

    public static final int PORT = 7001;
    private static final int V1_ANSWER_PORT = 10000;
    private static final int V2_ANSWER_PORT = 18266;
    private static final int V2_EXTRA = 40;

    private final DatagramSocket mSocket;
    /** The networks the device hears; V2 sends no SSID unless it is hidden, only its CRC. */
    private final List<String> mVisibleSsids;
    private final int[] mLast = new int[4];
    private int mVersion;
    private volatile String mSsid;
    private volatile String mPassword;
    private volatile InetAddress mPhone;

    // V1: from the magic and prefix codes; the data bytes by index.
    private int mLength = -1;
    private int mSsidCrc = -1;
    private int mPasswordLength = -1;
    // V2: the data bytes by index, and the highest index of the round under way.
    private final Map<Integer, Integer> mData = new HashMap<>();
    private int mLastIndex = -1;

    public EspTouchDevice(String... visibleSsids) throws Exception {
        mVisibleSsids = Arrays.asList(visibleSsids);
        mSocket = new DatagramSocket(null);
        mSocket.setReuseAddress(true);
        mSocket.bind(new InetSocketAddress(PORT));
        Thread thread = new Thread(this::listen, "esptouch-device");
        thread.setDaemon(true);
        thread.start();
    }

    /** The SSID and password decoded, once the device has answered. */
    public String ssid() {
        return mSsid;
    }

    public String password() {
        return mPassword;
    }

    /** The address the device answered to. */
    public InetAddress phone() {
        return mPhone;
    }

    public void stop() {
        mSocket.close();
    }

    private void listen() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (mSsid == null) {
                packet.setLength(buffer.length);
                mSocket.receive(packet);
                System.arraycopy(mLast, 1, mLast, 0, 3);
                mLast[3] = packet.getLength();
                if (mLast[0] == 1 && mLast[1] == 2 && mLast[2] == 3 && mLast[3] == 4) {
                    mVersion = 1;
                } else if (mLast[0] == 515 && mLast[1] == 514 && mLast[2] == 513 && mLast[3] == 512) {
                    mVersion = 2;
                } else if (mVersion == 1) {
                    onV1(packet.getAddress());
                } else if (mVersion == 2) {
                    onV2();
                }
            }
        } catch (Exception e) {
            // Closed by stop().
        }
    }

    private void onV1(InetAddress phone) throws Exception {
        int[] w = mLast;
        if (w[0] < 16 && w[1] >> 4 == 1 && w[2] >> 4 == 2 && w[3] >> 4 == 3) {
            // Magic code: the length of SSID and password (plus 128 when under 16) and the SSID's CRC.
            mLength = w[0] == 8 ? w[1] & 0xf : (w[0] << 4) | (w[1] & 0xf);
            mSsidCrc = ((w[2] & 0xf) << 4) | (w[3] & 0xf);
        } else if (w[0] >> 4 == 4 && w[1] >> 4 == 5 && w[2] >> 4 == 6 && w[3] >> 4 == 7) {
            int length = ((w[0] & 0xf) << 4) | (w[1] & 0xf);
            if (crc8(new byte[]{(byte) length}) == (((w[2] & 0xf) << 4) | (w[3] & 0xf))) {
                mPasswordLength = length;
            }
        } else if (w[2] >= 256 && w[2] < 512 && w[1] < 256 && w[3] < 256) {
            // A data byte: (crc high, byte high), index, (crc low, byte low); the index is sent as
            // 0x140 | index when crc low and byte low are both 0.
            int[] indexes = w[3] == 0 && w[2] >= 0x140 ? new int[]{w[2] - 0x140, w[2] - 0x100} : new int[]{w[2] - 0x100};
            for (int index : indexes) {
                int value = ((w[1] & 0xf) << 4) | (w[3] & 0xf);
                if (crc8(new byte[]{(byte) value, (byte) index}) == (((w[1] >> 4) << 4) | (w[3] >> 4))) {
                    mData.put(index, value);
                    break;
                }
            }
            if (mLength > 0 && mPasswordLength >= 0 && mPasswordLength <= mLength) {
                byte[] bytes = bytes(0, mLength);
                if (bytes != null && crc8(Arrays.copyOfRange(bytes, mPasswordLength, mLength)) == mSsidCrc) {
                    answer(new String(bytes, mPasswordLength, mLength - mPasswordLength, StandardCharsets.UTF_8),
                            new String(bytes, 0, mPasswordLength, StandardCharsets.UTF_8), phone, V1_ANSWER_PORT);
                }
            }
        }
    }

    private void onV2() throws Exception {
        int[] w = mLast;
        if (w[2] < 296 || w[2] >= 512 || w[1] < V2_EXTRA || w[1] >= 296 || w[3] < V2_EXTRA || w[3] >= 296) {
            return;
        }
        int index = w[2] - 296;
        int high = w[1] - V2_EXTRA;
        int low = w[3] - V2_EXTRA;
        int value = ((high & 0xf) << 4) | (low & 0xf);
        if (crc8(new byte[]{(byte) value, (byte) index}) != (((high >> 4) << 4) | (low >> 4))) {
            return;
        }
        if (index <= mLastIndex) {
            roundEnded();
        }
        mLastIndex = index;
        mData.put(index, value);
    }

    /** A V2 round has been sent whole: head (total, password length, SSID CRC, BSSID CRC, xor), the phone's IPv4 address, password, SSID if hidden. */
    private void roundEnded() throws Exception {
        byte[] head = bytes(0, 9);
        if (head == null) {
            return;
        }
        int total = head[0] & 0xff;
        int passwordLength = head[1] & 0xff;
        byte[] password = bytes(9, 9 + passwordLength);
        if (password == null) {
            return;
        }
        String ssid = null;
        if (mLastIndex == total - 1) {
            byte[] hidden = bytes(9 + passwordLength, total);
            ssid = hidden == null ? null : new String(hidden, StandardCharsets.UTF_8);
        } else {
            for (String visible : mVisibleSsids) {
                if (crc8(visible.getBytes(StandardCharsets.UTF_8)) == (head[2] & 0xff)) {
                    ssid = visible;
                }
            }
        }
        if (ssid == null) {
            return;
        }
        int xor = 0;
        for (int i = 0; i < 9 + passwordLength; i++) {
            xor ^= i == 4 ? 0 : mData.get(i);
        }
        for (byte b : ssid.getBytes(StandardCharsets.UTF_8)) {
            xor ^= b & 0xff;
        }
        if (xor == (head[4] & 0xff)) {
            InetAddress phone = InetAddress.getByAddress(Arrays.copyOfRange(head, 5, 9));
            answer(ssid, new String(password, StandardCharsets.UTF_8), phone, V2_ANSWER_PORT);
        }
    }

    private byte[] bytes(int from, int to) {
        byte[] bytes = new byte[to - from];
        for (int i = from; i < to; i++) {
            Integer value = mData.get(i);
            if (value == null) {
                return null;
            }
            bytes[i - from] = (byte) (int) value;
        }
        return bytes;
    }

    private void answer(String ssid, String password, InetAddress phone, int port) throws Exception {
        mPassword = password;
        mPhone = phone;
        mSsid = ssid;
        byte[] answer = {(byte) (ssid.length() + password.length())};
        mSocket.send(new DatagramPacket(answer, answer.length, phone, port));
    }

    /** CRC-8 with the reflected polynomial 0x8c, as the encoders compute it. */
    private static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            int extract = b & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                boolean odd = ((crc ^ extract) & 1) != 0;
                crc >>>= 1;
                if (odd) {
                    crc ^= 0x8c;
                }
                extract >>>= 1;
            }
        }
        return crc;
    }
}
