package com.ralsator.mac;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ralsator.mac.config.AppConfig;
import phone.PhoneStandIn;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.FileTransferChannel;
import com.ralsator.mac.network.PlatformDirs;
import com.ralsator.mac.network.UsbBridgeManager;
import com.ralsator.mac.notify.SilentModeController;
import com.ralsator.mac.ui.DashboardView;
import com.ralsator.mac.ui.ThemeManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Window;
import javafx.stage.Stage;

/**
 * The desktop as MainApp.initialize() joins it for a paired phone (connection manager, file
 * channel, USB bridge, silent mode, dashboard on a stage), with the phone stand-in connected on
 * loopback.
 */
public final class Desktop implements AutoCloseable {
    public static final String PHONE_ID = "phone-1";
    /**
     * resetState deletes and recreates this folder, and every connected phone is handed it.
     */
    public static final Path PHONE_FILES = Path.of(System.getProperty("user.home"), "phone-files");
    /** What the recording xdg-open and notify-send (src/test/bin) were asked to do. */
    public static final Path OPENER_LOG = Path.of(System.getenv("OPENER_LOG"));
    public static final Path NOTIFY_LOG = Path.of(System.getenv("NOTIFY_LOG"));

    public final ConnectionManager connection = new ConnectionManager();
    public final FileTransferChannel files = new FileTransferChannel(52233);
    public final UsbBridgeManager usb = new UsbBridgeManager(52233);
    public final SilentModeController silentMode = new SilentModeController(connection);
    public final AppConfig config;
    /**
     * A concurrent list, because waitFor reads it on the FX thread while the connection callbacks
     * add to it.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public DashboardView dashboard;
    public Stage stage;
    public PhoneStandIn phone;

    /** A paired desktop with its dashboard showing and the phone connected. */
    public static Desktop paired(java.util.function.Consumer<AppConfig> settings) throws Exception {
        Desktop d = new Desktop(settings);
        d.showDashboard();
        d.connectPhone(PhoneStandIn.pairRequest(PHONE_ID, "Pixel", false));
        // The listener writes "connected", so this waits for the desktop's side of the pairing,
        // not just for the socket.
        Fx.waitFor("the dashboard to see the phone", () -> d.events.contains("connected"));
        return d;
    }

    public Desktop(java.util.function.Consumer<AppConfig> settings) throws Exception {
        // Starts the toolkit first, so the dashboard and stage can be built later.
        Fx.start();
        // Clears the files before this config is saved, so nothing from an earlier test is loaded
        // back.
        resetState();
        AppConfig cfg = new AppConfig();
        cfg.deviceId = PHONE_ID;
        cfg.deviceName = "Pixel";
        // The tweaks are applied before the save, so what load() returns already includes them.
        if (settings != null) settings.accept(cfg);
        cfg.save();
        // Reloads the config from disk, so the test sees the persisted values rather than the
        // object it just built.
        config = AppConfig.load();
        connection.setPairedDeviceId(config.deviceId);
        // The listener is added before startServer, so no connection event can arrive before it is
        // registered.
        connection.addListener(new ConnectionManager.Listener() {
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onDisconnected() { events.add("disconnected"); }
            @Override public void onUnpairRequested() { events.add("unpair"); }
            @Override public void onPingUpdate(int latencyMs) { events.add("ping " + latencyMs); }
        });
        connection.startServer();
        files.startServer();
    }

    /** Removes what earlier tests left: config, history, received and phone files, the logs. */
    public static void resetState() throws Exception {
        Files.deleteIfExists(OPENER_LOG);
        Files.deleteIfExists(NOTIFY_LOG);
        Fx.deleteTree(AppConfig.configDir());
        Fx.deleteTree(PlatformDirs.receiveDir());
        Fx.deleteTree(PlatformDirs.desktopDir());
        Fx.deleteTree(PHONE_FILES);
        // Recreated empty because the phone is given this folder when it connects.
        Files.createDirectories(PHONE_FILES);
    }

    public void showDashboard() {
        // Fx.run blocks until this finishes on the FX thread, so dashboard and stage are set when
        // showDashboard returns.
        Fx.run(() -> {
            dashboard = new DashboardView(connection, files, config, usb, () -> events.add("new phone"), silentMode);
            stage = new Stage();
            Scene scene = new Scene(dashboard.getRoot(), 1040, 680);
            ThemeManager.install(scene);
            stage.setScene(scene);
            stage.show();
        });
    }

    /** Connects the stand-in (retrying while the server comes up) and sends its first line. */
    public PhoneStandIn connectPhone(String firstLine) throws Exception {
        phone = connect();
        phone.send(firstLine);
        return phone;
    }

    public static PhoneStandIn connect() throws Exception {
        Exception last = null;
        // Gives the server up to 100 tries × 50 ms, about 5 s. Only ConnectException is retried;
        // any other failure is thrown at once.
        for (int i = 0; i < 100; i++) {
            try {
                return new PhoneStandIn("127.0.0.1", PHONE_FILES, line -> {});
            } catch (java.net.ConnectException e) {
                last = e;
                Thread.sleep(50);
            }
        }
        // This line is reached only after 100 failures, so last is never null here.
        throw last;
    }

    /** The phone sends one message. */
    public void phoneSends(String type, String payloadJson) {
        // payloadJson is inserted as is and must be valid JSON. type is not escaped.
        phone.send("{\"type\":\"" + type + "\",\"payload\":" + payloadJson + "}");
    }

    /** The next message of this type the desktop sent to the phone. */
    public org.json.JSONObject desktopSent(String type) throws Exception {
        // The match is on the raw text of a line, with a 10 s limit. A null result means the
        // timeout passed.
        String line = phone.await("\"type\":\"" + type + "\"", 10_000);
        assertNotNull(line, "the desktop sent no " + type);
        return new org.json.JSONObject(line).getJSONObject("payload");
    }

    /** Opens a dashboard panel through its sidebar item. */
    public void open(String navLabel) {
        Fx.run(() -> button(navLabel).fire());
    }

    /** The nodes of this type on the dashboard that pass the test (call on the FX thread). */
    public <T extends Node> List<T> all(Class<T> type, Predicate<T> test) {
        return Fx.all(stage.getScene().getRoot(), type, test);
    }

    public Button button(String text) {
        // Takes the first match in tree order. It throws IndexOutOfBoundsException when no button
        // has this text.
        return all(Button.class, b -> text.equals(b.getText())).get(0);
    }

    /** True once the log holds {@code text}. */
    public static boolean logged(Path log, String text) {
        try {
            // A missing log counts as false, so waitFor keeps polling until the log is written.
            return Files.exists(log) && Files.readString(log).contains(text);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Waits for the upgrade prompt of this feature (the activation window), then closes it. */
    public static void expectUpgradePrompt(String feature) {
        Fx.waitFor("the upgrade prompt for " + feature,
            () -> Fx.find(Label.class, l -> l.getText() != null && l.getText().startsWith(feature + "\n")) != null);
        // Hides the prompt's window, so a later prompt search cannot find this one again.
        Fx.run(() -> Fx.labeled(Label.class, "Activate Full Version").getScene().getWindow().hide());
    }

    @Override
    public void close() {
        if (phone != null) phone.close();
        // Works on a copy, because hiding a window removes it from Window.getWindows() during the
        // loop.
        Fx.run(() -> new java.util.ArrayList<>(Window.getWindows()).forEach(Window::hide));
        connection.stop();
        files.stop();
        usb.stop();
    }
}
