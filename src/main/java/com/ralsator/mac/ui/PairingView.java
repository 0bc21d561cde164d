/*
 * Builds the first-run pairing screen: a pairing code, the discovered IP addresses and a live
 * status line, and it answers the phone's code check. The constructor registers two listeners. The
 * discovery listener rewrites the IP label. The connection listener reports the phone's arrival
 * and checks the code it sends. On a match, it sends a PAIR_RESULT reply, saves a new AppConfig,
 * records the device id on the ConnectionManager and passes the config to onPaired on the FX
 * thread. Network callbacks reach the UI only through Platform.runLater.
 */
package com.ralsator.mac.ui;

import com.ralsator.mac.config.AppConfig;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.DeviceDiscovery;
import com.ralsator.mac.network.Message;

import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * First-run view: shows the host IP + pairing code, waits for a phone connection,
 * and — once the correct code is entered on the phone — persists the pairing to
 * {@link AppConfig} and hands it to the supplied callback.
 */
public class PairingView {

    /**
     * Single layout container; getRoot hands it to the caller, and the constructor fills it in
     * display order.
     */
    private final VBox root = new VBox(18);
    private final Label codeLabel;
    private final Label statusLabel;
    private final Label ipLabel;

    private volatile String pairingCode; // mutable so the "Regenerate" action can replace it; read on the connection thread

    public PairingView(ConnectionManager connectionManager, DeviceDiscovery discovery,
                       String macName, Consumer<AppConfig> onPaired) {
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(48));
        root.getStyleClass().add("root");

        // The same code is put into the field and the label, so what the user reads always matches
        // what onPairConfirm compares against.
        pairingCode = ConnectionManager.generatePairingCode();
        codeLabel = new Label(pairingCode);
        statusLabel = new Label("Waiting for your phone…");
        ipLabel = new Label("IP address: resolving…");

        ImageView phoneIcon = AppIcons.make("/icons/android-device.png", 52);

        Label title = new Label("Link your Android phone");
        title.getStyleClass().add("section-title");

        Label nameLabel = new Label("This Computer: " + macName);
        nameLabel.getStyleClass().add("subtle-text");
        nameLabel.setStyle("-fx-font-weight: bold;");

        ipLabel.getStyleClass().add("subtle-text");

        Label subtitle = new Label(
                "On your phone, pick \"" + macName + "\" from the host list it finds\n" +
                        "(or enter the IP address above manually), then enter the code below.\n" +
                        "Keep both devices on the same Wi-Fi network.");
        subtitle.getStyleClass().add("subtle-text");
        subtitle.setWrapText(true);
        subtitle.setStyle("-fx-text-alignment: center;");

        codeLabel.getStyleClass().add("pairing-code-label");

        Button refreshBtn = new Button("Regenerate Code");
        refreshBtn.getStyleClass().add("button-secondary");
        // Runs on the FX thread. The new value goes into the volatile field, so a confirm that
        // arrives afterwards on the connection thread is checked against the new code and not the
        // old one.
        refreshBtn.setOnAction(e -> {
            pairingCode = ConnectionManager.generatePairingCode();
            codeLabel.setText(pairingCode);
            statusLabel.setText("Code regenerated — waiting for your phone…");
            // Clear any half-confirmed state from the old code.
            connectionManager.resetPairingState();
        });

        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setMaxSize(28, 28);
        statusLabel.getStyleClass().add("subtle-text");

        root.getChildren().addAll(phoneIcon, title, nameLabel, ipLabel, subtitle, codeLabel,
                refreshBtn, spinner, statusLabel);

        // With no discovery service, the IP label keeps its "resolving…" text for the life of the
        // view.
        if (discovery != null) {
            discovery.addListener(addresses ->
                    Platform.runLater(() -> ipLabel.setText("IP address: " + formatAddresses(addresses))));
        }

        connectionManager.addListener(new ConnectionManager.Listener() {
            @Override
            public void onPairRequest(String deviceName, Socket socket) {
                // Only updates the status text; the code check happens later in onPairConfirm.
                Platform.runLater(() -> statusLabel.setText(deviceName + " connected — waiting for the code…"));
            }

            @Override
            public void onPairConfirm(String code, String deviceId, String deviceName) {
                // Comparing from the known non-null pairingCode side means a null code from the
                // phone counts as a mismatch instead of throwing.
                boolean success = pairingCode.equals(code);
                JSONObject result = new JSONObject();
                result.put("success", success);
                result.put("deviceId", deviceId);
                if (!success) result.put("reason", "CODE_MISMATCH");
                // The phone is told the outcome before anything is persisted, and the deviceId is
                // echoed back in both the success and failure replies.
                connectionManager.send(new Message("PAIR_RESULT", result));

                if (success) {
                    // Persist pairing and hand it to the caller.
                    AppConfig cfg = new AppConfig();
                    cfg.deviceId = deviceId;
                    cfg.deviceName = deviceName;
                    try {
                        // If saving throws, the stack trace is printed and pairing still goes
                        // ahead for this session with the in-memory config.
                        cfg.save();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    connectionManager.setPairedDeviceId(deviceId);

                    // onPaired receives the same cfg instance that was saved, and it runs on the
                    // FX thread after the status text changes.
                    Platform.runLater(() -> {
                        statusLabel.setText("Paired with " + deviceName + "!");
                        onPaired.accept(cfg);
                    });
                } else {
                    // A wrong code leaves the current code in place, so the phone can retry with
                    // the same code.
                    Platform.runLater(() -> statusLabel.setText("Wrong code from " + deviceName + " — waiting for another attempt…"));
                }
            }
        });
    }

    private static String formatAddresses(List<InetAddress> addresses) {
        // Both null and empty lists show the hint text. Otherwise each address is turned into its
        // numeric host string, and two addresses appear as both strings joined by a spaced bullet.
        if (addresses == null || addresses.isEmpty()) return "unavailable — check your network connection";
        return addresses.stream().map(InetAddress::getHostAddress).collect(Collectors.joining("  •  "));
    }

    public VBox getRoot() {
        return root;
    }
}
