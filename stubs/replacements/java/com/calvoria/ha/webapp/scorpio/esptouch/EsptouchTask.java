/*
 * Stand-in for Espressif's EspTouch library, which no package registry serves: a small working
 * replacement written from this project's callers, not from Espressif's code. Its own encoding:
 * the data [SSID length, password length, SSID, password, check byte] goes out one byte at a time
 * as two datagram lengths, 0x200 | index and 0x100 | byte; the check byte is the data's sum. A
 * device answers on port 18266 with the check byte and its six MAC bytes.
 */
package com.calvoria.ha.webapp.scorpio.esptouch;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask {
    private static final String TAG = "EsptouchTask";
    private static final int SEND_PORT = 7001;
    private static final int LISTEN_PORT = 18266;

    private final byte[] mData;
    private long mTimeoutMS = 60 * 1000;
    private volatile boolean mDebug = false;
    private volatile boolean mInterrupted = false;
    private IEsptouchListener mListener;
    private volatile DatagramSocket mSendSocket;
    private volatile DatagramSocket mReceiveSocket;

    /**
     * The device finds the access point by its SSID here, so the BSSID and context are not sent.
     */
    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        byte[] ssidBytes = apSsid.getBytes(StandardCharsets.UTF_8);
        byte[] pwdBytes = apPassword.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(ssidBytes.length);
        data.write(pwdBytes.length);
        data.write(ssidBytes, 0, ssidBytes.length);
        data.write(pwdBytes, 0, pwdBytes.length);
        data.write(checkByte(data.toByteArray(), data.size()));
        mData = data.toByteArray();
    }

    public static int checkByte(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    public void enableDebug(boolean debug) {
        mDebug = debug;
    }

    public void setEsptouchListener(IEsptouchListener listener) {
        mListener = listener;
    }

    /**
     * Blocks until count devices have answered, the time runs out or interrupt is called.
     */
    public List<IEsptouchResult> executeForResults(int count) throws Exception {
        ArrayList<IEsptouchResult> results = new ArrayList<>();
        ArrayList<String> bssids = new ArrayList<>();
        try {
            mReceiveSocket = new DatagramSocket(LISTEN_PORT);
            mReceiveSocket.setSoTimeout(100);
            mSendSocket = new DatagramSocket();
            mSendSocket.setBroadcast(true);
            InetAddress ipBroadCast = InetAddress.getByName(System.getProperty("lsn.broadcast.address", "255.255.255.255"));
            byte[] sendData = new byte[0x300];
            byte[] answer = new byte[64];
            long beginTimeMS = System.currentTimeMillis();
            while (!mInterrupted && results.size() < count && System.currentTimeMillis() - beginTimeMS < mTimeoutMS) {
                if (mDebug) {
                    Log.d(TAG, "EsptouchTask send data: " + mData.length + " bytes");
                }
                for (int i = 0; i < mData.length; i++) {
                    mSendSocket.send(new DatagramPacket(sendData, 0x200 | i, ipBroadCast, SEND_PORT));
                    mSendSocket.send(new DatagramPacket(sendData, 0x100 | (mData[i] & 0xFF), ipBroadCast, SEND_PORT));
                    Thread.sleep(2);
                }
                try {
                    while (results.size() < count) {
                        DatagramPacket packet = new DatagramPacket(answer, answer.length);
                        mReceiveSocket.receive(packet);
                        // Only an answer that carries this data's check byte counts.
                        if (packet.getLength() != 7 || (answer[0] & 0xFF) != (mData[mData.length - 1] & 0xFF)) {
                            continue;
                        }
                        EsptouchResult result = new EsptouchResult(answer);
                        if (!bssids.contains(result.getBssid())) {
                            bssids.add(result.getBssid());
                            results.add(result);
                            if (mListener != null) {
                                mListener.onEsptouchResultAdded(result);
                            }
                        }
                    }
                } catch (SocketTimeoutException exp) {
                    // no more answers in this round
                }
            }
        } catch (Exception exp) {
            // interrupt closes the sockets, which ends a send or receive with an exception.
            if (!mInterrupted) {
                throw exp;
            }
        }
        return results;
    }

    public void interrupt() {
        mInterrupted = true;
        releaseResources();
    }

    public void releaseResources() {
        if (mSendSocket != null) {
            mSendSocket.close();
        }
        if (mReceiveSocket != null) {
            mReceiveSocket.close();
        }
    }
}
