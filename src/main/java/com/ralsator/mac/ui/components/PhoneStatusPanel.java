/*
 * Builds a JavaFX sidebar whose nodes are all created once in the constructor and then kept
 * current by listeners on the ConnectionManager and, when one is given, the UsbBridgeManager. Each
 * callback queues its UI changes with Platform.runLater, so they run on the JavaFX application
 * thread whichever thread invokes it. Bluetooth updates go first into a per-panel
 * BtDeviceHistoryStore and then into two sections: live devices built by buildDeviceRow, and past
 * devices built by renderHistory and buildHistoryRow, both shown only while the SecurityEnforcer
 * gate allows. Row buttons call back into the ConnectionManager by device address, while the
 * footer buttons hand off to Runnables supplied by the caller.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.config.AppConfig;
import com.ralsator.mac.config.SecurityEnforcer;
import com.ralsator.mac.network.BtDeviceHistoryStore;
import com.ralsator.mac.network.BtDeviceInfo;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.UsbBridgeManager;
import com.ralsator.mac.ui.AppIcons;
import com.ralsator.mac.ui.Icons;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;

/**
 * Left sidebar showing phone name, connection and USB status, battery level + charging state,
 * Bluetooth devices, clipboard last-received and navigation actions.
 */
public class PhoneStatusPanel extends VBox {

    /**
     * Shows placeholder text until the first onStatusUpdate arrives; buildDeviceRow declares a
     * local label with the same name that is unrelated to this field.
     */
    private final Label   batteryLabel   = new Label("--%");
    private final Label   chargingLabel  = new Label("Waiting for phone…");
    /**
     * Final but assigned in the constructor, because its initial text depends on the AppConfig
     * passed in.
     */
    private final Label   phoneNameLabel;
    /**
     * Progress runs from 0.0 to 1.0 and is derived from the battery percentage in onStatusUpdate.
     */
    private final ProgressBar batteryBar = new ProgressBar(0.0);
    /**
     * Its style class is replaced wholesale on connect and disconnect, so exactly one status-dot
     * class is on it at a time.
     */
    private final Circle  statusDot      = new Circle(5);
    private final Label   connectionLabel = new Label("Connecting…");
    private final Label   usbLabel = new Label("USB: not detected");
    /**
     * Each section holds a title plus a list; the list is cleared and refilled on every update,
     * and the section is hidden when the list would be empty.
     */
    private final VBox    bluetoothSection = new VBox(8);
    private final VBox    bluetoothList    = new VBox(8);
    private final VBox    bluetoothHistorySection = new VBox(8);
    private final VBox    bluetoothHistoryList    = new VBox(8);
    private final ConnectionManager connectionManager;
    /**
     * Owned by this panel and fed on every Bluetooth update, so it can list devices that are no
     * longer connected.
     */
    private final BtDeviceHistoryStore btDeviceHistory = new BtDeviceHistoryStore();

    /**
     * connectionManager is used without a null check and must not be null; usbBridge may be null,
     * which leaves the USB label at its initial text, and a null callback Runnable makes its
     * button do nothing.
     */
    public PhoneStatusPanel(ConnectionManager connectionManager, AppConfig config, UsbBridgeManager usbBridge,
                            ClipboardPanel clipboardPanel, Runnable onAboutApp, Runnable onExit,
                            Runnable onConnectNewPhone) {
        this.connectionManager = connectionManager;
        setSpacing(16);
        setPadding(new Insets(28, 20, 24, 20));
        setPrefWidth(272);
        setAlignment(Pos.TOP_CENTER);
        getStyleClass().add("sidebar");

        // ── Profile ─────────────────────────────────────────────────────────
        phoneNameLabel = new Label(config.deviceName != null ? config.deviceName : "Android Phone");
        // The label starts with the configured device name, or "Android Phone" when none is set;
        // onStatusUpdate may replace it later.
        phoneNameLabel.getStyleClass().add("phone-name");
        phoneNameLabel.setWrapText(true);
        phoneNameLabel.setAlignment(Pos.CENTER);
        phoneNameLabel.setStyle("-fx-text-alignment: center;");
        // Custom phone image centered above the name
        phoneNameLabel.setGraphic(AppIcons.make("/icons/android-device.png", 62));
        phoneNameLabel.setContentDisplay(ContentDisplay.TOP);
        phoneNameLabel.setGraphicTextGap(10);

        // ── Connection status ────────────────────────────────────────────────
        HBox statusRow = new HBox(6, statusDot, connectionLabel);
        statusRow.setAlignment(Pos.CENTER);
        statusRow.getStyleClass().add("connection-pill");
        // Starts as disconnected; the connection listener swaps this class once the connection
        // state is reported.
        statusDot.getStyleClass().add("status-dot-disconnected");
        connectionLabel.getStyleClass().add("subtle-text");
        usbLabel.getStyleClass().add("subtle-text");

        // ── Battery ──────────────────────────────────────────────────────────
        batteryBar.setPrefWidth(180);
        batteryBar.getStyleClass().add("battery-bar");
        batteryLabel.getStyleClass().add("battery-text");
        chargingLabel.getStyleClass().add("subtle-text");

        VBox batteryBlock = new VBox(6, batteryLabel, chargingLabel, batteryBar);
        // Groups percentage, charging text and bar so they stay centred together under the status
        // rows.
        batteryBlock.setAlignment(Pos.CENTER);

        Label bluetoothTitle = new Label("Connected Devices");
        bluetoothTitle.getStyleClass().add("section-title-sm");
        bluetoothTitle.setGraphic(AppIcons.make("/icons/blutooth.png", 24));
        bluetoothTitle.setGraphicTextGap(6);
        bluetoothList.setAlignment(Pos.CENTER_LEFT);
        bluetoothSection.getChildren().addAll(bluetoothTitle, bluetoothList);
        bluetoothSection.setAlignment(Pos.TOP_LEFT);
        bluetoothSection.setMaxWidth(200);
        // Keep hidden until data exists; also remove from layout.
        bluetoothSection.setVisible(false);
        // With managed false the VBox neither lays out the section nor adds its spacing, so a
        // hidden section leaves no gap.
        bluetoothSection.setManaged(false);

        // Recently-connected devices.
        Label historyTitle = new Label("Previously Connected");
        historyTitle.getStyleClass().add("section-title-sm");
        bluetoothHistoryList.setAlignment(Pos.CENTER_LEFT);
        bluetoothHistorySection.getChildren().addAll(historyTitle, bluetoothHistoryList);
        bluetoothHistorySection.setAlignment(Pos.TOP_LEFT);
        bluetoothHistorySection.setMaxWidth(200);
        bluetoothHistorySection.setVisible(false);
        bluetoothHistorySection.setManaged(false);
        // Called once here with null as the connected list, so the history section is shown or
        // stays hidden according to what the store returns before any device update arrives.
        renderHistory(null);

        // ── Clipboard last received ──────────────────────────────────────────
        clipboardPanel.getStyleClass().remove("card");
        // Width 232 is the 272 preferred sidebar width minus the 20-pixel left and right padding,
        // so the embedded clipboard panel fits inside the sidebar.
        clipboardPanel.setMaxWidth(232);
        clipboardPanel.setPadding(new Insets(0));

        // ── Navigation actions ────────────────────────────────────────────────
        Region spacer = new Region();
        // The spacer takes all spare vertical space, which pushes the navigation footer to the
        // bottom of the sidebar.
        VBox.setVgrow(spacer, Priority.ALWAYS);

        Button connectNewPhoneButton = buildNavButton(
                "Connect to New Phone",
                "M17.65 6.35C16.2 4.9 14.21 4 12 4C7.58 4 4.01 7.58 4.01 12C4.01 16.42 7.58 20 12 20C15.73 20 18.84 17.45 19.73 14H17.65C16.83 16.33 14.61 18 12 18C8.69 18 6 15.31 6 12C6 8.69 8.69 6 12 6C13.66 6 15.14 6.69 16.22 7.78L13 11H20V4L17.65 6.35Z",
                false);

        connectNewPhoneButton.setOnAction(e -> {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Pair New Phone");
            confirm.setHeaderText("Unpair current device?");
            confirm.setContentText("Pairing a new phone will unpair your current device and permanently delete all downloaded data (gallery images, videos) from this PC. Are you sure you want to proceed?");

            ButtonType unpairBtn = new ButtonType("Unpair & Delete Data", ButtonBar.ButtonData.OK_DONE);
            ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            confirm.getButtonTypes().setAll(unpairBtn, cancelBtn);

            // showAndWait blocks until the dialog closes; comparing against the unpairBtn instance
            // works because that same object was placed in the dialog's button types.
            Optional<ButtonType> result = confirm.showAndWait();
            // Cancel or closing the dialog yields an empty result or cancelBtn, so the callback
            // runs only on an explicit unpair choice.
            if (result.isPresent() && result.get() == unpairBtn && onConnectNewPhone != null) {
                onConnectNewPhone.run();
            }
        });

        Button aboutButton = buildNavButton(
                "About App",
                "M12 2C6.48 2 2 6.48 2 12C2 17.52 6.48 22 12 22C17.52 22 22 17.52 22 12C22 6.48 17.52 2 12 2ZM13 17H11V11H13V17ZM13 9H11V7H13V9Z",
                false);
        aboutButton.setOnAction(e -> {
            if (onAboutApp != null) onAboutApp.run();
        });

        // Passing true adds the danger style class, setting Exit apart from the other two footer
        // buttons.
        Button exitButton = buildNavButton(
                "Exit",
                "M13 3H11V13H13V3ZM17.83 5.17L16.41 6.59C18.05 7.95 19 9.95 19 12C19 15.87 15.87 19 12 19C8.13 19 5 15.87 5 12C5 9.95 5.95 7.95 7.58 6.58L6.17 5.17C4.21 6.92 3 9.39 3 12C3 16.97 7.03 21 12 21C16.97 21 21 16.97 21 12C21 9.39 19.79 6.92 17.83 5.17Z",
                true);
        exitButton.setOnAction(e -> {
            if (onExit != null) onExit.run();
        });

        VBox navFooter = new VBox(4, connectNewPhoneButton, aboutButton, exitButton);
        navFooter.getStyleClass().add("sidebar-footer");
        // A max width of Double.MAX_VALUE, set here and on each button, lets the footer and its
        // buttons stretch across the sidebar's width.
        navFooter.setMaxWidth(Double.MAX_VALUE);

        // ── Assemble ─────────────────────────────────────────────────────────
        getChildren().addAll(
                phoneNameLabel, statusRow, usbLabel,
                batteryBlock,
                bluetoothSection,
                bluetoothHistorySection,
                clipboardPanel,
                spacer,
                navFooter
        );

        // Each USB event only rewrites the single usbLabel text, so the most recently delivered
        // event decides what is shown.
        if (usbBridge != null) {
            usbBridge.addListener(new UsbBridgeManager.Listener() {
                @Override
                public void onUsbConnected(String serial) {
                    Platform.runLater(() -> usbLabel.setText("USB: available (fallback ready)"));
                }

                @Override
                public void onUsbDisconnected() {
                    Platform.runLater(() -> usbLabel.setText("USB: not detected"));
                }

                @Override
                public void onAdbUnavailable() {
                    Platform.runLater(() -> usbLabel.setText("USB: install 'adb' to enable"));
                }

                @Override
                public void onUsbUnauthorized() {
                    Platform.runLater(() -> usbLabel.setText("USB: tap 'Allow USB debugging' on phone"));
                }
            });
        }

        // ── Wire listener ─────────────────────────────────────────────────────
        connectionManager.addListener(new ConnectionManager.Listener() {
            // This listener overrides only the callbacks the panel needs to render connection,
            // battery and device updates.
            @Override public void onConnected() {
                Platform.runLater(() -> {
                    // setAll replaces every style class on the dot, removing the initial
                    // disconnected class instead of adding a second one.
                    statusDot.getStyleClass().setAll("status-dot-connected");
                    connectionLabel.setText("Connected");
                });
            }

            @Override public void onDisconnected() {
                Platform.runLater(() -> {
                    statusDot.getStyleClass().setAll("status-dot-disconnected");
                    connectionLabel.setText("Disconnected — reconnecting…");
                });
            }

            @Override public void onStatusUpdate(int battery, boolean charging,
                                                  String deviceName, boolean dnd) {
                Platform.runLater(() -> {
                    batteryLabel.setText(battery + "%");
                    // Percent maps to progress by dividing by 100, e.g. 45 becomes 0.45.
                    batteryBar.setProgress(battery / 100.0);
                    chargingLabel.setText(charging ? "⚡ Charging" : "On battery");
                    // Old state classes are removed first so they don't pile up; charging takes
                    // precedence, e.g. 15 while charging gets only battery-charging, and 15 on
                    // battery gets battery-low.
                    batteryBar.getStyleClass().removeAll("battery-low", "battery-charging");
                    if (charging) batteryBar.getStyleClass().add("battery-charging");
                    else if (battery <= 20) batteryBar.getStyleClass().add("battery-low");

                    // A null or blank name keeps whatever the label already shows instead of
                    // clearing it.
                    if (deviceName != null && !deviceName.isBlank()) {
                        phoneNameLabel.setText(deviceName);
                    }
                });
            }

            @Override public void onBluetoothDevices(List<BtDeviceInfo> devices) {
                // Always feed history on arrival, even if the section is hidden.
                btDeviceHistory.recordSeen(devices);
                // recordSeen runs on the calling thread before this is queued, so renderHistory
                // below already sees the devices just recorded.
                Platform.runLater(() -> {
                    bluetoothList.getChildren().clear();
                    // Show devices and history only while the device-management feature is permitted.
                    boolean permitted = SecurityEnforcer.checkGate(16);
                    // Null, empty or not permitted all hide the live section; the list was cleared
                    // above, so no stale rows remain.
                    boolean hasDevices = permitted && devices != null && !devices.isEmpty();
                    bluetoothSection.setVisible(hasDevices);
                    bluetoothSection.setManaged(hasDevices);
                    if (hasDevices) {
                        for (BtDeviceInfo device : devices) {
                            bluetoothList.getChildren().add(buildDeviceRow(device));
                        }
                    }
                    // History is rendered with the live list excluded; when not permitted the
                    // section is hidden but the store keeps what was recorded.
                    if (permitted) {
                        renderHistory(devices);
                    } else {
                        bluetoothHistorySection.setVisible(false);
                        bluetoothHistorySection.setManaged(false);
                    }
                });
            }
        });
    }

    /**
     * Icon size is 19 and the danger flag only adds a style class; callers attach their own
     * action.
     */
    private Button buildNavButton(String text, String iconPath, boolean danger) {
        SVGPath icon = Icons.make(iconPath, 19);
        icon.getStyleClass().add("icon-fill");

        Button button = new Button(text);
        button.setGraphic(icon);
        button.getStyleClass().add("sidebar-nav-button");
        if (danger) {
            button.getStyleClass().add("sidebar-nav-button-danger");
        }
        button.setMaxWidth(Double.MAX_VALUE);
        return button;
    }

    /**
     * Builds one live-device row: icon, name with battery below, a spacer, and a disconnect button
     * when the device has an address.
     */
    private HBox buildDeviceRow(BtDeviceInfo device) {
        ImageView icon = deviceIcon(device.type);

        Label nameLabel = new Label(device.name);
        nameLabel.getStyleClass().add("bt-device-name");
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(96);

        // A negative battery value shows a dash; only values from 0 to 20 get the low-battery
        // class, e.g. 12 is flagged and -1 is not.
        Label batteryLabel = new Label(device.battery >= 0 ? device.battery + "%" : "—");
        batteryLabel.getStyleClass().add("bt-device-battery");
        if (device.battery >= 0 && device.battery <= 20) {
            batteryLabel.getStyleClass().add("bt-device-battery-low");
        }

        VBox textBox = new VBox(1, nameLabel, batteryLabel);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox row = new HBox(10, icon, textBox, spacer);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("bt-device-row");
        // Without a non-blank address there is nothing to pass to disconnectBluetoothDevice, so no
        // button is added.
        if (device.address != null && !device.address.isBlank()) {
            SVGPath disconnectIcon = Icons.make(
                    "M12 2C6.48 2 2 6.48 2 12C2 17.52 6.48 22 12 22C17.52 22 22 17.52 22 12C22 6.48 17.52 2 12 2ZM17 15.59L15.59 17L12 13.41L8.41 17L7 15.59L10.59 12L7 8.41L8.41 7L12 10.59L15.59 7L17 8.41L13.41 12L17 15.59Z",
                    19);
            disconnectIcon.getStyleClass().add("icon-fill");
            Button disconnectButton = new Button();
            disconnectButton.setGraphic(disconnectIcon);
            disconnectButton.getStyleClass().add("dismiss-button");
            disconnectButton.setTooltip(new Tooltip("Disconnect " + device.name));
            disconnectButton.setOnAction(e -> connectionManager.disconnectBluetoothDevice(device.address));
            row.getChildren().add(disconnectButton);
        }
        return row;
    }

    /**
     * Re-render the "Previously Connected" list, filtering out anything currently
     * shown in the live "Connected Devices" section so the same device isn't
     * displayed twice.
     */
    private void renderHistory(List<BtDeviceInfo> currentlyConnected) {
        // The store applies the exclusion; the list is cleared and the section's visibility reset
        // on each call, so repeated calls don't duplicate rows.
        List<BtDeviceHistoryStore.Entry> recent = btDeviceHistory.recentExcluding(currentlyConnected);
        bluetoothHistoryList.getChildren().clear();
        boolean hasHistory = !recent.isEmpty();
        bluetoothHistorySection.setVisible(hasHistory);
        bluetoothHistorySection.setManaged(hasHistory);
        for (BtDeviceHistoryStore.Entry entry : recent) {
            bluetoothHistoryList.getChildren().add(buildHistoryRow(entry));
        }
    }

    /**
     * Unlike live rows, history rows always get a reconnect button, which passes entry.address
     * unchecked to the ConnectionManager.
     */
    private HBox buildHistoryRow(BtDeviceHistoryStore.Entry entry) {
        ImageView icon = deviceIcon(entry.type);

        Label nameLabel = new Label(entry.name);
        nameLabel.getStyleClass().add("bt-device-name");
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(96);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        SVGPath reconnectIcon = Icons.make(
                "M17.65 6.35C16.2 4.9 14.21 4 12 4C7.58 4 4.01 7.58 4.01 12C4.01 16.42 7.58 20 12 20C15.73 20 18.84 17.45 19.73 14H17.65C16.83 16.33 14.61 18 12 18C8.69 18 6 15.31 6 12C6 8.69 8.69 6 12 6C13.66 6 15.14 6.69 16.22 7.78L13 11H20V4L17.65 6.35Z",
                17);
        reconnectIcon.getStyleClass().add("icon-fill");
        Button reconnectButton = new Button("Reconnect");
        reconnectButton.setGraphic(reconnectIcon);
        reconnectButton.getStyleClass().add("bt-reconnect-button");
        reconnectButton.setOnAction(e ->
                connectionManager.reconnectBluetoothDevice(entry.address));

        HBox row = new HBox(10, icon, nameLabel, spacer, reconnectButton);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("bt-device-row");
        return row;
    }

    /**
     * Only the exact type "watch" gets the smartwatch icon; any other value, including null, gets
     * earbuds, and equals is called on the literal so null can't throw.
     */
    private ImageView deviceIcon(String type) {
        return AppIcons.make(
                "watch".equals(type) ? "/icons/smartwatch.png" : "/icons/earbuds.png",
                22);
    }
}
