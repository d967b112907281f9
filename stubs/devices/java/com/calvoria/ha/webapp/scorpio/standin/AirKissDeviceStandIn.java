/*
 * Stand-in for an AirKiss device, on UDP 10001: it reads the AirKiss datagram lengths (magic,
 * prefix and sequence fields), decodes SSID and password, prints them and answers the task on port
 * 10000 with the random char followed by its uuid.
 */
package com.calvoria.ha.webapp.scorpio.standin;

import com.calvoria.ha.webapp.scorpio.airkiss.AirKissEncoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AirKissDeviceStandIn implements DeviceStandIns.Device {
    private static final String UUID = "airkiss-stand-in-0001";
    private final int[] mField = new int[4];
    private int mFieldPos = 0;
    private int mTotalLen = -1;
    private int mSsidCrc;
    private int mPwdLen = -1;
    private final int[] mHeader = new int[2];
    private int mHeaderPos = 0;
    private final byte[] mSeq = new byte[5];
    private int mSeqPos = 0;
    private final byte[] mData = new byte[256];
    private final boolean[] mKnown = new boolean[128];

    @Override
    public void onDatagram(DatagramSocket socket, DatagramPacket packet) throws Exception {
        int length = packet.getLength();
        if (length < 0x80) {
            // magic (0x00-0x3F) and prefix (0x40-0x7F): four datagrams, four bits each
            int pos = (length >> 4) & 0x03;
            mField[pos] = length & 0x0F;
            mFieldPos = (pos == mFieldPos || pos == 0) ? pos + 1 : 0;
            if (mFieldPos == 4) {
                mFieldPos = 0;
                int value = (mField[0] << 4) | mField[1];
                int crc = (mField[2] << 4) | mField[3];
                if (length < 0x40) {
                    if (value != mTotalLen || crc != mSsidCrc) {
                        Arrays.fill(mKnown, false);
                    }
                    mTotalLen = value;
                    mSsidCrc = crc;
                } else if (crc == AirKissEncoder.crc8(new byte[]{(byte) value}, 0, 1)) {
                    mPwdLen = value;
                }
            }
            mHeaderPos = 0;
        } else if (length < 0x100) {
            // sequence header: CRC-8 (7 bits), then index
            if (mHeaderPos == 2) {
                mHeaderPos = 0;
            }
            mHeader[mHeaderPos++] = length & 0x7F;
            mSeqPos = 1;
            mSeq[0] = (byte) mHeader[1];
        } else if (mHeaderPos == 2 && mSeqPos < 5) {
            mSeq[mSeqPos++] = (byte) length;
            onSequenceByte(socket, packet);
        }
    }

    private void onSequenceByte(DatagramSocket socket, DatagramPacket packet) throws Exception {
        int index = mSeq[0];
        if (mTotalLen < 0 || mSeqPos - 1 != Math.min(4, mTotalLen - index * 4)
                || (AirKissEncoder.crc8(mSeq, 0, mSeqPos) & 0x7F) != mHeader[0]) {
            return;
        }
        System.arraycopy(mSeq, 1, mData, index * 4, mSeqPos - 1);
        mKnown[index] = true;
        for (int i = 0; i * 4 < mTotalLen; i++) {
            if (!mKnown[i]) {
                return;
            }
        }
        Arrays.fill(mKnown, false);
        int ssidStart = mPwdLen + 1;
        if (mPwdLen < 0 || ssidStart > mTotalLen || AirKissEncoder.crc8(mData, ssidStart, mTotalLen - ssidStart) != mSsidCrc) {
            return;
        }
        String password = new String(mData, 0, mPwdLen, StandardCharsets.UTF_8);
        String ssid = new String(mData, ssidStart, mTotalLen - ssidStart, StandardCharsets.UTF_8);
        System.out.println("AirKiss device stand-in decoded SSID=" + ssid + " password=" + password);

        byte[] uuid = UUID.getBytes(StandardCharsets.UTF_8);
        byte[] answer = new byte[1 + uuid.length];
        answer[0] = mData[mPwdLen];
        System.arraycopy(uuid, 0, answer, 1, uuid.length);
        DeviceStandIns.send(socket, new InetSocketAddress(packet.getAddress(), 10000), answer);
    }
}
