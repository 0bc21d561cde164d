package com.ralsator.mac.tray;

import com.ralsator.mac.config.SecurityEnforcer;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.Message;
import com.ralsator.mac.notify.SilentModeController;
import com.ralsator.mac.ui.components.FileTransferPanel;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Owns the system-tray icon and its menu. The icon keeps the desktop
 * companion reachable while the JavaFX window is hidden: a small status
 * badge over the app icon reflects connection state, and the popup menu
 * offers show window, send file, scan, silent mode, media volume and exit.
 *
 * Threading: AWT menu callbacks run on the AWT event dispatch thread;
 * work that touches the {@link Stage} or the file chooser is handed to
 * the JavaFX application thread.
 */
public class TrayIconManager {

    private final Stage primaryStage;
    private final SilentModeController silentMode;
    private final Runnable onExitRequested;

    // Mutable so a fresh ConnectionManager can be swapped in via rebind()
    // without recreating the whole tray icon.
    private volatile ConnectionManager connectionManager;
    // Set by attachDashboard(), cleared by detachDashboard(); methods that
    // dereference it null-check before using it.
    private volatile FileTransferPanel filePanel;

    private TrayIcon trayIcon;
    private Image connectedImage;
    private Image disconnectedImage;

    // Kept so their labels and enabled state can be updated later.
    private MenuItem statusHeaderItem;
    private MenuItem sendFileItem;
    private MenuItem scanItem;
    private Menu volumeMenu;
    private CheckboxMenuItem silentDesktopItem;
    private CheckboxMenuItem silentPhoneItem;
    private CheckboxMenuItem silentAllItem;

    // Local mirror of the phone's media volume so adjustments send an
    // absolute target with the MEDIA_CONTROL SET_VOLUME action.
    private final AtomicInteger lastKnownVolume = new AtomicInteger(50);
    // Menu entries that depend on the dashboard existing are gated until
    // attachDashboard() has been called.
    private volatile boolean dashboardAttached = false;

    public TrayIconManager(Stage primaryStage,
                           ConnectionManager connectionManager,
                           SilentModeController silentMode,
                           Runnable onExitRequested) {
        this.primaryStage = primaryStage;
        this.connectionManager = connectionManager;
        this.silentMode = silentMode;
        this.onExitRequested = onExitRequested;
    }

    /** True when the running JVM can host a system tray at all. */
    public static boolean isSupported() {
        return SystemTray.isSupported();
    }

    /**
     * Creates the icon, hooks the menu, and registers with the tray.
     * Intended to be called once.
     */
    public void install() {
        EventQueue.invokeLater(() -> {
            try {
                connectedImage = buildStatusIcon(true);
                disconnectedImage = buildStatusIcon(false);

                PopupMenu menu = buildMenu();
                trayIcon = new TrayIcon(disconnectedImage, "Phone Companion — Disconnected", menu);
                trayIcon.setImageAutoSize(true);
                // The icon's own action, usually a double click, brings the window forward like
                // the Show menu item.
                trayIcon.addActionListener(e -> showWindow());
                SystemTray.getSystemTray().add(trayIcon);

                // React to connection-state pushes so the tooltip and
                // header item stay current.
                connectionManager.addListener(new ConnectionManager.Listener() {
                    @Override public void onConnected() {
                        EventQueue.invokeLater(() -> setConnected(true));
                    }
                    @Override public void onDisconnected() {
                        EventQueue.invokeLater(() -> setConnected(false));
                    }
                    @Override public void onMediaState(String title, String artist, boolean isPlaying,
                                                       int volumePercent, long positionMs, long durationMs,
                                                       boolean artUpdated, String albumArtBase64,
                                                       String currentPackageName, String currentAppName,
                                                       java.util.List<com.ralsator.mac.network.MediaSessionInfo> availableSessions) {
                        // Track the phone's current media volume so the
                        // "Volume Up/Down" items can send an absolute SET
                        // target.
                        lastKnownVolume.set(clampVolume(volumePercent));
                    }
                });
                // The listener may fire off the AWT thread, so checkbox updates are queued there.
                // Silent All is checked only when both desktop and phone are silent.
                silentMode.addListener((desktopSilent, phoneSilent) -> EventQueue.invokeLater(() -> {
                    silentDesktopItem.setState(desktopSilent);
                    silentPhoneItem.setState(phoneSilent);
                    silentAllItem.setState(desktopSilent && phoneSilent);
                }));
                // Syncs with the current state because a connect or disconnect that happened
                // before the listener was added would otherwise leave the icon at its initial
                // disconnected image.
                setConnected(connectionManager.isConnected());
                // Applies a dashboard attachment made before install ran; until this point the
                // menu items did not exist, so the enable call from attachDashboard ran while the
                // menu was still unbuilt.
                setDashboardControlsEnabled(dashboardAttached);
            } catch (AWTException e) {
                // The window remains usable, just without a tray icon.
                System.err.println("[TrayIconManager] Could not install tray icon: " + e.getMessage());
            }
        });
    }

    /**
     * Points the tray at a fresh ConnectionManager and registers the
     * live-status listener on it.
     */
    public void rebind(ConnectionManager cm) {
        // Listeners added to the previous manager stay registered there; pushes from it still
        // reach setConnected.
        this.connectionManager = cm;
        cm.addListener(new ConnectionManager.Listener() {
            @Override public void onConnected() {
                EventQueue.invokeLater(() -> setConnected(true));
            }
            @Override public void onDisconnected() {
                EventQueue.invokeLater(() -> setConnected(false));
            }
            @Override public void onMediaState(String title, String artist, boolean isPlaying,
                                               int volumePercent, long positionMs, long durationMs,
                                               boolean artUpdated, String albumArtBase64,
                                               String currentPackageName, String currentAppName,
                                               java.util.List<com.ralsator.mac.network.MediaSessionInfo> availableSessions) {
                lastKnownVolume.set(clampVolume(volumePercent));
            }
        });
        // Deferred to the AWT thread like other icon updates so it cannot race with install.
        EventQueue.invokeLater(() -> setConnected(cm.isConnected()));
    }

    /**
     * Connects the dashboard's file panel so the tray's Send File action
     * can use it, and enables the dashboard-dependent menu entries.
     */
    public void attachDashboard(FileTransferPanel filePanel) {
        this.filePanel = filePanel;
        this.dashboardAttached = true;
        EventQueue.invokeLater(() -> setDashboardControlsEnabled(true));
    }

    /**
     * Drops the dashboard reference and disables the dashboard-dependent
     * menu entries.
     */
    public void detachDashboard() {
        this.filePanel = null;
        this.dashboardAttached = false;
        EventQueue.invokeLater(() -> setDashboardControlsEnabled(false));
    }

    /** Removes the icon from the tray. No-op when never installed. */
    public void uninstall() {
        // Reads trayIcon without waiting for install's deferred task, so an uninstall issued right
        // after install can find it still null and do nothing.
        if (trayIcon == null) return;
        EventQueue.invokeLater(() -> SystemTray.getSystemTray().remove(trayIcon));
    }

    // ────────────────────────────────────────────────────────────────────
    //   Menu construction
    // ────────────────────────────────────────────────────────────────────

    private PopupMenu buildMenu() {
        PopupMenu menu = new PopupMenu();

        statusHeaderItem = new MenuItem("Disconnected");
        statusHeaderItem.setEnabled(false);
        menu.add(statusHeaderItem);
        menu.addSeparator();

        MenuItem showItem = new MenuItem("Show ConnectMyDroid");
        showItem.setActionCommand("show");
        showItem.addActionListener(e -> showWindow());
        menu.add(showItem);

        menu.addSeparator();

        sendFileItem = new MenuItem("Send File…");
        sendFileItem.addActionListener(e -> onSendFile());
        menu.add(sendFileItem);

        scanItem = new MenuItem("Scan Document");
        scanItem.addActionListener(e -> onRequestScan());
        menu.add(scanItem);

        menu.addSeparator();

        Menu silentMenu = new Menu("Silent");
        silentDesktopItem = new CheckboxMenuItem("Silent Desktop");
        silentDesktopItem.addItemListener(e -> silentMode.setDesktopSilent(silentDesktopItem.getState()));
        silentPhoneItem = new CheckboxMenuItem("Silent Phone");
        silentPhoneItem.addItemListener(e -> silentMode.setPhoneSilent(silentPhoneItem.getState()));
        silentAllItem = new CheckboxMenuItem("Silent All");
        // setState from the listener above does not fire item events in AWT, so mirroring state
        // here does not feed back into the controller.
        silentAllItem.addItemListener(e -> silentMode.setBoth(silentAllItem.getState()));
        silentMenu.add(silentDesktopItem);
        silentMenu.add(silentPhoneItem);
        silentMenu.add(silentAllItem);
        menu.add(silentMenu);

        volumeMenu = new Menu("Media Volume");
        MenuItem volUp = new MenuItem("Volume Up");
        volUp.addActionListener(e -> adjustVolume(10));
        MenuItem volDown = new MenuItem("Volume Down");
        volDown.addActionListener(e -> adjustVolume(-10));
        MenuItem volMute = new MenuItem("Mute");
        volMute.addActionListener(e -> setVolume(0));
        MenuItem volMax = new MenuItem("Max Volume");
        volMax.addActionListener(e -> setVolume(100));
        volumeMenu.add(volUp);
        volumeMenu.add(volDown);
        volumeMenu.add(volMute);
        volumeMenu.add(volMax);
        menu.add(volumeMenu);

        menu.addSeparator();

        MenuItem exitItem = new MenuItem("Exit");
        exitItem.addActionListener(e -> onExit());
        menu.add(exitItem);

        return menu;
    }

    /**
     * Scan and volume also require a live connection, while send file and the silent toggles only
     * need the dashboard. Runs on the AWT thread; returns early until buildMenu has made the items,
     * and install applies the attachment once it has.
     */
    private void setDashboardControlsEnabled(boolean enabled) {
        if (sendFileItem == null) return;
        sendFileItem.setEnabled(enabled);
        scanItem.setEnabled(enabled && connectionManager.isConnected());
        volumeMenu.setEnabled(enabled && connectionManager.isConnected());
        silentDesktopItem.setEnabled(enabled);
        silentPhoneItem.setEnabled(enabled);
        silentAllItem.setEnabled(enabled);
    }

    /**
     * Must run on the AWT thread. Returns early when install has not finished or failed, so early
     * connection pushes are dropped and later corrected by the sync at the end of install.
     */
    private void setConnected(boolean connected) {
        if (trayIcon == null) return;
        trayIcon.setImage(connected ? connectedImage : disconnectedImage);
        trayIcon.setToolTip("ConnectMyDroid — " + (connected ? "Connected" : "Disconnected"));
        statusHeaderItem.setLabel(connected ? "● Connected" : "○ Disconnected");
        // Without this guard a reconnect would re-enable scan and volume while the dashboard is
        // detached.
        if (dashboardAttached) {
            scanItem.setEnabled(connected);
            volumeMenu.setEnabled(connected);
        }
    }

    private void showWindow() {
        // Stage methods must run on the JavaFX application thread, not the AWT thread that
        // delivers the click.
        Platform.runLater(() -> {
            primaryStage.show();
            // show alone does not restore a minimized window, so it is de-iconified before being
            // raised and focused.
            if (primaryStage.isIconified()) {
                primaryStage.setIconified(false);
            }
            primaryStage.toFront();
            primaryStage.requestFocus();
        });
    }

    private void onSendFile() {
        // FileChooser is JavaFX and must open on its application thread. filePanel is read once
        // into a local because detachDashboard may clear it in between.
        Platform.runLater(() -> {
            FileTransferPanel panel = filePanel;
            if (panel == null) return;
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Send files to phone");
            java.util.List<java.io.File> files = chooser.showOpenMultipleDialog(null);
            // A null list means the dialog was cancelled; nothing is sent.
            if (files != null) panel.sendFiles(files);
        });
    }

    private void onRequestScan() {
        // Gate 1 protects scanning; when it is closed an upgrade prompt is shown and no request
        // reaches the phone.
        if (!SecurityEnforcer.checkGate(1)) {
            SecurityEnforcer.promptUpgrade("Document Scanner Locked",
                    "Wireless document scanning is a premium feature. "
                            + "Upgrade to the Full Version to unlock document scanning.");
            return;
        }
        connectionManager.requestScan();
    }

    /**
     * Works from the local mirror, so the step is relative to the last reported or sent level; for
     * example 95 plus 10 clamps to 100, and 5 minus 10 clamps to 0.
     */
    private void adjustVolume(int deltaPercent) {
        setVolume(clampVolume(lastKnownVolume.get() + deltaPercent));
    }

    /**
     * The mirror is updated before the send so rapid repeated clicks build on each other instead
     * of on a stale phone report.
     */
    private void setVolume(int percent) {
        int clamped = clampVolume(percent);
        lastKnownVolume.set(clamped);
        JSONObject payload = new JSONObject();
        payload.put("action", "SET_VOLUME");
        payload.put("value", clamped);
        connectionManager.send(new Message("MEDIA_CONTROL", payload));
    }

    /**
     * Keeps every value sent or stored within 0 to 100.
     */
    private static int clampVolume(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    /**
     * Order matters: the icon is removed first so it does not linger, then the app cleans up, then
     * JavaFX stops; System.exit always runs last even if an earlier step throws.
     */
    private void onExit() {
        // Remove the tray icon, run the exit callback, then shut down
        // JavaFX and the JVM; each step's failure is ignored.
        try { uninstall(); } catch (Throwable ignored) { }
        if (onExitRequested != null) {
            try { onExitRequested.run(); } catch (Throwable ignored) { }
        }
        try { Platform.exit(); } catch (Throwable ignored) { }
        // Ends the JVM even while the AWT thread or other non-daemon threads are alive, which
        // would otherwise keep the process running after the window is gone.
        System.exit(0);
    }

    // ────────────────────────────────────────────────────────────────────
    //   Icon rendering
    // ────────────────────────────────────────────────────────────────────

    /**
     * Builds a tray icon by compositing a small state badge over the app
     * icon at /icons/tray-phone.png.
     */
    private static Image buildStatusIcon(boolean connected) {
        final int size = 32;
        BufferedImage canvas = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = canvas.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        try {
            BufferedImage base = loadAppIcon();
            if (base != null) {
                g.drawImage(base, 0, 0, size, size, null);
            } else {
                // Fallback: a simple colored square when the resource is missing.
                g.setColor(new Color(70, 130, 220));
                g.fillRoundRect(2, 2, size - 4, size - 4, 8, 8);
            }

            // Status badge: small filled circle in the bottom-right corner.
            // Green when connected, neutral grey when not.
            int dotSize = 12;
            int x = size - dotSize - 1;
            int y = size - dotSize - 1;
            g.setColor(connected ? new Color(0x2E, 0xCC, 0x71) : new Color(0x9E, 0x9E, 0x9E));
            g.fillOval(x, y, dotSize, dotSize);
            // A mostly opaque white ring keeps the badge visible against the app icon underneath.
            g.setColor(new Color(255, 255, 255, 230));
            g.setStroke(new java.awt.BasicStroke(1.5f));
            g.drawOval(x, y, dotSize, dotSize);
        } finally {
            // Disposed in finally so the graphics context is released even when drawing throws.
            g.dispose();
        }
        return canvas;
    }

    private static BufferedImage loadAppIcon() {
        // A missing resource yields null and any read error is swallowed, so callers get null and
        // draw the fallback square.
        try (InputStream in = TrayIconManager.class.getResourceAsStream("/icons/tray-phone.png")) {
            if (in == null) return null;
            return ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }
}
