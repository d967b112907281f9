/*
 * Checks the answer checks of AirKiss and EspTouch by playing the device over loopback UDP, and
 * checks AirKissTask's run-once life cycle. The listeners of every task put their events into one
 * blocking queue, and each test reads those events in order, with timeouts.
 */
package com.calvoria.ha.webapp.scorpio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvoria.ha.webapp.scorpio.airkiss.AirKissEncoder;
import com.calvoria.ha.webapp.scorpio.airkiss.AirKissTask;
import com.calvoria.ha.webapp.scorpio.esptouch.EsptouchTask;
import com.calvoria.ha.webapp.scorpio.esptouch.IEsptouchListener;
import com.calvoria.ha.webapp.scorpio.esptouch.IEsptouchResult;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The answer checks of AirKiss and EspTouch, and AirKissTask's life cycle; no device stand-in runs.
 */
public class WifiConfigTaskTest {
    /**
     * Filled from the worker threads. Being a blocking queue lets the test thread wait for an
     * event with a timeout.
     */
    private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<>();

    private AirKissTask airKissTask(char randomChar) {
        return new AirKissTask().setEncoder(new AirKissEncoder("Net", "pw", randomChar))
                .setTaskStateListener(new AirKissTask.TaskStateListener() {
                    @Override
                    public void taskStarted() {
                        mEvents.add("started");
                    }

                    @Override
                    public void onReceiveMessage(String uuid) {
                        mEvents.add("uuid:" + uuid);
                    }

                    @Override
                    public void taskStopped() {
                        mEvents.add("stopped");
                    }
                });
    }

    /** Sends the answers to the task's port until the task reports an event other than "started". */
    private String answerUntilEvent(int port, byte[]... answers) throws Exception {
        // Re-sends all answers every 100 ms for up to 50 rounds, about five seconds, because the
        // task may not have bound its port yet and reads only between its send rounds. It returns
        // null if no event other than "started" arrives.
        DatagramSocket socket = new DatagramSocket();
        try {
            for (int i = 0; i < 50; i++) {
                for (byte[] answer : answers) {
                    socket.send(new DatagramPacket(answer, answer.length, InetAddress.getLoopbackAddress(), port));
                }
                String event = mEvents.poll(100, TimeUnit.MILLISECONDS);
                if (event != null && !event.equals("started")) {
                    return event;
                }
            }
            return null;
        } finally {
            socket.close();
        }
    }

    @Test
    public void airKissTakesOnlyAnAnswerWithTheRandomChar() throws Exception {
        airKissTask('k').execute();
        // "jwrong" starts with 'j' and is ignored, while "kdevice-1" matches 'k' and yields uuid
        // "device-1". taskStopped must follow within five seconds.
        assertEquals("uuid:device-1", answerUntilEvent(10000, "jwrong".getBytes(), "kdevice-1".getBytes()));
        assertEquals("stopped", mEvents.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void airKissTerminateStopsTheTaskThatRunsOnce() throws Exception {
        AirKissTask task = airKissTask('k');
        task.execute();
        assertEquals("started", mEvents.poll(5, TimeUnit.SECONDS));
        // terminate must lead to "stopped", and a second execute on the same instance must produce
        // no event within 300 ms.
        task.terminate();
        assertEquals("stopped", mEvents.poll(5, TimeUnit.SECONDS));
        task.execute();
        assertNull(mEvents.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void espTouchTakesOnlyAnAnswerThatPassesTheCheck() throws Exception {
        final EsptouchTask task = new EsptouchTask("Net", "0a:1b:2c:3d:4e:5f", "pw", null);
        task.setEsptouchListener(new IEsptouchListener() {
            @Override
            public void onEsptouchResultAdded(IEsptouchResult result) {
                mEvents.add("bssid:" + result.getBssid());
            }
        });
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // executeForResults(1) blocks, so it runs on its own thread while this thread
                    // plays the device on port 18266.
                    task.executeForResults(1);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        });
        worker.start();
        // The check byte is computed over the SSID length 3 and the password length 2, followed by
        // the bytes of "Net" and "pw", seven bytes in all.
        byte check = (byte) EsptouchTask.checkByte(new byte[]{3, 2, 'N', 'e', 't', 'p', 'w'}, 7);
        byte[] wrongCheck = new byte[]{(byte) (check + 1), 1, 2, 3, 4, 5, 6};
        byte[] tooShort = new byte[]{check, 1, 2, 3, 4, 5};
        // wrongCheck has a bad first byte and tooShort has only six bytes, so both must be
        // rejected. right carries the check byte and then six BSSID bytes, 18:fe:34:00:00:01.
        byte[] right = new byte[]{check, 0x18, (byte) 0xfe, 0x34, 0, 0, 1};
        assertEquals("bssid:18:fe:34:00:00:01", answerUntilEvent(18266, wrongCheck, tooShort, right));
        worker.join(5000);
        // After the worker ends, no event is left, so neither wrong answer was reported and the
        // right one was reported only once.
        assertTrue(mEvents.isEmpty());
    }
}
