/*
 * Talks to a device over UDP with short text commands: a "scan:" request whose reply lists nearby
 * Wi-Fi access points, an "info:" request whose reply carries device identifiers, and link
 * commands that hand the device an SSID and key. Each public execute method claims the shared
 * bRunning flag, starts a worker thread and reports through a listener, with operStarted on the
 * calling thread and results plus operStopped from the worker. Every send/receive round opens its
 * own DatagramSocket, publishes it in mSocket so terminate() can close it and unblock a pending
 * receive, and closes it in a finally block. Scan replies are reassembled from numbered chunks by
 * udpReceiveString, then parsed as iwpriv site-survey or iwlist scan text into UdpScanRecord
 * objects, whose sender address and port later serve as the target of executeApply.
 */
package com.calvoria.ha.webapp.scorpio.ap;

import com.calvoria.ha.webapp.scorpio.misc.MiscUtils;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApTask {
    private static final String TAG = "ApTask";

    /**
     * operStarted runs synchronously on the thread that called an execute method, before the
     * worker starts; operStopped runs on the worker inside a finally block, so it follows even
     * when the work throws.
     */
    public static interface IStateListener {
        public void operStarted();
        public void operStopped();
    }

    /**
     * Called from the worker thread once for each SSID not yet seen during the current scan.
     */
    public static interface ScanStateListener extends IStateListener {
        public void onDiscovered(UdpScanRecord record);
    }

    /**
     * Called at most once, with the first valid record that any info attempt produces.
     */
    public static interface InfoStateListener extends IStateListener {
        public void onDiscovered(InfoRecord record);
    }

    /**
     * Receives 0 when the device answered "done" to the link command and -1 otherwise; if the
     * worker throws before this point it is skipped, though operStopped still follows.
     */
    public static interface ApplyStateListener extends IStateListener {
        public void onFinished(int result);
    }

    /**
     * One access point from a scan listing; type is 1 for records parsed from iwlist text and 2
     * for iwpriv text, and both parsers clamp signalLevel to 0..100.
     */
    public static class UdpScanRecord {
        public String ssid;
        public String bssid;
        public String security;
        public int signalLevel;
        public int signalDbm;

        //udp extra
        public String ipAddress;
        /**
         * ipAddress and port hold the source of the reply packet the record arrived in, and
         * executeApply sends its link command back to that address and port.
         */
        public int port;

        /**
         * Either 1 or 0: iwpriv rows are always set to 1, while iwlist entries take it from the
         * "Encryption key" line and stay 0 when that line is missing.
         */
        public int hasEncryption;
        public int type;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ssid=").append(this.ssid).append("; ");
            sb.append("bssid=").append(this.bssid).append("; ");
            sb.append("security=").append(this.security).append("; ");
            sb.append("signalLevel=").append(this.signalLevel).append("; ");
            sb.append("signalDbm=").append(this.signalDbm).append("; ");

            sb.append("ipAddress=").append(this.ipAddress).append("; ");
            sb.append("port=").append(this.port).append("; ");
            sb.append("hasEncryption=").append(this.hasEncryption).append("; ");
            sb.append("type=").append(this.type).append("; ");
            return sb.toString();
        }

        /**
         * Assigns a public field by name through reflection, converting the value with MiscUtils
         * when the field is int or boolean; an unknown name or an incompatible value only prints
         * the stack trace, and the record is returned for chaining either way.
         */
        UdpScanRecord setField(String fieldName, Object fieldVal) {
            try {
                Field field = UdpScanRecord.class.getField(fieldName);
                if (field.getType().equals(int.class))
                    field.setInt(this, MiscUtils.getPrimitiveInt(fieldVal));
                else if (field.getType().equals(boolean.class)) {
                    field.setBoolean(this, MiscUtils.getPrimitiveBool(fieldVal));
                } else {
                    field.set(this, fieldVal);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            return this;
        }

        /**
         * Both parsers drop records failing this check, which also keeps null and empty keys out
         * of the SSID map in executeScanOne.
         */
        public boolean isValid() {
            if (this.ssid != null && !this.ssid.isEmpty()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Device identity, filled by parseInfoMessage from the HWaddr and key=value lines of an info
     * reply.
     */
    public static class InfoRecord {
        public String lsid;
        public String model;
        public String macAddr;

        /**
         * lsid is the only required part; model and macAddr may stay null.
         */
        public boolean isValid() {
            if (this.lsid != null && !this.lsid.isEmpty()) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("lsid=").append(this.lsid).append("; ");
            sb.append("model=").append(this.model).append("; ");
            sb.append("macAddr=").append(this.macAddr).append("; ");
            return sb.toString();
        }
    }

    /**
     * bRunning is claimed with compareAndSet by each execute method and cleared only by
     * terminate(), and the workers poll it between blocking steps; bExecuted is set alongside it
     * and nothing in this class clears it, so one instance starts at most one scan, info or apply
     * operation.
     */
    protected AtomicBoolean bRunning = new AtomicBoolean(false);
    protected AtomicBoolean bExecuted = new AtomicBoolean(false);

    /**
     * Socket of the round in progress, or null between rounds; volatile because terminate() reads
     * it from another thread.
     */
    protected volatile DatagramSocket mSocket;
    protected volatile boolean mDebug = false;

    /**
     * Payloads sent as-is, UTF-8 encoded, to request a scan listing and device info respectively.
     */
    private String mScanMessage = "scan:";
    private String mInfoMessage = "info:";
    private long mScanTimeMS = 60000;

    public ApTask enableDebug(boolean enabled) {
        mDebug = enabled;
        return this;
    }

    /**
     * The value is read at each round's time check, so a round already under way can still run
     * past it by up to its receive timeouts.
     */
    public ApTask setScanTimeMS(long timeMS) {
        mScanTimeMS = timeMS;
        return this;
    }

    // ------------------------------------------------------------------------------------------------------------------------------------

    public void executeScan(final ScanStateListener listener) {
        // A second call on the same instance returns here without invoking the listener.
        if (this.bExecuted.get()) {
            return;
        }

        // Only the caller that flips false to true starts a worker; a caller losing this race
        // returns silently.
        if (this.bRunning.compareAndSet(false, true)) {
            this.bExecuted.set(true);

            Runnable process = new Runnable() {
                @Override
                public void run() {
                    // The start time and the SSID map live for the whole scan, so the time limit
                    // and duplicate filtering span all rounds.
                    long beginTimeMS = System.currentTimeMillis();
                    HashMap<String, UdpScanRecord> scannedRecordMap = new HashMap<>();
                    try {
                        if (!bRunning.get()) {
                            return;
                        }
                        // At most 10 request/reply rounds, each sending a fresh scan request.
                        for (int i = 0; i < 10; i++) {
                            // executeScanOne returns false when terminated, out of time or after a
                            // failed receive, which ends the loop; an exception inside a round
                            // returns true and lets the next round run.
                            if (!executeScanOne(listener, i, beginTimeMS, scannedRecordMap)) {
                                break;
                            }
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    } finally {
                        //callbacks
                        if (listener != null) {
                            listener.operStopped();
                        }
                    }
                }
            };
            // Called before start(), so operStarted precedes every callback from the worker.
            if (listener != null) {
                listener.operStarted();
            }
            (new Thread(process)).start();
        }
    }

    private boolean executeScanOne(ScanStateListener listener, int step, long beginTimeMS, HashMap<String, UdpScanRecord> scannedRecordMap) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            // Published so terminate() can close it and break the blocking receive below.
            mSocket = socket;

            // A null address and port -1 make udpSendString use its default target; the 10000 ms
            // timeout set here is replaced by the receive timeouts before any read.
            this.udpSendString(socket, 10000, this.mScanMessage, null, -1);

            if (!bRunning.get()) {
                return false;
            }

            long currTimeMS = System.currentTimeMillis();
            // With the default 60000 ms, a round that begins 61000 ms after the start ends the
            // scan here, after its request has already been sent.
            if (currTimeMS - beginTimeMS >= this.mScanTimeMS) {
                return false;// reach the scan max time, exit
            }

            if (this.mDebug) {
                log(TAG, "LSNStub-ApTask Receive Scan UDP Data Block: " + String.valueOf(step + 1));
            }

            // Chunked receive: up to 20000 ms for the first packet, then up to 2000 ms for each
            // following chunk.
            HashMap<String, Object> recvMap = this.udpReceiveString(socket, true, 20000, 2000);
            // A timeout, a socket closed by terminate() or termination all give a state other than
            // "success" and stop the whole scan.
            if (!"success".equals(recvMap.get("state"))) {
                return false;//operation error
            }

            String recvStr = MiscUtils.getString(recvMap.get("recvStr"));
            String recvPktIp = MiscUtils.getString(recvMap.get("recvPktIp"));
            int recvPktPort = MiscUtils.getPrimitiveInt(recvMap.get("recvPktPort"));

            // Both text formats are tried on the same reply, so the array may mix type 1 and type
            // 2 records.
            UdpScanRecord[] records = this.parseScannedMessage(recvStr);
            
            if (!bRunning.get()) {
                return false;
            }
            
            for (UdpScanRecord record : records) {
                record.ipAddress = recvPktIp;
                record.port = recvPktPort;

                // Keyed by SSID: the first record for an SSID is kept and reported once; later
                // records with the same SSID, even from another BSSID, are dropped without a
                // callback.
                if (!scannedRecordMap.containsKey(record.ssid)) {// record not matched yet
                    scannedRecordMap.put(record.ssid, record);
                    if (this.mDebug) {
                        log(TAG, "LSNStub-ApTask onDiscovered Scan Record: " + record);
                    }

                    if (listener != null) {
                        listener.onDiscovered(record);//callback
                    }
                }
            }

        } catch (Exception exp) {
            // Swallowed so that a failing round does not end the scan; the method falls through to
            // return true.
            exp.printStackTrace();
        } finally {
            // Cleared before closing so terminate() no longer finds a socket that is about to be
            // closed.
            mSocket = null;
            this.closeSocket(socket);
        }
        return true;

    }

    /**
     * Each parser runs in its own try block, so an exception in one still keeps the records of the
     * other; results are concatenated with iwpriv records first.
     */
    private UdpScanRecord[] parseScannedMessage(String str) {
        ArrayList<UdpScanRecord> list = new ArrayList<>();
        try {
            UdpScanRecord[] records1 = this.parseScannedMessage_iwpriv(str);
            if (records1 != null) {
                for (UdpScanRecord record : records1) {
                    list.add(record);
                }
            }
        } catch (Exception exp1) {
            exp1.printStackTrace();
        }

        try {
            UdpScanRecord[] records2 = this.parseScannedMessage_iwlist(str);
            if (records2 != null) {
                for (UdpScanRecord record : records2) {
                    list.add(record);
                }
            }
        } catch (Exception exp2) {
            exp2.printStackTrace();
        }
        return list.toArray(new UdpScanRecord[list.size()]);
    }

    /**
     * Rows are fixed-width columns after a head line; only lines following the first head line are
     * treated as data.
     */
    private UdpScanRecord[] parseScannedMessage_iwpriv(String str) {
        if (str == null || str.isEmpty()) {
            return new UdpScanRecord[0];
        }

        ArrayList<UdpScanRecord> list = new ArrayList<>();

        // --------------------------------- example ---------------------------------
        //		iwpriv ra0 get_site_survey
        //		Ch  SSID                              BSSID              Security             Siganl(%)    W-Mode    ExtCH   NT   WPS     DPID
        //		(one fixed-width row per access point follows the head line)
        // ---------------------------------------------------------------------------

        int[] fieldLens = new int[]{4, 33, 20, 23, 9};
        // Map keys for the widths in fieldLens; the first column is stored under the empty key and
        // never read.
        String[] fields = new String[]{"", "SSID", "BSSID", "Security", "Siganl"};
        // Carriage returns become newlines and runs of newlines split as one, so CRLF text and
        // blank lines yield no empty rows.
        str = str.replace("\r", "\n");
        String[] lines = Pattern.compile("[\n]+").split(str);
        if (lines != null && lines.length > 0) {
            boolean existHead = false;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];

                // The head line is recognised by all four column titles, spelled as the device
                // prints them, including "Siganl".
                boolean bHead = containsStr(line, "SSID") && containsStr(line, "BSSID")
                        && containsStr(line, "Security") && containsStr(line, "Siganl");

                if (bHead) {// head
                    existHead = true;
                    continue;
                }

                // Text before the head line is ignored, and a later head line only sets the flag
                // again.
                if (existHead) {// data
                    UdpScanRecord usr = new UdpScanRecord();
                    usr.type = 2;

                    HashMap<String, Object> map = this.splitStrByFixedLens(line, fieldLens, fields);

                    usr.ssid = MiscUtils.getString(map.get("SSID"));
                    usr.bssid = MiscUtils.getString(map.get("BSSID"));
                    usr.security = MiscUtils.getString(map.get("Security"));

                    // The level is stored, clamped to 0..100, only when the parsed value is not
                    // -1; otherwise signalLevel stays 0.
                    int signal = MiscUtils.getPrimitiveInt(map.get("Siganl"));
                    if (signal != -1) usr.signalLevel = MiscUtils.limit(signal, 0, 100);

                    usr.hasEncryption = 1;

                    // Rows too short to reach the SSID column, or with a blank SSID, are dropped
                    // here.
                    if (usr.isValid()) list.add(usr);
                }
            }
        }
        return list.toArray(new UdpScanRecord[list.size()]);
    }

    /**
     * Entries are blocks of "field:value" lines introduced by "Cell NN -"; each block yields at
     * most one record.
     */
    private UdpScanRecord[] parseScannedMessage_iwlist(String str) {
        if (str == null || str.isEmpty()) {
            return new UdpScanRecord[0];
        }

        // --------------------------------- example ---------------------------------
        //		iwlist ra0 scan
        //		ra0       Scan Results List:
        //		
        //		Cell 01 - ESSID:example-ssid
        //		IE: WPA2 Version 1
        //		Group Cipher : TKIP
        //		Pairwise Ciphers (2) : TKIP CCMP
        //		Authentication Suites (1) : PSK
        //		IE: Unknown: DD0E0003010000904C0101600110
        //		Encryption key:on
        //		Address:00:00:00:00:00:00
        //		Channel:10
        //		Frequency:2.457 GHz
        //		Quality:24/100 Signal level: -86 dBm Noise level:-100 dBm
        //		Extra: Last beacon: 1396ms ago
        //		Mode:11g
        // ---------------------------------------------------------------------------

        ArrayList<UdpScanRecord> list = new ArrayList<>();
        // Splitting on the cell marker leaves the header text as the first piece; it has no ESSID
        // and is later dropped by isValid.
        String[] itemStrs = Pattern.compile("Cell \\d+ -").split(str);

        if (itemStrs != null && itemStrs.length > 0) {
            for (int i = 0; i < itemStrs.length; i++) {
                String itemStr = itemStrs[i];
                itemStr = itemStr.replace("\r", "\n");
                String[] lines = Pattern.compile("[\n]+").split(itemStr);

                if (lines != null && lines.length > 0) {
                    // A fresh record and fresh protocol state per cell, so security flags from one
                    // cell do not carry into the next.
                    UdpScanRecord usr = new UdpScanRecord();
                    usr.type = 1;
                    String pto = "";// protocol type
                    boolean hasCCMP = false;
                    boolean hasTKIP = false;
                    for (String line : lines) {
                        // The lazy group stops at the first colon, so "Address:aa:bb:..." splits
                        // right after "Address", and any spaces before the colon stay in fieldStr;
                        // that is why the cipher lines below are matched with containsStr rather
                        // than equals.
                        Pattern pattern = Pattern.compile("\\s*(.*?):(.*)");
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.find()) {
                            String fieldStr = matcher.group(1);
                            String valStr = matcher.group(2);

                            // A line with nothing after its colon, such as "ra0       Scan Results
                            // List:", is skipped.
                            if (fieldStr != null && valStr != null && !fieldStr.isEmpty() && !valStr.isEmpty()) {
                                valStr = valStr.trim();

                                if ("ESSID".equals(fieldStr)) {
                                    // Double quotes are removed anywhere in the value.
                                    usr.ssid = valStr.replace("\"", "");
                                    continue;
                                }

                                if ("Address".equals(fieldStr)) {
                                    usr.bssid = valStr.toLowerCase();
                                    continue;
                                }

                                if ("Encryption key".equals(fieldStr)) {
                                    usr.hasEncryption = valStr.equalsIgnoreCase("on") ? 1 : 0;
                                    continue;
                                }

                                if ("Quality".equals(fieldStr)) {
                                    // Example: "Quality:24/100 Signal level: -86 dBm" gives level
                                    // -86, so signalDbm is -86 and signalLevel is limit(-86 + 150,
                                    // 0, 100) = 64. When no level is found, the sentinel 10000
                                    // leaves both fields unchanged.
                                    int level = this.matchFirstInt(valStr.toLowerCase(), "signal level:\\s*(-?\\d+)", 10000);
                                    if (level < 10000) {
                                        //curr max signal -50
                                        usr.signalLevel = MiscUtils.limit(level + 150, 0, 100);
                                        usr.signalDbm = level;
                                    }
                                    continue;
                                }

                                // The strongest protocol named across the cell's IE lines wins:
                                // WPA2 always replaces, WPA replaces only WEP or nothing, WEP only
                                // nothing, and an "Unknown:" IE counts as WEP only while nothing
                                // else has been seen. WPA2 is tested first because a WPA2 line
                                // also contains "WPA".
                                if ("IE".equals(fieldStr)) {
                                    if (this.containsStr(valStr, "WPA2")) {
                                        pto = "WPA2";
                                    } else if (!pto.equals("WPA2") && this.containsStr(valStr, "WPA")) {
                                        pto = "WPA";
                                    } else if (!pto.equals("WPA2") && !pto.equals("WPA") && this.containsStr(valStr, "WEP")) {
                                        pto = "WEP";
                                    } else if (pto.isEmpty() && valStr.startsWith("Unknown:")) {
                                        //IE: Unknown: DD0E0003010000904C0101600110
                                        pto = "WEP";
                                    }
                                    continue;
                                }

                                // Every other field name, such as "Extra", "Mode" or
                                // "Authentication Suites", ends here after its value is searched
                                // for "signal level:"; a hit uses an offset of 100 instead of 150,
                                // so -70 dBm gives 30. Only Group Cipher and Pairwise Ciphers
                                // lines fall through to the cipher flags.
                                if (!this.containsStr(fieldStr, "Group Cipher") && !this.containsStr(fieldStr, "Pairwise Ciphers")) {
                                    int level = this.matchFirstInt(valStr.toLowerCase(), "signal level:\\s*(-?\\d+)", 10000);
                                    if (level < 10000) {
                                        usr.signalLevel = MiscUtils.limit(level + 100, 0, 100);
                                        usr.signalDbm = level;
                                    }
                                    continue;
                                }

                                // Set by either cipher line of the cell, so a group cipher alone
                                // is enough to mark the cipher as present.
                                if (this.containsStr(valStr, "CCMP")) {
                                    hasCCMP = true;
                                }

                                if (this.containsStr(valStr, "TKIP")) {
                                    hasTKIP = true;
                                }
                            }// if fieldStr & valStr
                        }// if
                    }// end for line

                    // Summarises protocol and cipher flags in the string form that executeApply
                    // later reads back.
                    usr.security = this.generateSecurity(pto, hasCCMP, hasTKIP);

                    if (usr.isValid()) list.add(usr);
                }//end if lines
            }
        }
        return list.toArray(new UdpScanRecord[0]);
    }

    /**
     * A null on either side counts as not found.
     */
    private boolean containsStr(String baseStr, String subStr) {
        if (baseStr == null || subStr == null) {
            return false;
        }
        return baseStr.contains(subStr);
    }

    /**
     * A quoted value of a link command: backslash and quote get a backslash before them.
     */
    private static String escapeValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again; "a'b" becomes "a\'b", and a null value becomes the text
        // "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns capture group 1 of the first match, or null for null input or no match; every regex
     * passed in needs at least one group.
     */
    private String matchFirstStr(String baseStr, String regex) {
        if (baseStr == null || regex == null) {
            return null;
        }

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(baseStr);

        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * No match yields defaultV; matched text goes to MiscUtils together with the same default.
     */
    private int matchFirstInt(String baseStr, String regex, int defaultV) {
        String str = this.matchFirstStr(baseStr, regex);
        return str == null ? defaultV : MiscUtils.getPrimitiveInt(str, defaultV);
    }

    /**
     * Cuts baseStr into consecutive columns of the given widths, trimmed and stored under the
     * matching field names, stopping at the first width that is not shorter than the text left.
     * With widths 4, 33, 20, 23, 9 an 85-character line fills the first four keys (80 characters
     * read) and stops at the fifth, since 9 >= 5, so a row needs more than 89 characters for its
     * signal column to be read.
     */
    private HashMap<String, Object> splitStrByFixedLens(String baseStr, int[] lens, String[] fields) {
        HashMap<String, Object> map = new HashMap<>();
        int readLen = 0;
        for (int i = 0; i<lens.length; i++) {
            // Stopping here also keeps substring from running past the end of the line.
            if (lens[i] >= baseStr.length() - readLen) break;
            String sub = baseStr.substring(readLen, readLen + lens[i]);
            readLen += lens[i];
            map.put(fields[i], sub.trim());
        }
        return map;
    }

    /**
     * Examples: ("WPA2", CCMP and TKIP) gives "WPA2PSK/TKIPAES", ("WPA", TKIP only) gives
     * "WPAPSK/TKIP", ("", CCMP only) gives "/AES", and ("", neither) gives "NONE".
     */
    private String generateSecurity(String pto, boolean hasCCMP, boolean hasTKIP) {
        StringBuilder sb = new StringBuilder();
        if ("WPA2".equals(pto)) {
            sb.append("WPA2PSK");
        } else if ("WPA1".equals(pto) || "WPA".equals(pto)) {
            sb.append("WPAPSK");
        } else if ("WEP".equals(pto)) {
            sb.append(pto);
        }

        if (hasCCMP || hasTKIP) {
            sb.append("/").append(hasTKIP ? "TKIP" : "").append(hasCCMP ? "AES" : "");
        }
        return sb.length() > 0 ? sb.toString() : "NONE";
    }

    // ------------------------------------------------------------------------------------------------------------------------------------

    public void executeInfo(final InfoStateListener listener) {
        // Same single-use and single-run rules as executeScan: later calls and losing concurrent
        // calls return without callbacks.
        if (this.bExecuted.get()) {
            return;
        }

        if (this.bRunning.compareAndSet(false, true)) {
            this.bExecuted.set(true);

            Runnable process = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!bRunning.get()) {
                            return;
                        }
                        // Up to 5 attempts, each with its own request and a 2000 ms wait; the
                        // first valid record is reported and ends the loop, and if none arrives
                        // only operStopped is called.
                        for (int i = 0; i < 5; i++) {
                            InfoRecord record = executeInfoOne(i);
                            if (record != null) {
                                if (mDebug) {
                                    log(TAG, "LSNStub-ApTask onDiscovered Info Record: " + record);
                                }
                                if (listener != null) {
                                    listener.onDiscovered(record);
                                }
                                break;
                            }
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    } finally {
                        //callbacks
                        if (listener != null) {
                            listener.operStopped();
                        }
                    }
                }
            };
            if (listener != null) {
                listener.operStarted();
            }
            (new Thread(process)).start();
        }
    }

    /**
     * Public, but it returns null right after sending unless an operation has set bRunning, so a
     * direct call outside a running executeInfo yields null; failures also return null rather than
     * throwing.
     */
    public InfoRecord executeInfoOne(int step) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            mSocket = socket;

            this.udpSendString(socket, 5000, this.mInfoMessage, null, -1);

            if (!bRunning.get()) {
                return null;
            }

            if (this.mDebug) {
                log(TAG, "LSNStub-ApTask Receive Info UDP Data: " + String.valueOf(step + 1));
            }

            // A single packet, without chunk reassembly, waiting up to 2000 ms.
            HashMap<String, Object> recvMap = this.udpReceiveString(socket, false, 2000, -1);
            if (!"success".equals(recvMap.get("state"))) {
                return null;//operation error
            }

            String recvStr = MiscUtils.getString(recvMap.get("recvStr"));
            // A reply without an LSID line parses to null, which makes executeInfo try again.
            return this.parseInfoMessage(recvStr);

        } catch (Exception exp) {
            exp.printStackTrace();
            return null;
        } finally {
            mSocket = null;
            this.closeSocket(socket);
        }
    }

    /**
     * Returns null for empty text or when no LSID line was found.
     */
    private InfoRecord parseInfoMessage(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }

        // --------------------------------- info ---------------------------------
        // br0       Link encap:Ethernet  HWaddr <mac address>
        // LSID=<device id>
        // MGAMOD=<model>
        // -------------------------------------------------------------------------

        str = str.replace("\r", "\n");
        String[] lines = Pattern.compile("[\n]+").split(str);

        if (lines != null && lines.length > 0) {
            InfoRecord record = new InfoRecord();
            for (String line : lines) {
                int idx = line.indexOf("HWaddr ");
                if (idx >= 0) {
                    idx += "HWaddr ".length();
                    // Takes the 17 characters after "HWaddr ", the length of a colon-separated MAC
                    // address, or fewer if the line ends sooner; such a line is not checked for
                    // key=value.
                    record.macAddr = line.substring(idx, Math.min(idx + 17, line.length()));
                    continue;
                }

                // Splits at the first '='; leading whitespace is dropped, but a space before '='
                // stays in the key and prevents a match below.
                Pattern pattern = Pattern.compile("\\s*(.*?)=(.*)");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    String fieldStr = matcher.group(1);
                    String valStr = matcher.group(2);

                    if (fieldStr != null && valStr != null && !fieldStr.isEmpty() && !valStr.isEmpty()) {
                        valStr = valStr.trim();

                        if ("LSID".equals(fieldStr)) {
                            record.lsid = valStr;
                            continue;
                        }

                        if ("MGAMOD".equals(fieldStr)) {
                            record.model = valStr;
                            continue;
                        }
                    }

                }

            }// end for

            if (record.isValid()) {
                return record;
            }
        }
        return null;
    }

    /**
     * Returns -1 for a null record or one without SSID, -2 if this instance already ran an
     * operation, -3 if the running flag could not be claimed, and 0 once the worker is started;
     * only the 0 case invokes the listener.
     */
    public int executeApply(final ApplyStateListener listener, final UdpScanRecord record, final String pwd) {
        if (record == null || !record.isValid()) {
            return -1;//param invalid
        }

        if (this.mDebug) {
            log(TAG, "ExecuteApply: " + record);
        }

        if (this.bExecuted.get()) {
            return -2;//execute already
        }

        if (this.bRunning.compareAndSet(false, true)) {
            this.bExecuted.set(true);

            Runnable process = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!bRunning.get()) {
                            return;
                        }
                        String cmd = null;
                        // A non-empty password selects a keyed link command built from
                        // record.security; an empty or null password sends link_off with only the
                        // SSID.
                        if (pwd != null && !pwd.isEmpty()) {
                            // The cipher part after the slash: "WPA2PSK/TKIPAES" gives "TKIPAES",
                            // which is then reduced to "TKIP", and "WPA2PSK/AES" gives "AES"; a
                            // security string without a slash, such as "WEP", gives null.
                            String encrypType = matchFirstStr(record.security, "/(.*)");
                            // WPA2WPAPSK/TKIPAES
                            // WPA2PSK/AES
                            // WEP

                            if ("TKIPAES".equals(encrypType)) {
                                encrypType = "TKIP";
                            }

                            // WPA2 is tested before WPA because "WPA2..." also contains "WPA";
                            // when none of the three matches, for example "NONE", cmd stays null
                            // and executeApplyReal reports failure.
                            if (containsStr(record.security, "WPA2")) {
                                cmd = "link_wpa:{WPAPSK='" + escapeValue(pwd) + "';SSID='" + escapeValue(record.ssid) + "';AuthMode='WPA2PSK';EncrypType='" + encrypType + "'}";
                            } else if (containsStr(record.security, "WPA1") || containsStr(record.security, "WPA")) {
                                cmd = "link_wpa:{WPAPSK='" + escapeValue(pwd) + "';SSID='" + escapeValue(record.ssid) + "';AuthMode='WPAPSK';EncrypType='" + encrypType + "'}";
                            } else if (containsStr(record.security, "WEP")) {
                                cmd = "link_wep:{Key1='" + escapeValue(pwd) + "';SSID='" + escapeValue(record.ssid) + "'}";
                            }
                        } else {
                            cmd = "link_off:{SSID='" + escapeValue(record.ssid) + "'}";
                        }

                        // The command goes back to the address and port the record was scanned
                        // from; a null cmd returns false without opening a socket.
                        boolean ret = executeApplyReal(cmd, record.ipAddress, record.port);
                        //callbacks
                        if (listener != null) {
                            listener.onFinished(ret ? 0 : -1);
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    } finally {
                        //callbacks
                        if (listener != null) {
                            listener.operStopped();
                        }
                    }
                }
            };

            if (listener != null) {
                listener.operStarted();// callbacks
            }
            (new Thread(process)).start();
            // Accepted means only that the worker started; the outcome arrives through onFinished.
            return 0;//accept
        }
        return -3;
    }

    /**
     * Sends the command twice about 10 ms apart on one socket, then waits up to 20000 ms for one
     * reply; only a reply reading "done", in any letter case, counts as success, and terminate(),
     * a timeout or an exception give false.
     */
    private boolean executeApplyReal(String cmd, String ipAddress, int ipPort) {
        if (cmd == null || cmd.isEmpty()) {
            return false;
        }
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            mSocket = socket;

            this.udpSendString(socket, 5000, cmd, ipAddress, ipPort);

            if (!bRunning.get()) {
                return false;
            }

            // short pause before sending the command a second time
            try {
                // An interrupt during the pause is ignored and the second send still follows.
                Thread.sleep(10);
            } catch (Exception exp) {
            }

            if (!bRunning.get()) {
                return false;
            }

            this.udpSendString(socket, 5000, cmd, ipAddress, ipPort);

            if (!bRunning.get()) {
                return false;
            }

            if (this.mDebug) {
                log(TAG, "LSNStub-ApTask Receive Apply UDP Data Begin");
            }
            // Non-chunked: the first reply packet is the only one read.
            HashMap<String, Object> recvMap = this.udpReceiveString(socket, false, 20000, -1);
            if (!"success".equals(recvMap.get("state"))) {
                return false;//receive error
            }
            String recvStr = MiscUtils.getString(recvMap.get("recvStr"));
            if ("done".equalsIgnoreCase(recvStr)) {
                return true;
            }


        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            mSocket = null;
            this.closeSocket(socket);
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------------------------------------------------

    private int udpSendString(DatagramSocket socket, int soTimeout, String sendStr, String ipAddress, int ipPort) {
        try {
            // A negative timeout falls back to 10000 ms; the receive step sets its own timeout
            // afterwards, so this one applies only until then.
            socket.setSoTimeout(soTimeout < 0 ? 10000 : soTimeout);

            // With no address given, the host comes from the system property lsn.ap.address, or a
            // built-in default when unset; a hostname that cannot be resolved ends in the catch
            // and returns -1.
            final InetAddress targetAddress = InetAddress.getByName(ipAddress == null ? System.getProperty("lsn.ap.address", "192.168.19.1") : ipAddress);
            byte buf[] = sendStr.getBytes("UTF-8");

            // A negative port selects the built-in default port, which is where scan and info
            // requests go.
            DatagramPacket sendPacket = new DatagramPacket(buf, buf.length
                    , targetAddress, ipPort < 0 ? 3304 : ipPort);

            if (this.mDebug) {
                log(TAG, "LSNStub-ApTask Send UDP Data :" + sendStr);
            }

            // Returns 0 after the send and -1 on any failure; a failed send otherwise shows up
            // only as a missing reply.
            socket.send(sendPacket);


        } catch (Exception exp) {
            exp.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Result map: "state" is "success", "terminated" or "exception"; on success "recvStr" holds
     * the text and "recvPktIp"/"recvPktPort" the sender of the first packet. Negative timeouts
     * fall back to 20000 ms for the first packet and 2000 ms per chunk.
     */
    private HashMap<String, Object> udpReceiveString(DatagramSocket socket, boolean chunked, int mainSoTimeout, int chunkedSoTimeout) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            // Datagrams longer than 16384 bytes are cut to the buffer size by
            // DatagramSocket.receive.
            byte[] recvBuf = new byte[16384];
            DatagramPacket recvPkt = new DatagramPacket(recvBuf, recvBuf.length);
            recvPkt.setData(recvBuf);

            socket.setSoTimeout(mainSoTimeout < 0 ? 20000 : mainSoTimeout);
            // Blocks until a packet arrives, the timeout passes (SocketTimeoutException) or
            // terminate() closes the socket (SocketException); both exceptions end in the
            // "exception" state.
            socket.receive(recvPkt);

            // Checked after the wait, so a packet arriving after terminate() is discarded.
            if (!bRunning.get()) {
                map.put("state", "terminated");
                return map;// receive terminate
            }

            // Decoded with the platform default charset, while requests are sent as UTF-8.
            String recvStr = new String(recvPkt.getData(), recvPkt.getOffset(), recvPkt.getLength());
            if (this.mDebug) {
                log(TAG, "-----------------------LSNStub-ApTask Receive UDP Data: (" + recvPkt.getLength() + ") " + recvStr + "; Address:" + recvPkt.getAddress().getHostAddress());
            }

            String recvPktIp = recvPkt.getAddress().getHostAddress();
            int recvPktPort = recvPkt.getPort();
            map.put("recvPktIp", recvPktIp);
            map.put("recvPktPort", recvPktPort);

            // After the first packet, up to 32 more are read; each must begin with "LS<n>\n" and
            // is stored by n, while the first packet needs no prefix and always leads the result.
            if (chunked) {// chunked receive
                HashMap<Integer, String> chunkedMap = new HashMap<>();
                for (int j = 0; j < 32; j++) {
                    if (!bRunning.get()) {
                        break;
                    }

                    String recvStrF = null;
                    try {
                        byte[] recvBufF = new byte[16384];
                        DatagramPacket recvPktF = new DatagramPacket(recvBufF, recvBufF.length);
                        // This short per-chunk timeout is what ends collection once the device has
                        // nothing more to send.
                        socket.setSoTimeout(chunkedSoTimeout < 0 ? 2000 : chunkedSoTimeout);
                        socket.receive(recvPktF);

                        recvStrF = new String(recvPktF.getData(), recvPktF.getOffset(), recvPktF.getLength());
                    } catch (SocketTimeoutException ste2) {
                        ste2.printStackTrace();
                    }

                    if (recvStrF == null || recvStrF.length() == 0) {
                        log(TAG, "LSNStub-ApTask finish receive chunked UDP Data");
                        break; // all have been got
                    }

                    // Example: "LS3\nabc" yields 3, the 4-character prefix "LS3\n" is cut off and
                    // "abc" is stored under 3; a repeated number overwrites the earlier chunk.
                    int sn = this.matchFirstInt(recvStrF, "^LS(\\d+)\n", -1);
                    if (sn != -1) {
                        if (this.mDebug) {
                            log(TAG, "-----------------------LSNStub-ApTask Receive chunked UDP Data: (" + recvStrF.length() + ") " + recvStrF);
                        }

                        chunkedMap.put(sn, recvStrF.substring(("LS" + String.valueOf(sn) + "\n").length()));
                    } else {
                        // A packet without the prefix is logged and left out, but does not end
                        // collection.
                        log(TAG, "LSNStub-ApTask Receive illegal chunked UDP Data: " + recvStrF + "; Address:" + recvPkt.getAddress().getHostAddress());
                    }

                }

                if (!bRunning.get()) {
                    map.put("state", "terminated");
                    return map;// receive terminate
                }

                // join the first packet and the chunks in sequence order
                StringBuilder sb = new StringBuilder(recvStr);
                // Chunks are appended in ascending number from 0 to 31; numbers 32 and above are
                // stored but never appended, and gaps are skipped without notice.
                for (int j = 0; j < 32; j++) {
                    String recvStrF = chunkedMap.get(j);
                    if (recvStrF != null) {
                        sb.append(recvStrF);
                    }
                }

                String fullStr = sb.toString();
                log(TAG, "LSNStub-ApTask Receive Full UDP Data: (" + fullStr.length() + ") " + fullStr + "; Address:" + recvPkt.getAddress().getHostAddress());
                map.put("recvStr", fullStr);
                map.put("state", "success");
                return map;// success
            }

            map.put("recvStr", recvStr);
            map.put("state", "success");//default
            return map;//success
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        map.put("state", "exception");
        return map;
    }

    private void closeSocket(DatagramSocket socket) {
        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (Exception exp2) {
            exp2.printStackTrace();
        }
    }

    /**
     * Clears the running flag and closes the socket of the round in progress, which makes a
     * blocked receive fail at once; workers between rounds stop at their next bRunning check.
     * bExecuted stays set, so the execute methods of this instance keep returning early.
     */
    public void terminate() {
        if (this.mDebug) {
            log(TAG, "LSNStub-Ap Terminate Operation");
        }

        this.bRunning.compareAndSet(true, false);

        // Read into a local once, so the null check and close act on the same socket even if the
        // worker clears mSocket meanwhile.
        DatagramSocket socket = this.mSocket;
        if (socket != null) {
            mSocket = null;
            this.closeSocket(socket);
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------------

    private static void log(String tag, String message) {
        // Writes a formatted timestamp and the message to standard error; the tag argument is not
        // printed.
        System.err.println(MiscUtils.getFormattedTime_YMDHMSSSS(System.currentTimeMillis()) + "  " + message);
    }

    /**
     * Runs a debug scan against the default target and prints every callback to standard error.
     */
    public static void main(String args[]) {
        ApTask apTask = new ApTask();
        apTask.enableDebug(true);
        apTask.executeScan(new ScanStateListener() {
            @Override
            public void operStarted() {
                System.err.println("Listener.ScanStarted");
            }

            @Override
            public void operStopped() {
                System.err.println("Listener.ScanStopped");
            }

            @Override
            public void onDiscovered(UdpScanRecord record) {
                System.err.println("Listener.Discovered:" + record.toString());
            }
        });

        // Keeps main alive for about 120 seconds, twice the default scan limit.
        for (int i = 0; i < 120; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
