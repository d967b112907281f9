/*
 * Stand-in for an EspTouch device, on UDP 7001: it reads the datagram lengths that EsptouchTask
 * sends (0x200 | index, then 0x100 | byte), decodes SSID and password, prints them and answers the
 * task on port 18266 with the check byte and its MAC.
 */
package com.calvoria.ha.webapp.scorpio.standin;

import com.calvoria.ha.webapp.scorpio.esptouch.EsptouchTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EspTouchDeviceStandIn implements DeviceStandIns.Device {
    private static final byte[] MAC = new byte[]{0x18, (byte) 0xfe, 0x34, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3};
    private final byte[] mData = new byte[256];
    private final boolean[] mKnown = new boolean[256];
    private int mIndex = -1;

    @Override
    public void onDatagram(DatagramSocket socket, DatagramPacket packet) throws Exception {
        // A real EspTouch device sniffs Wi-Fi frames before it joins any network and reads their
        // lengths with overhead added. Here the UDP payload length comes straight from the socket.
        int length = packet.getLength();
        if ((length & 0x300) == 0x200) {
            mIndex = length & 0xFF;
            return;
        }
        if ((length & 0x300) != 0x100 || mIndex < 0) {
            return;
        }
        mData[mIndex] = (byte) length;
        mKnown[mIndex] = true;
        mIndex = -1;
        if (!mKnown[0] || !mKnown[1]) {
            return;
        }
        int ssidLen = mData[0] & 0xFF;
        int size = 2 + ssidLen + (mData[1] & 0xFF);
        for (int i = 0; i <= size; i++) {
            if (!mKnown[i]) {
                return;
            }
        }
        boolean valid = (mData[size] & 0xFF) == EsptouchTask.checkByte(mData, size);
        Arrays.fill(mKnown, false);
        if (!valid) {
            return;
        }
        String ssid = new String(mData, 2, ssidLen, StandardCharsets.UTF_8);
        String password = new String(mData, 2 + ssidLen, size - 2 - ssidLen, StandardCharsets.UTF_8);
        System.out.println("EspTouch device stand-in decoded SSID=" + ssid + " password=" + password);

        byte[] answer = new byte[7];
        answer[0] = mData[size];
        System.arraycopy(MAC, 0, answer, 1, 6);
        DeviceStandIns.send(socket, new InetSocketAddress(packet.getAddress(), 18266), answer);
    }
}
