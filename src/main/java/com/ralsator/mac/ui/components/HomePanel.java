/*
 * Builds the home dashboard: a greeting header, a row of four status cards (battery, connection
 * type, Bluetooth accessories, phone clipboard) and a bottom row holding the dialer and
 * notifications panels passed in. The constructor lays out the views, seeds the clipboard card
 * from the clipboard side panel, then subscribes to ConnectionManager events and, when a USB
 * bridge is given, to UsbBridgeManager events. Listener callbacks post their card updates through
 * Platform.runLater, so event-driven changes to the cards happen on the JavaFX thread. Each card
 * is a private nested class that owns its nodes, and HomePanel drives it through its package-level
 * setters.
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

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class HomePanel extends VBox {
    /**
     * Must be non-null, because setupListeners calls addListener on it unconditionally and
     * updateConnectionStatus queries it on every event.
     */
    private final ConnectionManager connectionManager;
    /**
     * May be null, and every use checks for that. Without it, the connection card can show USB
     * only through a loopback connection.
     */
    private final UsbBridgeManager usbBridge;
    private final AppConfig config;
    private final BatteryCard batteryCard;
    private final ConnectionCard connectionCard;
    private final AccessoriesCard accessoriesCard;
    private final ClipboardCard clipboardCard;
    
    /**
     * Created per panel. Each Bluetooth device batch is recorded here, and it then supplies the
     * recently seen devices for the popup's PREVIOUSLY CONNECTED section.
     */
    private final BtDeviceHistoryStore btDeviceHistory = new BtDeviceHistoryStore();

    /**
     * The dialer and notifications panels are resized and placed in the bottom row, so they must
     * not be null. The clipboard panel is only read once for its current text and may be null.
     */
    public HomePanel(ConnectionManager connectionManager, AppConfig config, UsbBridgeManager usbBridge, CallDialerPanel dialer, NotificationsPanel notifications, ClipboardPanel clipboard) {
        this.connectionManager = connectionManager;
        this.usbBridge = usbBridge;
        this.config = config;

        setSpacing(24);
        setPadding(new Insets(10, 0, 0, 0));
        setFillWidth(true);

        // 1. UNIFIED HEADER
        Label title = new Label("Welcome Back !");
        title.getStyleClass().add("phone-name");
        VBox header = new VBox(4, title);

        // 2. STATS ROW
        batteryCard = new BatteryCard();
        connectionCard = new ConnectionCard();
        accessoriesCard = new AccessoriesCard(connectionManager);
        clipboardCard = new ClipboardCard();
        
        HBox topRow = new HBox(16, batteryCard, connectionCard, accessoriesCard, clipboardCard);
        // Every stat card gets ALWAYS horizontal growth, so spare row width is shared among the
        // four cards instead of being left at the end of the row.
        topRow.getChildren().forEach(node -> HBox.setHgrow(node, Priority.ALWAYS));

        // 3. MAIN CONTENT ROW (Responsive Proportions)
        dialer.setPrefWidth(480);
        // The dialer keeps a width between 400 and 560, preferring 480, and is set never to grow.
        // Extra width in the bottom row therefore goes to the notifications panel, whose max width
        // is unbounded.
        dialer.setMinWidth(400);
        dialer.setMaxWidth(560);

        notifications.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(notifications, Priority.ALWAYS);
        HBox.setHgrow(dialer, Priority.NEVER);

        HBox bottomSection = new HBox(16, dialer, notifications);
        bottomSection.setAlignment(Pos.TOP_LEFT);
        // Lets the bottom row take whatever height is left after the header and the card row.
        VBox.setVgrow(bottomSection, Priority.ALWAYS);

        // Children are stacked top to bottom in this order, with 24 pixels of spacing between
        // them.
        getChildren().addAll(header, topRow, bottomSection);

        // Render any clipboard payload that already arrived in the side
        // panel before this Home tab was constructed.
        if (clipboard != null && clipboard.getCurrentText() != null
                && !clipboard.getCurrentText().isBlank()) {
            // This covers text the side panel received before this tab existed; later text arrives
            // through onClipboard. A later bindClipboardSync call can replace it with the sync
            // manager's last remote text.
            clipboardCard.setClipboardText(clipboard.getCurrentText());
        }

        // 4. DATA SUBSCRIPTIONS
        setupListeners(usbBridge, clipboard);
    }

    /**
     * Late-bound wiring for the clipboard sync manager that applies
     * clipboard pushes to the system clipboard. The Home tab itself
     * doesn't know about it, so the caller has to hand it in via this
     * setter.
     */
    public void bindClipboardSync(
            com.ralsator.mac.clipboard.ClipboardSyncManager syncManager) {
        // Delegates entirely to the clipboard card. Until this runs, the copy button writes the
        // text through the JavaFX and AWT clipboards directly.
        clipboardCard.bindSyncManager(syncManager);
    }

    /**
     * Derives the card state fresh from both managers on every call, with USB taking precedence.
     * An active USB bridge or a loopback connection shows USB even when the LAN connection is also
     * up. For example, a null bridge, isLoopback false and isConnected true gives LAN, while all
     * false gives DISCONNECTED.
     */
    private void updateConnectionStatus() {
        boolean isUsb = (usbBridge != null && usbBridge.isConnected()) || connectionManager.isLoopback();
        // A connected USB bridge also counts as connected here, but isUsb already covers that
        // case. In practice this flag only decides between LAN and DISCONNECTED.
        boolean isConnected = connectionManager.isConnected() || (usbBridge != null && usbBridge.isConnected());
        
        if (isUsb) {
            connectionCard.setConnectionType(ConnectionCard.ConnectionType.USB);
        } else if (isConnected) {
            connectionCard.setConnectionType(ConnectionCard.ConnectionType.LAN);
        } else {
            connectionCard.setConnectionType(ConnectionCard.ConnectionType.DISCONNECTED);
        }
    }

    /**
     * Registers one listener on each manager and posts every card update to the JavaFX thread. The
     * final synchronous call syncs the connection card once, so it reflects whatever state existed
     * before the listeners were attached.
     */
    private void setupListeners(UsbBridgeManager usbBridge, ClipboardPanel clipboard) {
        connectionManager.addListener(new ConnectionManager.Listener() {
            // A connect event only refreshes the connection type; the battery ring stays empty
            // until the first status update arrives.
            @Override public void onConnected() { Platform.runLater(HomePanel.this::updateConnectionStatus); }
            @Override public void onDisconnected() {
                Platform.runLater(() -> {
                    // Clears the battery ring before recomputing the connection, so a stale
                    // percentage does not remain after the phone drops.
                    batteryCard.setDisconnected();
                    updateConnectionStatus();
                });
            }
            @Override public void onStatusUpdate(int battery, boolean charging, String deviceName, boolean dnd) {
                Platform.runLater(() -> {
                    // Every status push also re-derives the connection type. The deviceName and
                    // dnd values are not used by this panel.
                    batteryCard.setLevel(battery, charging);
                    updateConnectionStatus();
                });
            }
            @Override public void onBluetoothDevices(List<BtDeviceInfo> devices) {
                // Record seen devices in the history store
                btDeviceHistory.recordSeen(devices);

                // The history store is updated and queried on the calling thread, before the hop
                // to the JavaFX thread, so this list is computed from a store that already
                // includes the batch.
                List<BtDeviceHistoryStore.Entry> previouslyConnected =
                        btDeviceHistory.recentExcluding(devices);

                // Both lists are captured by the lambda, so the card receives exactly the batch
                // this callback saw, even if another batch arrives first.
                Platform.runLater(() -> accessoriesCard.setDevices(devices, previouslyConnected));
            }

            /** Forwards to the discovery list of the Accessories popup,
             * once it has been opened. */
            @Override public void onBluetoothDiscoveryResult(BtDeviceInfo device) {
                Platform.runLater(() -> accessoriesCard.addDiscoveredDevice(device));
            }
            @Override public void onBluetoothDiscoveryFinished() {
                // Re-enables the scan button in the popup and fills an empty discovery list with a
                // no-results label.
                Platform.runLater(() -> accessoriesCard.setDiscoveryFinished());
            }
            @Override public void onClipboard(String text) {
                // Null or blank text resets the card to its placeholder inside setClipboardText.
                Platform.runLater(() -> clipboardCard.setClipboardText(text));
            }
        });

        // Without a USB bridge, no USB events arrive, and the connection card changes only on
        // ConnectionManager events.
        if (usbBridge != null) {
            usbBridge.addListener(new UsbBridgeManager.Listener() {
                // All four USB events, including the ADB-unavailable and unauthorized ones, carry
                // no state of their own here. Each one just recomputes the card from isConnected
                // and isLoopback.
                @Override public void onUsbConnected(String serial) { Platform.runLater(HomePanel.this::updateConnectionStatus); }
                @Override public void onUsbDisconnected() { Platform.runLater(HomePanel.this::updateConnectionStatus); }
                @Override public void onAdbUnavailable() { Platform.runLater(HomePanel.this::updateConnectionStatus); }
                @Override public void onUsbUnauthorized() { Platform.runLater(HomePanel.this::updateConnectionStatus); }
            });
        }

        updateConnectionStatus();
    }

    /**
     * Shared shell for the stat cards: a card style class, a preferred height of 112, and a header
     * row holding a small bold title followed by a growing spacer. Because of the spacer, anything
     * added later through setHeaderTrailing sits at the right edge. Subclasses append their
     * content below the header.
     */
    private static abstract class BaseCard extends VBox {
        protected final HBox headerRow;
        BaseCard(String titleText) {
            getStyleClass().add("card");
            setSpacing(12);
            setPadding(new Insets(16));
            setPrefHeight(112);
            Label titleLabel = new Label(titleText);
            titleLabel.getStyleClass().add("muted-text");
            titleLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: bold; -fx-letter-spacing: 1px;");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            headerRow = new HBox(titleLabel, spacer);
            headerRow.setAlignment(Pos.CENTER_LEFT);
            getChildren().add(headerRow);
        }
        /**
         * Appends after the spacer. Calling it more than once places the nodes side by side at the
         * right.
         */
        void setHeaderTrailing(Node node) { headerRow.getChildren().add(node); }
    }

    /**
     * Shows the battery as a ring: a full track circle with an arc drawn over it whose sweep is
     * the percentage. The centre shows either the percent text or, while charging, a bolt icon in
     * its place.
     */
    private static class BatteryCard extends BaseCard {
        private final Arc progressArc;
        private final Label percentLabel = new Label("--%");
        private final SVGPath boltIcon = Icons.make("M13 2L4.5 12H11L9.5 22L19 10H12L13 2Z", 22);
        private final javafx.scene.Group boltGroup = new javafx.scene.Group(boltIcon);
        
        BatteryCard() {
            super("BATTERY");
            double r = 28;
            Circle track = new Circle(r);
            track.setFill(null);
            track.setStrokeWidth(4.5);
            track.getStyleClass().add("ring-track");
            
            // The arc starts at 90 degrees, the top of the circle, with zero length, so the ring
            // is empty until setLevel runs.
            progressArc = new Arc(0, 0, r, r, 90, 0);
            progressArc.setType(ArcType.OPEN);
            progressArc.setFill(null);
            progressArc.setStrokeWidth(4.5);
            progressArc.setStrokeLineCap(StrokeLineCap.ROUND);
            progressArc.getStyleClass().add("ring-progress");
            
            percentLabel.getStyleClass().add("battery-ring-text");
            percentLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: 800;");
            
            boltIcon.getStyleClass().add("battery-bolt-icon");
            boltIcon.setStyle("-fx-fill: #12a56b; -fx-effect: dropshadow(gaussian, rgba(18, 165, 107, 0.4), 6, 0.2, 0, 0);");
            // Visible and managed are always toggled together, so a hidden node also takes no
            // space in the StackPane layout.
            boltGroup.setVisible(false);
            boltGroup.setManaged(false);
            
            javafx.scene.layout.StackPane centerStack = new javafx.scene.layout.StackPane(boltGroup, percentLabel);
            centerStack.setAlignment(Pos.CENTER);
            
            javafx.scene.Group progressGroup = new javafx.scene.Group(track, progressArc);
            javafx.scene.layout.StackPane ring = new javafx.scene.layout.StackPane(progressGroup, centerStack);
            // The pane is the ring diameter plus 8, which is 64 by 64 for a radius of 28. This
            // leaves room for the 4.5-wide stroke, which straddles the circle's edge.
            ring.setPrefSize(r * 2 + 8, r * 2 + 8);
            ring.setMinSize(r * 2 + 8, r * 2 + 8);

            javafx.scene.layout.StackPane contentPane = new javafx.scene.layout.StackPane(ring);
            contentPane.setAlignment(Pos.CENTER);
            VBox.setVgrow(contentPane, Priority.ALWAYS);

            getChildren().add(contentPane);
        }

        /**
         * The input is clamped to 0..100, so -5 shows 0% and 130 shows 100%. The arc length is the
         * negated fraction of a full turn: 75 gives -270 degrees, three quarters of the ring.
         */
        void setLevel(int percent, boolean charging) {
            int pct = Math.max(0, Math.min(100, percent));
            percentLabel.setText(pct + "%");
            progressArc.setLength(-(pct / 100.0) * 360.0);
            
            // Remove all color state classes to reset
            progressArc.getStyleClass().removeAll("ring-progress", "ring-progress-warning", "ring-progress-danger");

            // All three color classes were removed just above, so exactly one is on the arc after
            // each call. While charging, the arc always uses the normal class whatever the level,
            // and the bolt replaces the percent text.
            if (charging) {
                progressArc.getStyleClass().add("ring-progress");
                progressArc.setStyle("");
                boltGroup.setVisible(true);
                boltGroup.setManaged(true);
                percentLabel.setVisible(false);
                percentLabel.setManaged(false);
            } else {
                boltGroup.setVisible(false);
                boltGroup.setManaged(false);
                percentLabel.setVisible(true);
                percentLabel.setManaged(true);

                // Both thresholds are inclusive: 15 and below is danger, 16 to 30 is warning, and
                // 31 and up is normal. For example, 22% while not charging gets the warning class.
                if (pct <= 15) {
                    progressArc.getStyleClass().add("ring-progress-danger");
                } else if (pct <= 30) {
                    progressArc.getStyleClass().add("ring-progress-warning");
                } else {
                    progressArc.getStyleClass().add("ring-progress");
                }
                progressArc.setStyle("");
            }
        }

        /**
         * Returns the card to its constructed look: an empty arc, the "--%" text, the normal class
         * and no bolt.
         */
        void setDisconnected() {
            boltGroup.setVisible(false);
            boltGroup.setManaged(false);
            percentLabel.setVisible(true);
            percentLabel.setManaged(true);
            percentLabel.setText("--%");
            progressArc.setLength(0.0);
            
            progressArc.getStyleClass().removeAll("ring-progress", "ring-progress-warning", "ring-progress-danger");
            progressArc.getStyleClass().add("ring-progress");
            progressArc.setStyle("");
        }
    }

    /**
     * Shows how the phone is reached, using one of three icons inside a ring. The ring and the
     * icon are recolored per state through inline styles, and a tooltip installed on the whole
     * card spells out the state.
     */
    private static class ConnectionCard extends BaseCard {
        private final Circle track;
        /**
         * The value is chosen by HomePanel.updateConnectionStatus, where USB wins over LAN.
         */
        public enum ConnectionType { DISCONNECTED, LAN, USB }
        private final SVGPath lanIcon;
        private final SVGPath usbIcon;
        private final SVGPath disconnectedIcon;
        private final Tooltip tooltip;

        ConnectionCard() {
            super("CONNECTION");
            double r = 28;
            track = new Circle(r);
            track.setFill(null);
            track.setStrokeWidth(3.5);
            track.getStyleClass().add("ring-track");

            // LAN (Wi-Fi/Network) path
            lanIcon = Icons.make("M13 22H21V15H18V11H13V7H15V1H9V7H11V11H6V15H3V22H11V15H8V13H16V15H13V22ZM11 3H13V5H11V3ZM5 17H9V20H5V17ZM15 17H19V20H15V17Z", 24);
            javafx.scene.Group lanGroup = new javafx.scene.Group(lanIcon);

            // USB path
            usbIcon = Icons.make("M15 7V11H16V13H13V5H15L12 1L9 5H11V13H8V10.93C8.7 10.56 9.2 9.85 9.2 9C9.2 7.79 8.21 6.8 7 6.8C5.79 6.8 4.8 7.79 4.8 9C4.8 9.85 5.3 10.56 6 10.93V13C6 14.11 6.89 15 8 15H11V18.05C10.29 18.42 9.8 19.15 9.8 20C9.8 21.21 10.79 22.2 12 22.2C13.21 22.2 14.2 21.21 14.2 20C14.2 19.15 13.71 18.42 13 18.05V15H16C17.11 15 18 14.11 18 13V11H19V7H15Z", 24);
            javafx.scene.Group usbGroup = new javafx.scene.Group(usbIcon);

            // Disconnected (Grayed out unplugged icon)
            disconnectedIcon = Icons.make("M12 2C6.48 2 2 6.48 2 12C2 17.52 6.48 22 12 22C17.52 22 22 17.52 22 12C22 6.48 17.52 2 12 2ZM17 15.59L15.59 17L12 13.41L8.41 17L7 15.59L10.59 12L7 8.41L8.41 7L12 10.59L15.59 7L17 8.41L13.41 12L17 15.59Z", 22);
            javafx.scene.Group disconnectedGroup = new javafx.scene.Group(disconnectedIcon);

            // All three icon groups are stacked in the same spot. setConnectionType hides every
            // icon, then shows only the one for the current state.
            javafx.scene.layout.StackPane iconBox = new javafx.scene.layout.StackPane(lanGroup, usbGroup, disconnectedGroup);
            iconBox.setAlignment(Pos.CENTER);

            javafx.scene.layout.StackPane ring = new javafx.scene.layout.StackPane(track, iconBox);
            ring.setPrefSize(r * 2 + 8, r * 2 + 8);
            ring.setMinSize(r * 2 + 8, r * 2 + 8);
            
            javafx.scene.layout.StackPane contentPane = new javafx.scene.layout.StackPane(ring);
            contentPane.setAlignment(Pos.CENTER);
            VBox.setVgrow(contentPane, Priority.ALWAYS);

            tooltip = new Tooltip("Waiting for phone…");
            Tooltip.install(this, tooltip);
            getChildren().add(contentPane);
            
            // The card shows disconnected until the first updateConnectionStatus call.
            setConnectionType(ConnectionType.DISCONNECTED);
        }

        /**
         * Hides all three icons before the switch, so exactly one is visible afterwards. LAN and
         * USB recolor the track only through its inline style, which takes priority over the
         * ring-track stylesheet rule.
         */
        void setConnectionType(ConnectionType type) {
            lanIcon.setVisible(false); lanIcon.setManaged(false);
            usbIcon.setVisible(false); usbIcon.setManaged(false);
            disconnectedIcon.setVisible(false); disconnectedIcon.setManaged(false);
            track.getStyleClass().removeAll("ring-progress", "ring-progress-warning", "ring-progress-danger");

            switch (type) {
                case LAN -> {
                    lanIcon.setVisible(true); lanIcon.setManaged(true);
                    lanIcon.setStyle("-fx-fill: #22c58a; -fx-effect: dropshadow(gaussian, rgba(34, 197, 138, 0.5), 6, 0.2, 0, 0);");
                    track.setStyle("-fx-stroke: #22c58a; -fx-stroke-width: 3.5; -fx-effect: dropshadow(gaussian, rgba(34, 197, 138, 0.4), 8, 0.2, 0, 0);");
                    tooltip.setText("Connected via Wi-Fi / LAN");
                }
                case USB -> {
                    usbIcon.setVisible(true); usbIcon.setManaged(true);
                    usbIcon.setStyle("-fx-fill: #58a6ff; -fx-effect: dropshadow(gaussian, rgba(88, 166, 255, 0.5), 6, 0.2, 0, 0);");
                    track.setStyle("-fx-stroke: #58a6ff; -fx-stroke-width: 3.5; -fx-effect: dropshadow(gaussian, rgba(88, 166, 255, 0.4), 8, 0.2, 0, 0);");
                    tooltip.setText("Connected via USB");
                }
                // Clearing the inline style and resetting the class list to only ring-track
                // returns the ring to its stylesheet look.
                default -> {
                    disconnectedIcon.setVisible(true); disconnectedIcon.setManaged(true);
                    disconnectedIcon.setStyle("-fx-fill: #8b949e; -fx-effect: none;");
                    track.setStyle("");
                    track.getStyleClass().setAll("ring-track");
                    tooltip.setText("Disconnected");
                }
            }
        }
    }

    /**
     * Compact card that lists up to two connected Bluetooth devices. Clicking it, once the gate
     * check passes, opens a modal popup with all connected devices, a discovery section fed by
     * scan results, and a previously connected list. The lists from the last setDevices call are
     * kept so the popup can be built from them on demand.
     */
    private static class AccessoriesCard extends BaseCard {
        private final ConnectionManager connectionManager;
        private final VBox connectedList = new VBox(8);
        private final Label emptyLabel = new Label("No accessories connected");
        /**
         * setDevices replaces this reference with the list it receives, and the popup reads
         * whichever lists were stored last.
         */
        private List<BtDeviceInfo> currentConnected = new ArrayList<>();
        private List<BtDeviceHistoryStore.Entry> currentPrevious = new ArrayList<>();
        
        
        /**
         * These three stay null until the popup is first opened. After that they point at the
         * nodes of the most recently opened popup, and the discovery callbacks check for null
         * before using them.
         */
        private VBox discoveryList;
        private Button scanBtn;
        private Label discoveryTitle;

        AccessoriesCard(ConnectionManager connectionManager) {
            super("ACCESSORIES");
            this.connectionManager = connectionManager;
            setCursor(javafx.scene.Cursor.HAND);
            setOnMouseClicked(e -> {
                // Bluetooth Control Center is a premium feature. Without the
                // unlocked gate the card shows an upgrade prompt instead.
                if (!SecurityEnforcer.checkGate(16)) {
                    SecurityEnforcer.promptUpgrade("Bluetooth Panel Locked",
                        "Managing, pairing, and monitoring Bluetooth accessories " +
                        "(watches, earbuds, audio devices) is a premium feature. " +
                        "Upgrade to the Full Version to unlock the Bluetooth " +
                        "Control Center.");
                    return;
                }
                showFullDetails();
            });
            ImageView icon = AppIcons.make("/icons/blutooth.png", 22);
            setHeaderTrailing(icon);

            emptyLabel.getStyleClass().add("muted-text");
            emptyLabel.setStyle("-fx-font-size: 13px;");
            
            getChildren().addAll(connectedList);
            // Shows the empty label until the first device list arrives.
            renderEmpty();
        }

        /**
         * Null arguments become empty lists, so the popup's isEmpty checks never see null. With
         * three connected devices, rows for the first two are shown plus a "+ 1 More" label; with
         * none, only the empty label is shown.
         */
        void setDevices(List<BtDeviceInfo> connected, List<BtDeviceHistoryStore.Entry> previouslyConnected) {
            this.currentConnected = connected != null ? connected : new ArrayList<>();
            this.currentPrevious = previouslyConnected != null ? previouslyConnected : new ArrayList<>();
            
            connectedList.getChildren().clear();
            
            // The compact view only lists a few connected devices, plus a
            // 'More' label when there are further ones.
            
            boolean hasConnected = !currentConnected.isEmpty();
            if (hasConnected) {
                int maxCompactDevices = 2;
                for (int i = 0; i < Math.min(currentConnected.size(), maxCompactDevices); i++) {
                    connectedList.getChildren().add(buildCompactRow(currentConnected.get(i)));
                }
                if (currentConnected.size() > maxCompactDevices) {
                    Label moreLabel = new Label("+ " + (currentConnected.size() - maxCompactDevices) + " More");
                    moreLabel.getStyleClass().add("muted-text");
                    moreLabel.setStyle("-fx-font-size: 12px; -fx-padding: 2 0 0 34; -fx-font-weight: bold;");
                    connectedList.getChildren().add(moreLabel);
                }
            } else {
                renderEmpty();
            }
        }

        private void renderEmpty() {
            // setAll replaces any device rows. The same label instance is reused, so it is never
            // in the list twice.
            connectedList.getChildren().setAll(emptyLabel);
        }

        /**
         * Builds a tiny programmatic battery bar: a container box with a 
         * colored inner fill bar and a "%" label to the right.
         */
        private static HBox createBatteryBar(int pct) {
            // Clamping keeps the fill inside the 44-pixel track. For example, 50% gives a 22-pixel
            // fill, while 1% gives 0.44, which is raised to the 3-pixel minimum so a nearly empty
            // battery still shows a sliver.
            int level = Math.max(0, Math.min(100, pct));
            
            // The track container (translucent light background)
            javafx.scene.layout.StackPane track = new javafx.scene.layout.StackPane();
            track.setPrefSize(44, 7);
            track.setMinSize(44, 7);
            track.setMaxSize(44, 7);
            track.setStyle("-fx-background-color: rgba(255, 255, 255, 0.14); -fx-background-radius: 4;");
            
            // Color coding thresholds: Low (<=20% red), Mid (<=35% amber), High (>35% green)
            String color = (level <= 20) ? "#f85149" : (level <= 35) ? "#d29922" : "#3fb950";
            
            double fillW = (level / 100.0) * 44;
            javafx.scene.layout.Region fill = new javafx.scene.layout.Region();
            fill.setPrefSize(Math.max(3, fillW), 7);
            fill.setMinSize(Math.max(3, fillW), 7);
            fill.setMaxSize(Math.max(3, fillW), 7);
            fill.setStyle("-fx-background-color: " + color + "; -fx-background-radius: 4;");
            
            // Left-aligns the fill so it grows from the left end of the track instead of sitting
            // centred.
            javafx.scene.layout.StackPane.setAlignment(fill, Pos.CENTER_LEFT);
            track.getChildren().add(fill);
            
            Label label = new Label(level + "%");
            label.getStyleClass().add("bt-device-battery");
            // The percent text uses the same color as the fill, so the two always agree.
            label.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: " + color + ";");
            
            HBox box = new HBox(6, track, label);
            box.setAlignment(Pos.CENTER_LEFT);
            return box;
        }

        private HBox buildCompactRow(BtDeviceInfo device) {
            // Only a type equal to "watch", ignoring case, picks the watch icon. Every other type,
            // including null, gets the earbuds icon.
            String iconPath = "watch".equalsIgnoreCase(device.type) ? "/icons/smartwatch.png" : "/icons/earbuds.png";
            ImageView icon = AppIcons.make(iconPath, 24);
            
            Label name = new Label(device.name);
            name.getStyleClass().add("bt-device-name");
            name.setStyle("-fx-font-size: 13px; -fx-font-weight: bold;");
            name.setMaxWidth(120); // Truncation for compact card view
            
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            HBox row = new HBox(10, icon, name, spacer);
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(2, 0, 2, 0));
            
            // Negative battery values get no bar; zero and above get one.
            if (device.battery >= 0) {
                row.getChildren().add(createBatteryBar(device.battery));
            }
            
            // Disconnect button is intentionally excluded from the compact
            // Home Panel card view to preserve sleek layout.
            return row;
        }

        /**
         * Builds a new modal, transparent window on each call, filling its sections from the lists
         * stored at the moment of opening. Later setDevices calls do not update a popup that is
         * already open. It also reassigns discoveryList, scanBtn and discoveryTitle, which is how
         * later discovery results reach this popup.
         */
        void showFullDetails() {
            Stage popup = new Stage();
            popup.initModality(Modality.APPLICATION_MODAL);
            popup.initStyle(StageStyle.TRANSPARENT);
            VBox root = new VBox(20);
            root.getStyleClass().add("dashboard-overlay-card");
            root.setPadding(new Insets(24));
            root.setPrefWidth(450);

            HBox header = new HBox();
            header.setAlignment(Pos.CENTER_LEFT);
            Label title = new Label("Bluetooth Accessories");
            title.getStyleClass().add("dashboard-overlay-title");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            
            // Scan button for active discovery
            scanBtn = new Button("Scan for Devices");
            scanBtn.getStyleClass().add("button-flat-sm");
            // Clearing first drops the rows and any no-results label from an earlier scan. The
            // button stays disabled until setDiscoveryFinished re-enables it.
            scanBtn.setOnAction(e -> {
                // Clear previous discovery view and tell phone to scan
                discoveryList.getChildren().clear();
                discoveryTitle.setVisible(true);
                discoveryTitle.setManaged(true);
                scanBtn.setDisable(true);
                scanBtn.setText("Scanning...");
                
                connectionManager.startBluetoothDiscovery();
            });

            Button closeBtn = new Button();
            closeBtn.setGraphic(Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 18));
            closeBtn.getStyleClass().add("dashboard-overlay-close-button");
            closeBtn.setOnAction(e -> popup.close());
            
            header.getChildren().addAll(title, spacer, scanBtn, closeBtn);

            Label connTitle = new Label("CONNECTED");
            connTitle.getStyleClass().add("muted-text");
            connTitle.setStyle("-fx-font-size: 10px; -fx-font-weight: bold; -fx-letter-spacing: 1px;");
            VBox connList = new VBox(10);
            // An empty connected list shows a muted message in place of rows.
            if (currentConnected.isEmpty()) {
                Label l = new Label("No devices connected");
                l.getStyleClass().add("muted-text");
                connList.getChildren().add(l);
            } else {
                for (BtDeviceInfo d : currentConnected) {
                    connList.getChildren().add(buildFullRow(d));
                }
            }

            // Discovery Section
            discoveryTitle = new Label("DISCOVERED DEVICES");
            discoveryTitle.getStyleClass().add("muted-text");
            discoveryTitle.setStyle("-fx-font-size: 10px; -fx-font-weight: bold; -fx-letter-spacing: 1px; -fx-padding: 10 0 0 0;");
            // Hidden, and kept out of layout, until a scan is started from this popup.
            discoveryTitle.setVisible(false);
            discoveryTitle.setManaged(false);
            
            // Recreated for each popup, so results from an older popup's scan do not carry over.
            discoveryList = new VBox(10);

            Label prevTitle = new Label("PREVIOUSLY CONNECTED");
            prevTitle.getStyleClass().add("muted-text");
            prevTitle.setStyle("-fx-font-size: 10px; -fx-font-weight: bold; -fx-letter-spacing: 1px; -fx-padding: 10 0 0 0;");
            VBox prevList = new VBox(10);
            if (currentPrevious.isEmpty()) {
                Label l = new Label("No paired devices found");
                l.getStyleClass().add("muted-text");
                prevList.getChildren().add(l);
            } else {
                for (BtDeviceHistoryStore.Entry e : currentPrevious) {
                    prevList.getChildren().add(buildFullPreviousRow(e));
                }
            }

            // The section order is fixed: connected, then discovered, then previously connected.
            // Only the discovery section changes after the popup opens.
            VBox scrollContent = new VBox(12, connTitle, connList, discoveryTitle, discoveryList, prevTitle, prevList);
            javafx.scene.control.ScrollPane scroll = new javafx.scene.control.ScrollPane(scrollContent);
            scroll.setFitToWidth(true);
            scroll.setPrefHeight(400);
            scroll.getStyleClass().add("dashboard-overlay-scroll");

            root.getChildren().addAll(header, scroll);
            Scene scene = new Scene(root);
            scene.setFill(null);
            // Copies the stylesheets from the card's own scene so the popup's style classes
            // resolve. This relies on the card being attached to a scene, which it is whenever it
            // can be clicked.
            scene.getStylesheets().addAll(getScene().getStylesheets());
            popup.setScene(scene);
            popup.show();
            
            // Positioned after show. X centres the 450 preferred width over the main window, and Y
            // centres an assumed height of 500. For a window at x=100 with width 1200, x = 100 +
            // (1200 - 450) / 2 = 475.
            popup.setX(getScene().getWindow().getX() + (getScene().getWindow().getWidth() - root.getPrefWidth()) / 2);
            popup.setY(getScene().getWindow().getY() + (getScene().getWindow().getHeight() - 500) / 2);
        }

        /** Adds a newly found device to the discovery list. */
        void addDiscoveredDevice(BtDeviceInfo device) {
            // Results that arrive before any popup has been opened are dropped.
            if (discoveryList == null) return;
            
            // Check for duplicates
            for (Node n : discoveryList.getChildren()) {
                // Duplicates are matched by display name, not address. Child 1 of every device row
                // is its name label, and non-row children such as the no-results label are skipped
                // by this instanceof check.
                if (n instanceof HBox) {
                    Label l = (Label) ((HBox)n).getChildren().get(1); // Name label
                    if (l.getText().equals(device.name)) return;
                }
            }
            
            // buildFullRow always yields icon, name and spacer. A fourth or later child means a
            // battery bar or a disconnect button was appended, and the last child is swapped for a
            // Pair button that pairs by the device address.
            HBox row = buildFullRow(device);
            // Replace the last control with a "Pair" button for discovered devices
            if (row.getChildren().size() > 3) {
                Button pairBtn = new Button("Pair");
                pairBtn.getStyleClass().add("bt-reconnect-button");
                pairBtn.setOnAction(e -> connectionManager.pairBluetoothDevice(device.address));
                row.getChildren().set(row.getChildren().size() - 1, pairBtn);
            }
            discoveryList.getChildren().add(row);
        }

        /** Resets scan status once discovery finishes. */
        void setDiscoveryFinished() {
            // Null before the first popup, so the guard lets a finished event arrive at any time.
            if (scanBtn != null) {
                scanBtn.setDisable(false);
                scanBtn.setText("Scan for Devices");
            }
            // Adds the placeholder only when no device arrived during the scan.
            if (discoveryList != null && discoveryList.getChildren().isEmpty()) {
                Label l = new Label("No new devices found");
                l.getStyleClass().add("muted-text");
                discoveryList.getChildren().add(l);
            }
        }

        /**
         * Larger row used in the popup: icon, name and spacer, then a battery bar for non-negative
         * levels and a Disconnect button when an address is present. A device with neither has
         * exactly three children, which addDiscoveredDevice checks before swapping in its Pair
         * button.
         */
        private HBox buildFullRow(BtDeviceInfo device) {
            String iconPath = "watch".equalsIgnoreCase(device.type) ? "/icons/smartwatch.png" : "/icons/earbuds.png";
            ImageView icon = AppIcons.make(iconPath, 28);
            Label name = new Label(device.name);
            name.getStyleClass().add("bt-device-name");
            name.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            HBox row = new HBox(14, icon, name, spacer);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("bt-device-row");
            
            if (device.battery >= 0) {
                row.getChildren().add(createBatteryBar(device.battery));
            }
            
            // A null or blank address gets no button, because the disconnect request is sent by
            // address.
            if (device.address != null && !device.address.isBlank()) {
                Button disconnect = new Button("Disconnect");
                disconnect.getStyleClass().add("button-flat-danger");
                disconnect.setOnAction(e -> connectionManager.disconnectBluetoothDevice(device.address));
                row.getChildren().add(disconnect);
            }
            return row;
        }

        /**
         * Previously connected rows show no battery and always end with a Connect button. The
         * button asks the connection manager to reconnect using the entry's address.
         */
        private HBox buildFullPreviousRow(BtDeviceHistoryStore.Entry entry) {
            String iconPath = "watch".equalsIgnoreCase(entry.type) ? "/icons/smartwatch.png" : "/icons/earbuds.png";
            ImageView icon = AppIcons.make(iconPath, 18);
            Label name = new Label(entry.name);
            name.getStyleClass().add("bt-device-name");
            name.setStyle("-fx-font-size: 14px;");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            Button reconnect = new Button("Connect");
            reconnect.getStyleClass().add("bt-reconnect-button");
            reconnect.setOnAction(e -> connectionManager.reconnectBluetoothDevice(entry.address));
            HBox row = new HBox(12, icon, name, spacer, reconnect);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("bt-device-row");
            return row;
        }
    }

    /**
     * Shows the latest phone clipboard text, abbreviated, with a copy button that puts the full
     * text on the desktop clipboard. The copy reads only lastClipboardText. An empty string there
     * means there is nothing to copy, and the button is disabled.
     */
    private static class ClipboardCard extends BaseCard {
        private final Label textLabel = new Label("Nothing copied on the phone yet.");
        private final Label captionLabel = new Label("Copied text syncs here instantly.");
        private final Button copyBtn = new Button();
        private final Tooltip copyTooltip = new Tooltip("Copy to Mac Clipboard");
        /**
         * Never null, because setClipboardText stores either the non-blank text or an empty
         * string.
         */
        private String lastClipboardText = "";
        
        private com.ralsator.mac.clipboard.ClipboardSyncManager syncManagerRef;
        /**
         * The 2-second timer that restores the copy button after a copy. setClipboardText also
         * checks it, so new text does not overwrite the copied caption while the timer runs.
         */
        private javafx.animation.PauseTransition revertTimer;

        ClipboardCard() {
            super("CLIPBOARD");
            
            this.copyBtn.setGraphic(AppIcons.make("/icons/copy.png", 20));
            this.copyBtn.getStyleClass().addAll("button-icon", "clipboard-copy-btn");
            this.copyTooltip.setShowDelay(javafx.util.Duration.millis(150));
            this.copyBtn.setTooltip(this.copyTooltip);
            this.copyBtn.setDisable(true); // disabled by default if empty
            
            this.copyBtn.setOnAction(e -> {
                copyToClipboard();
            });
            
            setHeaderTrailing(this.copyBtn);

            this.textLabel.getStyleClass().add("muted-text");
            this.textLabel.setStyle("-fx-font-size: 12px; -fx-font-style: italic;");
            this.textLabel.setWrapText(true);
            this.captionLabel.getStyleClass().add("muted-text");
            this.captionLabel.setStyle("-fx-font-size: 11px;");
            this.captionLabel.setWrapText(true);
            VBox textCol = new VBox(4, this.textLabel, this.captionLabel);
            getChildren().add(textCol);
        }

        /**
         * Late-binds the clipboard sync manager used when the copy button
         * puts the incoming text into the Mac's system clipboard, and shows
         * its last remote text if there is one.
         */
        void bindSyncManager(com.ralsator.mac.clipboard.ClipboardSyncManager syncManager) {
            // A null manager is stored too, which makes copyToClipboard fall back to writing
            // through JavaFX and AWT.
            this.syncManagerRef = syncManager;
            if (syncManager != null
                    && syncManager.getLastRemoteText() != null
                    && !syncManager.getLastRemoteText().isBlank()) {
                setClipboardText(syncManager.getLastRemoteText());
            }
        }

        private void copyToClipboard() {
            // An empty stored text writes nothing to either clipboard and shows no feedback.
            if (this.lastClipboardText == null || this.lastClipboardText.isEmpty()) {
                return;
            }
            
            // The text is put on the clipboard through the sync manager, or without one through
            // JavaFX and AWT; writing it both ways twice races on X11 and leaves the clipboard
            // empty. Each JavaFX or AWT failure is swallowed, so the visual feedback below always
            // runs.
            if (this.syncManagerRef != null) {
                this.syncManagerRef.applyToSystemClipboard(this.lastClipboardText);
            } else {
                try {
                    javafx.scene.input.Clipboard cb = javafx.scene.input.Clipboard.getSystemClipboard();
                    javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
                    content.putString(this.lastClipboardText);
                    cb.setContent(content);
                } catch (Throwable ignored) {}
            
                // Also copy via AWT directly to ensure full system clipboard cover
                try {
                    java.awt.datatransfer.StringSelection selection = new java.awt.datatransfer.StringSelection(this.lastClipboardText);
                    java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
                } catch (Throwable ignored) {}
            }
            
            // --- Visual Feedback Transformation ---
            // 1. Swap icon to checkmark
            javafx.scene.shape.SVGPath checkmark = Icons.make("M9 16.17L4.83 12L3.41 13.41L9 19L21 7L19.59 5.59L9 16.17Z", 16);
            checkmark.setStyle("-fx-fill: #22c58a;");
            this.copyBtn.setGraphic(checkmark);
            
            // 2. Add visual state class
            if (!this.copyBtn.getStyleClass().contains("copied")) {
                // Checked first so repeated clicks never add the class twice. A duplicate would
                // survive the single remove call in the revert handler.
                this.copyBtn.getStyleClass().add("copied");
            }
            
            // 3. Update Tooltip
            this.copyTooltip.setText("Copied to Clipboard!");
            
            // 4. Update caption status label
            this.captionLabel.setText("Copied to Mac clipboard ✓");
            this.captionLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #22c58a; -fx-font-weight: bold;");
            
            // Bounce animation on copy
            javafx.animation.ScaleTransition st = new javafx.animation.ScaleTransition(Duration.millis(120), this.copyBtn);
            st.setFromX(0.85); st.setFromY(0.85); st.setToX(1.0); st.setToY(1.0);
            st.play();
            
            // Revert back after 2 seconds
            if (this.revertTimer != null) {
                this.revertTimer.stop();
            }
            // The previous timer is stopped before a new one is made, and a stopped
            // PauseTransition does not run its onFinished. Rapid clicks therefore keep the copied
            // look until 2 seconds after the last click.
            this.revertTimer = new javafx.animation.PauseTransition(Duration.millis(2000));
            this.revertTimer.setOnFinished(ev -> {
                this.copyBtn.setGraphic(AppIcons.make("/icons/copy.png", 20));
                this.copyBtn.getStyleClass().remove("copied");
                this.copyTooltip.setText("Copy to Mac Clipboard");
                // The caption is chosen from the current text, which may have changed during the 2
                // seconds. If the text was cleared in the meantime, setClipboardText already
                // stopped this timer.
                if (!this.lastClipboardText.isEmpty()) {
                    this.captionLabel.setText("Copied from phone");
                } else {
                    this.captionLabel.setText("Copied text syncs here instantly.");
                }
                this.captionLabel.setStyle("-fx-font-size: 11px;");
            });
            this.revertTimer.play();
        }

        /**
         * Updates the card display with latest clipboard text from the phone.
         * Null/blank text reverts to the placeholder.
         */
        void setClipboardText(String text) {
            // Blank input resets every part of the card, including a pending copied state. It also
            // stops the revert timer so its handler does not run later.
            if (text == null || text.isBlank()) {
                this.lastClipboardText = "";
                this.textLabel.setText("Nothing copied on the phone yet.");
                this.textLabel.setTooltip(null);
                this.textLabel.getStyleClass().remove("section-title-sm");
                if (!this.textLabel.getStyleClass().contains("muted-text")) {
                    this.textLabel.getStyleClass().add("muted-text");
                }
                this.textLabel.setStyle("-fx-font-size: 12px; -fx-font-style: italic;");
                this.captionLabel.setText("Copied text syncs here instantly.");
                this.captionLabel.setStyle("-fx-font-size: 11px;");
                this.copyBtn.setDisable(true);
                this.copyBtn.getStyleClass().remove("copied");
                this.copyBtn.setGraphic(AppIcons.make("/icons/copy.png", 20));
                this.copyTooltip.setText("Copy to Mac Clipboard");
                if (this.revertTimer != null) {
                    this.revertTimer.stop();
                }
                return;
            }
            
            this.lastClipboardText = text;
            
            // Abbreviate longer text.
            String shortText = text.length() > 60 ? text.substring(0, 57) + "..." : text;
            // Texts over 60 characters become their first 57 characters plus three dots, 60 in
            // total, while a text of exactly 60 is shown whole. The tooltip always holds the full
            // text.
            this.textLabel.setText(shortText);
            this.textLabel.setTooltip(new Tooltip(text));
            
            // Highlight styling
            this.textLabel.setStyle("-fx-font-size: 12px; -fx-font-style: normal;");
            // Swapping muted-text for section-title-sm switches the label from placeholder styling
            // to highlighted styling. The blank branch above reverses this swap.
            this.textLabel.getStyleClass().remove("muted-text");
            this.textLabel.getStyleClass().add("section-title-sm");
            // Replaces the inline style set two lines above, so only the 13px font size remains
            // inline.
            this.textLabel.setStyle("-fx-font-size: 13px;");
            
            // While a copy confirmation is showing, the caption is left alone, and the revert
            // handler sets it when the timer ends.
            if (this.revertTimer == null || this.revertTimer.getStatus() != javafx.animation.Animation.Status.RUNNING) {
                this.captionLabel.setText("Copied from phone");
                this.captionLabel.setStyle("-fx-font-size: 11px;");
            }
            
            // The button is enabled only on this non-blank path; the blank branch disables it.
            this.copyBtn.setDisable(false);
        }
    }
}
