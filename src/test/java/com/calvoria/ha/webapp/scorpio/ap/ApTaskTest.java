/*
 * Checks the parsers, chunk joining and apply commands that ApTask's scan, info and apply rest on.
 * Private methods are called by reflection on one shared ApTask, and apply is checked by playing
 * the device on a loopback socket.
 */
package com.calvoria.ha.webapp.scorpio.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvoria.ha.webapp.scorpio.ap.ApTask.InfoRecord;
import com.calvoria.ha.webapp.scorpio.ap.ApTask.UdpScanRecord;

import org.junit.Test;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The rules that scan, info and apply rest on.
 */
public class ApTaskTest {
    private final ApTask mTask = new ApTask();

    /**
     * Calls the first declared method with this name, so the arguments must fit that method.
     */
    private Object invoke(String name, Object... args) throws Exception {
        for (Method method : ApTask.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(mTask, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void iwprivRowsAreReadByFixedWidths() throws Exception {
        // iwpriv rows are cut by fixed widths of 4, 33, 20, 23 and 9 columns, so an SSID with
        // spaces like "My Net 1" stays whole. A signal of 130 comes out as 100 and -5 as 0, and
        // each row gets type 2.
        String rows = "Ch  SSID                             BSSID               Security               Siganl(%)W-Mode\n"
                + String.format("%-4s%-33s%-20s%-23s%-9s%s\n", "1", "My Net 1", "00:0c:43:00:00:01", "WPA2PSK/AES", "130", "11b/g/n")
                + String.format("%-4s%-33s%-20s%-23s%-9s%s\n", "6", "Other", "00:0c:43:00:00:02", "NONE", "-5", "11b/g/n");
        UdpScanRecord[] records = (UdpScanRecord[]) invoke("parseScannedMessage_iwpriv", rows);
        assertEquals(2, records.length);
        assertEquals("My Net 1", records[0].ssid);
        assertEquals("00:0c:43:00:00:01", records[0].bssid);
        assertEquals("WPA2PSK/AES", records[0].security);
        assertEquals(100, records[0].signalLevel);
        assertEquals(0, records[1].signalLevel);
        assertEquals(2, records[1].type);
    }

    @Test
    public void iwlistCellsGiveSecurityAndSignal() throws Exception {
        // Cell 01 has WPA2 with TKIP and CCMP, which gives "WPA2PSK/TKIPAES", a lowercased
        // address, and -86 dBm turned into level 64 with type 1. Cell 02 gives "WPAPSK/AES" and
        // hasEncryption 0 from "Encryption key:off". Cell 03 has only the unknown IE, which gives
        // "WEP", and -60 dBm gives level 40.
        String cells = "Cell 01 - ESSID:\"Both\"\n IE: WPA2 Version 1\n Group Cipher : TKIP\n Pairwise Ciphers (2) : TKIP CCMP\n"
                + " IE: Unknown: DD0E0003010000904C0101600110\n Address:00:0C:43:00:00:0A\n"
                + " Quality:24/100 Signal level: -86 dBm Noise level:-100 dBm\n"
                + "Cell 02 - ESSID:\"Wpa\"\n IE: WPA Version 1\n Pairwise Ciphers (1) : CCMP\n Encryption key:off\n"
                + "Cell 03 - ESSID:\"Wep\"\n IE: Unknown: DD0E0003010000904C0101600110\n Extra: Signal level: -60 dBm\n";
        UdpScanRecord[] records = (UdpScanRecord[]) invoke("parseScannedMessage_iwlist", cells);
        assertEquals(3, records.length);
        assertEquals("WPA2PSK/TKIPAES", records[0].security);
        assertEquals("00:0c:43:00:00:0a", records[0].bssid);
        assertEquals(64, records[0].signalLevel);
        assertEquals(-86, records[0].signalDbm);
        assertEquals(1, records[0].type);
        assertEquals("WPAPSK/AES", records[1].security);
        assertEquals(0, records[1].hasEncryption);
        assertEquals("WEP", records[2].security);
        assertEquals(40, records[2].signalLevel);
    }

    @Test
    public void chunksAreJoinedInTheirNumbersOrder() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        try {
            // The datagrams are sent out of order. The result puts the unnumbered first one ahead,
            // the "LSn" chunks after it by number, and leaves "bad chunk" out.
            for (String part : new String[]{"first|", "LS2\nthird", "LS0\nsecond|", "bad chunk", "LS1\nmiddle|"}) {
                byte[] data = part.getBytes(StandardCharsets.UTF_8);
                device.send(new DatagramPacket(data, data.length, socket.getLocalSocketAddress()));
            }
            // Set as a running task would have it before udpReceiveString reads.
            mTask.bRunning.set(true);
            HashMap<?, ?> map = (HashMap<?, ?>) invoke("udpReceiveString", socket, true, 2000, 300);
            assertEquals("success", map.get("state"));
            assertEquals("first|second|middle|third", map.get("recvStr"));
            // The result also carries the port the chunks came from.
            assertEquals(device.getLocalPort(), map.get("recvPktPort"));
        } finally {
            socket.close();
            device.close();
        }
    }

    @Test
    public void infoLinesNameTheDevice() throws Exception {
        // Lines end in CRLF. The MAC comes from the HWaddr field, and the lsid and model come from
        // the LSID and MGAMOD lines. Without an LSID line, parsing gives null.
        InfoRecord record = (InfoRecord) invoke("parseInfoMessage",
                "br0       Link encap:Ethernet  HWaddr 00:0C:43:E1:76:2A  \r\nLSID=A3EA\r\nMGAMOD=SL_LP_AP\r\n");
        assertEquals("00:0C:43:E1:76:2A", record.macAddr);
        assertEquals("A3EA", record.lsid);
        assertEquals("SL_LP_AP", record.model);
        assertNull(invoke("parseInfoMessage", "br0       Link encap:Ethernet  HWaddr 00:0C:43:E1:76:2A\nMGAMOD=SL_LP_AP"));
    }

    @Test
    public void applySendsTheCommandOfTheSecurity() throws Exception {
        // WPA2PSK/TKIPAES is sent with AuthMode WPA2PSK and EncrypType TKIP, and a quote in the
        // password is escaped with a backslash. WEP sends Key1, and an empty password sends only
        // the SSID as link_off.
        assertEquals("link_wpa:{WPAPSK='pw';SSID='Net';AuthMode='WPA2PSK';EncrypType='TKIP'}", applyCommand("WPA2PSK/TKIPAES", "pw"));
        assertEquals("link_wpa:{WPAPSK='it\\'s';SSID='Net';AuthMode='WPAPSK';EncrypType='TKIP'}", applyCommand("WPAPSK/TKIP", "it's"));
        assertEquals("link_wep:{Key1='pw';SSID='Net'}", applyCommand("WEP", "pw"));
        assertEquals("link_off:{SSID='Net'}", applyCommand("WPA2PSK/AES", ""));
    }

    /** Plays the device: takes the command that apply sends and answers "done". */
    private static String applyCommand(String security, String pwd) throws Exception {
        // The item points at this loopback socket, so the command apply sends arrives here.
        // Answering "done" must make onFinished report 0 within five seconds.
        DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        try {
            UdpScanRecord item = new UdpScanRecord();
            item.ssid = "Net";
            item.security = security;
            item.ipAddress = "127.0.0.1";
            item.port = device.getLocalPort();
            final ArrayBlockingQueue<Integer> finished = new ArrayBlockingQueue<>(1);
            new ApTask().executeApply(new ApTask.ApplyStateListener() {
                @Override
                public void operStarted() {
                }

                @Override
                public void operStopped() {
                }

                @Override
                public void onFinished(int result) {
                    finished.add(result);
                }
            }, item, pwd);
            device.setSoTimeout(5000);
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            device.receive(packet);
            byte[] done = "done".getBytes(StandardCharsets.UTF_8);
            device.send(new DatagramPacket(done, done.length, packet.getSocketAddress()));
            // The result is boxed with Integer.valueOf so that it compares equal to the queued
            // Integer.
            assertEquals(Integer.valueOf(0), finished.poll(5, TimeUnit.SECONDS));
            return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        } finally {
            device.close();
        }
    }
}
