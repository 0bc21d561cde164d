package com.ralsator.mac.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.ralsator.mac.Desktop;
import com.ralsator.mac.Fx;
import com.ralsator.mac.network.BtDeviceHistoryStore;
import com.ralsator.mac.network.BtDeviceInfo;
import com.ralsator.mac.ui.components.MediaControlPanel;
import com.ralsator.mac.ui.components.NotificationsPanel.NotificationItem;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the phone feeds the dashboard, and what the dashboard sends back. */
class PhoneFeedsTest {
    private Desktop d;

    /**
     * Each test connects itself so it can change the configuration before pairing.
     */
    private void connect(java.util.function.Consumer<com.ralsator.mac.config.AppConfig> settings) throws Exception {
        d = Desktop.paired(settings);
    }

    @AfterEach
    void close() {
        d.close();
    }

    @Test
    void statusShowsBatteryAndNameAndTheFirstDndSilencesBothSides() throws Exception {
        connect(null);
        d.phoneSends("STATUS_UPDATE", "{\"battery\":57,\"charging\":false,\"deviceName\":\"Pixel 9\",\"dnd\":true}");
        // The percentage appears in two labels while the phone is not charging.
        Fx.waitFor("the battery", () -> d.all(Label.class, l -> "57%".equals(l.getText())).size() == 2);
        assertFalse(Fx.call(() -> d.all(Label.class, l -> "Pixel 9".equals(l.getText()))).isEmpty());
        // The dnd flag on this first update silences the desktop and tells the phone to be silent
        // too.
        assertTrue(d.desktopSent("SILENT_MODE").getBoolean("muted"));
        assertTrue(d.silentMode.isDesktopSilent() && d.silentMode.isPhoneSilent());

        // Later updates leave silent mode alone; charging hides the card's percentage.
        Fx.run(() -> d.silentMode.setBoth(false));
        d.phoneSends("STATUS_UPDATE", "{\"battery\":58,\"charging\":true,\"deviceName\":\"Pixel 9\",\"dnd\":true}");
        // While charging, exactly one of the two 58% labels is hidden.
        Fx.waitFor("the charging card", () -> d.all(Label.class, l -> "58%".equals(l.getText()) && !l.isVisible()).size() == 1);
        // The later dnd true did not silence either side again.
        assertFalse(d.silentMode.isDesktopSilent() || d.silentMode.isPhoneSilent());
    }

    @SuppressWarnings("unchecked")
    private ListView<NotificationItem> notifications() {
        return Fx.call(() -> d.all(ListView.class, l -> l.getStyleClass().contains("notification-list")).get(0));
    }

    /**
     * List cells are reused, so rows are found by the item they hold. Null means the row isn't
     * rendered or has no such control.
     */
    private <T extends Node> T inRow(String id, Class<T> type, String styleClass) {
        return Fx.call(() -> {
            for (ListCell<?> c : Fx.all(notifications(), ListCell.class, c -> c.getItem() instanceof NotificationItem n && n.id.equals(id))) {
                List<T> hits = Fx.all(c, type, n -> n.getStyleClass().contains(styleClass));
                if (!hits.isEmpty()) return hits.get(0);
            }
            return null;
        });
    }

    /**
     * The title is spliced into the JSON as it stands, so callers must pass text without quotes or
     * backslashes.
     */
    private void notification(String id, String title, boolean canReply) {
        d.phoneSends("NOTIFICATION", "{\"appName\":\"Chat\",\"title\":\"" + title + "\",\"text\":\"hello\",\"id\":\"" + id + "\",\"canReply\":" + canReply + "}");
    }

    @Test
    void notificationsListBannerDismissClearReplyAndRemoval() throws Exception {
        // Banners are on here, so the newest notification, Cy, shows as one.
        connect(c -> c.showInAppBanners = true);
        notification("n1", "Ann", true);
        notification("n2", "Bob", false);
        notification("n3", "Cy", false);
        ListView<NotificationItem> list = notifications();
        Fx.waitFor("three rows", () -> list.getItems().size() == 3);
        Fx.waitFor("the banner", () -> Fx.find(Label.class, l -> l.getStyleClass().contains("notif-banner-title") && "Cy".equals(l.getText())) != null);
        // The native notification text reads the title, the app name, then a colon and the text.
        Fx.waitFor("the native notification", () -> Desktop.logged(Desktop.NOTIFY_LOG, "Ann Chat: hello"));
        // Where the macOS library can't be loaded, its path is simply not available.
        java.lang.reflect.Method macAvailable = Class.forName("com.ralsator.mac.notify.MacOSNotifier").getDeclaredMethod("isAvailable");
        macAvailable.setAccessible(true);
        assertEquals(false, macAvailable.invoke(null));

        Fx.waitFor("the reply row", () -> inRow("n1", TextField.class, "reply-field") != null);
        // Only notifications that allow a reply get a reply field.
        assertNull(inRow("n2", TextField.class, "reply-field"));
        // A notification arriving while a reply is typed keeps the typed text.
        Fx.run(() -> inRow("n1", TextField.class, "reply-field").setText("on my"));
        d.phoneSends("NOTIFICATION", "{\"appName\":\"Calendar\",\"title\":\"Standup\",\"text\":\"10:00\",\"id\":\"n4\"}");
        Fx.waitFor("the new row", () -> inRow("n4", Button.class, "dismiss-button") != null);
        assertEquals("on my", inRow("n1", TextField.class, "reply-field").getText());
        // Its calendar badge draws the header on the page and the date dot inside it.
        Fx.waitFor("the calendar badge laid out", () -> {
            Rectangle header = Fx.all(notifications(), Rectangle.class, r -> Color.web("#1A56C4").equals(r.getFill())).get(0);
            List<Node> parts = header.getParent().getChildrenUnmodifiable();
            return parts.get(0).getBoundsInParent().intersects(header.getBoundsInParent())
                && parts.get(0).getBoundsInParent().contains(parts.get(2).getBoundsInParent());
        });
        d.phoneSends("NOTIFICATION_REMOVED", "{\"id\":\"n4\"}");
        Fx.run(() -> {
            inRow("n1", TextField.class, "reply-field").setText("on my way");
            inRow("n1", Button.class, "reply-send-button").fire();
        });
        JSONObject reply = d.desktopSent("NOTIFICATION_REPLY");
        assertEquals("n1", reply.getString("id"));
        assertEquals("on my way", reply.getString("text"));

        Fx.run(() -> inRow("n2", Button.class, "dismiss-button").fire());
        assertEquals("n2", d.desktopSent("NOTIFICATION_DISMISS").getString("id"));
        d.phoneSends("NOTIFICATION_REMOVED", "{\"id\":\"n3\"}");
        // Three rows remained after n4's removal. n2 goes on dismiss and n3 on the phone's
        // removal, which leaves only n1.
        Fx.waitFor("the removal", () -> list.getItems().size() == 1);
        Fx.run(() -> d.button("Clear all").fire());
        // Clear all dismisses each remaining row at the phone, here just n1, and empties the list.
        assertEquals("n1", d.desktopSent("NOTIFICATION_DISMISS").getString("id"));
        assertTrue(list.getItems().isEmpty());
    }

    private ToggleButton toggle(String text) {
        return Fx.call(() -> d.all(ToggleButton.class, t -> text.equals(t.getText())).get(0));
    }

    @Test
    void silentModeTogglesTellThePhoneAndKeepAlertsOffTheDesktop() throws Exception {
        connect(null);
        Fx.run(() -> toggle("Phone").fire());
        assertTrue(d.desktopSent("SILENT_MODE").getBoolean("muted"));
        Fx.run(() -> toggle("Desktop").fire());
        assertTrue(d.silentMode.isDesktopSilent());
        notification("quiet", "Hush", false);
        Fx.waitFor("the silent row", () -> notifications().getItems().size() == 1);
        Fx.run(() -> toggle("Desktop").fire());
        notification("loud", "Ring", false);
        // Waiting for "Ring" first means that "Hush", sent earlier, would already be logged if
        // silence had let it through.
        Fx.waitFor("the native notification", () -> Desktop.logged(Desktop.NOTIFY_LOG, "Ring"));
        assertFalse(Desktop.logged(Desktop.NOTIFY_LOG, "Hush"));

        // The phone's own SILENT_MODE sets both toggles.
        d.phoneSends("SILENT_MODE", "{\"muted\":true}");
        Fx.waitFor("both toggles", () -> toggle("Desktop").isSelected() && toggle("Phone").isSelected());
    }

    @Test
    void rulesOfSilentModeThePhonesSettingAndRemovals() throws Exception {
        connect(null);
        d.desktopSent("CONFIG_UPDATE");
        Fx.run(() -> d.silentMode.setDesktopSilent(true));
        // With the desktop silent and the phone not, the state is mixed, and toggling it makes
        // both silent and tells the phone.
        Fx.run(d.silentMode::toggleAll);
        assertTrue(d.silentMode.isDesktopSilent() && d.silentMode.isPhoneSilent(), "a mixed state toggles to silent");
        assertTrue(d.desktopSent("SILENT_MODE").getBoolean("muted"));
        // The phone side was already silent, so nothing new is sent.
        Fx.run(() -> d.silentMode.setPhoneSilent(true));
        assertNull(d.phone.await("SILENT_MODE", 300), "an unchanged state is not sent");

        // The phone's own setting is saved but not sent back.
        d.phoneSends("CONFIG_UPDATE", "{\"autoOpenApps\":false}");
        Fx.waitFor("the saved setting", () -> {
            // A failed load counts as not yet saved, so the wait goes on.
            try { return !com.ralsator.mac.config.AppConfig.load().autoOpenAppsOnAndroid; } catch (java.io.IOException e) { return false; }
        });
        assertNull(d.phone.await("CONFIG_UPDATE", 300), "the phone's setting is not echoed");

        notification("keep", "Kim", false);
        d.phoneSends("NOTIFICATION_REMOVED", "{\"id\":\"\"}");
        d.phoneSends("NOTIFICATION_REMOVED", "{\"id\":\"other\"}");
        // The status is handled after the removals, so once 12% shows both removals have been
        // processed. An empty id and an unknown id remove nothing.
        d.phoneSends("STATUS_UPDATE", "{\"battery\":12}");
        Fx.waitFor("the status after the removals", () -> !d.all(Label.class, l -> "12%".equals(l.getText())).isEmpty());
        assertEquals(1, Fx.call(() -> notifications().getItems().size()));
    }

    @Test
    void clipboardTravelsBothWaysAndALinkOpensInTheBrowser() throws Exception {
        connect(null);
        String url = "https://example.org/page";
        d.phoneSends("CLIPBOARD", "{\"text\":\"" + url + "\"}");
        Fx.waitFor("the clipboard card", () -> !d.all(Label.class, l -> url.equals(l.getText())).isEmpty());
        Fx.run(() -> d.all(Button.class, b -> b.getStyleClass().contains("clipboard-copy-btn")).get(0).fire());
        Fx.waitFor("the system clipboard", () -> url.equals(Clipboard.getSystemClipboard().getString()));
        // Copying the phone's text into the system clipboard must not send it back. The 1500 ms
        // wait is how long the test gives an echo to appear.
        assertNull(d.phone.await("example.org/page", 1500), "the phone's text is not sent back");

        // Text that is a link also gets a banner to open it.
        Fx.waitFor("the link banner", () -> Fx.labeled(Button.class, "Open in Browser") != null);
        Fx.run(() -> Fx.labeled(Button.class, "Open in Browser").fire());
        Fx.waitFor("the browser", () -> Desktop.logged(Desktop.OPENER_LOG, url));

        Fx.run(() -> {
            ClipboardContent c = new ClipboardContent();
            c.putString("note from pc");
            Clipboard.getSystemClipboard().setContent(c);
        });
        assertNotNull(d.phone.await("note from pc", 5000));
    }

    @Test
    void mediaRemoteShowsThePhoneAndSendsControls() throws Exception {
        connect(null);
        d.open("Media");
        d.phoneSends("MEDIA_STATE", "{\"title\":\"Song\",\"artist\":\"Singer\",\"isPlaying\":true,\"volume\":40,\"positionMs\":30000,"
            + "\"durationMs\":180000,\"packageName\":\"com.spotify.music\",\"sessions\":[{\"packageName\":\"com.spotify.music\",\"appName\":\"Spotify\"},"
            + "{\"packageName\":\"com.google.youtube\",\"appName\":\"YouTube\"}]}");
        MediaControlPanel panel = Fx.call(() -> d.all(MediaControlPanel.class, p -> true).get(0));
        Fx.waitFor("now playing", () -> !Fx.all(panel, Label.class, l -> "Song".equals(l.getText())).isEmpty());
        // 30000 ms shows as 0:30 and 180000 ms as 3:00. The labels are also checked in this order.
        assertEquals(List.of("Singer", "0:30", "3:00"), Fx.call(() -> Fx.all(panel, Label.class,
            l -> List.of("Singer", "0:30", "3:00").contains(l.getText())).stream().map(Label::getText).toList()));
        // The phone's volume of 40 fills the slider without a MEDIA_CONTROL going back.
        assertNull(d.phone.await("MEDIA_CONTROL", 300), "the phone's volume is not sent back");

        Fx.run(() -> {
            List<Button> nav = Fx.all(panel, Button.class, b -> b.getStyleClass().contains("media-nav-button"));
            // The first navigation button is previous and the second is next.
            nav.get(0).fire();
            Fx.all(panel, Button.class, b -> b.getStyleClass().contains("media-play-pause-button")).get(0).fire();
            nav.get(1).fire();
        });
        for (String action : List.of("PREV", "PLAY_PAUSE", "NEXT")) assertEquals(action, d.desktopSent("MEDIA_CONTROL").getString("action"));

        Fx.run(() -> {
            Slider volume = Fx.all(panel, Slider.class, s -> s.getStyleClass().contains("volume-slider")).get(0);
            Slider seek = Fx.all(panel, Slider.class, s -> s != volume).get(0);
            for (Slider s : List.of(seek, volume)) {
                // Marking the value as changing mimics a drag. The values are expected on release,
                // SEEK first as in the loop order.
                s.setValueChanging(true);
                s.setValue(s == seek ? 95000 : 70);
                s.setValueChanging(false);
            }
        });
        JSONObject seek = d.desktopSent("MEDIA_CONTROL");
        assertEquals("SEEK", seek.getString("action"));
        assertEquals(95000, seek.getLong("value"));
        JSONObject volume = d.desktopSent("MEDIA_CONTROL");
        assertEquals("SET_VOLUME", volume.getString("action"));
        assertEquals(70, volume.getInt("value"));
        // An arrow key steps the volume without a drag.
        Fx.run(() -> Fx.all(panel, Slider.class, s -> s.getStyleClass().contains("volume-slider")).get(0).increment());
        // One step raises 70 to 71.
        assertEquals(71, d.desktopSent("MEDIA_CONTROL").getInt("value"));

        // The chip is picked by its label, and selecting it sends the session's package name.
        Fx.run(() -> Fx.all(panel, Button.class, b -> b.getStyleClass().contains("app-chip-btn")
            && !Fx.all(b.getGraphic(), Label.class, l -> "YouTube".equals(l.getText())).isEmpty()).get(0).fire());
        JSONObject chip = d.desktopSent("MEDIA_CONTROL");
        assertEquals("SELECT_SESSION", chip.getString("action"));
        assertEquals("com.google.youtube", chip.getString("value"));
    }

    @Test
    void mediaAudioFlagsAreSentOnConnectAndAMissingSoundDeviceIsSurvived() throws Exception {
        connect(c -> {
            c.playMediaThroughPhoneSpeaker = true;
            c.playPhoneMediaThroughComputerSpeaker = true;
        });
        // Both audio flags set here go out on connect, and autoOpenApps is sent as true.
        assertTrue(d.desktopSent("CONFIG_UPDATE").getBoolean("playMediaThroughPhoneSpeaker"));
        assertTrue(d.desktopSent("CONFIG_UPDATE").getBoolean("playPhoneMediaThroughComputerSpeaker"));
        assertTrue(d.desktopSent("CONFIG_UPDATE").getBoolean("autoOpenApps"));
        // With no sound device, an audio chunk must not end the connection. The later status
        // proves that messages are still handled.
        d.phoneSends("MEDIA_AUDIO_CHUNK", "{\"data\":\"AAAAAAAAAAA=\"}");
        d.phoneSends("STATUS_UPDATE", "{\"battery\":33,\"charging\":false,\"deviceName\":\"Pixel\"}");
        Fx.waitFor("the desktop to carry on", () -> !d.all(Label.class, l -> "33%".equals(l.getText())).isEmpty());
        assertTrue(d.connection.isConnected());
    }

    @Test
    void bluetoothAccessoriesAreListedRememberedAndControlledBehindTheGate() throws Exception {
        connect(null);
        BtDeviceInfo buds = new BtDeviceInfo("Buds", "audio", 80, "AA:01");
        d.phoneSends("BT_DEVICES", "{\"devices\":[{\"name\":\"Buds\",\"type\":\"audio\",\"battery\":80,\"address\":\"AA:01\"},"
            + "{\"name\":\"Watch\",\"type\":\"watch\",\"battery\":50,\"address\":\"BB:02\"}]}");
        Fx.waitFor("both accessories", () -> d.all(Label.class, l -> l.getStyleClass().contains("bt-device-name")).size() == 2);
        d.phoneSends("BT_DEVICES", "{\"devices\":[{\"name\":\"Buds\",\"type\":\"audio\",\"battery\":80,\"address\":\"AA:01\"}]}");
        Fx.waitFor("one accessory", () -> d.all(Label.class, l -> l.getStyleClass().contains("bt-device-name")).size() == 1);
        // Watch dropped out of the second list yet is remembered, and excluding the connected Buds
        // leaves only Watch.
        assertEquals(List.of("Watch"), new BtDeviceHistoryStore().recentExcluding(List.of(buds)).stream().map(e -> e.name).toList());

        // Clicking the accessories card is gated.
        Fx.run(() -> Fx.click(d.all(VBox.class, v -> v.getStyleClass().contains("card")
            && !Fx.all(v, Label.class, l -> "ACCESSORIES".equals(l.getText())).isEmpty()).get(0)));
        Desktop.expectUpgradePrompt("Bluetooth Panel Locked");

        // Behind the gate: what the popup's buttons run.
        d.connection.disconnectBluetoothDevice("AA:01");
        assertEquals("AA:01", d.desktopSent("BT_DISCONNECT").getString("address"));
        d.connection.reconnectBluetoothDevice("BB:02");
        assertEquals("BB:02", d.desktopSent("BT_RECONNECT").getString("address"));
        d.connection.startBluetoothDiscovery();
        d.desktopSent("BT_DISCOVERY_START");
        d.connection.pairBluetoothDevice("CC:03");
        assertEquals("CC:03", d.desktopSent("BT_PAIR").getString("address"));
    }

    @Test
    void remoteInputMovesClicksAndScrollsThePointer() throws Exception {
        connect(null);
        List<String> seen = new CopyOnWriteArrayList<>();
        // An undecorated 200 by 200 window at (300, 300) covers the screen from 300 to 500 on each
        // axis. The pointer at (400, 400) stays over the pad, before and after the move.
        Fx.run(() -> {
            Pane pad = new Pane();
            pad.setOnMouseClicked(e -> seen.add("click " + e.getButton()));
            pad.setOnScroll(e -> seen.add("scroll"));
            Stage s = new Stage(StageStyle.UNDECORATED);
            s.setScene(new Scene(pad, 200, 200));
            s.setX(300);
            s.setY(300);
            s.show();
            s.toFront();
        });
        new Robot().mouseMove(400, 400);
        Fx.waitFor("the pointer", () -> MouseInfo.getPointerInfo().getLocation().equals(new Point(400, 400)));

        d.phoneSends("REMOTE_INPUT", "{\"action\":\"move\",\"dx\":15,\"dy\":-20}");
        // 400 + 15 = 415 and 400 - 20 = 380.
        Fx.waitFor("the move", () -> MouseInfo.getPointerInfo().getLocation().equals(new Point(415, 380)));
        d.phoneSends("REMOTE_INPUT", "{\"action\":\"click\",\"button\":\"left\"}");
        d.phoneSends("REMOTE_INPUT", "{\"action\":\"click\",\"button\":\"right\"}");
        d.phoneSends("REMOTE_INPUT", "{\"action\":\"scroll\",\"amount\":2}");
        // Left and right clicks arrive as PRIMARY and SECONDARY.
        Fx.waitFor("the clicks and scroll", () -> seen.containsAll(List.of("click PRIMARY", "click SECONDARY", "scroll")));
    }
}
