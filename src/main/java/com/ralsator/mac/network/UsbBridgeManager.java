package com.ralsator.mac.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Wired USB connection support.
 *
 * Polls {@code adb devices} once per second and, while an authorized device
 * is attached, runs {@code adb reverse tcp:<port> tcp:<port>} and
 * {@code adb reverse tcp:<port+1> tcp:<port+1>}. That maps the phone's
 * {@code localhost:<port>} back to the desktop's {@code 127.0.0.1:<port>}.
 *
 * If {@code adb} cannot be started, the manager calls
 * {@link Listener#onAdbUnavailable()} once until adb becomes available again.
 *
 * Listeners are notified on a background thread; the caller is responsible
 * for marshalling to the UI thread if it touches UI.
 */
public class UsbBridgeManager {

    public interface Listener {
        default void onUsbConnected(String deviceSerial) {}
        default void onUsbDisconnected() {}
        /** Called once (until the next successful poll) when adb can't be located at all. */
        default void onAdbUnavailable() {}
        /** A device is connected but hasn't authorized yet (USB-debugging prompt pending on the phone). */
        default void onUsbUnauthorized() {}
    }

    private final int port;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService scheduler;
    private volatile boolean adbAvailable = true;
    private volatile String connectedSerial = null;
    private static volatile String cachedAdbPath = null;

    public UsbBridgeManager(int port) {
        this.port = port;
    }

    public void addListener(Listener l) { listeners.add(l); }

    public void start() {
        // A single thread serialises pollOnce, whether it comes from the timer or from pollAsync,
        // so the connection state fields are never updated concurrently.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "usb-bridge-watcher");
            // Daemon threads let the JVM exit without calling stop.
            t.setDaemon(true);
            return t;
        });
        // Fixed delay means the next poll starts one second after the previous one finishes, so
        // slow adb calls never overlap.
        scheduler.scheduleWithFixedDelay(this::pollOnce, 0, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        // The executor is not recreated, so calling start again makes a new scheduler, and a
        // second start without stop leaves the first one running.
        if (scheduler != null) scheduler.shutdownNow();
    }

    /**
     * Forces an immediate poll on the background thread instead of waiting for
     * the next 1s tick. Safe to call from any thread -- the actual adb calls
     * still happen off the caller's thread.
     */
    public void pollAsync() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.execute(this::pollOnce);
        }
    }

    public boolean isConnected() {
        return connectedSerial != null;
    }

    // -------------------------------------------------------------------------

    /**
     * Resolves an absolute path to the {@code adb} executable, checking common
     * Android Studio / Homebrew install locations before falling back to a bare
     * {@code adb} (which relies on PATH). Returns the absolute path when found,
     * otherwise the bare name -- callers still treat an {@code IOException} from
     * starting that candidate as {@code AdbNotFoundException} below.
     *
     * The result is cached after the first successful lookup, which avoids
     * re-walking the filesystem every second on the background polling thread.
     */
    public static String getAdbExecutable() {
        // Return cached result if we found adb before and it is still executable
        if (cachedAdbPath != null && new File(cachedAdbPath).canExecute()) {
            return cachedAdbPath;
        }

        List<String> candidates = new ArrayList<>();
        String userHome = System.getProperty("user.home", "");

        if (!userHome.isEmpty()) {
            candidates.add(userHome + "/Library/Android/sdk/platform-tools/adb"); // macOS
            candidates.add(userHome + "/AppData/Local/Android/Sdk/platform-tools/adb.exe"); // Windows
            candidates.add(userHome + "/Android/Sdk/platform-tools/adb"); // Linux default
        }

        String androidHome = System.getenv("ANDROID_HOME");
        if (androidHome != null && !androidHome.isEmpty()) {
            candidates.add(androidHome + "/platform-tools/adb");
            candidates.add(androidHome + "/platform-tools/adb.exe");
        }

        String androidSdkRoot = System.getenv("ANDROID_SDK_ROOT");
        if (androidSdkRoot != null && !androidSdkRoot.isEmpty()) {
            candidates.add(androidSdkRoot + "/platform-tools/adb");
            candidates.add(androidSdkRoot + "/platform-tools/adb.exe");
        }

        // Common package manager locations
        candidates.add("/opt/homebrew/bin/adb"); // Homebrew on Apple Silicon
        candidates.add("/usr/local/bin/adb");    // Homebrew on Intel Mac
        candidates.add("/usr/bin/adb");           // System-wide install

        // Candidates are tried in insertion order: home-directory SDKs, then ANDROID_HOME,
        // ANDROID_SDK_ROOT, then package-manager paths; the first executable match wins.
        for (String candidate : candidates) {
            File f = new File(candidate);
            if (f.exists() && f.canExecute()) {
                cachedAdbPath = f.getAbsolutePath();
                return cachedAdbPath;
            }
        }

        // Fall back to bare "adb", resolved via PATH (see setupProcessEnv below).
        return "adb";
    }

    /**
     * Prepends the standard Homebrew and system directories to the spawned
     * process's PATH, keeping the inherited PATH after them, so a bare
     * {@code adb} can still be found when the app was launched without the
     * user's shell PATH.
     */
    private static void setupProcessEnv(ProcessBuilder pb) {
        String path = pb.environment().get("PATH");
        String extraPaths = "/opt/homebrew/bin:/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin";
        if (path != null && !path.isEmpty()) {
            // Extra directories come first, so they take precedence over same-named binaries on
            // the inherited PATH.
            pb.environment().put("PATH", extraPaths + ":" + path);
        } else {
            pb.environment().put("PATH", extraPaths);
        }
    }

    // -------------------------------------------------------------------------

    /** Holds the parsed serial lists from {@code adb devices}. */
    private static class DevicesResult {
        final List<String> authorized = new ArrayList<>();
        final List<String> unauthorized = new ArrayList<>();
    }

    private void pollOnce() {
        DevicesResult devicesResult;
        try {
            devicesResult = listDevices();
            if (!adbAvailable) {
                adbAvailable = true; // recovered
            }
        } catch (AdbNotFoundException e) {
            // Edge-triggered: listeners hear about adb being unavailable once, and the flag is
            // reset only after a later successful listing.
            if (adbAvailable) {
                adbAvailable = false;
                listeners.forEach(Listener::onAdbUnavailable);
            }
            return;
        } catch (IOException | InterruptedException e) {
            // A transient failure leaves connectedSerial and the listener state untouched.
            return; // transient; try again next tick
        }

        if (devicesResult.authorized.isEmpty()) {
            if (!devicesResult.unauthorized.isEmpty()) {
                // Device is plugged in but hasn't accepted the host's USB-debugging
                // prompt yet.
                if (connectedSerial != null) {
                    connectedSerial = null;
                    listeners.forEach(Listener::onUsbDisconnected);
                }
                // Fires on every poll while the device stays unauthorized, roughly once per
                // second, unlike the edge-triggered connect and disconnect events.
                listeners.forEach(Listener::onUsbUnauthorized);
            } else if (connectedSerial != null) {
                connectedSerial = null;
                listeners.forEach(Listener::onUsbDisconnected);
            }
            return;
        }

        // Pick a real phone over an emulator -- both show up in `adb devices`.
        String serial = null;
        // Serials starting with "emulator-" are skipped in favour of the first other authorized
        // device.
        for (String s : devicesResult.authorized) {
            if (!s.startsWith("emulator-")) {
                serial = s;
                break;
            }
        }
        if (serial == null) {
            // Only emulators are connected -- fall back to the first one rather
            // than ignoring USB entirely.
            serial = devicesResult.authorized.get(0);
        }
        final String targetSerial = serial;

        try {
            setUpReverse(targetSerial);
            // Reverse is re-applied on every tick, but listeners hear onUsbConnected only when the
            // chosen serial changes, so switching devices fires a connect without a disconnect.
            boolean wasConnected = targetSerial.equals(connectedSerial);
            connectedSerial = targetSerial;
            if (!wasConnected) {
                listeners.forEach(l -> l.onUsbConnected(targetSerial));
            }
        } catch (IOException | InterruptedException e) {
            // Device appeared but reverse failed. Logged so it's diagnosable
            // instead of silently looking like "no USB connection detected".
            System.err.println("[UsbBridgeManager] setUpReverse failed: " + e.getMessage());
            if (connectedSerial != null) {
                connectedSerial = null;
                listeners.forEach(Listener::onUsbDisconnected);
            }
        }
    }

    private static class AdbNotFoundException extends Exception {}

    /**
     * Parses {@code adb devices} output. Each data line looks like:
     * {@code <serial>\t<state>} where state is one of:
     * {@code device} (authorized, ready), {@code unauthorized} (plugged in but
     * waiting on the device's USB-debugging prompt), {@code offline},
     * {@code no permissions}, {@code recovery}, etc.
     */
    private DevicesResult listDevices() throws IOException, InterruptedException, AdbNotFoundException {
        String adb = getAdbExecutable();
        ProcessBuilder pb = new ProcessBuilder(adb, "devices");
        setupProcessEnv(pb);
        pb.redirectErrorStream(true);
        Process p;
        try {
            // Failure to launch the process at all is the only path to AdbNotFoundException; a
            // launched adb that exits with an error yields an empty result instead.
            p = pb.start();
        } catch (IOException e) {
            throw new AdbNotFoundException();
        }

        DevicesResult result = new DevicesResult();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // Skips the header line and the "* daemon ..." lines adb prints while starting its
                // server, which arrive on the same stream because stderr is merged.
                if (line.isEmpty() || line.startsWith("*") || line.startsWith("List of devices")) continue;
                String[] parts = line.split("\\s+");
                // States such as "no permissions" split into more than two tokens, but only
                // parts[1] is compared, so they count as neither authorized nor unauthorized.
                if (parts.length < 2) continue;
                if ("device".equalsIgnoreCase(parts[1])) {
                    result.authorized.add(parts[0]);
                } else if ("unauthorized".equalsIgnoreCase(parts[1])) {
                    result.unauthorized.add(parts[0]);
                }
            }
        }
        // The return value is ignored, so a process still running after five seconds is neither
        // killed nor reported; whatever was parsed is returned.
        p.waitFor(5, TimeUnit.SECONDS);
        return result;
    }

    private void setUpReverse(String serial) throws IOException, InterruptedException {
        runReverse(serial, port);
        // Both port and port + 1 must reverse successfully; if the second fails, the first stays
        // mapped but the device is treated as disconnected.
        runReverse(serial, port + 1);
    }

    private void runReverse(String serial, int forwardedPort) throws IOException, InterruptedException {
        String adb = getAdbExecutable();
        ProcessBuilder pb = new ProcessBuilder(adb, "-s", serial, "reverse",
                "tcp:" + forwardedPort, "tcp:" + forwardedPort);
        setupProcessEnv(pb);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Drain stdout so the process can't block on a full pipe buffer
        StringBuilder output = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                output.append(line).append(" ");
            }
        }
        // Waiting only after the output is fully drained means readLine has already seen end of
        // stream, so the timeout matters mainly if adb keeps running after closing its output.
        boolean finished = p.waitFor(5, TimeUnit.SECONDS);
        if (!finished) {
            p.destroyForcibly();
            throw new IOException("adb reverse timed out for " + serial);
        }
        // A nonzero exit is reported with the merged output so the failure reason shows up in the
        // log.
        if (p.exitValue() != 0) {
            throw new IOException("adb reverse failed for " + serial + " (exit " + p.exitValue() + "): " + output.toString().trim());
        }
    }
}
