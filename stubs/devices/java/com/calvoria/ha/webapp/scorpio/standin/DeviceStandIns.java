/*
 * Device stand-ins: one small program that plays, on 127.0.0.1, each Wi-Fi device that the library
 * talks to: two hubs (HubStandIn), a Launchpad AP (LaunchpadStandIn), an EspTouch device
 * (EspTouchDeviceStandIn) and an AirKiss device (AirKissDeviceStandIn). Test class path only.
 */
package com.calvoria.ha.webapp.scorpio.standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class DeviceStandIns {
    /**
     * A device: it reads each datagram that reaches its port and may answer.
     */
    public interface Device {
        public void onDatagram(DatagramSocket socket, DatagramPacket packet) throws Exception;
    }

    private static final ArrayList<DatagramSocket> mSockets = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Device stand-ins listening on 127.0.0.1: hubs 12345, Launchpad AP 3304, EspTouch 7001, AirKiss 10001");
        Thread.sleep(Long.MAX_VALUE);
    }

    public static synchronized void start() throws Exception {
        serve(12345, new HubStandIn());
        serve(3304, new LaunchpadStandIn());
        serve(7001, new EspTouchDeviceStandIn());
        serve(10001, new AirKissDeviceStandIn());
    }

    public static synchronized void stop() {
        for (DatagramSocket socket : mSockets) {
            socket.close();
        }
        mSockets.clear();
    }

    private static void serve(int port, final Device device) throws Exception {
        // A device on the LAN would hear broadcasts. Bound to the loopback address, this socket
        // gets only datagrams sent to 127.0.0.1.
        final DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        mSockets.add(socket);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        device.onDatagram(socket, packet);
                    } catch (Exception exp) {
                        if (!socket.isClosed()) {
                            exp.printStackTrace();
                        }
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    static void send(DatagramSocket socket, SocketAddress address, String text) throws Exception {
        send(socket, address, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(DatagramSocket socket, SocketAddress address, byte[] data) throws Exception {
        socket.send(new DatagramPacket(data, data.length, address));
    }

    static String text(DatagramPacket packet) {
        return new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
    }
}
