package com.ralsator.mac.config;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;

/**
 * A stable id of this machine: the hex SHA-256 of its host name, OS, user and network hardware
 * addresses. It is only an id and grants nothing.
 */
public final class DeviceFingerprint {
    /**
     * Computed once per run and then reused. Callers share the lock on get(), so concurrent first
     * calls build the id only once.
     */
    private static String cached;

    private DeviceFingerprint() {}

    public static synchronized String get() {
        if (cached != null) return cached;
        StringBuilder sb = new StringBuilder();
        // A failed host-name lookup leaves that part empty instead of failing the whole id.
        try { sb.append(InetAddress.getLocalHost().getHostName()); } catch (Exception ignored) {}
        sb.append('|').append(System.getProperty("os.name"))
          .append('|').append(System.getProperty("os.arch"))
          .append('|').append(System.getProperty("user.name"));
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Interfaces without a hardware address (null) add nothing. The addresses are
                // appended in the order the system lists the interfaces.
                if (mac != null) sb.append('|').append(HexFormat.of().formatHex(mac));
            }
        } catch (Exception ignored) {}
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            cached = HexFormat.of().formatHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return cached;
    }
}
