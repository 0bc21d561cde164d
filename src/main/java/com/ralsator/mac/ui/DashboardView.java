/*
 * Builds the phone-companion dashboard. It has a scrollable sidebar on the left, a top bar with a
 * status chip, and a centre area that shows one panel at a time, chosen by a string id. A
 * disconnection overlay sits on top of all of it. The constructor creates every panel once and
 * stores it in a map. Navigation callbacks from the sidebar, the panels and the chip go through
 * selectPanel, which swaps the one visible child. A connection listener registered while the top
 * bar is built shows or hides the overlay, feeds the chip, starts and stops media audio, and
 * pushes saved settings back to the phone on each connect.
 */
package com.ralsator.mac.ui;

import com.ralsator.mac.clipboard.ClipboardSyncManager;
import com.ralsator.mac.config.AppConfig;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.ContactsStore;
import com.ralsator.mac.network.FileTransferChannel;
import com.ralsator.mac.network.MediaAudioClient;
import com.ralsator.mac.network.MediaSessionInfo;
import com.ralsator.mac.network.UsbBridgeManager;
import com.ralsator.mac.notify.SilentModeController;
import com.ralsator.mac.ui.components.CallDialerPanel;
import com.ralsator.mac.ui.components.CallHistoryPanel;
import com.ralsator.mac.ui.components.ClipboardPanel;
import com.ralsator.mac.ui.components.ContactsPanel;
import com.ralsator.mac.ui.components.FileTransferPanel;
import com.ralsator.mac.ui.components.GalleryPanel;
import com.ralsator.mac.ui.components.HomePanel;
import com.ralsator.mac.ui.components.MediaControlPanel;
import com.ralsator.mac.ui.components.MessageComposePanel;
import com.ralsator.mac.ui.components.MusicLibraryPanel;
import com.ralsator.mac.ui.components.NotificationsPanel;
import com.ralsator.mac.ui.components.ScreenMirrorPanel;
import com.ralsator.mac.ui.components.SidebarView;
import com.ralsator.mac.ui.components.TopStatusChip;
import com.ralsator.mac.ui.components.TransferItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

import org.json.JSONObject;

/**
 * Owns the whole dashboard node tree. Callers mount it through getRoot and can replace the exit
 * behaviour with setExitAction.
 */
public class DashboardView {

    /**
     * Holds the sidebar, top bar and content area. It sits beneath the overlay inside
     * mainContainer and is never returned directly.
     */
    private final BorderPane root = new BorderPane();
    /**
     * Always holds at most one child, the panel currently shown, because selectPanel and showAbout
     * replace its children wholesale.
     */
    private final StackPane contentStack = new StackPane();
    /**
     * Nine entries keyed by id: settings, messages, home, recent_calls, contacts, files, media,
     * gallery and screen. Some are stored wrapped in a ScrollPane, so the value can differ from
     * the panel object itself.
     */
    private final Map<String, Node> panels = new HashMap<>();

    private final SidebarView sidebar;
    private final AboutView aboutView;
    private final FileTransferPanel filePanel;
    private final MessageComposePanel messagePanel;
    private final CallHistoryPanel callHistoryPanel;
    private final SilentModeController silentMode;
    /**
     * Built from connection state at construction, then shown or hidden by the connection
     * listener.
     */
    private final VBox disconnectedOverlay;
    /**
     * Stacks root first and the overlay second, so a visible overlay covers and blocks the whole
     * dashboard.
     */
    private final StackPane mainContainer;
    /**
     * Makes the phone's do-not-disturb flag apply only from the first status update after each
     * connect or disconnect. Both events reset it to false.
     */
    private boolean initialDndSynced = false;

    /**
     * Run when the user confirms exit. It defaults to shutting down JavaFX and can be replaced
     * with setExitAction.
     */
    private Runnable exitAction = Platform::exit;

    /**
     * Created at field initialisation so it exists before the constructor wires its click
     * callbacks and before buildTopBar adds it to the bar.
     */
    private final TopStatusChip topStatusChip = new TopStatusChip();

    public DashboardView(ConnectionManager connectionManager,
                         FileTransferChannel fileTransferChannel,
                         AppConfig config,
                         UsbBridgeManager usbBridge,
                         Runnable onConnectNewPhone,
                         SilentModeController silentMode) {
        this.silentMode = silentMode;
        root.getStyleClass().add("root");

        // One store shared by the dialer, messages, call history and contacts panels, so they all
        // resolve numbers against the same data.
        ContactsStore contactsStore = new ContactsStore(connectionManager);
        // Created early because HomePanel embeds it and the clipboard sync manager is bound to it
        // at the end of the constructor.
        ClipboardPanel clipboardPanel = new ClipboardPanel(connectionManager);

        // Sidebar (wrap in scroll pane so it never overflows on short windows)
        sidebar = new SidebarView(connectionManager, config,
                this::selectPanel,
                this::showAbout,
                this::confirmExit,
                () -> selectPanel("settings"),
                connectionManager::requestScan);
        // The sidebar is stretched to the pane's width and never scrolls sideways. It scrolls
        // vertically only when the window is shorter than the sidebar.
        javafx.scene.control.ScrollPane sidebarScroll = new javafx.scene.control.ScrollPane(sidebar);
        sidebarScroll.setFitToWidth(true);
        sidebarScroll.setFitToHeight(false);
        sidebarScroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        sidebarScroll.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sidebarScroll.getStyleClass().add("sidebar-scroll");
        root.setLeft(sidebarScroll);

        // --- Media Audio Client ---
        MediaAudioClient mediaAudioClient = new MediaAudioClient(connectionManager);

        // --- Settings panel ---
        SettingsView settingsView = new SettingsView(config, connectionManager, mediaAudioClient, onConnectNewPhone, this::showDashboard);
        // The settings view's back callback is showDashboard, which returns the content area to
        // home.
        panels.put("settings", settingsView);

        // Apply current UI notification preferences from config
        com.ralsator.mac.notify.NotificationCenter.setShowInAppBanners(config.showInAppBanners);
        com.ralsator.mac.notify.NotificationCenter.setShowNativeNotifications(config.showNativeNotifications);
        // The link-opening flag is driven by the autoOpenAppsOnAndroid config field, the same
        // field onConfigUpdate later overwrites when the phone reports a change.
        com.ralsator.mac.notify.NotificationCenter.setAutoOpenLinksOnAndroid(config.autoOpenAppsOnAndroid);

        // --- Call dialer (used by Home, Recent Calls and Contacts) ---
        CallDialerPanel callDialerPanel = new CallDialerPanel(connectionManager, contactsStore, silentMode);

        // --- Messages panel ---
        messagePanel = new MessageComposePanel(connectionManager, contactsStore);
        // Assigned before the call-history and contacts callbacks are built because those lambdas
        // prefill recipients on it.
        panels.put("messages", messagePanel);

        // --- Recent Calls panel ---
        callHistoryPanel = new CallHistoryPanel(connectionManager, contactsStore,
                number -> {
                    // Callback: switch to Home and preload dialer
                    callDialerPanel.setNumber(number);
                    // selectPanel only swaps the content; selectTab is needed as well so the
                    // sidebar highlight matches. The same pair appears in every cross-panel
                    // callback.
                    selectPanel("home");
                    sidebar.selectTab("home");
                },
                number -> {
                    // Callback: navigate to Messages and auto-prefill recipient
                    messagePanel.prefillNumber(number);
                    selectPanel("messages");
                    sidebar.selectTab("messages");
                }
        );

        // --- Home panel (dialer + notifications + clipboard) ---
        NotificationsPanel notificationsPanel = new NotificationsPanel(connectionManager, silentMode);
        HomePanel homePanel = new HomePanel(connectionManager, config, usbBridge,
                callDialerPanel, notificationsPanel, clipboardPanel);
        // Home is stored wrapped in a scroll pane, while recent_calls, gallery and messages are
        // stored unwrapped.
        panels.put("home", wrapInScroll(homePanel));

        // --- Recent Calls panel ---
        panels.put("recent_calls", callHistoryPanel);

        // --- Contacts panel ---
        ContactsPanel contactsPanel = new ContactsPanel(
                connectionManager, contactsStore, config,
                number -> {
                    // Call contact: switch to Home, prefill dialer
                    callDialerPanel.setNumber(number);
                    selectPanel("home");
                    sidebar.selectTab("home");
                },
                number -> {
                    // Message contact: navigate to Messages, prefill recipient
                    messagePanel.prefillNumber(number);
                    selectPanel("messages");
                    sidebar.selectTab("messages");
                }
        );
        // Contacts uses the same two callbacks as call history: prefill the dialer and go home, or
        // prefill messages and go there.
        panels.put("contacts", wrapInScroll(contactsPanel));

        // --- File Transfer panel ---
        filePanel = new FileTransferPanel(fileTransferChannel, connectionManager);
        // The map holds the wrapped scroll pane, while the filePanel field and getFilePanel keep
        // the unwrapped panel.
        panels.put("files", wrapInScroll(filePanel));

        // --- Connect ambient status-bar chip to panel events ---
        topStatusChip.setOnNotificationClicked(() -> {
            // Notification and call clicks both lead to home, where the dialer and the
            // notification list are embedded.
            selectPanel("home");
            sidebar.selectTab("home");
        });
        topStatusChip.setOnTransferClicked(() -> {
            selectPanel("files");
            sidebar.selectTab("files");
        });
        topStatusChip.setOnMediaClicked(() -> {
            selectPanel("media");
            sidebar.selectTab("media");
        });
        topStatusChip.setOnCallClicked(() -> {
            selectPanel("home");
            sidebar.selectTab("home");
        });

        // Forwards each of the four transfer events to the chip unchanged. The chip can then show
        // transfer progress whichever panel is open.
        filePanel.addTransferListener(new FileTransferPanel.TransferListener() {
            @Override public void onTransferStarted(TransferItem item) { topStatusChip.onTransferStarted(item); }
            @Override public void onTransferProgress(TransferItem item) { topStatusChip.onTransferProgress(item); }
            @Override public void onTransferCompleted(TransferItem item) { topStatusChip.onTransferCompleted(item); }
            @Override public void onTransferFailed(TransferItem item) { topStatusChip.onTransferFailed(item); }
        });

        // --- Media panel (library + controls combined) ---
        MediaControlPanel mediaControlPanel = new MediaControlPanel(connectionManager);
        // The library panel receives the control panel directly, so the library can act on
        // playback without going through this class.
        MusicLibraryPanel musicLibraryPanel = new MusicLibraryPanel(connectionManager, fileTransferChannel, mediaControlPanel);

        // The 16 pixel gap separates the two halves. The library takes all spare width, while the
        // controls stay between 330 and 420 pixels wide, preferring 380.
        HBox combinedMediaBox = new HBox(16, musicLibraryPanel, mediaControlPanel);
        HBox.setHgrow(musicLibraryPanel, Priority.ALWAYS);
        mediaControlPanel.setPrefWidth(380);
        mediaControlPanel.setMinWidth(330);
        mediaControlPanel.setMaxWidth(420);
        panels.put("media", wrapInScroll(combinedMediaBox));

        // --- Gallery panel ---
        GalleryPanel galleryPanel = new GalleryPanel(connectionManager, fileTransferChannel);
        panels.put("gallery", galleryPanel);

        // --- Screen Mirror panel ---
        ScreenMirrorPanel screenPanel = new ScreenMirrorPanel(connectionManager);
        // Wrapping the mirror panel in a centring StackPane keeps it in the middle when the
        // fit-to-width scroll pane is wider than the panel.
        javafx.scene.layout.StackPane screenCenterer = new javafx.scene.layout.StackPane(screenPanel);
        screenCenterer.setAlignment(javafx.geometry.Pos.CENTER);
        panels.put("screen", wrapInScroll(screenCenterer));

        // Content area with padding
        contentStack.setPadding(new Insets(10, 24, 20, 24));
        // Padding of 10, 24, 20 and 24 pixels (top, right, bottom, left) surrounds whatever panel
        // is shown.
        contentStack.getStyleClass().add("content-area");
        root.setCenter(contentStack);

        // Top bar
        root.setTop(buildTopBar(connectionManager, config, mediaAudioClient));

        // --- Disconnected Overlay ---
        disconnectedOverlay = buildDisconnectedOverlay(connectionManager, onConnectNewPhone);
        // The order matters: the later child is drawn on top, so the overlay covers root rather
        // than the reverse.
        mainContainer = new StackPane(root, disconnectedOverlay);

        // Default panel
        selectPanel("home");

        // About view
        aboutView = new AboutView(this::showDashboard);

        // Wire clipboard sync
        ClipboardSyncManager clipboardSync = new ClipboardSyncManager(connectionManager);
        // The sync manager is started only after the clipboard panel and home panel are attached
        // to it.
        clipboardSync.addListener(clipboardPanel);
        clipboardPanel.bindSyncManager(clipboardSync);
        homePanel.bindClipboardSync(clipboardSync);
        clipboardSync.start();

        // Restore persisted phone name
        if (config.deviceName != null) {
            // A saved name is shown immediately. It is later replaced by any non-null deviceName
            // from a status update.
            topStatusChip.setPhoneName(config.deviceName);
        }
    }

    /** Wraps a panel inside a scroll pane so it never clips on small windows. */
    private Node wrapInScroll(Node node) {
        // Returns an existing ScrollPane as is, which avoids nesting two scroll panes.
        if (node instanceof ScrollPane) return node;
        ScrollPane scroll = new ScrollPane(node);
        scroll.setFitToWidth(true);
        // fitToHeight is false, so tall content keeps its natural height and scrolls vertically
        // instead of being squeezed into the viewport.
        scroll.setFitToHeight(false);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.getStyleClass().add("scroll-pane");
        return scroll;
    }

    /**
     * Unknown ids are ignored and leave the current content in place. The about view is not in the
     * map, so it can only be shown through showAbout. Messages and recent calls reload their data
     * on every switch to them, even when already visible.
     */
    private void selectPanel(String id) {
        Node panel = panels.get(id);
        if (panel != null) {
            // Replacing the children keeps the node in the map, so each panel keeps its own state
            // between visits.
            contentStack.getChildren().setAll(panel);
            // Refresh data when switching to panels that need latest state
            if ("messages".equals(id) && messagePanel != null) {
                messagePanel.refresh();
            }
            if ("recent_calls".equals(id) && callHistoryPanel != null) {
                callHistoryPanel.refresh();
            }
        }
    }

    private void showAbout() {
        // Bypasses the panel map and leaves the sidebar selection unchanged. The about view's back
        // callback returns to home.
        contentStack.getChildren().setAll(aboutView);
    }

    private void showDashboard() {
        // Changes only the content area. The sidebar tab is not reselected here.
        selectPanel("home");
    }

    private void confirmExit() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Are you sure you want to exit ConnectMyDroid?",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Exit ConnectMyDroid");
        confirm.setHeaderText(null);

        Optional<ButtonType> result = confirm.showAndWait();
        // Closing the dialog without choosing gives an empty result, and choosing No gives NO.
        // Either way nothing happens, so exitAction runs only on an explicit Yes.
        if (result.isPresent() && result.get() == ButtonType.YES) {
            exitAction.run();
        }
    }

    /**
     * Builds the bar and also registers the single connection listener. That listener is what
     * keeps the overlay, the status chip, the silent mode and the media audio in step with the
     * phone.
     */
    private HBox buildTopBar(ConnectionManager connectionManager, AppConfig config, MediaAudioClient mediaAudioClient) {
        HBox topBar = new HBox(12);
        topBar.getStyleClass().add("topbar");
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(8, 20, 8, 20));

        // --- Left brand ---
        StackPane logoMark = new StackPane();
        logoMark.setPrefSize(48, 48);
        logoMark.setMaxSize(48, 48);
        
        // A path starting with a slash and no URL scheme is resolved by JavaFX against the
        // classpath root.
        Image appIconImage = new Image("/icons/app-icon.png");
        ImageView logoGlyph = new ImageView(appIconImage);
        logoGlyph.setFitWidth(48);
        logoGlyph.setFitHeight(48);
        // Preserving the ratio lets a non-square icon fit inside the 48 by 48 box without
        // distortion.
        logoGlyph.setPreserveRatio(true);

        Label appName = new Label("ConnectMyDroid");
        appName.getStyleClass().add("app-title");
        appName.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        HBox brandRow = new HBox(10, logoGlyph, appName);
        brandRow.setAlignment(Pos.CENTER_LEFT);

        // --- Spacers ---
        javafx.scene.layout.Region spacer1 = new javafx.scene.layout.Region();
        // Two growing spacers share the leftover width equally. This keeps the status chip centred
        // between the brand on the left and the buttons on the right.
        HBox.setHgrow(spacer1, Priority.ALWAYS);
        javafx.scene.layout.Region spacer2 = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer2, Priority.ALWAYS);

        // --- Theme toggle ---
        Button themeBtn = new Button();
        // The icon depends on the theme at build time. The first path is used while the dark theme
        // is active and the second otherwise, drawn at size 14.
        SVGPath themeIcon = Icons.make(ThemeManager.isDark()
                ? "M6.76 4.84L4.96 3.05L3.55 4.46L5.34 6.25L6.76 4.84ZM4 10.5H1V12.5H4V10.5ZM13 0.55H11V3.5H13V0.55ZM20.45 4.46L19.04 3.05L17.24 4.84L18.66 6.25L20.45 4.46ZM17.24 19.16L19.04 20.95L20.45 19.54L18.66 17.75L17.24 19.16ZM20 10.5V12.5H23V10.5H20ZM12 5.5C8.69 5.5 6 8.19 6 11.5C6 14.81 8.69 17.5 12 17.5C15.31 17.5 18 14.81 18 11.5C18 8.19 15.31 5.5 12 5.5ZM11 22.45H13V19.5H11V22.45ZM3.55 19.54L4.96 20.95L6.76 19.16L5.34 17.75L3.55 19.54Z"
                : "M21 12.79C19.83 13.34 18.53 13.65 17.15 13.65C12.12 13.65 8.05 9.58 8.05 4.55C8.05 3.17 8.36 1.87 8.91 0.7C4.39 1.75 1 5.82 1 10.65C1 16.27 5.58 20.85 11.2 20.85C16.03 20.85 20.1 17.46 21.15 12.94C21.1 12.89 21.05 12.84 21 12.79Z",
                14);
        themeIcon.getStyleClass().add("icon-fill");
        themeBtn.setGraphic(themeIcon);
        themeBtn.getStyleClass().add("theme-toggle");
        // After the toggle, isDark has flipped, so a fresh SVGPath is built with the same
        // selection rule and given the icon-fill class again.
        themeBtn.setOnAction(e -> {
            ThemeManager.toggle();
            SVGPath newIcon = Icons.make(ThemeManager.isDark()
                    ? "M6.76 4.84L4.96 3.05L3.55 4.46L5.34 6.25L6.76 4.84ZM4 10.5H1V12.5H4V10.5ZM13 0.55H11V3.5H13V0.55ZM20.45 4.46L19.04 3.05L17.24 4.84L18.66 6.25L20.45 4.46ZM17.24 19.16L19.04 20.95L20.45 19.54L18.66 17.75L17.24 19.16ZM20 10.5V12.5H23V10.5H20ZM12 5.5C8.69 5.5 6 8.19 6 11.5C6 14.81 8.69 17.5 12 17.5C15.31 17.5 18 14.81 18 11.5C18 8.19 15.31 5.5 12 5.5ZM11 22.45H13V19.5H11V22.45ZM3.55 19.54L4.96 20.95L6.76 19.16L5.34 17.75L3.55 19.54Z"
                    : "M21 12.79C19.83 13.34 18.53 13.65 17.15 13.65C12.12 13.65 8.05 9.58 8.05 4.55C8.05 3.17 8.36 1.87 8.91 0.7C4.39 1.75 1 5.82 1 10.65C1 16.27 5.58 20.85 11.2 20.85C16.03 20.85 20.1 17.46 21.15 12.94C21.1 12.89 21.05 12.84 21 12.79Z",
                    14);
            newIcon.getStyleClass().add("icon-fill");
            themeBtn.setGraphic(newIcon);
        });

        // --- Refresh Button ---
        Button refreshBtn = new Button();
        SVGPath refreshIcon = Icons.make("M17.65 6.35C16.2 4.9 14.21 4 12 4C7.58 4 4.01 7.58 4.01 12C4.01 16.42 7.58 20 12 20C15.73 20 18.84 17.45 19.73 14H17.65C16.83 16.33 14.61 18 12 18C8.69 18 6 15.31 6 12C6 8.69 8.69 6 12 6C13.66 6 15.14 6.69 16.22 7.78L13 11H20V4L17.65 6.35Z", 14);
        refreshIcon.getStyleClass().add("icon-fill");
        refreshBtn.setGraphic(refreshIcon);
        refreshBtn.getStyleClass().add("theme-toggle");
        refreshBtn.setTooltip(new Tooltip("Reload Dashboard"));
        // Refresh asks the connection manager to retry. It does not rebuild any panels.
        refreshBtn.setOnAction(e -> connectionManager.retryConnection());

        // Left to right: brand, spacer, status chip, spacer, refresh, theme toggle.
        topBar.getChildren().addAll(brandRow, spacer1, topStatusChip, spacer2, refreshBtn, themeBtn);

        connectionManager.addListener(new ConnectionManager.Listener() {
            @Override public void onConnected() {
                // The reset happens on the listener's calling thread, before the UI update is
                // queued, so the next status update re-applies the phone's do-not-disturb flag.
                initialDndSynced = false; // Reset status syncing
                // Connection callbacks may arrive off the JavaFX thread, so node changes are
                // queued with runLater.
                Platform.runLater(() -> {
                    disconnectedOverlay.setVisible(false);
                    // With managed false, the hidden overlay also takes no part in layout.
                    disconnectedOverlay.setManaged(false);
                    topStatusChip.setConnectionState(true);
                    
                    // Re-sync saved media settings with phone on connect
                    if (config.playMediaThroughPhoneSpeaker) {
                        // Audio starts locally before the phone is told. Each CONFIG_UPDATE
                        // carries only its own key, and only settings that are true are re-sent. A
                        // false setting is never pushed here.
                        mediaAudioClient.startCapturing();
                        JSONObject p = new JSONObject();
                        p.put("playMediaThroughPhoneSpeaker", true);
                        connectionManager.send(new com.ralsator.mac.network.Message("CONFIG_UPDATE", p));
                    }
                    if (config.playPhoneMediaThroughComputerSpeaker) {
                        mediaAudioClient.startPlaying();
                        JSONObject p = new JSONObject();
                        p.put("playPhoneMediaThroughComputerSpeaker", true);
                        connectionManager.send(new com.ralsator.mac.network.Message("CONFIG_UPDATE", p));
                    }
                    // Sync Auto-open apps preference
                    JSONObject pAuto = new JSONObject();
                    // Unlike the two media flags, the auto-open preference is sent on every
                    // connect, whether it is true or false.
                    pAuto.put("autoOpenApps", config.autoOpenAppsOnAndroid);
                    connectionManager.send(new com.ralsator.mac.network.Message("CONFIG_UPDATE", pAuto));
                });
            }
            @Override public void onDisconnected() {
                // Audio is stopped immediately on the callback thread, not deferred like the
                // overlay change.
                mediaAudioClient.stopCapturing();
                mediaAudioClient.stopPlaying();
                initialDndSynced = false; // Reset status syncing
                Platform.runLater(() -> {
                    disconnectedOverlay.setVisible(true);
                    disconnectedOverlay.setManaged(true);
                    topStatusChip.setConnectionState(false);
                    // A ping of -1 is what the chip receives while there is no connection.
                    topStatusChip.setPing(-1);
                });
            }

            @Override public void onStatusUpdate(int battery, boolean charging, String deviceName, boolean dnd) {
                // Only the first update after a reset can apply the phone's state, and only to
                // turn silence on. For example, after a connect, a first update with dnd true
                // silences both sides, while a later update with dnd false changes nothing here.
                if (!initialDndSynced) {
                    initialDndSynced = true;
                    if (dnd) {
                        silentMode.setDesktopSilent(true);
                        silentMode.setPhoneSilent(true);
                    }
                }
                Platform.runLater(() -> {
                    topStatusChip.setBattery(battery, charging);
                    // A null device name leaves the previously shown name in place.
                    if (deviceName != null) topStatusChip.setPhoneName(deviceName);
                });
            }

            @Override public void onPingUpdate(int latencyMs) {
                Platform.runLater(() -> topStatusChip.setPing(latencyMs));
            }

            @Override public void onNotification(String appName, String title, String text, String id, String iconBase64, boolean canReply) {
                // Unlike most other callbacks, this one calls the chip directly instead of through
                // runLater.
                topStatusChip.showNotification(appName, title, text, iconBase64);
            }

            @Override public void onSilentModeChanged(boolean muted) {
                // Desktop and phone silence are always set to the same muted value.
                silentMode.setDesktopSilent(muted);
                silentMode.setPhoneSilent(muted);
            }

            @Override
            public void onMediaAudioChunk(String base64Data) {
                mediaAudioClient.onChunkReceived(base64Data);
            }

            @Override
            public void onMediaState(String title, String artist, boolean playing, int volume, long positionMs, long durationMs, boolean artUpdated, String albumArtBase64, String packageName, String appName, java.util.List<MediaSessionInfo> sessions) {
                // Only the title, artist, playing flag and album art reach the chip. Volume,
                // position, duration, source app and sessions are ignored here.
                topStatusChip.onMediaState(title, artist, playing, artUpdated, albumArtBase64);
            }
            
            @Override
            public void onCallEvent(String state, String callerName, String callerNumber) {
                topStatusChip.onCallEvent(state, callerName, callerNumber);
            }

            @Override
            public void onConfigUpdate(boolean autoOpenApps) {
                config.autoOpenAppsOnAndroid = autoOpenApps;
                // A failed save is rethrown unchecked after the in-memory config already holds the
                // new value. In that case the NotificationCenter update below does not run.
                try { config.save(); } catch (java.io.IOException ex) { throw new RuntimeException(ex); }
                com.ralsator.mac.notify.NotificationCenter.setAutoOpenLinksOnAndroid(autoOpenApps);
            }
        });

        return topBar;
    }

    private VBox buildDisconnectedOverlay(ConnectionManager connectionManager, Runnable onConnectNewPhone) {
        // Shield-shaped icon at size 48, filled red by the inline style.
        SVGPath lockIcon = Icons.make("M12 1L3 5V11C3 16.55 6.84 21.74 12 23C17.16 21.74 21 16.55 21 11V5L12 1Z", 48.0);
        lockIcon.setStyle("-fx-fill: #f85149;");

        Label titleLabel = new Label("Device Disconnected");
        titleLabel.setStyle("-fx-font-size: 22px; -fx-font-weight: 800; -fx-text-fill: #ffffff;");

        // The newline splits the message into two centred, wrapping lines within the card.
        Label desc = new Label("Communication with your Android phone was interrupted or device ping failed.\nUI controls have been locked and remote operations suspended to protect user data.");
        desc.setStyle("-fx-font-size: 13px; -fx-text-fill: #8b949e; -fx-text-alignment: center;");
        desc.setWrapText(true);

        Button reconnectBtn = new Button("Try Reconnecting");
        reconnectBtn.setStyle("-fx-background-color: #238636; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 13px; -fx-background-radius: 8; -fx-padding: 10 20; -fx-cursor: hand;");
        reconnectBtn.setOnAction(e -> connectionManager.retryConnection());

        Button pairBtn = new Button("Link New Phone");
        pairBtn.setStyle("-fx-background-color: #21262d; -fx-text-fill: #c9d1d9; -fx-font-weight: bold; -fx-font-size: 13px; -fx-background-radius: 8; -fx-padding: 10 20; -fx-border-color: #30363d; -fx-border-radius: 8; -fx-cursor: hand;");
        // Custom button types replace the defaults. The callback runs only when the unpair button
        // is chosen, and a null callback is skipped.
        pairBtn.setOnAction(e -> {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Pair New Phone");
            confirm.setHeaderText("Unpair current device?");
            confirm.setContentText("Pairing a new phone will unpair your current device and permanently delete all downloaded data (gallery images, videos) from this PC. Are you sure you want to proceed?");
            
            ButtonType unpairBtn = new ButtonType("Unpair & Delete Data", ButtonBar.ButtonData.OK_DONE);
            ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            confirm.getButtonTypes().setAll(unpairBtn, cancelBtn);
            
            Optional<ButtonType> result = confirm.showAndWait();
            // The result is compared by identity with the local ButtonType instance created for
            // this dialog.
            if (result.isPresent() && result.get() == unpairBtn) {
                if (onConnectNewPhone != null) {
                    onConnectNewPhone.run();
                }
            }
        });

        HBox btnBox = new HBox(12, reconnectBtn, pairBtn);
        btnBox.setAlignment(Pos.CENTER);

        VBox card = new VBox(16, lockIcon, titleLabel, desc, btnBox);
        card.setAlignment(Pos.CENTER);
        // The card is capped at 460 pixels wide, so the wrapped description stays readable on wide
        // windows.
        card.setMaxWidth(460);
        card.setPadding(new Insets(32));
        card.setStyle("-fx-background-color: #161b22; -fx-background-radius: 16; -fx-border-color: #30363d; -fx-border-radius: 16; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.65), 32, 0, 0, 8);");

        VBox overlay = new VBox(card);
        overlay.setAlignment(Pos.CENTER);
        // A semi-transparent backdrop dims the dashboard underneath while the overlay is visible.
        overlay.setStyle("-fx-background-color: rgba(10, 12, 16, 0.85);");
        
        // The starting visibility reflects the connection state at build time. After that, only
        // the listener's connect and disconnect callbacks change it.
        boolean isDisconnected = !connectionManager.isConnected();
        overlay.setVisible(isDisconnected);
        overlay.setManaged(isDisconnected);
        return overlay;
    }

    /**
     * Returns the stack that includes the overlay, not the BorderPane, so the overlay is part of
     * whatever the caller mounts.
     */
    public Parent getRoot() {
        return mainContainer;
    }

    /**
     * Returns the panel itself, not the scroll pane stored for it in the panel map.
     */
    public FileTransferPanel getFilePanel() {
        return filePanel;
    }

    public void setExitAction(Runnable exitAction) {
        // A null argument restores the default of exiting JavaFX, so exitAction is never null.
        this.exitAction = exitAction != null ? exitAction : Platform::exit;
    }
}
