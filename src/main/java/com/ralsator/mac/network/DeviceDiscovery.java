package com.ralsator.mac.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Network announcement of this computer: answers every datagram that reaches UDP port 52233
 * with {"name":..,"port":52233,"pairing":..} sent back to its sender. It never broadcasts.
 * Listeners get this machine's non-loopback IPv4 addresses.
 */
public class DeviceDiscovery {

    private static final int PORT = 52233;

    private final List<Consumer<List<InetAddress>>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written by setPairingMode and read on the answer thread.
     */
    private volatile boolean pairingMode;
    /**
     * Written in start and read by addListener on any thread.
     */
    private volatile List<InetAddress> addresses;
    private DatagramSocket socket;

    public void addListener(Consumer<List<InetAddress>> listener) {
        listeners.add(listener);
        List<InetAddress> known = addresses;
        // A listener added after start is told the known addresses at once.
        if (known != null) listener.accept(known);
    }

    public void setPairingMode(boolean pairing) { this.pairingMode = pairing; }

    public synchronized void start(String name) {
        // Listed once per start. Later address changes are not seen until the next start.
        addresses = localAddresses();
        for (Consumer<List<InetAddress>> l : listeners) l.accept(addresses);
        try {
            // Binding fails if the port is taken. In that case no probe is ever answered.
            DatagramSocket s = new DatagramSocket(PORT);
            socket = s;
            // The socket is passed in rather than read from the field, so after stop and start the
            // old thread still ends on its own closed socket.
            Thread t = new Thread(() -> answer(s, name), "device-discovery");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            System.err.println("[DeviceDiscovery] Could not open UDP " + PORT + ": " + e.getMessage());
        }
    }

    private void answer(DatagramSocket s, String name) {
        // The probe's content is ignored; only its sender address is used. Longer probes are cut
        // to this buffer.
        byte[] buf = new byte[1024];
        while (!s.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(buf, buf.length);
                s.receive(probe);
                JSONObject reply = new JSONObject();
                reply.put("name", name);
                reply.put("port", PORT);
                // Read for each reply, so a change to pairing mode shows in the very next answer.
                reply.put("pairing", pairingMode);
                byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(data, data.length, probe.getSocketAddress()));
            } catch (Exception e) {
                // stop() closes the socket, which ends receive with an exception. That one is not
                // reported.
                if (!s.isClosed()) System.err.println("[DeviceDiscovery] " + e.getMessage());
            }
        }
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
    }

    private static List<InetAddress> localAddresses() {
        List<InetAddress> result = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    // IPv4 only; IPv6 addresses are left out.
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) result.add(a);
                }
            }
        } catch (Exception e) {
            System.err.println("[DeviceDiscovery] Could not list addresses: " + e.getMessage());
        }
        return result;
    }
}
