package com.dortevex.phone;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the NFC tags the phone is held to (MIFARE Classic 1K, which can also be formatted
 * for NDEF), since the framework reaches a tag through the NFC service, which Robolectric lacks.
 * The phone keeps each tag, by its id, block by block: sector trailers hold key A (the default
 * key) and its access bits, block 0 the tag's id. The shadows below (Robolectric shadows, as the
 * framework classes cannot be replaced) carry the app's reads and writes to those blocks; they
 * are registered with @Config(shadows = ...).
 */
public final class NfcTagStandIn {

    private static final int BLOCKS = 64;
    private static final byte[] ACCESS_BITS = {(byte) 0xFF, 0x07, (byte) 0x80, 0x69};
    private static final Map<String, NfcTagStandIn> sTags = new HashMap<>();

    private final byte[] mId;
    private final byte[][] mBlocks = new byte[BLOCKS][16];
    private NdefMessage mNdef;

    private NfcTagStandIn(byte[] id) {
        mId = id;
        System.arraycopy(id, 0, mBlocks[0], 0, id.length);
        for (int trailer = 3; trailer < BLOCKS; trailer += 4) {
            System.arraycopy(MifareClassic.KEY_DEFAULT, 0, mBlocks[trailer], 0, 6);
            System.arraycopy(ACCESS_BITS, 0, mBlocks[trailer], 6, 4);
            System.arraycopy(MifareClassic.KEY_DEFAULT, 0, mBlocks[trailer], 10, 6);
        }
    }

    /** The tag with the id (hex), new and blank the first time. */
    public static NfcTagStandIn tag(String idHex) {
        NfcTagStandIn tag = sTags.get(idHex.toUpperCase());
        if (tag == null) {
            byte[] id = new byte[idHex.length() / 2];
            for (int i = 0; i < id.length; i++) {
                id[i] = (byte) Integer.parseInt(idHex.substring(2 * i, 2 * i + 2), 16);
            }
            tag = new NfcTagStandIn(id);
            sTags.put(idHex.toUpperCase(), tag);
        }
        return tag;
    }

    /** A copy of the block. */
    public byte[] block(int index) {
        return mBlocks[index].clone();
    }

    /** What the phone hands the app that dispatches tags to itself when the tag is held to it. */
    public Intent discovered() {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x08);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x04, 0x00});
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, mId),
                ClassParameter.from(int[].class, new int[]{1, 8, 7}),
                ClassParameter.from(Bundle[].class, new Bundle[]{nfcA, new Bundle(), new Bundle()}),
                ClassParameter.from(long.class, 0L));
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, mId);
        if (mNdef != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{mNdef});
        }
        return intent;
    }

    private static NfcTagStandIn of(TagTechnology technology) {
        StringBuilder id = new StringBuilder();
        for (byte b : technology.getTag().getId()) {
            id.append(String.format("%02X", b));
        }
        return tag(id.toString());
    }

    /** A tag technology's link to the tag: up while the tag is held to the phone. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class Link {

        private boolean mConnected;

        @Implementation
        protected void connect() {
            mConnected = true;
        }

        @Implementation
        protected void close() {
            mConnected = false;
        }

        @Implementation
        protected boolean isConnected() {
            return mConnected;
        }
    }

    /** MIFARE Classic: key A opens a sector; blocks are read and written 16 bytes at a time. */
    @Implements(MifareClassic.class)
    public static class Mifare extends Link {

        @RealObject
        private MifareClassic mReal;
        private int mSector = -1;

        @Implementation
        protected boolean authenticateSectorWithKeyA(int sector, byte[] key) {
            byte[] trailer = of(mReal).mBlocks[mReal.sectorToBlock(sector) + 3];
            mSector = Arrays.equals(Arrays.copyOf(trailer, 6), key) ? sector : -1;
            return mSector == sector;
        }

        @Implementation
        protected byte[] readBlock(int index) throws IOException {
            check(index);
            return of(mReal).block(index);
        }

        @Implementation
        protected void writeBlock(int index, byte[] data) throws IOException {
            if (data.length != 16) {
                throw new IllegalArgumentException("must write 16-bytes");
            }
            check(index);
            System.arraycopy(data, 0, of(mReal).mBlocks[index], 0, 16);
        }

        private void check(int index) throws IOException {
            if (mReal.blockToSector(index) != mSector) {
                throw new IOException("Transceive failed: sector not authenticated");
            }
        }
    }

    /** Formatting the tag for NDEF writes its first message. */
    @Implements(NdefFormatable.class)
    public static class Formatable extends Link {

        @RealObject
        private NdefFormatable mReal;

        @Implementation
        protected void format(NdefMessage message) {
            of(mReal).mNdef = message;
        }
    }
}
