package com.ralsator.mac.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.ralsator.mac.Desktop;
import com.ralsator.mac.Fx;
import com.ralsator.mac.config.AppConfig;
import com.ralsator.mac.network.PlatformDirs;
import com.ralsator.mac.notify.NotificationCenter;
import com.ralsator.mac.tray.TrayIconManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Settings, theme, about and exit. */
class DesktopSideTest {
    private Desktop d;

    @BeforeEach
    void connect() throws Exception {
        d = Desktop.paired(null);
    }

    @AfterEach
    void close() {
        d.close();
    }

    /** Runs a control whose action waits on a dialog, then presses the dialog's button. */
    private static void answer(Runnable control, String button) {
        // runLater, not Fx.run, because the control waits on its dialog. Fx.run would block until
        // that dialog is answered, which never happens, and fail after 20 s.
        Platform.runLater(control);
        Fx.waitFor("the dialog", () -> Fx.labeled(Button.class, button) != null);
        Fx.run(() -> Fx.labeled(Button.class, button).fire());
    }

    private Button tooltipped(String tip) {
        return d.all(Button.class, Fx.tip(tip)).get(0);
    }

    @Test
    void settingsSwitchesSaveAndReachNotificationsAutoOpenIsGatedAndClearDataEmptiesDownloads() throws Exception {
        d.open("Settings");
        List<SettingsView.ToggleSwitch> switches = Fx.call(() -> d.all(SettingsView.ToggleSwitch.class, s -> true));
        // Tree order gives the switches in this order: auto-open, native alerts, in-app banners.
        SettingsView.ToggleSwitch autoOpen = switches.get(0), nativeAlerts = switches.get(1), banners = switches.get(2);
        assertFalse(autoOpen.isSelected(), "auto-open shows off while its gate is closed");
        // The click goes to the switch's row, not the switch itself.
        Fx.run(() -> Fx.click(d.all(HBox.class, r -> r.getChildren().contains(autoOpen)).get(0)));
        Desktop.expectUpgradePrompt("Auto-Open Links Locked");

        Fx.run(() -> {
            Fx.click(nativeAlerts);
            Fx.click(banners);
        });
        AppConfig saved = AppConfig.load();
        assertFalse(saved.showNativeNotifications);
        assertTrue(saved.showInAppBanners);
        // The saved value is true while the switch shows off.
        assertTrue(saved.autoOpenAppsOnAndroid);
        d.phoneSends("NOTIFICATION", "{\"appName\":\"Chat\",\"title\":\"Dee\",\"text\":\"hey\",\"id\":\"s1\"}");
        Fx.waitFor("the banner", () -> Fx.find(Label.class, l -> l.getStyleClass().contains("notif-banner-title") && "Dee".equals(l.getText())) != null);
        // No log means notify-send was never run.
        assertFalse(Files.exists(Desktop.NOTIFY_LOG), "native notifications are off");

        Path received = Files.createDirectories(PlatformDirs.receiveDir()).resolve("photo.jpg");
        Files.writeString(received, "x");
        // Created so that its removal can be checked.
        Files.createDirectories(PlatformDirs.cacheDir());
        answer(() -> d.button("Clear Data").fire(), "OK");
        Fx.waitFor("the alert to close", () -> Fx.labeled(Button.class, "OK") == null);
        assertFalse(Files.exists(received));
        assertFalse(Files.exists(PlatformDirs.cacheDir()));
    }

    @Test
    void pairNewPhoneFromSettingsOrTheOverlayAsksThenWipesDownloadsAndHandsOver() throws Exception {
        Path received = Files.createDirectories(PlatformDirs.receiveDir()).resolve("a.txt");
        Files.writeString(received, "x");
        d.open("Settings");
        // Cancel leaves the received files in place.
        answer(() -> d.button("Pair New Phone").fire(), "Cancel");
        assertTrue(Files.exists(received));
        answer(() -> d.button("Pair New Phone").fire(), "Unpair & Delete Data");
        Fx.waitFor("the hand-over", () -> d.events.contains("new phone"));
        assertFalse(Files.exists(received));

        // Dropping the phone connection brings up the overlay with "Link New Phone".
        d.phone.close();
        Fx.waitFor("the overlay", () -> d.button("Link New Phone").isVisible());
        // Removes the first hand-over event, so the next wait needs a new one.
        d.events.remove("new phone");
        answer(() -> d.button("Link New Phone").fire(), "Unpair & Delete Data");
        Fx.waitFor("the hand-over", () -> d.events.contains("new phone"));
    }

    @Test
    void themeToggleRestylesEveryInstalledScene() {
        // A second installed scene shows that the toggle restyles every installed scene, not only
        // the dashboard's.
        Scene other = Fx.call(() -> {
            Scene s = new Scene(new Pane());
            ThemeManager.install(s);
            return s;
        });
        String dark = ThemeManager.class.getResource("/styles/app.css").toExternalForm();
        String light = ThemeManager.class.getResource("/styles/app-light.css").toExternalForm();
        // The theme is static state that earlier tests may have changed, so the expectations are
        // relative to it.
        boolean wasDark = ThemeManager.isDark();
        d.open("Settings");
        List<Rectangle> tracks = Fx.call(() -> d.all(SettingsView.ToggleSwitch.class, s -> true).stream()
            .map(s -> Fx.all(s, Rectangle.class, r -> true).get(0)).toList());
        // Banners are turned on, so each round's notification draws one.
        NotificationCenter.setShowInAppBanners(true);
        // The toggle without a tooltip, when more than one button has the theme-toggle class.
        Button toggle = Fx.call(() -> d.all(Button.class, b -> b.getStyleClass().contains("theme-toggle") && b.getTooltip() == null).get(0));
        // Two toggles bring the theme back to where it started.
        for (int i = 0; i < 2; i++) {
            Fx.run(toggle::fire);
            List<String> expected = List.of(ThemeManager.isDark() ? dark : light);
            assertEquals(i == 0 ? !wasDark : wasDark, ThemeManager.isDark());
            assertEquals(expected, Fx.call(() -> List.copyOf(d.stage.getScene().getStylesheets())));
            assertEquals(expected, Fx.call(() -> List.copyOf(other.getStylesheets())));
            // Native alerts (on) and in-app banners (off): the two states draw differently.
            Fx.run(() -> d.stage.getScene().getRoot().applyCss());
            assertNotEquals(Fx.call(() -> tracks.get(1).getFill()), Fx.call(() -> tracks.get(2).getFill()));
            String title = "Theme " + i;
            // A distinct title and id per round, so the banner found is this round's.
            d.phoneSends("NOTIFICATION", "{\"appName\":\"Chat\",\"title\":\"" + title + "\",\"text\":\"hey\",\"id\":\"t" + i + "\"}");
            Fx.waitFor("a banner with a background", () -> Fx.find(HBox.class, b -> b.getStyleClass().contains("notif-banner")
                && !Fx.all(b, Label.class, l -> title.equals(l.getText())).isEmpty()
                && b.getBackground() != null && !b.getBackground().getFills().isEmpty()) != null);
        }
    }

    @Test
    void aboutTabsCopyAndOpenThePolicyAndContact() throws Exception {
        Fx.run(() -> tooltipped("About").fire());
        Fx.run(() -> d.button("Copy Link").fire());
        assertEquals("https://lumenworks.example/policy", Fx.call(() -> Clipboard.getSystemClipboard().getString()));
        Fx.run(() -> d.button("View Policy ↗").fire());

        Fx.run(() -> d.button("Features").fire());
        assertTrue(Fx.call(() -> d.all(Button.class, b -> "Copy Link".equals(b.getText())).isEmpty()));
        assertFalse(Fx.call(() -> d.all(Label.class, l -> "Bidirectional Clipboard Sync".equals(l.getText())).isEmpty()));

        Fx.run(() -> d.button("Support & Legal").fire());
        Fx.run(() -> d.button("Copy Email").fire());
        assertEquals("help@lumenworks.example", Fx.call(() -> Clipboard.getSystemClipboard().getString()));
        Fx.run(() -> d.button("Open Policy ↗").fire());
        // Both buttons open the same page, each recorded as one line in the log.
        Fx.waitFor("both policy pages", () -> Desktop.logged(Desktop.OPENER_LOG, "https://lumenworks.example/policy\nhttps://lumenworks.example/policy"));
        assertEquals(List.of("https://lumenworks.example/policy", "https://lumenworks.example/policy"), Files.readAllLines(Desktop.OPENER_LOG));
    }

    @Test
    void exitAsksFirstAndOnlyYesExits() throws Exception {
        List<String> exits = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Replaces the exit action, so "Yes" records the exit instead of ending the test JVM.
        d.dashboard.setExitAction(() -> exits.add("exit"));
        answer(() -> tooltipped("Exit").fire(), "No");
        Fx.waitFor("the dialog to close", () -> Fx.labeled(Button.class, "No") == null);
        assertTrue(exits.isEmpty());
        answer(() -> tooltipped("Exit").fire(), "Yes");
        Fx.waitFor("the exit", () -> exits.equals(List.of("exit")));

        // A dashboard attached to the tray before its menu is built is applied later, not a crash.
        List<Throwable> awtErrors = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Records anything thrown on the AWT event thread.
        java.awt.EventQueue.invokeAndWait(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> awtErrors.add(e)));
        new TrayIconManager(d.stage, d.connection, d.silentMode, () -> {}).attachDashboard(d.dashboard.getFilePanel());
        // An empty task that lets AWT events queued by attachDashboard run before the errors are
        // checked.
        java.awt.EventQueue.invokeAndWait(() -> {});
        assertEquals(List.of(), awtErrors);
    }
}
