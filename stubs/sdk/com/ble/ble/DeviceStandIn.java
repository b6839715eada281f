package com.ble.ble;

import android.bluetooth.BluetoothAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in for the vendor BLE SDK: plays the peripherals (phone holders, umbrella
 * stands, cabinets) that BleService talks to. A device is in range once registered under its MAC;
 * BleService connects only to registered devices, hands every text command the app writes to
 * {@link #reply} and notifies the answer back to the app.
 */
public class DeviceStandIn {

    private static final Map<String, DeviceStandIn> sDevices = new ConcurrentHashMap<>();

    /** The signal strength BleService reports while it reads RSSI, and a holder in its state. */
    final int mRssi;
    /** The registers BleService reads and sets (readReg / setReg). */
    final Map<Integer, Integer> mRegisters = new ConcurrentHashMap<>();

    /** The slots a cabinet reports, numbered from 1: all twelve the cabinet console reads (m1..m12, bt1..bt12). */
    private static final int SLOTS = 12;
    private static final String NO_HOLDER = "000000000000";

    private final String mMac;
    /** What the device says it is when the app connects: "mgs02" a cabinet, "m4s2" a holder. */
    private String mModel = "m4s2";
    private String mPassword = "123456";
    private int mBattery = 100;
    /** The rent handshake so far: the app named this device's MAC, then gave its password. */
    private boolean mMacChecked;
    private boolean mSignedIn;
    /** A cabinet's holders by slot, and the slots whose lease password the app has given. */
    private final DeviceStandIn[] mSlots = new DeviceStandIn[SLOTS + 1];
    private final boolean[] mUnlocked = new boolean[SLOTS + 1];
    /** Each slot's error code (an umbrella stand reports above 1 for a faulty umbrella). */
    private final int[] mErrors = new int[SLOTS + 1];
    /** The firmware version the device reports once the app has given it the time. */
    private String mVersion = "1.0";
    /** An operator ("user:false") ejects without a lease password. */
    private boolean mOperator;
    /** A convenience cabinet's or sterilizer's doors (left, right, drug) and TV, open or shut. */
    private final Map<String, Boolean> mDoors = new ConcurrentHashMap<>();
    /** A holder's settings and outputs, as it reports them ("key" to value). */
    private final Map<String, String> mState = new java.util.LinkedHashMap<>();
    /** Commands a holder carries out without keeping a setting: eject, ring, end of rent, unbind. */
    private static final java.util.Set<String> ACTIONS = java.util.Set.of("clip", "di", "rent", "list", "oad");

    private DeviceStandIn(String mac, int rssi) {
        mMac = mac;
        mRssi = rssi;
        // A holder's order lock is off (unlock) and its own lock too.
        mState.put("unlock", "true");
        mState.put("xmjlock", "false");
    }

    /**
     * Puts a device in range under its MAC, written as the app writes it (upper case, colons);
     * a device already registered under it is replaced.
     */
    public static DeviceStandIn register(String mac, int rssi) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            throw new IllegalArgumentException("not a MAC address: " + mac);
        }
        DeviceStandIn device = new DeviceStandIn(mac, rssi);
        sDevices.put(mac, device);
        return device;
    }

    /** Takes the device out of range. */
    public static void unregister(String mac) {
        sDevices.remove(mac);
    }

    /** Sets the model the device names and the password it takes. */
    public DeviceStandIn setModel(String model, String password) {
        mModel = model;
        mPassword = password;
        return this;
    }

    /** Sets the battery a holder reports. */
    public DeviceStandIn setBattery(int battery) {
        mBattery = battery;
        return this;
    }

    /** What the holder keeps under the key (a setting or an output), or null. */
    public String state(String key) {
        return mState.get(key);
    }

    /** Puts a holder (MAC as the app writes it, its password, its battery) in a cabinet slot. */
    public DeviceStandIn putHolder(int slot, String mac, String password, int battery) {
        DeviceStandIn holder = new DeviceStandIn(mac, 0).setModel("m4s2", password);
        holder.mBattery = battery;
        mSlots[slot] = holder;
        return this;
    }

    /** Puts an umbrella (its MAC, its error code) in an umbrella stand's slot. */
    public DeviceStandIn putUmbrella(int slot, String mac, int error) {
        mSlots[slot] = new DeviceStandIn(mac, 0);
        mErrors[slot] = error;
        return this;
    }

    /** Gives the slot an error code (above 1: the slot or what is in it is faulty). */
    public DeviceStandIn fault(int slot, int error) {
        mErrors[slot] = error;
        return this;
    }

    /**
     * A firmware image (its first line "<model> <version>") written in full to the device at the
     * address: the device runs that version from then on.
     */
    public static void flash(String address, byte[] image) {
        DeviceStandIn device = find(address);
        String[] head = new String(image, java.nio.charset.StandardCharsets.UTF_8).split("\n", 2)[0].split(" ");
        if (device != null && head.length == 2) {
            device.mVersion = head[1];
        }
    }

    /** The firmware version the device runs. */
    public String version() {
        return mVersion;
    }

    /** Whether the door ("left", "right", "drug") or the TV ("tvdoor") is open. */
    public boolean isOpen(String door) {
        return mDoors.getOrDefault(door, false);
    }

    /** The MAC of the holder in the cabinet slot, or null when it is empty. */
    public String holderAt(int slot) {
        return mSlots[slot] == null ? null : mSlots[slot].mMac;
    }

    /** The MACs of the devices in range, as a scan finds them. */
    public static java.util.Set<String> inRange() {
        return sDevices.keySet();
    }

    /**
     * The name the device in range advertises: its kind (MGS a cabinet, M4S or MS2 a holder, UM an
     * umbrella stand) and the end of its MAC.
     */
    public static String advertisedName(String mac) {
        DeviceStandIn device = find(mac);
        String model = device.mModel.toLowerCase();
        String kind = model.startsWith("mgs") ? "MGS" : model.equals("m4s") ? "M4S" : model.startsWith("m4s") ? "MS2"
                : model.toUpperCase();
        return kind + "_" + mac.replace(":", "").substring(8);
    }

    /** The answer of the device in range to a text command, as reply gives it (plain GATT links). */
    public static String answer(String mac, String command) {
        return find(mac).reply(command);
    }

    /** The signal the device in range is heard with. */
    public static int signal(String mac) {
        return find(mac).mRssi;
    }

    static DeviceStandIn find(String mac) {
        return mac == null ? null : sDevices.get(mac);
    }

    /**
     * Maps a text command the app wrote to the text the device notifies back (several
     * notifications one per line), or null for no answer. The rent handshake: "mac:<MAC without
     * colons>" answers code:400 (give the password) or code:401 (wrong MAC); "pwd:<password>"
     * code:200 or code:201 (wrong password); then "con:con" names the model, "us:<user type>" is
     * answered "ower", and "sync:cabinet" reports each slot's holder (m1..) and battery|state|time
     * (bt1..). A cabinet ejects slot NN on "lNN:<holder MAC>" once "lpwdNN:<password>" gave that
     * holder's password, or at once after "user:false" (an operator): out:true, else out:false.
     * "door:", "drug:" and "tvdoor:" open a convenience cabinet's or sterilizer's doors and TV, which
     * "sync:ster" reports. "tm:<time>" is answered with the firmware version (ver:), and an umbrella stand ("umhd")
     * reports nine slots with each umbrella's error code (bt1:<err>|0|0..). A holder carries out
     * eject (clip), ring (di), rent and list commands and echoes them; any other "key:value" is a
     * setting it keeps and echoes, and "sync:mrs" reports its battery, the signal it hears and every setting kept.
     */
    String reply(String command) {
        String[] parts = command.split(":", 2);
        String value = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "mac":
                mMacChecked = value.equalsIgnoreCase(mMac.replace(":", ""));
                mSignedIn = false;
                mOperator = false;
                return mMacChecked ? "code:400" : "code:401";
            case "pwd":
                mSignedIn = mMacChecked && value.equals(mPassword);
                return mMacChecked ? (mSignedIn ? "code:200" : "code:201") : null;
            case "con":
                return mSignedIn ? "con:" + mModel : null;
            case "us":
                return mSignedIn ? "ower:" + value : null;
            case "sync":
                return mSignedIn || !value.equals("cabinet") ? sync(value) : null;
            case "door":
                // "door:<left|right>|<seconds>" opens a door (lock and light): lstu:/rstu:1|1.
                String side = value.split("\\|")[0];
                mDoors.put(side, true);
                return mSignedIn ? (side.equals("left") ? "lstu:" : "rstu:") + "1|1" : null;
            case "drug":
            case "tvdoor":
                mDoors.put(parts[0], Boolean.parseBoolean(value));
                return mSignedIn ? parts[0] + ":" + value : null;
            case "tm":
                // Devices answer the time with their firmware (a holder a moment later: see latency).
                return mSignedIn ? "ver:" + mVersion : null;
            default:
                if (parts[0].equals("user")) {
                    // "user:false": an operator, who ejects without a lease password; a holder keeps it as a setting.
                    mOperator = mSignedIn && value.equals("false");
                }
                if (mSignedIn && parts[0].matches("lpwd\\d+")) {
                    int slot = Integer.parseInt(parts[0].substring(4));
                    mUnlocked[slot] = mSlots[slot] != null && value.equals(mSlots[slot].mPassword);
                    return null;
                }
                if (mSignedIn && parts[0].matches("l\\d+")) {
                    int slot = Integer.parseInt(parts[0].substring(1));
                    boolean out = mSlots[slot] != null && (mUnlocked[slot] || mOperator);
                    if (out) {
                        mSlots[slot] = null;
                        mUnlocked[slot] = false;
                        mErrors[slot] = 0;
                    }
                    return "out:" + out;
                }
                if (ACTIONS.contains(parts[0])) {
                    return command;
                }
                // A holder keeps a setting and reports it back; discharging also switches the
                // output on (charg1 wireless to outway1, charg2 USB to outway2).
                mState.put(parts[0], value);
                if (parts[0].matches("charg[12]")) {
                    String output = "outway" + parts[0].charAt(5);
                    mState.put(output, value);
                    return command + "\n" + output + ":" + value;
                }
                return command;
        }
    }

    /**
     * How long the device takes to answer the command: a holder answers the time after the
     * commands that the app writes on its heels (the rest of its set-up and "sync:mrs").
     */
    long latency(String command) {
        return command.startsWith("tm:") && mModel.toLowerCase().startsWith("m4s") ? 300 : 0;
    }

    private int door(String side) {
        return mDoors.getOrDefault(side, false) ? 1 : 0;
    }

    /** A cabinet's slots (holders, then battery|state 1 = usable|time), or a holder's battery and state. */
    private String sync(String what) {
        if (what.equals("ster")) {
            return "lstu:" + door("left") + "|" + door("left") + "\nrstu:" + door("right") + "|" + door("right")
                    + "\ndrug:" + mDoors.getOrDefault("drug", false) + "\ntvdoor:" + mDoors.getOrDefault("tvdoor", false);
        }
        if (!what.equals("cabinet")) {
            StringBuilder state = new StringBuilder("bat:" + mBattery + "\nrssi:" + mRssi);
            for (Map.Entry<String, String> entry : mState.entrySet()) {
                state.append('\n').append(entry.getKey()).append(':').append(entry.getValue());
            }
            return state.toString();
        }
        StringBuilder holders = new StringBuilder();
        StringBuilder batteries = new StringBuilder();
        boolean umbrellas = mModel.equalsIgnoreCase("umhd");
        int slots = umbrellas ? 9 : SLOTS;
        for (int slot = 1; slot <= slots; slot++) {
            DeviceStandIn holder = mSlots[slot];
            holders.append("m").append(slot).append(':')
                    .append(holder == null ? NO_HOLDER : holder.mMac.replace(":", "")).append('\n');
            batteries.append("bt").append(slot).append(':').append(umbrellas ? mErrors[slot] : holder == null ? 0 : holder.mBattery)
                    .append(umbrellas ? "|0|0" : "|" + (holder == null ? mErrors[slot] : Math.max(1, mErrors[slot])) + "|0").append(slot < slots ? "\n" : "");
        }
        return holders.append(batteries).toString();
    }
}
