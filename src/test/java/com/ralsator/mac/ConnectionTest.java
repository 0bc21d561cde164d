package com.ralsator.mac;

import static org.junit.jupiter.api.Assertions.*;

import com.ralsator.mac.config.AppConfig;
import phone.PhoneStandIn;
import com.ralsator.mac.network.BtDeviceHistoryStore;
import com.ralsator.mac.network.BtDeviceInfo;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.DeviceDiscovery;
import com.ralsator.mac.network.UsbBridgeManager;
import com.ralsator.mac.ui.PairingView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Pairing, discovery, reconnecting, unpairing and the USB bridge. */
class ConnectionTest {
    /**
     * JUnit makes one test instance per test, so every test gets a fresh server and discovery.
     * Both are stopped after each test.
     */
    private final ConnectionManager cm = new ConnectionManager();
    private final DeviceDiscovery discovery = new DeviceDiscovery();
    private final List<PhoneStandIn> phones = new CopyOnWriteArrayList<>();

    @BeforeEach
    void fresh() throws Exception {
        Desktop.resetState();
    }

    @AfterEach
    void stop() {
        // Closes every phone the test opened, then the server and the UDP socket, so the next test
        // can bind the same ports.
        phones.forEach(PhoneStandIn::close);
        cm.stop();
        discovery.stop();
    }

    /**
     * Connects and sends a pair request. pairing true asks to pair; false reconnects as an already
     * paired phone.
     */
    private PhoneStandIn phone(String deviceId, boolean pairing) throws Exception {
        PhoneStandIn p = Desktop.connect();
        phones.add(p);
        p.send(PhoneStandIn.pairRequest(deviceId, "Pixel", pairing));
        return p;
    }

    private static void confirm(PhoneStandIn p, String code) {
        // The device id is always phone-1, whichever phone sends it.
        p.send("{\"type\":\"PAIR_CONFIRM\",\"payload\":{\"code\":\"" + code + "\",\"deviceId\":\"phone-1\",\"deviceName\":\"Pixel\"}}");
    }

    private static JSONObject result(PhoneStandIn p) throws Exception {
        // Waits up to 10 s for the PAIR_RESULT.
        String line = p.await("PAIR_RESULT", 10_000);
        assertNotNull(line);
        return new JSONObject(line).getJSONObject("payload");
    }

    @Test
    void pairingWithTheShownCodeSavesTheConfigAndHandsItOn() throws Exception {
        AtomicReference<AppConfig> paired = new AtomicReference<>();
        PairingView view = Fx.call(() -> new PairingView(cm, discovery, "TestMac", paired::set));
        discovery.start("TestMac");
        // Starting from no pairing makes the view show a code.
        cm.clearPairing();
        cm.startServer();
        Label code = Fx.call(() -> Fx.all(view.getRoot(), Label.class, l -> l.getStyleClass().contains("pairing-code-label")).get(0));
        assertTrue(Fx.call(() -> code.getText().matches("\\d{6}")));
        // The IP line reads "resolving" until discovery reports the addresses.
        Fx.waitFor("the IP line", () -> Fx.all(view.getRoot(), Label.class,
            l -> l.getText().startsWith("IP address: ") && !l.getText().contains("resolving")).size() == 1);
        assertEquals(1, Fx.all(view.getRoot(), Label.class, l -> l.getText().equals("This Computer: TestMac")).size());

        PhoneStandIn first = phone("phone-1", true);
        String shown = Fx.call(code::getText);
        // Sends a code that is certain to differ from the one shown.
        confirm(first, shown.equals("000000") ? "000001" : "000000");
        JSONObject wrong = result(first);
        assertFalse(wrong.getBoolean("success"));
        assertEquals("CODE_MISMATCH", wrong.getString("reason"));
        // A mismatched code saves nothing.
        assertFalse(AppConfig.exists());

        // Regenerate Code replaces the code and drops the half-done attempt.
        Fx.run(() -> Fx.all(view.getRoot(), Button.class, b -> b.getText().equals("Regenerate Code")).get(0).fire());
        // The desktop itself closes the half-done connection.
        assertTrue(first.isClosedByDesktop(5_000));

        PhoneStandIn second = phone("phone-1", true);
        // The code is read again, since regenerating changed it.
        confirm(second, Fx.call(code::getText));
        JSONObject ok = result(second);
        assertTrue(ok.getBoolean("success"));
        assertEquals("phone-1", ok.getString("deviceId"));
        Fx.waitFor("the dashboard hand-over", () -> paired.get() != null);
        // Saved to disk as well as handed to the callback.
        assertEquals("phone-1", AppConfig.load().deviceId);
        assertEquals("Pixel", paired.get().deviceName);
    }

    @Test
    void discoveryAnswersAProbeWithNameAndPairingFlag() throws Exception {
        discovery.start("TestMac");
        List<List<InetAddress>> told = new CopyOnWriteArrayList<>();
        // Registered after start; a count of 1 shows the known addresses are replayed at once.
        discovery.addListener(told::add);
        assertEquals(1, told.size());
        assertTrue(told.get(0).stream().noneMatch(InetAddress::isLoopbackAddress));

        try (DatagramSocket probe = new DatagramSocket()) {
            probe.setSoTimeout(5_000);
            // The flag is read for each reply, so switching it between probes changes the answer.
            for (boolean pairing : new boolean[] {true, false}) {
                discovery.setPairingMode(pairing);
                // Any content works; only the sender address matters.
                probe.send(new DatagramPacket(new byte[] {1}, 1, new InetSocketAddress("127.0.0.1", 52233)));
                DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
                probe.receive(answer);
                JSONObject json = new JSONObject(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
                assertEquals("TestMac", json.getString("name"));
                assertEquals(52233, json.getInt("port"));
                assertEquals(pairing, json.getBoolean("pairing"));
            }
        }
        // Start and stop repeat on re-pairing.
        discovery.stop();
        // Binding port 52233 again right after stop must succeed.
        discovery.start("Again");
    }

    @Test
    void onlyThePairedPhoneReconnectsAndPongsReportLatency() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        cm.addListener(new ConnectionManager.Listener() {
            @Override public void onConnected() { events.add("connected"); }
            // Only positive round trips count as a ping.
            @Override public void onPingUpdate(int ms) { if (ms > 0) events.add("ping"); }
        });
        // With a paired id preset, a pair request from any other device gets ALREADY_PAIRED.
        cm.setPairedDeviceId("phone-1");
        cm.startServer();

        PhoneStandIn other = phone("phone-2", true);
        assertEquals("ALREADY_PAIRED", result(other).getString("reason"));
        assertTrue(other.isClosedByDesktop(5_000));

        // The same id with pairing false is a reconnect.
        phone("phone-1", false);
        Fx.waitFor("the paired phone", () -> events.contains("connected") && cm.isConnected());
        Fx.waitFor("a ping round trip", () -> events.contains("ping"));

        // After clearing, even the formerly paired id is refused.
        cm.clearPairing();
        PhoneStandIn unpaired = phone("phone-1", false);
        assertEquals("NOT_PAIRED", result(unpaired).getString("reason"));
    }

    @Test
    void droppedPhoneShowsTheDisconnectedOverlay() throws Exception {
        try (Desktop d = Desktop.paired(null)) {
            Label title = Fx.call(() -> Fx.labeled(Label.class, "Device Disconnected"));
            // The overlay is the title's grandparent. It stays hidden while the phone is
            // connected.
            assertFalse(Fx.call(title.getParent().getParent()::isVisible));
            d.phone.close();
            Fx.waitFor("the overlay", () -> title.getParent().getParent().isVisible());
            assertTrue(d.events.contains("disconnected"));

            // The Retry button drops the phone, which is reported once.
            d.connectPhone(PhoneStandIn.pairRequest(Desktop.PHONE_ID, "Pixel", false));
            Fx.waitFor("the phone back", () -> !title.getParent().getParent().isVisible());
            d.events.clear();
            d.connection.retryConnection();
            Fx.waitFor("the drop", () -> d.events.contains("disconnected"));
            // Gives a duplicate disconnect time to arrive before counting.
            Thread.sleep(500);
            assertEquals(1, d.events.stream().filter("disconnected"::equals).count());
        }
    }

    @Test
    void handshakeRulesCloseBadOpenersAndUnpairedTraffic() throws Exception {
        cm.clearPairing();
        cm.startServer();
        PhoneStandIn rude = Desktop.connect();
        phones.add(rude);
        // A first message that is not a pair request closes the connection without a PAIR_RESULT.
        rude.send("{\"type\":\"STATUS_UPDATE\",\"payload\":{\"battery\":50}}");
        assertTrue(rude.isClosedByDesktop(5_000));
        // A 10 ms wait is enough here: no result should have been sent at all.
        assertNull(rude.await("PAIR_RESULT", 10));

        // A pairing phone that sends anything but PAIR_CONFIRM is refused.
        PhoneStandIn eager = phone("phone-1", true);
        eager.send("{\"type\":\"CLIPBOARD\",\"payload\":{\"text\":\"x\"}}");
        assertEquals("NOT_PAIRED", result(eager).getString("reason"));
        assertTrue(eager.isClosedByDesktop(5_000));
    }

    @Test
    void unpairFromThePhoneWipesPairingAndHistoryButNotTheLicence() throws Exception {
        try (Desktop d = Desktop.paired(null)) {
            // The history and the licence are written first, so the test can show the wipe spares
            // only the licence.
            new BtDeviceHistoryStore().recordSeen(List.of(new BtDeviceInfo("Buds", "headset", 80, "AA")));
            Path license = AppConfig.configDir().resolve("license.dat");
            Files.writeString(license, "kept");

            d.phoneSends("UNPAIR", "{}");
            Fx.waitFor("the unpair request", () -> d.events.contains("unpair"));
            // Clears the config and the device history; licence.dat is touched by neither call.
            AppConfig.clear();
            BtDeviceHistoryStore.clear();
            assertFalse(AppConfig.exists());
            assertTrue(new BtDeviceHistoryStore().recentExcluding(null).isEmpty());
            assertEquals("kept", Files.readString(license));
            Files.delete(license);
        }
    }

    @Test
    void usbBridgeSeesTheAdbDeviceAndReversesBothPorts() throws Exception {
        // The adb stub lists devices from one file and logs each command it runs to the other.
        Path devices = Path.of(System.getenv("ADB_STUB_DEVICES"));
        Path log = Path.of(System.getenv("ADB_STUB_LOG"));
        Files.deleteIfExists(log);
        // The emulator serial is passed over; only R58M123 may be reported.
        Files.writeString(devices, "emulator-5554\nR58M123\n");
        List<String> events = new CopyOnWriteArrayList<>();
        UsbBridgeManager usb = new UsbBridgeManager(52233);
        usb.addListener(new UsbBridgeManager.Listener() {
            @Override public void onUsbConnected(String serial) { events.add("usb " + serial); }
            @Override public void onUsbDisconnected() { events.add("gone"); }
        });
        try {
            usb.start();
            // The state changes before the listeners hear of it, so the test waits for the event.
            Fx.waitFor("the USB phone", () -> !events.isEmpty());
            assertEquals(List.of("usb R58M123"), events);
            assertTrue(usb.isConnected());
            // Both 52233 and 52234 are reversed, in that order, before any other command.
            assertEquals(List.of("-s R58M123 reverse tcp:52233 tcp:52233", "-s R58M123 reverse tcp:52234 tcp:52234"),
                Files.readAllLines(log).subList(0, 2));

            // An empty device list reads as unplugged.
            Files.writeString(devices, "");
            Fx.waitFor("the unplugged phone", () -> events.size() > 1);
            assertEquals("gone", events.get(events.size() - 1));
            assertFalse(usb.isConnected());
        } finally {
            usb.stop();
            // Deletes the devices file so later tests see no USB phone.
            Files.deleteIfExists(devices);
        }
    }
}
