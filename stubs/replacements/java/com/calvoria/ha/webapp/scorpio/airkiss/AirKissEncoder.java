/*
 * Stand-in for the AirKiss encoder library, which no package registry serves: a small working
 * replacement written from its callers and WeChat's published AirKiss protocol. It lays password,
 * random char and SSID out as datagram lengths: guide, magic, prefix and sequence fields, checked
 * with CRC-8 (Dallas/Maxim).
 */
package com.calvoria.ha.webapp.scorpio.airkiss;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class AirKissEncoder {
    private final char mRandomChar;
    private final int[] mEncodedData;

    public AirKissEncoder(String ssid, String password, char randomChar) {
        mRandomChar = randomChar;
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pwdBytes = password.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(pwdBytes, 0, pwdBytes.length);
        data.write(randomChar);
        data.write(ssidBytes, 0, ssidBytes.length);
        byte[] bytes = data.toByteArray();

        ArrayList<Integer> lengths = new ArrayList<>();
        // guide field
        for (int i = 1; i <= 4; i++) {
            lengths.add(i);
        }
        // magic field: whole length and the SSID's CRC-8, four bits a datagram
        addNibbles(lengths, 0x00, bytes.length, crc8(ssidBytes, 0, ssidBytes.length));
        // prefix field: password length and its CRC-8
        addNibbles(lengths, 0x40, pwdBytes.length, crc8(new byte[]{(byte) pwdBytes.length}, 0, 1));
        // sequence field: per four bytes, the CRC-8 of index and bytes, the index, then the bytes
        for (int index = 0; index * 4 < bytes.length; index++) {
            byte[] seq = new byte[1 + Math.min(4, bytes.length - index * 4)];
            seq[0] = (byte) index;
            System.arraycopy(bytes, index * 4, seq, 1, seq.length - 1);
            lengths.add(0x80 | (crc8(seq, 0, seq.length) & 0x7F));
            lengths.add(0x80 | index);
            for (int i = 1; i < seq.length; i++) {
                lengths.add(0x100 | (seq[i] & 0xFF));
            }
        }

        mEncodedData = new int[lengths.size()];
        for (int i = 0; i < mEncodedData.length; i++) {
            mEncodedData[i] = lengths.get(i);
        }
    }

    private static void addNibbles(ArrayList<Integer> lengths, int base, int value, int crc) {
        lengths.add(base | ((value >> 4) & 0x0F));
        lengths.add(base | 0x10 | (value & 0x0F));
        lengths.add(base | 0x20 | ((crc >> 4) & 0x0F));
        lengths.add(base | 0x30 | (crc & 0x0F));
    }

    public static int crc8(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x01) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * The datagram lengths of one round.
     */
    public int[] getEncodedData() {
        return mEncodedData;
    }

    public char getRandomChar() {
        return mRandomChar;
    }
}
