/*
 * Finds devices on the local network by broadcasting one UDP search message and collecting replies
 * on a background thread for a limited time. execute can start the search only once per instance,
 * and terminate clears bRunning so the worker stops at its next check. Each reply is parsed by
 * UdpSearchAgtRecord.convert and reported to the listener the first time its agtId appears.
 * taskStarted comes from the calling thread; onDiscovered and taskStopped come from the worker
 * thread.
 */
package com.calvoria.ha.webapp.scorpio.udpagt;

import android.util.Log;

import com.calvoria.ha.webapp.scorpio.misc.AsyncTaskExecutor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class UdpSearchAgtTask {
    private static final String TAG = "UdpSearchAgtTask";

    public static class UdpSearchAgtRecord {
        public String agtId;
        public String name;
        public String mod;
        public String address;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("agtId=").append(this.agtId).append("; ");
            sb.append("name=").append(this.name).append("; ");
            sb.append("mod=").append(this.mod).append("; ");
            sb.append("address=").append(this.address);
            return sb.toString();
        }

        /*
        * Parses a reply made of "\n"-separated KEY=VALUE lines,
        * reading LSID, MGAMOD and NAME. Returns null without LSID.
        * */
        public static UdpSearchAgtRecord convert(String message, String address) {
            if (message == null || message.isEmpty()) {
                return null;
            }

            UdpSearchAgtRecord record = new UdpSearchAgtRecord();
            // Unknown lines are ignored, a repeated key keeps its last value, and trim strips a
            // trailing carriage return. Example: "LSID=A1\r\nNAME=Hub" gives agtId A1, name Hub,
            // mod null.
            String[] segVals = message.split("\n");
            for (int i=0; i<segVals.length; i++) {
                if (segVals[i].startsWith("LSID=")) {
                    record.agtId = segVals[i].substring("LSID=".length()).trim();
                }
                else if (segVals[i].startsWith("MGAMOD=")) {
                    record.mod = segVals[i].substring("MGAMOD=".length()).trim();
                }
                else if (segVals[i].startsWith("NAME=")) {
                    record.name = segVals[i].substring("NAME=".length()).trim();
                }
            }

            record.address = address;

            // A reply without LSID is dropped even though its address was set, because agtId is
            // the key used to deduplicate discoveries.
            if (record.agtId == null) {
                return null;
            }
            return record;
        }

        /**
         * True only when mod matches, ignoring case, one of the five model strings below; a null
         * record or null mod gives false.
         */
        public static boolean isAgt(UdpSearchAgtRecord record) {
            if (record == null) {
                return false;
            }

            if (record.mod == null) {
                return false;
            }

            if (!"LSS2416".equalsIgnoreCase(record.mod) &&
                    !"LSHI3518".equalsIgnoreCase(record.mod) &&
                    !"LSJZX1K".equalsIgnoreCase(record.mod) &&
                    !"LSSSMINI".equalsIgnoreCase(record.mod) &&
                    !"LSJZX1KV0".equalsIgnoreCase(record.mod)) {
                return false;
            }
            return true;
        }
    }

    public interface TaskStateListener {
        public void taskStarted();
        public void onDiscovered(UdpSearchAgtRecord record);
        public void taskStopped();
    }
    protected TaskStateListener mListener;
    /**
     * bRunning stays true after a search ends by itself; only terminate clears it. bExecuted makes
     * any later execute call a no-op.
     */
    protected AtomicBoolean bRunning = new AtomicBoolean(false);
    protected AtomicBoolean bExecuted = new AtomicBoolean(false);
    protected volatile boolean mDebug = false;
    private String mSearchMessage = "Z-SEARCH * \r\n";
    /**
     * Checked before each receive, so a search can overrun it by up to one receive timeout.
     */
    private long mSearchTimeMS = 60 * 1000; // 1 min

    public UdpSearchAgtTask enableDebug(boolean bDebug) {
        this.mDebug = bDebug;
        return this;
    }

    public UdpSearchAgtTask setTaskStateListener(TaskStateListener listener) {
        this.mListener = listener;
        return this;
    }

    public UdpSearchAgtTask setSearchTimeMS(long searchTimeMS) {
        this.mSearchTimeMS = searchTimeMS;
        return this;
    }

    private volatile DatagramSocket mDatagramSocket;
    public void execute() {
        // This check stops a finished task from restarting; the compare-and-set below keeps two
        // concurrent calls from both starting a worker.
        if (bExecuted.get()) {
            return;
        }
        // Captured once, so setting a new listener after execute does not affect the running
        // search.
        final TaskStateListener tsListener = this.mListener;

        if (!bRunning.compareAndSet(false, true)) {
            return;
        }
        bExecuted.set(true);

        Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    if (!bRunning.get()) {
                        return;
                    }

                    socket = new DatagramSocket();
                    mDatagramSocket = socket;
                    socket.setBroadcast(true);
                    // The timeout makes receive throw instead of blocking forever; the exception
                    // is caught inside the loop and uses up one pass.
                    socket.setSoTimeout(10000);
                    InetAddress ipBroadCast = InetAddress.getByName(System.getProperty("lsn.broadcast.address", "255.255.255.255"));
                    int iPort = 12345;
                    int iSendDataLen = mSearchMessage.length();
                    byte[] data = mSearchMessage.getBytes("UTF-8");
                    DatagramPacket sendPacket = new DatagramPacket(data, iSendDataLen, ipBroadCast, iPort);
                    if (mDebug) {
                        Log.d(TAG, "LSNStub-UdpSearchAgt Send UDP Data :" + mSearchMessage);
                    }
                    socket.send(sendPacket);

                    byte[] receiveData = new byte[1024];
                    DatagramPacket recPacket = new DatagramPacket(receiveData, receiveData.length);
                    long beginTimeMS = System.currentTimeMillis();

                    HashMap<String, UdpSearchAgtRecord> discoverdRecordMap = new HashMap<>();
                    // The search ends at whichever comes first: 120 receive attempts,
                    // mSearchTimeMS elapsed, or terminate. With the defaults, six ten-second
                    // timeouts reach the one-minute limit.
                    for (int i=0; i<120; i++) {
                        if (!bRunning.get()) {
                            return;
                        }
                        long currTimeMS = System.currentTimeMillis();
                        if (currTimeMS - beginTimeMS >= mSearchTimeMS) {
                            return;
                        }

                        try {
                            // Restores the full buffer length, since receive shrinks the packet
                            // length to the last datagram's size.
                            recPacket.setData(receiveData);
                            if (mDebug) {
                                Log.d(TAG, "LSNStub-UpdSearchAgt Receive UDP Data Block: " + String.valueOf(i + 1));
                            }
                            socket.receive(recPacket);
                            // Rechecked because terminate may have been called while receive was
                            // blocked.
                            if (!bRunning.get()) {
                                return;
                            }

                            String receiveMessage = new String(recPacket.getData(), recPacket.getOffset(), recPacket.getLength());
                            if (mDebug) {
                                Log.d(TAG, "LSNStub-UpdSearchAgt Receive UDP Data: " + receiveMessage + "; Address:" + recPacket.getAddress().getHostAddress());
                            }
                            if (tsListener != null) {
                                UdpSearchAgtRecord record = UdpSearchAgtRecord.convert(receiveMessage, recPacket.getAddress().getHostAddress());
                                if (record != null && !discoverdRecordMap.containsKey(record.agtId)) {
                                    if (mDebug) {
                                        Log.d(TAG, "LSNStub-UpdSearchAgt onDiscovered Record: " + record);
                                    }
                                    discoverdRecordMap.put(record.agtId, record);
                                    tsListener.onDiscovered(record);
                                }
                            }
                        } catch(Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                } catch(Exception exp) {
                    exp.printStackTrace();
                } finally {
                    // 关闭网络服务
                    try {
                        // The finally block runs on every exit path, including the early returns,
                        // so the socket is closed and taskStopped fires once per worker.
                        if (socket != null && !socket.isClosed()) {
                            socket.close();
                        }
                        mDatagramSocket = null;
                    } catch(Exception exp) {
                        exp.printStackTrace();
                    }

                    if (tsListener != null) {
                        tsListener.taskStopped();
                    }
                }
            }
        };
        // The worker is queued before taskStarted is called, so the worker may already be running
        // when the listener gets taskStarted.
        AsyncTaskExecutor.runOnAsyncThread(searchRunnable);
        if (tsListener != null) {
            tsListener.taskStarted();
        }
    }

    public void terminate() {
        if (mDebug) {
            Log.d(TAG, "LSNStub-UdpSearchAgt Terminate");
        }
        // Only clears the flag; a worker blocked in receive sees it after a datagram arrives or
        // the ten-second timeout passes.
        bRunning.compareAndSet(true, false);
    }
}
