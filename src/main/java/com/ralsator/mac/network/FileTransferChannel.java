/*
 * Accepts one binary data connection at a time on the port after the control port, and frames file
 * transfers and screen images over it. startServer runs an accept loop on the shared executor.
 * Each accepted socket goes to handleClient, which makes it the current connection, publishes its
 * output stream under writeLock and starts readLoop on another pooled thread. readLoop decodes
 * each frame and passes it to every registered Listener. sendMeta, sendCancel and streamFile write
 * through the same shared stream, each holding writeLock for a whole frame so frames from
 * different threads never interleave.
 */
package com.ralsator.mac.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 * Binary data channel for file transfers and screen frames. Listens on
 * controlPort + 1 over TLS and dispatches inbound frames to listeners.
 *
 * Wire format (big-endian):
 *   uint8  type
 *   uint64 idMost
 *   uint64 idLeast
 * META:   int16 nameLen | bytes name (UTF-8) | uint64 totalBytes
 * DATA:   uint32 chunkLen | bytes
 * END:    uint8 hasSha | (32 bytes sha if hasSha==1)
 * CANCEL: (no payload)
 * SCREEN_FRAME: uint16 width | uint16 height | uint32 frameLen | bytes
 */
public class FileTransferChannel {

    /**
     * Largest DATA payload streamFile sends and the size of the read buffers; stream buffers get
     * 64 extra bytes, which leaves room for a full chunk plus its 21 header and length bytes.
     */
    public static final int CHUNK_SIZE = 256 * 1024;

    /**
     * Reader and writers must agree on these type bytes; any other value makes readLoop throw and
     * drops the connection.
     */
    private static final byte TYPE_META = 1;
    private static final byte TYPE_DATA = 2;
    private static final byte TYPE_END = 3;
    private static final byte TYPE_CANCEL = 4;
    private static final byte TYPE_SCREEN_FRAME = 5;

    /** Callbacks for inbound frames. */
    public interface Listener {
        /**
         * Callbacks run on the connection's reader thread in frame order, so a slow listener
         * delays the reading of later frames.
         */
        default void onMeta(String transferId, String name, long totalBytes) {}
        /**
         * The buffer passed here is reused for the next chunk, so a listener must copy or consume
         * the first len bytes before returning.
         */
        default void onData(String transferId, byte[] buf, int len) {}
        default void onEnd(String transferId, String sha256Hex) {}
        default void onCancel(String transferId) {}
        default void onScreenFrame(int width, int height, byte[] data) {}
        /** Fired when the data sub-channel is established. */
        default void onChannelReady() {}
        /** Fired when the data sub-channel closes. */
        default void onChannelClosed() {}
    }

    /**
     * Copy-on-write lets listeners be added or removed from other threads, even inside a callback,
     * without disturbing a dispatch loop already iterating.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Hosts the accept loop plus one reader task per connection, creating threads as needed.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final int port;
    private volatile ServerSocket serverSocket;
    /**
     * Current connection; handleClient replaces it, and readers compare against it to tell whether
     * they are still current.
     */
    private volatile Socket dataSocket;
    /**
     * Stream of the current connection, or null when there is none; assigned and written only
     * while holding writeLock.
     */
    private volatile DataOutputStream out;
    private final Object writeLock = new Object();

    private volatile boolean running = false;

    public FileTransferChannel(int controlPort) {
        // The data port is one above the control port, e.g. control port 5000 gives 5001.
        this.port = controlPort + 1;
    }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    public void startServer() {
        // Set before the task is submitted so the accept loop's first check sees it.
        running = true;
        executor.submit(() -> {
            try {
                serverSocket = SslManager.getSslContext().getServerSocketFactory()
                    .createServerSocket(port);
                while (running) {
                    Socket s = serverSocket.accept();
                    // handleClient only hands the reader to the pool, so the accept loop goes
                    // straight back to accept.
                    handleClient(s);
                }
            } catch (Exception e) {
                // Closing the server socket in stop makes accept throw; running is already false
                // then, so shutdown prints nothing.
                if (running) e.printStackTrace();
            }
        });
    }

    private void handleClient(Socket socket) {
        // Replace any existing data socket; the new one is recorded first, so the old one's reader
        // sees itself replaced when the close ends it.
        Socket old = dataSocket;
        dataSocket = socket;
        if (old != null && !old.isClosed()) {
            try { old.close(); } catch (IOException ignored) {}
        }
        try {
            // With TCP_NODELAY small frames go out without waiting to be coalesced; a failure to
            // set any of these options is ignored and the connection still proceeds.
            socket.setTcpNoDelay(true);
            socket.setSendBufferSize(1024 * 1024);
            socket.setReceiveBufferSize(1024 * 1024);
        } catch (IOException ignored) {}

        executor.submit(() -> {
            DataOutputStream mine = null;
            try {
                synchronized (writeLock) {
                    // Swapped under writeLock so no sender is mid-frame on the old stream; mine
                    // records which stream this reader owns.
                    out = mine = new DataOutputStream(
                        new BufferedOutputStream(socket.getOutputStream(), CHUNK_SIZE + 64));
                }
                // Fires after out is set, so a listener may send from inside onChannelReady.
                for (Listener l : listeners) {
                    l.onChannelReady();
                }
                // Blocks until the peer closes, a read fails, an unknown frame arrives, or running
                // is false when the next frame completes.
                readLoop(new DataInputStream(
                    new BufferedInputStream(socket.getInputStream(), CHUNK_SIZE + 64)));
            } catch (IOException ignored) {
            } finally {
                // A newer connection that replaced this one keeps its stream and its listeners.
                synchronized (writeLock) {
                    // Closes only the stream this reader created; if a newer connection has
                    // already replaced out, that stream is left open.
                    if (out != null && out == mine) {
                        try { out.close(); } catch (IOException ignored) {}
                        out = null;
                    }
                }
                // Fires only if this socket is still the current one, so a reader ended by
                // replacement stays quiet.
                if (dataSocket == socket) {
                    for (Listener l : listeners) {
                        l.onChannelClosed();
                    }
                }
            }
        });
    }

    /**
     * Uses one reusable chunk buffer for all DATA frames; each frame's 128-bit id becomes the
     * canonical UUID string. End of stream surfaces as EOFException from readByte and ends the
     * loop through handleClient's catch.
     */
    private void readLoop(DataInputStream in) throws IOException {
        byte[] buf = new byte[CHUNK_SIZE];
        while (running) {
            byte type = in.readByte();
            long msb = in.readLong();
            long lsb = in.readLong();
            String transferId = new UUID(msb, lsb).toString();

            switch (type) {
                case TYPE_META: {
                    // The name length is read unsigned, 0 to 65535 bytes.
                    int nameLen = in.readUnsignedShort();
                    byte[] nameBytes = new byte[nameLen];
                    in.readFully(nameBytes);
                    long size = in.readLong();
                    String name = new String(nameBytes, "UTF-8");
                    for (Listener l : listeners) l.onMeta(transferId, name, size);
                    break;
                }
                case TYPE_DATA: {
                    // A negative length, meaning the sign bit was set on the wire, is rejected and
                    // ends the connection.
                    int len = in.readInt();
                    if (len < 0) throw new IOException("Invalid data chunk length: " + len);
                    int remaining = len;
                    // Large chunks are delivered in buffer-sized pieces: 614400 bytes arrives as
                    // 262144, 262144 and 90112. A zero length still calls onData once with n = 0.
                    do {
                        int n = Math.min(remaining, buf.length);
                        in.readFully(buf, 0, n);
                        for (Listener l : listeners) l.onData(transferId, buf, n);
                        remaining -= n;
                    } while (remaining > 0);
                    break;
                }
                case TYPE_END: {
                    // Any nonzero byte counts as true; then 32 digest bytes follow and reach onEnd
                    // as 64 lowercase hex chars, otherwise onEnd gets null.
                    boolean hasHash = in.readBoolean();
                    String hex = null;
                    if (hasHash) {
                        byte[] hash = new byte[32];
                        in.readFully(hash);
                        hex = toHex(hash);
                    }
                    for (Listener l : listeners) l.onEnd(transferId, hex);
                    break;
                }
                case TYPE_CANCEL:
                    for (Listener l : listeners) l.onCancel(transferId);
                    break;
                case TYPE_SCREEN_FRAME: {
                    // Masking reads width and height as unsigned, so 0xFFFF is 65535, not -1.
                    int w = in.readShort() & 0xFFFF;
                    int h = in.readShort() & 0xFFFF;
                    int dataLen = in.readInt();
                    // The payload is collected into a fresh array, so unlike onData the listener
                    // may keep it.
                    byte[] data = readPayload(in, dataLen);
                    for (Listener l : listeners) l.onScreenFrame(w, h, data);
                    break;
                }
                default:
                    throw new IOException("Unknown file-channel frame type: " + type);
            }
        }
    }

    /**
     * The name is encoded before the lock is taken; with no connection this throws, unlike
     * sendCancel.
     */
    public void sendMeta(String transferId, String name, long size) throws IOException {
        byte[] nameBytes = name.getBytes("UTF-8");
        synchronized (writeLock) {
            if (out == null) throw new IOException("Data channel not connected");
            writeHeader(out, TYPE_META, transferId);
            out.writeShort(nameBytes.length);
            out.write(nameBytes);
            out.writeLong(size);
            out.flush();
        }
    }

    public void sendCancel(String transferId) throws IOException {
        synchronized (writeLock) {
            // With no connection a cancel is silently dropped.
            if (out == null) return;
            writeHeader(out, TYPE_CANCEL, transferId);
            out.flush();
        }
    }

    /**
     * Sends the source stream as a series of DATA frames, then a final END frame with the
     * accumulated SHA-256. Returns the hex digest, or null if cancelled.
     */
    public String streamFile(String transferId, InputStream in,
                             LongConsumer onBytesSent,
                             BooleanSupplier cancelRequested) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }

        // Each read becomes one DATA frame, so frame sizes follow what the source returns, up to
        // CHUNK_SIZE.
        byte[] buf = new byte[CHUNK_SIZE];
        long total = 0;
        int read;
        while ((read = in.read(buf)) != -1) {
            // Checked after a read but before hashing or sending it, so the pending chunk is
            // discarded and only a CANCEL goes out, with no END.
            if (cancelRequested.getAsBoolean()) {
                sendCancel(transferId);
                return null;
            }
            digest.update(buf, 0, read);
            // The lock is held per frame, not per file, so other senders' frames can slip between
            // chunks; a connection lost mid-file makes the next frame throw.
            synchronized (writeLock) {
                if (out == null) throw new IOException("Data channel not connected");
                writeHeader(out, TYPE_DATA, transferId);
                out.writeInt(read);
                out.write(buf, 0, read);
                out.flush();
            }
            total += read;
            // Receives the running total, e.g. 262144 after the first full chunk, then 524288.
            onBytesSent.accept(total);
        }

        // An empty source sends no DATA frames, only an END carrying the digest of zero bytes.
        byte[] hash = digest.digest();
        synchronized (writeLock) {
            if (out == null) throw new IOException("Data channel not connected");
            writeHeader(out, TYPE_END, transferId);
            out.writeBoolean(true);
            out.write(hash);
            out.flush();
        }
        return toHex(hash);
    }

    private static void writeHeader(DataOutputStream out, byte type, String transferId)
            throws IOException {
        // transferId must be a UUID string; UUID.fromString rejects anything else with
        // IllegalArgumentException before any byte is written.
        UUID id = UUID.fromString(transferId);
        out.writeByte(type);
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static byte[] readPayload(DataInputStream in, int len) throws IOException {
        if (len < 0) throw new IOException("Invalid frame length: " + len);
        // step caps the temporary buffer and initial capacity at one chunk; a zero length returns
        // an empty array without reading.
        int step = Math.min(len, CHUNK_SIZE);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(step);
        byte[] tmp = new byte[step];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, tmp.length);
            in.readFully(tmp, 0, n);
            bos.write(tmp, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x on a byte prints its unsigned value, so -1 becomes "ff" and a 32-byte hash becomes
        // 64 chars.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public boolean isConnected() {
        // Reads the volatile once so all three checks apply to the same socket.
        Socket s = dataSocket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public void stop() {
        // Cleared first so the accept loop treats the exception from closing its socket as
        // shutdown and prints nothing.
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
        try { if (dataSocket != null) dataSocket.close(); } catch (IOException ignored) {}
        // Interrupts pool threads; a shut-down executor rejects new tasks, so the channel cannot
        // be started again after stop.
        executor.shutdownNow();
    }
}
