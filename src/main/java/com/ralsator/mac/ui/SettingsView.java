/*
 * Builds the settings screen as a StackPane that holds one scrollable column of cards: a header
 * with the license status, the paired-device card, the cross-device link switch, two notification
 * switches, and a data-deletion action. Every toggle follows the same path: its listener writes
 * the matching AppConfig field, pushes the value to NotificationCenter, and calls config.save().
 * The auto-open switch also sends a CONFIG_UPDATE message over the ConnectionManager. A
 * ConnectionManager listener keeps the device status and name current after the view is built. The
 * pairing button and the Clear Data button both remove the receive and cache directories through
 * deleteDirectory.
 */
package com.ralsator.mac.ui;

import com.ralsator.mac.config.AppConfig;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.MediaAudioClient;

import java.io.IOException;

import javafx.animation.Interpolator;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

/**
 * Settings view to manage device pairing, alert configurations,
 * and clean-up of downloaded data.
 */
public class SettingsView extends StackPane {

    // Animated on/off toggle switch
    public static class ToggleSwitch extends StackPane {
        /**
         * Single source of truth for the on/off state. Clicks, row clicks and the settings
         * listeners all go through this property, so updateVisuals sees every change.
         */
        private final BooleanProperty selected = new SimpleBooleanProperty(false);
        /**
         * 46 by 26 track, which fixes the whole control's size. The constructor pins min and max
         * size to the same values.
         */
        private final Rectangle track = new Rectangle(46, 26);
        /**
         * Thumb radius 9.5 gives a 19-pixel knob that fits inside the 26-pixel track height with
         * 3.5 pixels to spare above and below.
         */
        private final Circle thumb = new Circle(9.5);
        /**
         * A single reused 140 ms transition drives the thumb. Each change stops it and replays it,
         * so a new click retargets the slide instead of running a second animation beside it.
         */
        private final javafx.animation.TranslateTransition transition = new javafx.animation.TranslateTransition(Duration.millis(140), thumb);

        /**
         * The initial state is applied before the selection listener is attached, so the first
         * render snaps into place without animating.
         */
        public ToggleSwitch(boolean initialValue) {
            // Rounded track
            track.setArcWidth(26);
            // An arc equal to the track height gives fully rounded, pill-shaped ends.
            track.setArcHeight(26);
            track.getStyleClass().add("settings-switch-track");

            thumb.getStyleClass().add("settings-switch-thumb");
            thumb.setEffect(new DropShadow(4, 0, 1, Color.rgb(0, 0, 0, 0.22)));

            getChildren().addAll(track, thumb);
            setAlignment(Pos.CENTER);
            setCursor(javafx.scene.Cursor.HAND);
            
            // Min and max are clamped to 46x26 so a parent HBox or StackPane cannot stretch the
            // switch. The ±10 thumb offsets assume this exact width.
            setMaxSize(46, 26);
            setMinSize(46, 26);

            transition.setInterpolator(Interpolator.EASE_BOTH);

            // Initialize
            setSelected(initialValue);
            // Called directly because the listener is not attached yet: setSelected above changes
            // the value silently, and this call positions the thumb and sets the track style with
            // no transition.
            updateVisuals(false);

            // Toggling action on mouse click
            setOnMouseClicked(e -> {
                // Flips the property; the listener below then restyles and animates. A parent row
                // that also handles clicks must skip clicks landing here, or the state would flip
                // twice.
                setSelected(!isSelected());
            });

            // Attached last, so only changes after construction animate.
            selected.addListener((obs, oldVal, newVal) -> updateVisuals(true));
        }

        public boolean isSelected() {
            return selected.get();
        }

        public void setSelected(boolean val) {
            selected.set(val);
        }

        public BooleanProperty selectedProperty() {
            return selected;
        }

        /**
         * Restyles the track and moves the thumb for the current value. With animate false the
         * thumb jumps straight to its place, which is used at construction time.
         */
        private void updateVisuals(boolean animate) {
            boolean active = isSelected();
            
            // Swap the track style class for the current state
            track.getStyleClass().removeAll("settings-switch-track", "settings-switch-track-active");
            // Both classes are removed before one is re-added, so the track never carries both
            // styles or a duplicate, however often the state changes.
            track.getStyleClass().add(active ? "settings-switch-track-active" : "settings-switch-track");

            // The thumb is centred in the StackPane, so ±10 is measured from the middle. With a
            // track half-width of 23 and a radius of 9.5, the thumb's outer edge sits 19.5 from
            // centre, leaving 3.5 pixels to the track edge on either side.
            double targetX = active ? 10 : -10;
            if (animate) {
                // Stopping first lets a click in mid-slide restart from the thumb's current
                // translateX toward the new target, because only toX is set.
                transition.stop();
                transition.setToX(targetX);
                transition.play();
            } else {
                // Sets the end position directly, matching where an animation would finish.
                thumb.setTranslateX(targetX);
            }
        }
    }

    /**
     * Constructs the Settings View.
     *
     * @param config            Local persistent configuration
     * @param connectionManager May be null
     */
    public SettingsView(AppConfig config, ConnectionManager connectionManager, MediaAudioClient mediaAudioClient, Runnable onConnectNewPhone, Runnable onBack) {
        // The constructor builds the whole tree at once and keeps no fields. Later updates reach
        // nodes only through the lambdas and listener that capture them.
        getStyleClass().add("settings-container");
        setAlignment(Pos.TOP_CENTER);

        // ── HEADER ───────────────────────────────────────────────────
        StackPane headerIconHolder = new StackPane();
        // Pref, min and max are all set to 44 so the badge stays a fixed square inside the header
        // HBox.
        headerIconHolder.setPrefSize(44, 44);
        headerIconHolder.setMinSize(44, 44);
        headerIconHolder.setMaxSize(44, 44);
        headerIconHolder.getStyleClass().add("settings-icon-badge");
        
        // Icons.make is given path data and a size of 22. The path is rendered as-is, and its
        // colour comes from the icon-fill style class.
        SVGPath settingsIcon = Icons.make("M19.14 12.94C19.18 12.63 19.2 12.32 19.2 12C19.2 11.68 19.18 11.37 19.14 11.06L21.16 9.48C21.34 9.34 21.39 9.08 21.28 8.87L19.38 5.58C19.27 5.37 19.01 5.29 18.79 5.37L16.41 6.33C15.92 5.96 15.38 5.65 14.8 5.41L14.44 2.88C14.4 2.65 14.2 2.48 13.97 2.48H10.03C9.8 2.48 9.6 2.65 9.56 2.88L9.2 5.41C8.62 5.65 8.08 5.96 7.59 6.33L5.21 5.37C4.99 5.29 4.73 5.37 4.62 5.58L2.72 8.87C2.61 9.08 2.66 9.34 2.84 9.48L4.86 11.06C4.82 11.37 4.8 11.68 4.8 12C4.8 12.32 4.82 12.63 4.86 12.94L2.84 14.52C2.66 14.66 2.61 14.92 2.72 15.13L4.62 18.42C4.73 18.63 4.99 18.71 5.21 18.63L7.59 17.67C8.08 18.04 8.62 18.35 9.2 18.59L9.56 21.12C9.6 21.35 9.8 21.52 10.03 21.52H13.97C14.2 21.52 14.4 21.35 14.44 21.12L14.8 18.59C15.38 18.35 15.92 18.04 16.41 17.67L18.79 18.63C19.01 18.71 19.27 18.63 19.38 18.42L21.28 15.13C21.39 14.92 21.34 14.66 21.16 14.52L19.14 12.94ZM12 15.5C10.07 15.5 8.5 13.93 8.5 12C8.5 10.07 10.07 8.5 12 8.5C13.93 8.5 15.5 10.07 15.5 12C15.5 13.93 13.93 15.5 12 15.5Z", 22);
        settingsIcon.getStyleClass().add("icon-fill");
        headerIconHolder.getChildren().add(settingsIcon);

        Label title = new Label("Settings");
        title.getStyleClass().add("section-title");
        title.setStyle("-fx-font-size: 24px; -fx-font-weight: 800;");

        // Trial and paid versions status indicator
        com.ralsator.mac.config.LicenseManager.AccessStatus accessStatus = com.ralsator.mac.config.LicenseManager.checkAccessStatus();
        // The subtitle is read once from LicenseManager when the view is built. Both branches show
        // accessStatus.daysRemaining; only the label text differs between trial and paid.
        Label subtitle;
        if (accessStatus.isTrial) {
            subtitle = new Label("Manage device connection and alert preferences.\nTRIAL VERSION - " + accessStatus.daysRemaining + " days remaining");
        } else {
            subtitle = new Label("Manage device connection and alert preferences.\nPAID VERSION - Expiry - " + accessStatus.daysRemaining + " days remaining");
        }
        subtitle.getStyleClass().add("muted-text");

        VBox titleCol = new VBox(2, title, subtitle);
        HBox headerLeft = new HBox(14, headerIconHolder, titleCol);
        headerLeft.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(headerLeft, Priority.ALWAYS);

        HBox headerRight = new HBox(10);
        headerRight.setAlignment(Pos.CENTER_RIGHT);

        // The activation button appears only when the status says trial. Its action only opens
        // MainApp's activation dialog; this view does not refresh its own labels afterwards.
        if (accessStatus.isTrial) {
            Button activateBtn = new Button("Activate License");
            activateBtn.getStyleClass().add("button-accent-sm");
            activateBtn.setStyle("-fx-font-weight: 700; -fx-padding: 7 16; -fx-cursor: hand;");
            SVGPath starIcon = Icons.make("M12 2L15.09 8.26L22 9.27L17 14.14L18.18 21.02L12 17.77L5.82 21.02L7 14.14L2 9.27L8.91 8.26L12 2Z", 14);
            starIcon.setFill(Color.WHITE);
            activateBtn.setGraphic(starIcon);
            activateBtn.setOnAction(e -> com.ralsator.mac.MainApp.showActivationDialog("Enter your license key to activate Phone Companion Full Version."));
            headerRight.getChildren().add(activateBtn);
        }

        // Top-right back button
        Button backBtn = new Button("← Back to Dashboard");
        // onBack may be null, so the handler checks before running it; a null callback makes the
        // button do nothing.
        backBtn.getStyleClass().add("button-outline-subtle");
        backBtn.setCursor(javafx.scene.Cursor.HAND);
        backBtn.setOnAction(e -> {
            if (onBack != null) onBack.run();
        });
        headerRight.getChildren().add(backBtn);

        HBox topBar = new HBox(12, headerLeft, headerRight);
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(0, 0, 4, 0));

        // ── CONNECTED DEVICE SECTION ──────────────────────────────────
        Label deviceSectionLabel = new Label("CONNECTED DEVICE");
        // Each section pairs a header label with a settings-card VBox, and the groups are stacked
        // in the container at the bottom of the constructor.
        deviceSectionLabel.getStyleClass().add("settings-section-header");

        StackPane deviceIconHolder = new StackPane();
        deviceIconHolder.setPrefSize(46, 46);
        deviceIconHolder.setMinSize(46, 46);
        deviceIconHolder.setMaxSize(46, 46);
        deviceIconHolder.getStyleClass().add("settings-icon-badge");
        
        ImageView phoneIcon = AppIcons.make("/icons/android-device.png", 28);
        deviceIconHolder.getChildren().add(phoneIcon);

        // Falls back to "Android Phone" when the saved name is null or only whitespace, so the
        // label is never empty on first display.
        String currentDeviceName = (config.deviceName != null && !config.deviceName.isBlank())
                ? config.deviceName : "Android Phone";

        Label deviceNameLabel = new Label(currentDeviceName);
        deviceNameLabel.getStyleClass().add("settings-row-title");
        deviceNameLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: 700;");

        Circle statusDot = new Circle(4.5);
        // A null connectionManager counts as disconnected. The dot is then amber and the label
        // reads "Paired Device (Saved)" until a listener event changes it.
        boolean isConn = (connectionManager != null && connectionManager.isConnected());
        // Green means connected and amber means not connected. The same two colours are reused in
        // the listener callbacks below.
        statusDot.setFill(Color.web(isConn ? "#22c58a" : "#e2a13f"));
        
        Label statusLabel = new Label(isConn ? "Connected & Synchronized" : "Paired Device (Saved)");
        statusLabel.getStyleClass().add("settings-row-desc");

        HBox statusRow = new HBox(7, statusDot, statusLabel);
        statusRow.setAlignment(Pos.CENTER_LEFT);

        VBox deviceInfoBox = new VBox(4, deviceNameLabel, statusRow);
        deviceInfoBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(deviceInfoBox, Priority.ALWAYS);

        Button connectNewBtn = new Button("Pair New Phone");
        SVGPath plusIcon = Icons.make("M19 13H13V19H11V13H5V11H11V5H13V11H19V13Z", 14);
        plusIcon.getStyleClass().add("icon-fill");
        connectNewBtn.setGraphic(plusIcon);
        connectNewBtn.getStyleClass().add("button-outline-glow");
        connectNewBtn.setCursor(javafx.scene.Cursor.HAND);
        // Confirms with custom button types and acts only when the "Unpair & Delete Data" button
        // is pressed. Closing the dialog yields either an empty result or Cancel, and both leave
        // everything untouched.
        connectNewBtn.setOnAction(e -> {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Pair New Phone");
            confirm.setHeaderText("Unpair current device?");
            confirm.setContentText("Pairing a new phone will unpair your current device and permanently delete all downloaded data (gallery images, videos) from this PC. Are you sure you want to proceed?");
            ButtonType unpairBtn = new ButtonType("Unpair & Delete Data", ButtonBar.ButtonData.OK_DONE);
            ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            confirm.getButtonTypes().setAll(unpairBtn, cancelBtn);
            // showAndWait blocks this handler until the dialog closes, so the deletion below runs
            // only after the user has answered.
            java.util.Optional<ButtonType> result = confirm.showAndWait();
            if (result.isPresent() && result.get() == unpairBtn) {
                // Permanently delete all downloaded data directories on PC
                try {
                    // Both directories come from PlatformDirs, the same source the Clear Data
                    // button uses below.
                    java.nio.file.Path receiveDir = com.ralsator.mac.network.PlatformDirs.receiveDir();
                    java.nio.file.Path cacheDir = com.ralsator.mac.network.PlatformDirs.cacheDir();
                    deleteDirectory(receiveDir.toFile());
                    deleteDirectory(cacheDir.toFile());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // This sits outside the try block, so the new-phone flow still starts when
                // deletion throws; the exception is only printed.
                if (onConnectNewPhone != null) {
                    onConnectNewPhone.run();
                }
            }
        });

        HBox deviceRow = new HBox(16, deviceIconHolder, deviceInfoBox, connectNewBtn);
        deviceRow.setAlignment(Pos.CENTER_LEFT);

        VBox deviceCard = new VBox(deviceRow);
        deviceCard.getStyleClass().add("settings-card");

        // Listen to live connections
        if (connectionManager != null) {
            // Registered only when a manager exists. This view never removes the listener.
            connectionManager.addListener(new ConnectionManager.Listener() {
                @Override
                public void onConnected() {
                    // Platform.runLater moves the node updates onto the JavaFX application thread,
                    // whichever thread fires the callback.
                    Platform.runLater(() -> {
                        statusDot.setFill(Color.web("#22c58a"));
                        statusLabel.setText("Connected & Synchronized");
                    });
                }

                @Override
                public void onDisconnected() {
                    Platform.runLater(() -> {
                        statusDot.setFill(Color.web("#e2a13f"));
                        statusLabel.setText("Paired Device (Disconnected)");
                    });
                }

                @Override
                public void onStatusUpdate(int battery, boolean charging, String deviceName, boolean dnd) {
                    // Only the device name is used from status updates; battery, charging and DND
                    // are ignored here. A blank or null name keeps the current label.
                    if (deviceName != null && !deviceName.isBlank()) {
                        Platform.runLater(() -> deviceNameLabel.setText(deviceName));
                    }
                }
            });
        }

        // ── CROSS-DEVICE INTEGRATION SECTION ──────────────────────────
        Label crossDeviceSectionLabel = new Label("CROSS-DEVICE INTEGRATION");
        crossDeviceSectionLabel.getStyleClass().add("settings-section-header");

        // The gate is checked once to set the initial state, label and disabled flag. The listener
        // checks it again on every change.
        boolean autoLinkPermitted = com.ralsator.mac.config.SecurityEnforcer.checkGate(32);
        // The switch starts on only when the gate passes and the saved preference is on. When the
        // gate fails, it shows off whatever the config holds.
        ToggleSwitch autoOpenSwitch = new ToggleSwitch(autoLinkPermitted && config.autoOpenAppsOnAndroid);
        // Disabling the switch blocks its own clicks, so locked users reach the upgrade prompt
        // through the row handler set further down.
        if (!autoLinkPermitted) {
            autoOpenSwitch.setDisable(true);
        }
        // On each change the listener re-checks the gate. If the gate fails, it forces the switch
        // back off and shows the upgrade prompt, leaving the config, NotificationCenter and phone
        // as they were.
        autoOpenSwitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (!com.ralsator.mac.config.SecurityEnforcer.checkGate(32)) {
                autoOpenSwitch.setSelected(false);
                com.ralsator.mac.config.SecurityEnforcer.promptUpgrade("Auto-Open Links Locked", "Automatic cross-device link forwarding is exclusive to the Full Version. Upgrade to automatically open links, YouTube videos, and websites on your Android device.");
                return;
            }
            // Order matters: the in-memory config and NotificationCenter are updated before
            // saving. A failed save only prints the IOException, so the setting stays in effect
            // for this session.
            config.autoOpenAppsOnAndroid = newVal;
            com.ralsator.mac.notify.NotificationCenter.setAutoOpenLinksOnAndroid(newVal);
            try {
                config.save();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Send the updated setting to the phone
            if (connectionManager != null) {
                // The phone is told about the change as a CONFIG_UPDATE whose JSON payload is
                // {"autoOpenApps": true or false}. Nothing is sent when there is no connection
                // manager.
                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("autoOpenApps", newVal);
                connectionManager.send(new com.ralsator.mac.network.Message("CONFIG_UPDATE", payload));
            }
        });

        // The row title and description change when the feature is locked, adding "(Premium
        // Feature)" and a trial-mode description.
        HBox autoOpenRow = buildSettingRow(
                "M18 16.08C17.24 16.08 16.56 16.38 16.04 16.85L8.91 12.7C8.96 12.47 9 12.24 9 12C9 11.76 8.96 11.53 8.91 11.3L15.96 7.19C16.5 7.69 17.21 8 18 8C19.66 8 21 6.66 21 5C21 3.34 19.66 2 18 2C16.34 2 15 3.34 15 5C15 5.24 15.04 5.47 15.09 5.7L8.04 9.81C7.5 9.31 6.79 9 6 9C4.34 9 3 10.34 3 12C3 13.66 4.34 15 6 15C6.79 15 7.5 14.69 8.04 14.19L15.16 18.34C15.11 18.55 15.08 18.77 15.08 19C15.08 20.61 16.39 21.92 18 21.92C19.61 21.92 20.92 20.61 20.92 19C20.92 17.39 19.61 16.08 18 16.08Z",
                "Auto-open links on Android phone" + (!autoLinkPermitted ? " (Premium Feature)" : ""),
                !autoLinkPermitted ? "Locked in Trial Mode. Automatically launch web links copied on PC directly on your Android phone." : "Automatically launch web links (YouTube, articles, websites) on your Android device when copied to your Computer clipboard.",
                autoOpenSwitch
        );
        // setOnMouseClicked replaces the toggle-on-click handler that buildSettingRow installed,
        // so a click on a locked row shows the upgrade prompt instead of flipping the switch.
        if (!autoLinkPermitted) {
            autoOpenRow.setOnMouseClicked(e -> com.ralsator.mac.config.SecurityEnforcer.promptUpgrade("Auto-Open Links Locked", "Automatic cross-device link forwarding is exclusive to the Full Version. Upgrade to automatically open links, YouTube videos, and websites on your Android device."));
        }

        VBox crossDeviceCard = new VBox(autoOpenRow);
        crossDeviceCard.getStyleClass().add("settings-card");

        // ── NOTIFICATIONS SECTION ────────────────────────────────────
        Label notifSectionLabel = new Label("NOTIFICATIONS & ALERTS");
        notifSectionLabel.getStyleClass().add("settings-section-header");

        // Native macOS notifications switch
        ToggleSwitch nativeNotifSwitch = new ToggleSwitch(config.showNativeNotifications);
        // The listener writes the field, pushes the value to NotificationCenter, then saves. A
        // save failure is printed and the new value still applies.
        nativeNotifSwitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            config.showNativeNotifications = newVal;
            com.ralsator.mac.notify.NotificationCenter.setShowNativeNotifications(newVal);
            try {
                config.save();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        });

        HBox nativeNotifRow = buildSettingRow(
                "M12 2C10.9 2 10 2.9 10 4V4.29C7.44 5.14 5.6 7.6 5.6 10.5V15L4 17V18H20V17L18.4 15V10.5C18.4 7.6 16.56 5.14 14 4.29V4C14 2.9 13.1 2 12 2ZM12 21C13.1 21 14 20.1 14 19H10C10 20.1 10.9 21 12 21Z",
                "Show macOS System Notifications",
                "Relay incoming phone alerts and app messages directly to the OS Notification Center banner system.",
                nativeNotifSwitch
        );

        // The divider is an empty Region drawn entirely by its settings-divider style class.
        Region div1 = new Region();
        div1.getStyleClass().add("settings-divider");

        // In-App floating banner switch
        ToggleSwitch inAppBannerSwitch = new ToggleSwitch(config.showInAppBanners);
        // Same write, push and save sequence as the native-notification switch, for the in-app
        // banner flag.
        inAppBannerSwitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            config.showInAppBanners = newVal;
            com.ralsator.mac.notify.NotificationCenter.setShowInAppBanners(newVal);
            try {
                config.save();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        });

        HBox inAppBannerRow = buildSettingRow(
                "M20 3H4C2.89 3 2 3.89 2 5V17C2 18.11 2.89 19 4 19H10V21H8V23H16V21H14V19H20C21.11 19 22 18.11 22 17V5C22 3.89 21.11 3 20 3ZM20 17H4V5H20V17Z",
                "Show In-App Floating Banners",
                "Display interactive glass HUD popups on your screen when calls or new notifications arrive.",
                inAppBannerSwitch
        );

        Region div2 = new Region();
        div2.getStyleClass().add("settings-divider");

        // Information row
        SVGPath infoIcon = Icons.make("M12 2C6.48 2 2 6.48 2 12C2 17.52 6.48 22 12 22C17.52 22 22 17.52 22 12C22 6.48 17.52 2 12 2ZM13 17H11V11H13V17ZM13 9H11V7H13V9Z", 15);
        // Purely informational: the info box has no handlers and no state.
        infoIcon.getStyleClass().add("icon-fill");
        Label infoText = new Label("Incoming notifications are always safely stored in your Home dashboard notification feed, regardless of banner settings.");
        infoText.getStyleClass().add("settings-info-text");
        infoText.setWrapText(true);
        HBox.setHgrow(infoText, Priority.ALWAYS);
        
        HBox infoBox = new HBox(10, infoIcon, infoText);
        infoBox.setAlignment(Pos.CENTER_LEFT);
        infoBox.getStyleClass().add("settings-info-box");

        // A spacing of 10 separates the two toggle rows, their dividers and the info box inside
        // one card.
        VBox notifCard = new VBox(10, nativeNotifRow, div1, inAppBannerRow, div2, infoBox);
        notifCard.getStyleClass().add("settings-card");

        // ── DATA & PRIVACY SECTION ───────────────────────────────────
        Label dataSectionLabel = new Label("DATA & PRIVACY");
        dataSectionLabel.getStyleClass().add("settings-section-header");

        // The inline style colours the text and border red over a transparent background, which
        // overrides the button-secondary class for this button only.
        Button clearDataBtn = new Button("Clear Data");
        clearDataBtn.getStyleClass().add("button-secondary");
        clearDataBtn.setStyle("-fx-text-fill: #f2565c; -fx-border-color: #f2565c; -fx-border-radius: 8; -fx-background-color: transparent;");
        clearDataBtn.setCursor(javafx.scene.Cursor.HAND);
        // Deletes the receive directory and then the cache directory. The success alert is shown
        // only if neither the path lookups nor the deletes throw; otherwise the exception is
        // printed and no alert appears.
        clearDataBtn.setOnAction(e -> {
            try {
                java.nio.file.Path receiveDir = com.ralsator.mac.network.PlatformDirs.receiveDir();
                java.nio.file.Path cacheDir = com.ralsator.mac.network.PlatformDirs.cacheDir();
                
                // Recursively clean receive folder
                deleteDirectory(receiveDir.toFile());
                // Recursively clean cache preview folder
                deleteDirectory(cacheDir.toFile());
                
                // The alert shows after deleteDirectory returns, without checking whether every
                // file was removed.
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Data Cleared");
                alert.setHeaderText(null);
                alert.setContentText("All downloaded user data, gallery images, and cached previews have been successfully deleted from your PC.");
                alert.showAndWait();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // An action row is used rather than a setting row, so clicks on the row itself do nothing
        // and only the button acts.
        HBox clearDataRow = buildActionRow(
                "M6 19C6 20.1 6.9 21 8 21H16C17.1 21 18 20.1 18 19V7H6V19ZM19 4H15.5L14.5 3H9.5L8.5 4H5V6H19V4Z",
                "Delete Downloaded Files",
                "Permanently remove all gallery images, videos, and files downloaded from your phone to this PC.",
                clearDataBtn
        );

        VBox dataCard = new VBox(clearDataRow);
        dataCard.getStyleClass().add("settings-card");

        // ── COMPOSE SETTINGS PANE ─────────────────────────────────────
        VBox container = new VBox(
                22,
                topBar,
                new VBox(8, deviceSectionLabel, deviceCard),
                new VBox(8, crossDeviceSectionLabel, crossDeviceCard),
                new VBox(8, notifSectionLabel, notifCard),
                new VBox(8, dataSectionLabel, dataCard)
        );
        // The card column is capped at 680 pixels wide with padding on all sides.
        container.setMaxWidth(680);
        container.setPadding(new Insets(16, 20, 40, 20));
        container.setAlignment(Pos.TOP_CENTER);

        // Vertically scrollable container for the settings cards
        ScrollPane scrollPane = new ScrollPane(container);
        // The content is resized to the viewport width and the horizontal bar is disabled, so only
        // vertical scrolling is possible.
        scrollPane.setFitToWidth(true);
        // With fitToHeight false, the column keeps its natural height, and the vertical bar
        // appears once that exceeds the viewport.
        scrollPane.setFitToHeight(false);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.getStyleClass().addAll("scroll-pane", "settings-scroll");

        // The scroll pane is the view's only child.
        getChildren().add(scrollPane);
        setPadding(new Insets(10, 0, 0, 0));
    }

    /**
     * Lays out a fixed 38-pixel icon badge, a growing title/description column, and the given
     * switch. Clicking anywhere else on the row flips the switch, which fires the same selection
     * listener as a direct click.
     */
    private HBox buildSettingRow(String iconSvg, String title, String subtitle, ToggleSwitch toggle) {
        StackPane iconHolder = new StackPane();
        iconHolder.setPrefSize(38, 38);
        iconHolder.setMinSize(38, 38);
        iconHolder.setMaxSize(38, 38);
        iconHolder.getStyleClass().add("settings-icon-badge");
        
        SVGPath icon = Icons.make(iconSvg, 18);
        icon.getStyleClass().add("icon-fill");
        iconHolder.getChildren().add(icon);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("settings-row-title");

        Label descLabel = new Label(subtitle);
        descLabel.getStyleClass().add("settings-row-desc");
        descLabel.setWrapText(true);

        VBox textCol = new VBox(3, titleLabel, descLabel);
        textCol.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(textCol, Priority.ALWAYS);

        // The text column is set to grow, so the switch is pushed to the row's right edge.
        HBox row = new HBox(14, iconHolder, textCol, toggle);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("settings-row");
        
        // Make row clickable to conveniently toggle switch
        row.setOnMouseClicked(e -> {
            // Skips clicks whose target is the switch or one of its direct children (track or
            // thumb). Those clicks already flip the switch through its own handler, and flipping
            // here too would undo the change.
            if (e.getTarget() != toggle && !toggle.getChildren().contains(e.getTarget())) {
                toggle.setSelected(!toggle.isSelected());
            }
        });

        // The caller may replace this row's click handler, as the locked auto-open row does.
        return row;
    }

    /**
     * Same layout as buildSettingRow but with a button at the end and no row click handler, so
     * only the button triggers the action.
     */
    private HBox buildActionRow(String iconSvg, String title, String subtitle, Button actionButton) {
        StackPane iconHolder = new StackPane();
        iconHolder.setPrefSize(38, 38);
        iconHolder.setMinSize(38, 38);
        iconHolder.setMaxSize(38, 38);
        iconHolder.getStyleClass().add("settings-icon-badge");
        
        SVGPath icon = Icons.make(iconSvg, 18);
        icon.getStyleClass().add("icon-fill");
        iconHolder.getChildren().add(icon);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("settings-row-title");

        Label descLabel = new Label(subtitle);
        descLabel.getStyleClass().add("settings-row-desc");
        descLabel.setWrapText(true);

        VBox textCol = new VBox(3, titleLabel, descLabel);
        textCol.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(textCol, Priority.ALWAYS);

        // The button goes last, so the growing text column pushes it to the right edge.
        HBox row = new HBox(14, iconHolder, textCol, actionButton);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("settings-row");
        
        return row;
    }

    /**
     * Recursive depth-first delete: each child is removed before its parent, because a directory
     * can only be deleted once it is empty. The given directory itself is deleted too, not only
     * its contents.
     */
    private void deleteDirectory(java.io.File directoryToBeDeleted) {
        // A missing path is skipped, so a missing receive or cache directory causes no error.
        if (directoryToBeDeleted.exists()) {
            // listFiles returns null for a plain file or when the directory cannot be read. In
            // that case the loop is skipped and the path is deleted directly.
            java.io.File[] allContents = directoryToBeDeleted.listFiles();
            if (allContents != null) {
                for (java.io.File file : allContents) {
                    deleteDirectory(file);
                }
            }
            // The boolean returned by File.delete is ignored, so a failed delete is not reported
            // to the caller.
            directoryToBeDeleted.delete();
        }
    }
}
