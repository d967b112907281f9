/*
 * Stand-in for two hubs (agents) on the LAN, on UDP 12345: each answers the search datagram
 * "Z-SEARCH * \r\n" with its LSID, model and name; the first hub answers twice.
 */
package com.calvoria.ha.webapp.scorpio.standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class HubStandIn implements DeviceStandIns.Device {
    private static final String[] ANSWERS = new String[]{
            "LSID=A3EAAABtAEwQRzMyNDk1OQ\nMGAMOD=LSJZX1K\nNAME=Living Room Hub",
            "LSID=A3EAAABtAEwQRzMyNDk1OQ\nMGAMOD=LSJZX1K\nNAME=Living Room Hub",
            "LSID=A3EAAABdADQQRzM4NDI0NA\r\nMGAMOD=LSSSMINI\r\nNAME=Garage Mini Hub\r\n"};

    @Override
    public void onDatagram(DatagramSocket socket, DatagramPacket packet) throws Exception {
        if (!"Z-SEARCH * \r\n".equals(DeviceStandIns.text(packet))) {
            return;
        }
        for (String answer : ANSWERS) {
            DeviceStandIns.send(socket, packet.getSocketAddress(), answer);
        }
    }
}
