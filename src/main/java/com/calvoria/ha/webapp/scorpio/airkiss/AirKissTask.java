/*
 * Runs one AirKiss configuration round on a pooled worker thread. execute captures the listener
 * and encoder, sets bRunning and hands a runnable to AsyncTaskExecutor. The runnable binds
 * LISTEN_PORT, broadcasts one zero-filled datagram per encoded length, then drains answers with a
 * 100 ms receive timeout, and it repeats this until one of three things happens: an answer's first
 * byte equals the encoder's random char, the time limit passes, or terminate clears bRunning.
 * terminate also closes the shared mReceiveSocket so that a blocked receive ends at once. An
 * instance runs at most once. taskStarted is called on the caller's thread, while onReceiveMessage
 * and taskStopped are called on the worker.
 */
package com.calvoria.ha.webapp.scorpio.airkiss;

import android.util.Log;

import com.calvoria.ha.webapp.scorpio.misc.AsyncTaskExecutor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AirKiss configuration: it sends the encoder's datagram lengths to the broadcast address again
 * and again, and listens for the device's answer, whose first byte is the encoder's random char and
 * whose rest is the device's uuid.
 */
public class AirKissTask {
    private static final String TAG = "AirKissTask";
    /**
     * The device only reads the lengths, so any port carries them; it answers on LISTEN_PORT.
     */
    private static final int SEND_PORT = 10001;
    private static final int LISTEN_PORT = 10000;

    public interface TaskStateListener {
        public void taskStarted();
        public void onReceiveMessage(String uuid);
        public void taskStopped();
    }
    protected TaskStateListener mListener;
    protected AirKissEncoder mEncoder;
    /**
     * True from a successful execute until the worker's finally block. terminate clears it, and
     * every loop in the runnable checks it.
     */
    protected AtomicBoolean bRunning = new AtomicBoolean(false);
    /**
     * Set once and never cleared, so a second execute returns without doing anything, even after
     * the first run has stopped.
     */
    protected AtomicBoolean bExecuted = new AtomicBoolean(false);
    protected volatile boolean mDebug = false;
    /**
     * Checked only before each round, so a round in progress finishes its sends and its drain
     * before the limit ends the task.
     */
    private long mTaskTimeMS = 60 * 1000; // 1 min

    public AirKissTask enableDebug(boolean bDebug) {
        this.mDebug = bDebug;
        return this;
    }

    public AirKissTask setEncoder(AirKissEncoder encoder) {
        this.mEncoder = encoder;
        return this;
    }

    public AirKissTask setTaskStateListener(TaskStateListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * Volatile so that terminate, running on another thread, sees the socket the worker opened. It
     * is null before binding and after the finally block.
     */
    private volatile DatagramSocket mReceiveSocket;
    /**
     * Runs at most once per instance, like UdpSearchAgtTask.
     */
    public void execute() {
        if (bExecuted.get()) {
            return;
        }
        // The listener and encoder are captured now, so setters called later do not affect a run
        // that has started.
        final TaskStateListener tsListener = this.mListener;
        final AirKissEncoder encoder = this.mEncoder;

        // This compare-and-set, not the bExecuted check above, is what stops two concurrent
        // execute calls from both starting a worker.
        if (!bRunning.compareAndSet(false, true)) {
            return;
        }
        bExecuted.set(true);

        Runnable airKissRunnable = new Runnable() {
            @Override
            public void run() {
                DatagramSocket sendSocket = null;
                DatagramSocket receiveSocket = null;
                try {
                    // If terminate ran before the worker started, the runnable returns at once,
                    // but the finally block still reports taskStopped.
                    if (!bRunning.get()) {
                        return;
                    }
                    // Binding fails if another task already holds port 10000. The exception is
                    // caught below and the run simply stops.
                    receiveSocket = new DatagramSocket(LISTEN_PORT);
                    mReceiveSocket = receiveSocket;
                    // The 100 ms timeout makes each drain end shortly after the last answer, so
                    // the loop can go back to sending.
                    receiveSocket.setSoTimeout(100);
                    sendSocket = new DatagramSocket();
                    sendSocket.setBroadcast(true);
                    InetAddress ipBroadCast = InetAddress.getByName(System.getProperty("lsn.broadcast.address", "255.255.255.255"));
                    // If no encoder was set, this call throws inside the try, so the task only
                    // prints the error and reports taskStopped.
                    int[] lengths = encoder.getEncodedData();
                    // Only the length of each datagram carries data, so the bytes stay zero.
                    // DatagramPacket rejects a length above this 512-byte buffer.
                    byte[] sendData = new byte[0x200];
                    // An answer longer than 256 bytes is cut to the buffer size.
                    byte[] receiveData = new byte[256];
                    DatagramPacket recPacket = new DatagramPacket(receiveData, receiveData.length);
                    long beginTimeMS = System.currentTimeMillis();

                    while (bRunning.get() && System.currentTimeMillis() - beginTimeMS < mTaskTimeMS) {
                        if (mDebug) {
                            Log.d(TAG, "LSNStub-AirKiss Send UDP Lengths: " + lengths.length);
                        }
                        for (int length : lengths) {
                            // Each round sends every length in order, 5 ms apart. For example, 200
                            // lengths take at least one second per round.
                            sendSocket.send(new DatagramPacket(sendData, length, ipBroadCast, SEND_PORT));
                            Thread.sleep(5);
                        }
                        // Reads every answer that came in during the round.
                        try {
                            while (bRunning.get()) {
                                // setData resets the packet's length to the full buffer. Without
                                // it, a short earlier answer would limit how much the next receive
                                // can hold.
                                recPacket.setData(receiveData);
                                receiveSocket.receive(recPacket);
                                // The & 0xFF makes the byte unsigned, so a random char above 127
                                // can match. An answer like "jdevice" sent while the char is 'k'
                                // is skipped and the drain keeps reading.
                                if (recPacket.getLength() > 0 && (receiveData[0] & 0xFF) == encoder.getRandomChar()) {
                                    // The uuid is every byte after the first, decoded as UTF-8.
                                    // For example, "kdevice-1" gives "device-1", and a one-byte
                                    // answer gives "".
                                    String uuid = new String(receiveData, 1, recPacket.getLength() - 1, "UTF-8");
                                    if (mDebug) {
                                        Log.d(TAG, "LSNStub-AirKiss Receive Answer: " + uuid + "; Address:" + recPacket.getAddress().getHostAddress());
                                    }
                                    if (tsListener != null) {
                                        tsListener.onReceiveMessage(uuid);
                                    }
                                    // Returning still runs the finally block, so the sockets close
                                    // and taskStopped follows onReceiveMessage.
                                    return;
                                }
                            }
                        } catch (SocketTimeoutException exp) {
                            // no more answers in this round
                        }
                    }
                } catch (Exception exp) {
                    // terminate closes the listening socket, which ends a receive with an exception.
                    if (bRunning.get()) {
                        exp.printStackTrace();
                    }
                } finally {
                    // 关闭网络服务
                    if (sendSocket != null) {
                        sendSocket.close();
                    }
                    if (receiveSocket != null) {
                        receiveSocket.close();
                    }
                    // Cleared so that a terminate after the run ends finds no socket to close.
                    mReceiveSocket = null;
                    bRunning.set(false);

                    // taskStopped fires on the worker thread on every exit path.
                    if (tsListener != null) {
                        tsListener.taskStopped();
                    }
                }
            }
        };
        // The cached pool runs the task on an idle or new thread, so execute returns at once.
        AsyncTaskExecutor.runOnAsyncThread(airKissRunnable);
        if (tsListener != null) {
            tsListener.taskStarted();
        }
    }

    public void terminate() {
        if (mDebug) {
            Log.d(TAG, "LSNStub-AirKiss Terminate");
        }
        // Before execute this changes nothing, so a later execute still runs.
        bRunning.compareAndSet(true, false);
        // Closing frees the listening port at once, so a forced restart can take it.
        DatagramSocket socket = mReceiveSocket;
        if (socket != null) {
            socket.close();
        }
    }
}
