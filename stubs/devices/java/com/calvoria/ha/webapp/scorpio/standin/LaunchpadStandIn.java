/*
 * Stand-in for a Launchpad AP device, on UDP 3304. "scan:" gets its site survey, the output of
 * iwlist (cells) and of iwpriv (a table), sent as a first datagram plus "LS<n>\n" chunks;
 * "info:" gets its br0/HWaddr, LSID and MGAMOD lines; link_wpa:/link_wep:/link_off: are printed
 * and answered "done".
 */
package com.calvoria.ha.webapp.scorpio.standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class LaunchpadStandIn implements DeviceStandIns.Device {
    private static final String IWPRIV = "ra0       get_site_survey:\n"
            + "Ch  SSID                             BSSID               Security               Siganl(%)W-Mode  ExtCH  NT WPS DPID\n"
            + String.format("%-4s%-33s%-20s%-23s%-9s%s\n", "1", "Home-2.4G", "00:0c:43:28:60:01", "WPA2PSK/AES", "91", "11b/g/n NONE   In  NO")
            + String.format("%-4s%-33s%-20s%-23s%-9s%s\n", "6", "Cafe Corner", "00:0c:43:28:60:02", "WPA1PSKWPA2PSK/TKIPAES", "39", "11b/g/n ABOVE  In  NO")
            + String.format("%-4s%-33s%-20s%-23s%-9s%s\n", "11", "Old Router", "00:0c:43:28:60:03", "WEP", "15", "11b/g   NONE   In  NO");

    private static final String IWLIST = "ra0       Scan completed :\n"
            + "          Cell 01 - Address: 00:0C:43:28:61:01\n"
            + "                    ESSID:\"Office-5F\"\n"
            + "                    IE: WPA2 Version 1\n"
            + "                    Group Cipher : CCMP\n"
            + "                    Pairwise Ciphers (1) : CCMP\n"
            + "                    Authentication Suites (1) : PSK\n"
            + "                    Encryption key:on\n"
            + "                    Quality:60/100 Signal level: -62 dBm Noise level:-100 dBm\n"
            + "          Cell 02 - Address: 00:0C:43:28:61:02\n"
            + "                    ESSID:\"Warehouse\"\n"
            + "                    IE: WPA Version 1\n"
            + "                    Group Cipher : TKIP\n"
            + "                    Pairwise Ciphers (1) : TKIP\n"
            + "                    Encryption key:on\n"
            + "                    Quality:24/100 Signal level: -86 dBm Noise level:-100 dBm\n"
            + "          Cell 03 - Address: 00:0C:43:28:61:03\n"
            + "                    ESSID:\"Lobby\"\n"
            + "                    IE: Unknown: DD0E0003010000904C0101600110\n"
            + "                    Encryption key:on\n"
            + "                    Quality:40/100 Signal level: -71 dBm Noise level:-100 dBm\n";

    private static final int CHUNK = 400;

    @Override
    public void onDatagram(DatagramSocket socket, DatagramPacket packet) throws Exception {
        String command = DeviceStandIns.text(packet);
        if (command.equals("scan:")) {
            String survey = IWLIST + IWPRIV;
            DeviceStandIns.send(socket, packet.getSocketAddress(), survey.substring(0, Math.min(CHUNK, survey.length())));
            for (int n = 0; (n + 1) * CHUNK < survey.length(); n++) {
                String chunk = survey.substring((n + 1) * CHUNK, Math.min((n + 2) * CHUNK, survey.length()));
                DeviceStandIns.send(socket, packet.getSocketAddress(), "LS" + n + "\n" + chunk);
            }
        } else if (command.equals("info:")) {
            DeviceStandIns.send(socket, packet.getSocketAddress(), "br0       Link encap:Ethernet  HWaddr 00:0C:43:E1:76:2A  \n"
                    + "LSID=A3EAAABtAEwQRzM0Njg5NA\nMGAMOD=SL_LP_AP\n");
        } else if (command.startsWith("link_wpa:") || command.startsWith("link_wep:") || command.startsWith("link_off:")) {
            System.out.println("Launchpad AP stand-in got: " + command);
            DeviceStandIns.send(socket, packet.getSocketAddress(), "done");
        }
    }
}
