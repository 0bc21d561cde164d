package com.ralsator.mac.network;

import com.ralsator.mac.config.SecurityEnforcer;
import com.ralsator.mac.input.RemoteInputHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the TCP server, accepts one phone, and parses inbound messages.
 * Emits events via listener so the UI can react.
 */
public class ConnectionManager {

    /**
     * Except for the catch-up onConnected in addListener, callbacks run on the session's reader
     * thread or on the thread calling send. Slow listeners therefore delay reading.
     */
    public interface Listener {
        // Default no-op implementations so listeners can override only what they need.
        default void onPairRequest(String deviceName, Socket socket) {}
        default void onPairConfirm(String code, String deviceId, String deviceName) {}
        default void onStatusUpdate(int battery, boolean charging, String deviceName, boolean dnd) {}
        default void onBluetoothDevices(List<BtDeviceInfo> devices) {}
        default void onBluetoothDiscoveryResult(BtDeviceInfo device) {}
        default void onBluetoothDiscoveryFinished() {}
        default void onSilentModeChanged(boolean muted) {}
        default void onNotification(String appName, String title, String text, String id, String iconBase64, boolean canReply) {}
        default void onNotificationRemoved(String id) {}
        default void onClipboard(String text) {}
        default void onMediaState(String title, String artist, boolean isPlaying, int volume, long positionMs, long durationMs, boolean artUpdated, String albumArtBase64, String packageName, String appName, List<MediaSessionInfo> sessions) {}
        default void onCallEvent(String state, String callerName, String callerNumber) {}
        default void onCallHistory(List<CallHistoryEntry> calls) {}
        default void onCallAudioChunk(String base64Data) {}
        default void onMediaAudioChunk(String base64Data) {}
        default void onContacts(List<ContactEntry> contacts, boolean append, long syncId) {}
        default void onMediaList(List<MediaEntry> mediaList) {}
        default void onMediaThumbnail(long id, String type, String thumbnail) {}
        default void onMusicList(List<MusicEntry> musicList) {}
        default void onSmsConversations(List<SmsConversation> conversations) {}
        default void onSmsMessages(long threadId, List<SmsMessage> messages) {}
        default void onSmsInbound(String sender, String body, long time) {}
        default void onSmsOutbound(String recipient, String body, long time, long threadId) {}
        default void onScreenChunk(String base64Data, int width, int height, boolean isKeyFrame) {}
        default void onScreenError(String error) {}
        default void onConnected() {}
        default void onDisconnected() {}
        default void onUnpairRequested() {}

        /** Response to a FILE_TREE_REQUEST. Path is the directory path that was listed. */
        default void onFileTreeResponse(String path, JSONArray files) {}

        /** App control settings from the phone. */
        default void onConfigUpdate(boolean autoOpenApps) {}

        /**
         * Round-trip latency measurement from a PING/PONG exchange.
         * latencyMs is the wall-clock time between sending PING and receiving PONG.
         * Passed -1 when the connection drops so the UI can revert to a "-- ms" state.
         */
        default void onPingUpdate(int latencyMs) {}
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * This provides one thread for the accept loop plus one per accepted connection for as long as
     * it lives.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private volatile ServerSocket serverSocket;
    private Socket clientSocket;
    private PrintWriter out;
    private volatile boolean running = false;

    /**
     * When true, silently drop all incoming messages except PAIR_REQUEST / PAIR_CONFIRM / PING,
     * and all outgoing messages.
     */
    private volatile boolean locked = false;
    public void setLocked(boolean locked) { this.locked = locked; }
    public boolean isLocked() { return locked; }

    // ----- Connection debounce -----
    private static final long DISCONNECT_DEBOUNCE_MS = 800;
    private final ScheduledExecutorService debounceScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // This is a daemon thread, so the scheduler never keeps the JVM alive.
                Thread t = new Thread(r, "connection-status-debounce");
                t.setDaemon(true);
                return t;
            });
    /** The most recently scheduled disconnect task; cancelled when a new session starts. */
    private volatile ScheduledFuture<?> pendingDisconnect;
    /** Monotonically increasing id bumped on every new connection. */
    private final AtomicLong connectionGeneration = new AtomicLong();
    /**
     * Tracks the last connection state *we* forwarded to the UI listeners (as opposed to
     * live socket state). Only the most recent session may report a disconnect.
     */
    private volatile boolean reportedConnected = false;
    private static final int HANDSHAKE_TIMEOUT_MS = 10_000;

    /**
     * Device ID we paired with. Null when unpaired. While set, only this device may
     * connect; handshakes from any other device are rejected.
     */
    private volatile String pairedDeviceId;

    /**
     * Socket of an in-progress pairing attempt on an unpaired desktop. A newer pairing
     * attempt replaces (and closes) a still-open older one.
     */
    private final Object pairingLock = new Object();
    private Socket pairingCandidateSocket;

    // ---- Listener management ----
    public void addListener(Listener l) {
        // A copy-on-write list lets dispatch iterate on session threads while listeners are added
        // or removed, without ConcurrentModificationException.
        listeners.add(l);
        // Catch up: if we're already connected, notify the new listener immediately
        // so widgets like the battery/status panel don't stay blank until the next status update.
        if (reportedConnected) l.onConnected();
    }
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * Registers the paired device id so that handshakes from any other device are
     * rejected, and drops any pending pairing candidate.
     */
    public void setPairedDeviceId(String deviceId) {
        synchronized (pairingLock) {
            // The candidate is forgotten without being closed, so the socket that completed
            // pairing carries on as the active session.
            this.pairedDeviceId = deviceId;
            pairingCandidateSocket = null;
        }
    }

    public void clearPairing() {
        synchronized (pairingLock) {
            // After this, the live session's next message other than PAIR_REQUEST, PAIR_CONFIRM or
            // PING closes it with NOT_PAIRED.
            pairedDeviceId = null;
            pairingCandidateSocket = null;
        }
    }

    /**
     * Resets the in-flight pairing handshake state (if any) by closing and forgetting
     * the pending pairing socket.
     */
    public void resetPairingState() {
        synchronized (pairingLock) {
            if (pairingCandidateSocket != null) {
                // Closing the socket makes its session's read fail, and that session then runs its
                // own cleanup.
                closeQuietly(pairingCandidateSocket);
                pairingCandidateSocket = null;
            }
        }
    }

    /** Generate a 6-digit pairing code. */
    public static String generatePairingCode() {
        SecureRandom r = new SecureRandom();
        // The value is zero-padded to six digits. For example, 4271 becomes "004271". The range is
        // 000000 to 999999.
        return String.format("%06d", r.nextInt(1_000_000));
    }

    // ---- Lifecycle ----
    public void startServer() {
        running = true;
        executor.submit(() -> {
            try {
                // This is a TLS server socket on fixed port 52233. stop() closes it to break
                // accept() out of its wait.
                serverSocket = SslManager.getSslContext().getServerSocketFactory().createServerSocket(52233);
                while (running) {
                    Socket socket = serverSocket.accept();
                    // Each connection is handled on its own thread so the accept loop never blocks on it.
                    handleClient(socket);
                }
            } catch (Exception e) {
                // After stop(), the accept failure is expected and is not printed.
                if (running) e.printStackTrace();
            }
        });
    }

    /**
     * Reads the first message from a freshly-accepted socket (bounded by
     * HANDSHAKE_TIMEOUT_MS) and either promotes it to the active session or rejects
     * it. Only PAIR_REQUEST is accepted as a valid first message — any other message
     * type causes the socket to be closed.
     */
    private void handleClient(Socket socket) {
        executor.submit(() -> {
            BufferedReader in;
            Message m;
            try {
                // This bounds the wait for the first line, so a peer that connects and stays
                // silent releases its thread after 10 s.
                socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // The protocol is one JSON message per newline-terminated line.
                String line = in.readLine();
                if (line == null) {
                    // Closed before any data was sent — never promote to connected.
                    closeQuietly(socket);
                    return;
                }
                // A parse failure is caught below and just closes the socket.
                m = Message.parse(line);
            } catch (Exception e) {
                closeQuietly(socket);
                return;
            }
            if (!"PAIR_REQUEST".equals(m.type)) {
                // Wrong first message type — close silently without ever reporting "connected".
                closeQuietly(socket);
                return;
            }

            // Pair-lock enforcement: a paired desktop only accepts its paired device; an
            // unpaired desktop only accepts explicit pairing requests, the latest of which
            // becomes the pairing candidate.
            String rejectReason = null;
            // A missing deviceId gives null, which never equals a set pairedDeviceId. A paired
            // desktop therefore rejects such a handshake as ALREADY_PAIRED.
            String deviceId = m.payload.optString("deviceId", null);
            // A missing isPairing flag counts as false. An unpaired desktop then rejects the
            // handshake as NOT_PAIRED.
            boolean isPairingRequest = m.payload.optBoolean("isPairing", false);
            synchronized (pairingLock) {
                if (pairedDeviceId != null) {
                    // Already paired: only the exact same device may reconnect/handshake.
                    if (!pairedDeviceId.equals(deviceId)) rejectReason = "ALREADY_PAIRED";
                } else {
                    if (!isPairingRequest) {
                        // Unpaired but the phone itself isn't asking to pair.
                        rejectReason = "NOT_PAIRED";
                    } else {
                        if (pairingCandidateSocket != null && !pairingCandidateSocket.isClosed()) {
                            // An earlier pairing attempt's socket is still open; treat this
                            // newer attempt as a retry and discard the stale one.
                            System.out.println("[ConnectionManager] Replacing stale pairing candidate with new attempt from " + deviceId);
                            closeQuietly(pairingCandidateSocket);
                        }
                        // The candidate is the socket now entering a session. It is forgotten by
                        // that session's cleanup, by setPairedDeviceId or by clearPairing.
                        pairingCandidateSocket = socket;
                    }
                }
            }

            if (rejectReason != null) {
                rejectAndClose(socket, rejectReason);
                return;
            }
            // Accepted — the session continues on this same thread.
            try { socket.setSoTimeout(0); } catch (IOException ignored) {}
            // The session runs for its whole lifetime on this pool thread, so each live connection
            // holds one thread.
            runAcceptedSession(socket, m, in);
        });
    }

    private void rejectAndClose(Socket socket, String reason) {
        System.out.println("[ConnectionManager] Refusing connection from " + socket.getInetAddress() + ": " + reason);
        try {
            // Auto-flush makes println push the PAIR_RESULT out before the socket is closed below.
            PrintWriter rejectOut = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
            JSONObject payload = new JSONObject();
            payload.put("success", false);
            payload.put("reason", reason);
            rejectOut.println(new Message("PAIR_RESULT", payload).toWire());
        } catch (IOException ignored) {}
        closeQuietly(socket);
    }

    private void closeQuietly(Socket socket) {
        try { socket.close(); } catch (IOException ignored) {}
    }

    /**
     * Installs the accepted socket as the active session and reads messages from it
     * until it drops, sending PINGs to detect an unresponsive device.
     */
    private void runAcceptedSession(Socket socket, Message firstMessage, BufferedReader in) {
        // A newer accepted socket replaces the current one. Closing the old socket makes its read
        // loop fail, and that loop then runs its own cleanup. The identity check keeps the socket
        // that is being installed from closing itself.
        if (clientSocket != null && !clientSocket.isClosed() && clientSocket != socket) {
            try { clientSocket.close(); } catch (IOException ignored) {}
        }
        clientSocket = socket;
        // Each session takes a new generation number. The finally block compares against it so
        // that a session replaced by a newer one never reports a disconnect for the live
        // connection.
        long myGeneration = connectionGeneration.incrementAndGet();

        // A new session supersedes any pending disconnect from the previous socket.
        ScheduledFuture<?> previouslyPending = pendingDisconnect;
        if (previouslyPending != null) previouslyPending.cancel(false);
        try {
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            // 1s read timeout: each timeout with an unanswered PING counts as a missed PONG.
            socket.setSoTimeout(1000);
        } catch (IOException ignored) {}

        try {
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);

            // Fire onConnected once per disconnect cycle.
            if (!reportedConnected) {
                // reportedConnected survives a session being replaced by another. A quick
                // replacement therefore does not fire a second onConnected; the next one comes
                // only after a disconnect has been reported.
                reportedConnected = true;
                for (Listener l : listeners) l.onConnected();
            }

            try {
                // The handshake PAIR_REQUEST is dispatched like any other message, so listeners
                // get onPairRequest with this socket.
                dispatch(firstMessage, socket);
            } catch (Exception e) {
                System.err.println("[ConnectionManager] Error handling message: " + e);
            }

            // Every 1 s read timeout sends a PING. Each later timeout that arrives while that PING
            // is still unanswered adds one miss. With 5 allowed misses, a silent peer is dropped
            // after about 6 s: the first PING goes out at 1 s, and misses are counted at 2, 3, 4,
            // 5 and 6 s.
            int missedPongs = 0;
            final int MAX_MISSED_PONGS = 5;
            // True while a PING has been sent and we're still waiting for its PONG.
            boolean pingPending = false;
            // Time the last PING was sent; the delta to the matching PONG is the round-trip latency.
            long lastPingSentAt = 0L;

            while (running) {
                String line = null;
                boolean timedOut = false;
                try {
                    line = in.readLine();
                    if (line == null) {
                        // EOF — client closed connection cleanly.
                        System.out.println("[ConnectionManager] Socket closed by client (EOF).");
                        break;
                    }
                } catch (SocketTimeoutException ste) {
                    // No data received within the soTimeout window.
                    timedOut = true;
                } catch (Exception e) {
                    // IO errors (broken pipe, reset, etc.) indicate a dead socket — exit the loop.
                    if (e instanceof IOException) {
                        System.err.println("[ConnectionManager] Socket read error: " + e.getMessage());
                        break;
                    }
                    // A non-IO failure leaves both line and timedOut unset. The iteration then
                    // does nothing and reading resumes.
                    System.err.println("[ConnectionManager] Error handling message: " + e);
                }

                // This re-checks after a read returns, so stop() ends the loop without processing
                // another line.
                if (!running) break;
                if (timedOut) {
                    // A timeout while a PING is in flight counts as a missed PONG.
                    if (pingPending) {
                        missedPongs++;
                        System.out.println("[ConnectionManager] PING sent, no PONG received (attempt " + missedPongs + "/" + MAX_MISSED_PONGS + ")");
                        if (missedPongs >= MAX_MISSED_PONGS) {
                            System.err.println("[ConnectionManager] Device unresponsive: " + MAX_MISSED_PONGS + " PING attempts failed without PONG. Shielding desktop immediately.");
                            break;
                        }
                    }
                    // Send a PING to probe the connection and measure latency.
                    synchronized (this) {
                        // If there is no writer, there is no way to probe the peer, so the session
                        // ends.
                        if (out == null) break;
                        lastPingSentAt = System.currentTimeMillis();
                        // This is written straight to out rather than through send. Liveness
                        // probing therefore keeps running while locked, even though send drops
                        // every outbound message in that state.
                        out.println(Message.of("PING").toWire());
                        // PrintWriter reports write failures only through this flag, so a dead
                        // peer shows up here.
                        if (out.checkError()) {
                            System.err.println("[ConnectionManager] Socket write error sending PING — client disconnected.");
                            break;
                        }
                        pingPending = true;
                    }
                } else if (line != null) {
                    try {
                        Message m = Message.parse(line);
                        if ("PONG".equals(m.type)) {
                            // Reply to our PING — reset the counter and report the latency.
                            missedPongs = 0;
                            pingPending = false;
                            // A PONG that arrives before any PING has been sent only resets the
                            // counters and reports no latency.
                            if (lastPingSentAt > 0) {
                                // The value is clamped to at least 1 ms, so a same-millisecond
                                // PONG reports 1 rather than 0. The value -1 stays reserved for
                                // "connection dropped".
                                int latencyMs = (int) Math.max(1, System.currentTimeMillis() - lastPingSentAt);
                                for (Listener l : listeners) l.onPingUpdate(latencyMs);
                            }
                        } else {
                            // Data packet received — reset the missed PONG counter.
                            missedPongs = 0;

                            dispatch(m, socket);

                            // Send a PING at most every 2.5s while data keeps arriving.
                            long now = System.currentTimeMillis();
                            // lastPingSentAt starts at 0, so the first data message of a session
                            // sends a PING at once. After that, data traffic sends one at most
                            // every 2500 ms, and only when no PING is already outstanding.
                            if (now - lastPingSentAt >= 2500 && !pingPending) {
                                // This locks the same monitor as send, so a PING line cannot
                                // interleave with an outbound message on the shared writer.
                                synchronized (this) {
                                    if (out != null) {
                                        lastPingSentAt = now;
                                        out.println(Message.of("PING").toWire());
                                        pingPending = true;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.err.println("[ConnectionManager] Error handling message: " + e);
                    }
                }
            }
        } catch (IOException ignored) {
            // Cleanup happens in the finally block.
        } finally {
            closeQuietly(socket);
            // Revert any active UI pings
            for (Listener l : listeners) l.onPingUpdate(-1);

            synchronized (pairingLock) {
                // A pairing candidate is forgotten only if it is this session's socket. A newer
                // candidate from another attempt stays in place.
                if (pairingCandidateSocket == socket) pairingCandidateSocket = null;
            }
            // This is cleared only if no newer session has already installed its own socket.
            if (clientSocket == socket) clientSocket = null;
            // Only the most recent session may report a disconnect, and only once: a failed send
            // may already have reported it through triggerDisconnect.
            if (connectionGeneration.get() == myGeneration && reportedConnected) {
                reportedConnected = false;
                for (Listener l : listeners) l.onDisconnected();
            }
        }
    }

    private void dispatch(Message m, Socket socket) {
        // An unpaired desktop rejects anything but pairing/keepalive messages.
        if (pairedDeviceId == null
                && !"PAIR_REQUEST".equals(m.type)
                && !"PAIR_CONFIRM".equals(m.type)
                && !"PING".equals(m.type)) {
            rejectAndClose(socket, "NOT_PAIRED");
            return;
        }

        // While locked only allow pairing / ping messages through.
        if (locked
                && !"PAIR_REQUEST".equals(m.type)
                && !"PAIR_CONFIRM".equals(m.type)
                && !"PING".equals(m.type)) {
            // While locked, messages are discarded but the socket stays open.
            return;
        }

        JSONObject p = m.payload;
        switch (m.type) {
            case "PAIR_REQUEST":
                // The raw socket is handed to listeners, and it remains the socket of the active
                // session.
                listeners.forEach(l -> l.onPairRequest(p.optString("deviceName"), socket));
                break;
            case "PAIR_CONFIRM":
                listeners.forEach(l -> l.onPairConfirm(
                        p.optString("code"),
                        p.optString("deviceId"),
                        p.optString("deviceName")
                ));
                break;
            case "STATUS_UPDATE":
                listeners.forEach(l -> l.onStatusUpdate(
                        p.optInt("battery"),
                        p.optBoolean("charging"),
                        p.optString("deviceName"),
                        p.optBoolean("dnd", false)
                ));
                break;
            case "BT_DEVICES": {
                JSONArray arr = p.optJSONArray("devices");
                List<BtDeviceInfo> devices = parseBtDevices(arr);
                listeners.forEach(l -> l.onBluetoothDevices(devices));
                break;
            }
            case "BT_DISCOVERY_RESULT": {
                JSONObject d = p.optJSONObject("device");
                if (d != null) {
                    BtDeviceInfo device = new BtDeviceInfo(
                            d.optString("name", "Unknown device"),
                            d.optString("type", "other"),
                            d.optInt("battery", -1),
                            d.optString("address", ""));
                    listeners.forEach(l -> l.onBluetoothDiscoveryResult(device));
                }
                break;
            }
            case "BT_DISCOVERY_FINISHED":
                listeners.forEach(Listener::onBluetoothDiscoveryFinished);
                break;
            case "NOTIFICATION":
                listeners.forEach(l -> l.onNotification(
                        p.optString("appName"),
                        p.optString("title"),
                        p.optString("text"),
                        p.optString("id"),
                        p.optString("icon", null),
                        p.optBoolean("canReply", false)
                ));
                break;
            case "NOTIFICATION_REMOVED":
                listeners.forEach(l -> l.onNotificationRemoved(p.optString("id")));
                break;
            case "CLIPBOARD":
                listeners.forEach(l -> l.onClipboard(p.optString("text")));
                break;
            case "CONFIG_UPDATE":
                // This is forwarded only when the key is present, so a payload without it does not
                // reset the setting to false.
                if (p.has("autoOpenApps"))
                    listeners.forEach(l -> l.onConfigUpdate(p.optBoolean("autoOpenApps")));
                break;
            case "REMOTE_INPUT":
                // This message is handled statically and is not forwarded to listeners.
                RemoteInputHandler.handleMessage(p);
                break;
            case "FILE_TREE_RESPONSE":
                listeners.forEach(l -> l.onFileTreeResponse(
                        p.optString("path"),
                        p.optJSONArray("files")));
                break;
            case "MEDIA_STATE": {
                // Sessions is null when the key is absent, but an empty list when the key is
                // present with no usable entries. Listeners can tell "no info" apart from "no
                // sessions".
                List<MediaSessionInfo> sessions = null;

                if (p.has("sessions")) {
                    JSONArray arr = p.optJSONArray("sessions");
                    sessions = new ArrayList<>();

                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject s = arr.optJSONObject(i);
                            if (s == null) continue;

                            String pkg = s.optString("packageName", null);
                            // Entries without a non-blank packageName are skipped.
                            if (pkg == null || pkg.isBlank()) continue;

                            sessions.add(
                                    new MediaSessionInfo(
                                            pkg,
                                            s.optString("appName", null)
                                    )
                            );
                        }
                    }
                }

                List<MediaSessionInfo> finalSessions = sessions;
                listeners.forEach(l -> l.onMediaState(
                        p.optString("title"),
                        p.optString("artist"),
                        p.optBoolean("isPlaying"),
                        p.optInt("volume"),
                        p.optLong("positionMs"),
                        p.optLong("durationMs"),
                        p.has("hasArt"),
                        p.optString("albumArt", null),
                        p.optString("packageName", null),
                        p.optString("appName", null),
                        finalSessions
                ));

                break;
            }
            case "CALL_EVENT":
                listeners.forEach(l -> l.onCallEvent(
                        p.optString("state"),
                        p.optString("callerName"),
                        p.optString("callerNumber")
                ));
                break;
            case "CALL_HISTORY": {
                JSONArray arr = p.optJSONArray("calls");
                List<CallHistoryEntry> calls = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        if (c == null) continue;
                        // An explicit JSON null is mapped to a Java null name.
                        String name = c.isNull("name") ? null : c.optString("name", null);
                        calls.add(new CallHistoryEntry(
                                name,
                                c.optString("number", ""),
                                c.optString("type", "accepted"),
                                c.optLong("timestamp", 0L),
                                c.optLong("duration", 0L)));
                    }
                }
                listeners.forEach(l -> l.onCallHistory(calls));
                break;
            }
            case "CALL_AUDIO_CHUNK":
                listeners.forEach(l -> l.onCallAudioChunk(p.optString("data")));
                break;
            case "MEDIA_AUDIO_CHUNK":
                listeners.forEach(l -> l.onMediaAudioChunk(p.optString("data")));
                break;
            case "CONTACTS": {
                JSONArray arr = p.optJSONArray("contacts");
                boolean append = p.optBoolean("append", false);
                // When absent, syncId is -1 and append is false.
                long syncId = p.optLong("syncId", -1L);
                List<ContactEntry> contacts = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        if (c == null) continue;
                        String name = c.optString("name", "");
                        String number = c.optString("number", "");
                        // Contacts missing either a name or a number are left out entirely.
                        if (name.isBlank() || number.isBlank()) continue;
                        contacts.add(new ContactEntry(
                                name,
                                number,
                                c.optString("label", "other"),
                                c.optString("photo", null)));
                    }
                }
                listeners.forEach(l -> l.onContacts(contacts, append, syncId));
                break;
            }
            case "MEDIA_LIST":
            {
                JSONArray arr = p.optJSONArray("media");
                List<MediaEntry> media = new ArrayList<>();

                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        if (c == null) continue;

                        media.add(new MediaEntry(
                                c.optLong("id"),
                                c.optString("name"),
                                c.optString("type"),
                                c.optString("mimeType"),
                                c.optLong("size"),
                                c.optLong("dateAdded"),
                                c.optLong("duration"),
                                c.optInt("width"),
                                c.optInt("height"),
                                c.optInt("orientation")
                        ));
                    }
                }

                listeners.forEach(l -> l.onMediaList(media));
                break;
            }

            case "MEDIA_THUMBNAIL":
                listeners.forEach(l -> l.onMediaThumbnail(
                        p.optLong("id"),
                        p.optString("type"),
                        p.optString("thumbnail", null)
                ));
                break;
            case "MUSIC_LIST": {
                JSONArray arr = p.optJSONArray("music");
                List<MusicEntry> music = new ArrayList<>();

                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        if (c == null) continue;

                        music.add(new MusicEntry(
                                c.optLong("id"),
                                c.optString("title"),
                                c.optString("artist"),
                                c.optString("album"),
                                c.optLong("duration"),
                                c.optLong("size"),
                                c.optString("mimeType"),
                                c.optLong("dateAdded"),
                                c.optString("fileName", "unknown.mp3"),
                                c.optString("albumArt", null)
                        ));
                    }
                }

                listeners.forEach(l -> l.onMusicList(music));
                break;
            }
            case "SMS_CONVERSATIONS": {
                JSONArray arr = p.optJSONArray("conversations");
                List<SmsConversation> list = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject c = arr.optJSONObject(i);
                    if (c == null) continue;
                    list.add(new SmsConversation(c.optLong("threadId"), c.optString("snippet"), c.optLong("date"), c.optBoolean("read"), c.optString("address")));
                }
                listeners.forEach(l -> l.onSmsConversations(list));
                break;
            }
            case "SMS_MESSAGES": {
                long threadId = p.optLong("threadId");
                JSONArray arr = p.optJSONArray("messages");
                List<SmsMessage> list = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject c = arr.optJSONObject(i);
                    if (c == null) continue;
                    list.add(new SmsMessage(c.optLong("id"), c.optLong("threadId"), c.optString("address"), c.optString("body"), c.optLong("date"), c.optInt("type"), c.optBoolean("read")));
                }
                listeners.forEach(l -> l.onSmsMessages(threadId, list));
                break;
            }
            case "SMS_INBOUND":
                listeners.forEach(l -> l.onSmsInbound(p.optString("address"), p.optString("body"), p.optLong("date")));
                break;
            case "SMS_OUTBOUND":
                // A missing threadId is passed as -1.
                listeners.forEach(l -> l.onSmsOutbound(p.optString("address"), p.optString("body"), p.optLong("date"), p.optLong("threadId", -1L)));
                break;
            case "SCREEN_CHUNK":
                listeners.forEach(l -> l.onScreenChunk(
                        p.optString("data"),
                        p.optInt("width"),
                        p.optInt("height"),
                        p.optBoolean("isKeyFrame")
                ));
                break;
            case "SCREEN_ERROR":
                listeners.forEach(l -> l.onScreenError(p.optString("message", "Unknown error")));
                break;
            case "SILENT_MODE":
                listeners.forEach(l -> l.onSilentModeChanged(p.optBoolean("muted", false)));
                break;
            case "UNPAIR":
                listeners.forEach(Listener::onUnpairRequested);
                break;
            case "PING":
                // The reply goes through send, which returns early while locked. A locked desktop
                // therefore lets PING through the dispatch filter but sends no PONG.
                send(Message.of("PONG"));
                break;
            // Unknown message types are ignored without error.
            default: break;
        }
    }

    private List<BtDeviceInfo> parseBtDevices(JSONArray arr) {
        List<BtDeviceInfo> devices = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject d = arr.optJSONObject(i);
                if (d == null) continue;
                devices.add(new BtDeviceInfo(
                        d.optString("name", "Unknown device"),
                        d.optString("type", "other"),
                        d.optInt("battery", -1),
                        d.optString("address", "")
                ));
            }
        }
        return devices;
    }

    // ---- Outbound ----

    /** Returns true if the active socket is open and its writer has not hit an error. */
    public synchronized boolean pingAndValidate() {
        if (clientSocket != null && !clientSocket.isClosed() && clientSocket.isConnected()) {
            // A socket that is open but has a failed writer counts as not valid.
            return out != null && !out.checkError();
        }
        return false;
    }

    /** Closes the current socket and notifies listeners if a connection was reported. */
    public synchronized void triggerDisconnect() {
        if (clientSocket != null) {
            closeQuietly(clientSocket);
            clientSocket = null;
        }
        if (reportedConnected) {
            reportedConnected = false;
            for (Listener l : listeners) {
                l.onDisconnected();
            }
        }
    }

    /** Public manual retry entry point; triggers immediate close of current socket. */
    public synchronized void retryConnection() {
        triggerDisconnect();
    }

    /**
     * Sends {@code m} over the active socket. Dropped while locked; a missing writer
     * or a write error forces a disconnect.
     */
    public synchronized void send(Message m) {
        // While locked, every outbound message is silently dropped, including replies such as
        // PONG.
        if (locked) return;
        if (out != null) {
            out.println(m.toWire());
            // PrintWriter swallows IOExceptions and sets an internal error flag rather than
            // throwing, so check it right after the write to detect a dropped peer.
            if (out.checkError()) {
                System.err.println("[ConnectionManager] Write error when sending " + m.type + " — disconnecting device.");
                // This is called while holding this object's monitor. Listeners' onDisconnected
                // therefore runs on the sending thread with the lock held.
                triggerDisconnect();
            }
        } else {
            // No active writer — force disconnect
            triggerDisconnect();
        }
    }

    public void disconnectBluetoothDevice(String address) {
        JSONObject payload = new JSONObject();
        payload.put("address", address);
        send(new Message("BT_DISCONNECT", payload));
    }

    public void reconnectBluetoothDevice(String address) {
        JSONObject payload = new JSONObject();
        payload.put("address", address);
        send(new Message("BT_RECONNECT", payload));
    }

    public void startBluetoothDiscovery() {
        send(Message.of("BT_DISCOVERY_START"));
    }

    public void pairBluetoothDevice(String address) {
        JSONObject payload = new JSONObject();
        payload.put("address", address);
        send(new Message("BT_PAIR", payload));
    }

    public void placeCall(String number) {
        JSONObject payload = new JSONObject();
        payload.put("number", number);
        send(new Message("PLACE_CALL", payload));
    }

    public void sendText(String number, String body) {
        JSONObject payload = new JSONObject();
        payload.put("number", number);
        payload.put("body", body);
        send(new Message("SEND_TEXT", payload));
    }

    public void requestContactsRefresh() {
        send(Message.of("CONTACTS_REQUEST"));
    }

    public void requestCallHistoryRefresh() {
        send(Message.of("CALL_HISTORY_REQUEST"));
    }

    public void requestScan() {
        send(Message.of("REQUEST_SCAN"));
    }

    public void requestMediaList() {
        send(Message.of("MEDIA_LIST_REQUEST"));
    }

    public void requestMediaThumbnail(long id, String type) {
        JSONObject p = new JSONObject();
        p.put("id", id);
        p.put("type", type);
        send(new Message("MEDIA_THUMBNAIL_REQUEST", p));
    }

    public void requestMediaFile(long id, String type, boolean isPreview) {
        JSONObject p = new JSONObject();
        p.put("id", id);
        p.put("type", type);
        p.put("is_preview", isPreview);
        send(new Message("MEDIA_FILE_REQUEST", p));
    }

    public void requestMusicList() {
        send(Message.of("MUSIC_LIST_REQUEST"));
    }

    public void requestMusicFile(long id) {
        JSONObject p = new JSONObject();
        p.put("id", id);
        send(new Message("MUSIC_FILE_REQUEST", p));
    }

    public void playMusicOnPhone(long id) {
        JSONObject p = new JSONObject();
        p.put("id", id);
        send(new Message("PLAY_MUSIC_ON_PHONE", p));
    }

    public void requestSmsConversations() {
        send(Message.of("SMS_CONVERSATIONS_REQUEST"));
    }

    public void requestSmsMessages(long threadId) {
        JSONObject p = new JSONObject();
        p.put("threadId", threadId);
        send(new Message("SMS_MESSAGES_REQUEST", p));
    }

    public void startScreenMirroring() {
        if (!SecurityEnforcer.checkGate(128)) return;
        send(Message.of("SCREEN_START"));
    }

    public void stopScreenMirroring() {
        send(Message.of("SCREEN_STOP"));
    }

    public void sendUnpair() {
        send(Message.of("UNPAIR"));
    }

    public void sendRemoteClick(int x, int y, long duration) {
        // The -1 values fail the checks in the full overload, so the normalized coordinates and
        // frame size are left out of the payload.
        sendRemoteClick(x, y, -1, -1, -1, -1, duration);
    }

    public void sendRemoteClick(int x, int y, double normX, double normY, int frameW, int frameH, long duration) {
        JSONObject p = new JSONObject();
        p.put("x", x);
        p.put("y", y);
        // Normalized coordinates — phone-side decoder can use these to remap to its own screen size
        if (normX >= 0 && normY >= 0) {
            p.put("normX", normX);
            p.put("normY", normY);
        }
        // Source frame dimensions of the coordinates above
        if (frameW > 0 && frameH > 0) {
            p.put("frameW", frameW);
            p.put("frameH", frameH);
        }
        p.put("duration", duration);
        send(new Message("REMOTE_CLICK", p));
    }

    public void sendRemoteSwipe(int x1, int y1, int x2, int y2, long duration) {
        sendRemoteSwipe(x1, y1, x2, y2, -1, -1, -1, -1, -1, -1, duration);
    }

    public void sendRemoteSwipe(int x1, int y1, int x2, int y2, double normX1, double normY1, double normX2, double normY2, int frameW, int frameH, long duration) {
        JSONObject p = new JSONObject();
        p.put("x1", x1);
        p.put("y1", y1);
        p.put("x2", x2);
        p.put("y2", y2);
        // Normalized coordinates — phone-side decoder can use these to remap to its own screen size
        if (normX1 >= 0 && normY1 >= 0 && normX2 >= 0 && normY2 >= 0) {
            p.put("normX1", normX1);
            p.put("normY1", normY1);
            p.put("normX2", normX2);
            p.put("normY2", normY2);
        }
        // Source frame dimensions of the coordinates above
        if (frameW > 0 && frameH > 0) {
            p.put("frameW", frameW);
            p.put("frameH", frameH);
        }
        p.put("duration", duration);
        send(new Message("REMOTE_SWIPE", p));
    }

    public boolean isConnected() {
        return clientSocket != null && clientSocket.isConnected() && !clientSocket.isClosed();
    }

    /**
     * @return true when the active connection comes from a loopback address
     * (127.0.0.1 / ::1).
     */
    public boolean isLoopback() {
        // The field is read once, so every check applies to the same socket even if a session
        // swaps it concurrently.
        Socket s = clientSocket;
        return s != null
                && s.isConnected()
                && !s.isClosed()
                && s.getInetAddress() != null
                && s.getInetAddress().isLoopbackAddress();
    }

    public void stop() {
        // Stop the accept and read loops before closing the sockets.
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
        try { if (clientSocket != null) clientSocket.close(); } catch (IOException ignored) {}
        // shutdownNow interrupts the session and accept threads. running is already false, so
        // their loops stop instead of retrying.
        executor.shutdownNow();
        debounceScheduler.shutdownNow();
        // Give executor tasks a brief window to drain.
        try { executor.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public void requestFileTree(String path) {
        JSONObject payload = new JSONObject();
        // A null path is sent as an empty string.
        try { payload.put("path", path == null ? "" : path); } catch (Exception ignored) {}
        send(new Message("FILE_TREE_REQUEST", payload));
    }

    public void requestFileDownload(List<String> paths) {
        // A null or empty list sends nothing.
        if (paths == null || paths.isEmpty()) return;
        JSONObject payload = new JSONObject();
        JSONArray arr = new JSONArray(paths);
        try { payload.put("paths", arr); } catch (Exception ignored) {}
        send(new Message("FILE_DOWNLOAD_REQUEST", payload));
    }
}
