/*
 * STAND-IN FOR THE ANDROID PHONE (a device that can't be had here). It is not the phone app:
 * it only speaks the desktop's wire protocol so the desktop can be driven by a person or a test.
 *
 * Over TLS (trusting the desktop's self-signed certificate) it connects to the control port
 * (52233), sends PAIR_REQUEST, answers every PING with PONG, prints every message the desktop
 * sends and sends each line typed on standard input as it is ({"type":..,"payload":{..}}).
 * A line "file PATH" sends that file over the data channel (52234) as META/DATA/END frames; files
 * the desktop sends on the data channel are saved to the current folder, their SHA-256 checked.
 * It answers nothing else by itself.
 *
 *   java stubs/phone/PhoneStandIn.java HOST DEVICE_ID DEVICE_NAME [pairing]
 */
package phone;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class PhoneStandIn implements Closeable {

    public static final int CONTROL_PORT = 52233;
    public static final int DATA_PORT = 52234;

    private final String host;
    private final Path saveDir;
    private final Socket control;
    private final PrintWriter out;
    private final List<String> received = new ArrayList<>();
    private final BlockingQueue<Path> savedFiles = new LinkedBlockingQueue<>();
    private final Consumer<String> printer;
    private volatile boolean answerPings = true;
    private Socket data;
    private DataOutputStream dataOut;

    /** Connects to the desktop's control port; nothing is sent yet. */
    public PhoneStandIn(String host, Path saveDir, Consumer<String> printer) throws Exception {
        this.host = host;
        this.saveDir = saveDir;
        this.printer = printer;
        control = tls().getSocketFactory().createSocket(host, CONTROL_PORT);
        out = new PrintWriter(new java.io.OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8), true);
        Thread reader = new Thread(this::readControl, "phone-control");
        reader.setDaemon(true);
        reader.start();
    }

    private static SSLContext tls() throws Exception {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {trustAll}, null);
        return ctx;
    }

    public static String pairRequest(String deviceId, String deviceName, boolean pairing) {
        return "{\"type\":\"PAIR_REQUEST\",\"payload\":{\"deviceId\":\"" + deviceId + "\",\"deviceName\":\""
            + deviceName + "\",\"isPairing\":" + pairing + "}}";
    }

    private void readControl() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                printer.accept(line);
                if (answerPings && line.contains("\"type\":\"PING\"")) send("{\"type\":\"PONG\",\"payload\":{}}");
                else keep(line);
            }
        } catch (IOException ignored) {
        }
        keep("CLOSED");
    }

    private void keep(String line) {
        synchronized (received) {
            received.add(line);
            received.notifyAll();
        }
    }

    /** Stops answering PING (a phone that went silent). */
    public void setAnswerPings(boolean answer) { answerPings = answer; }

    public void send(String line) { out.println(line); }

    /** Takes the first message the desktop sent (other than PING) holding {@code text}; null after the timeout. */
    public String await(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (received) {
            while (true) {
                for (Iterator<String> it = received.iterator(); it.hasNext(); ) {
                    String line = it.next();
                    if (line.contains(text)) {
                        it.remove();
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    /** True once the desktop has closed the control connection. */
    public boolean isClosedByDesktop(long millis) throws InterruptedException {
        return await("CLOSED", millis) != null;
    }

    // ---- data channel ----

    private synchronized DataOutputStream dataChannel() throws Exception {
        if (dataOut == null) {
            data = tls().getSocketFactory().createSocket(host, DATA_PORT);
            dataOut = new DataOutputStream(data.getOutputStream());
            Thread reader = new Thread(() -> readData(data), "phone-data");
            reader.setDaemon(true);
            reader.start();
        }
        return dataOut;
    }

    /** Opens the data channel without sending anything. */
    public void openDataChannel() throws Exception { dataChannel(); }

    /** Sends a file as META, DATA and END frames; {@code sha} replaces the real SHA-256 when not null. */
    public String sendFile(String name, byte[] content, byte[] sha) throws Exception {
        UUID id = UUID.fromString(sendMeta(name, content.length));
        DataOutputStream o = dataChannel();
        synchronized (this) {
            header(o, 2, id);
            o.writeInt(content.length);
            o.write(content);
            header(o, 3, id);
            o.writeBoolean(true);
            o.write(sha != null ? sha : MessageDigest.getInstance("SHA-256").digest(content));
            o.flush();
        }
        return id.toString();
    }

    /** Announces a file (META) and returns its transfer id; DATA and END are up to the caller. */
    public synchronized String sendMeta(String name, long size) throws Exception {
        UUID id = UUID.randomUUID();
        DataOutputStream o = dataChannel();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        header(o, 1, id);
        o.writeShort(nameBytes.length);
        o.write(nameBytes);
        o.writeLong(size);
        o.flush();
        return id.toString();
    }

    /** Sends a frame header of any type with no payload (e.g. CANCEL is 4). */
    public synchronized void sendFrame(int type, String transferId) throws Exception {
        DataOutputStream o = dataChannel();
        header(o, type, UUID.fromString(transferId));
        o.flush();
    }

    private static void header(DataOutputStream o, int type, UUID id) throws IOException {
        o.writeByte(type);
        o.writeLong(id.getMostSignificantBits());
        o.writeLong(id.getLeastSignificantBits());
    }

    private void readData(Socket s) {
        Map<UUID, String> names = new ConcurrentHashMap<>();
        Map<UUID, ByteArrayOutputStream> bodies = new ConcurrentHashMap<>();
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                int type = in.readUnsignedByte();
                UUID id = new UUID(in.readLong(), in.readLong());
                switch (type) {
                    case 1 -> {
                        byte[] name = new byte[in.readUnsignedShort()];
                        in.readFully(name);
                        in.readLong();
                        names.put(id, new String(name, StandardCharsets.UTF_8));
                        bodies.put(id, new ByteArrayOutputStream());
                    }
                    case 2 -> {
                        byte[] chunk = new byte[in.readInt()];
                        in.readFully(chunk);
                        bodies.get(id).write(chunk);
                    }
                    case 3 -> {
                        byte[] expected = null;
                        if (in.readBoolean()) { expected = new byte[32]; in.readFully(expected); }
                        byte[] body = bodies.remove(id).toByteArray();
                        String name = Path.of(names.remove(id)).getFileName().toString();
                        if (expected != null && !MessageDigest.isEqual(expected, MessageDigest.getInstance("SHA-256").digest(body))) {
                            printer.accept("SHA-256 mismatch, dropped " + name);
                            continue;
                        }
                        Path target = saveDir.resolve(name);
                        Files.write(target, body);
                        printer.accept("Saved " + target);
                        savedFiles.add(target);
                    }
                    case 4 -> { bodies.remove(id); names.remove(id); printer.accept("Cancelled " + id); keep("Cancelled " + id); }
                    default -> throw new IOException("Unknown frame type " + type);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** The next file saved from the desktop, or null after the timeout. */
    public Path awaitSavedFile(long millis) throws InterruptedException {
        return savedFiles.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        try { control.close(); } catch (IOException ignored) {}
        try { if (data != null) data.close(); } catch (IOException ignored) {}
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: PhoneStandIn HOST DEVICE_ID DEVICE_NAME [pairing]");
            System.exit(2);
        }
        PhoneStandIn phone = new PhoneStandIn(args[0], Path.of("."), System.out::println);
        phone.send(pairRequest(args[1], args[2], args.length > 3 && args[3].equals("pairing")));
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.startsWith("file ")) {
                Path f = Path.of(line.substring(5).trim());
                phone.sendFile(f.getFileName().toString(), Files.readAllBytes(f), null);
            } else if (!line.isBlank()) {
                phone.send(line);
            }
        }
        phone.close();
    }
}
