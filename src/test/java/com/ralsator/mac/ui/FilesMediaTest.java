package com.ralsator.mac.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.ralsator.mac.Desktop;
import com.ralsator.mac.Fx;
import com.ralsator.mac.network.FileTransferChannel;
import com.ralsator.mac.network.PlatformDirs;
import com.ralsator.mac.ui.components.DeviceFileItem;
import com.ralsator.mac.ui.components.FileTransferPanel;
import com.ralsator.mac.ui.components.ScreenMirrorWindow;
import com.ralsator.mac.ui.components.TransferItem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.beans.property.BooleanProperty;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import phone.PhoneStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Files, gallery, music, screen mirroring and document scan. */
class FilesMediaTest {
    private Desktop d;
    /**
     * The transfer listener writes here and the test thread reads. Cancelled transfers land here
     * too, because only these two callbacks write to it.
     */
    private final Map<String, TransferItem> finished = new ConcurrentHashMap<>();

    @BeforeEach
    void connect() throws Exception {
        d = Desktop.paired(null);
        // The listener is registered before the data channel opens, so no transfer result can be
        // missed.
        d.dashboard.getFilePanel().addTransferListener(new FileTransferPanel.TransferListener() {
            @Override public void onTransferCompleted(TransferItem item) { finished.put(item.transferId, item); }
            @Override public void onTransferFailed(TransferItem item) { finished.put(item.transferId, item); }
        });
        d.phone.openDataChannel();
    }

    @AfterEach
    void close() {
        d.close();
    }

    /**
     * This waits until the listener records the transfer, whatever its outcome, and returns the
     * recorded item. The sha is passed through as given, and a digest that doesn't match the
     * content makes the transfer fail.
     */
    private TransferItem receive(String name, byte[] content, byte[] sha) throws Exception {
        String id = d.phone.sendFile(name, content, sha);
        Fx.waitFor("the transfer of " + name, () -> finished.containsKey(id));
        return finished.get(id);
    }

    /**
     * This is a 40 by 80 picture. The mirroring test relies on these sizes for its frame width and
     * click position.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 80, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void filesTravelBothWaysAndThePhoneStorageIsBrowsed() throws Exception {
        byte[] notes = "shopping list".getBytes();
        assertEquals(TransferItem.Status.COMPLETED, receive("notes.txt", notes, null).status);
        receive("notes.txt", "second".getBytes(), null);
        assertArrayEquals(notes, Files.readAllBytes(PlatformDirs.receiveDir().resolve("notes.txt")));
        // A second file with a taken name gets " (1)" before the extension, and the first file
        // keeps its content.
        assertEquals("second", Files.readString(PlatformDirs.receiveDir().resolve("notes (1).txt")));

        TransferItem pdf = receive("scan.pdf", "%PDF-1.4".getBytes(), null);
        // PDFs go to the desktop directory rather than the receive directory and are opened at
        // once.
        assertEquals(PlatformDirs.desktopDir().resolve("scan.pdf"), pdf.filePath);
        Fx.waitFor("the PDF to open", () -> Files.exists(Desktop.OPENER_LOG));
        assertEquals(pdf.filePath.toAbsolutePath().toString(), Files.readString(Desktop.OPENER_LOG).trim());

        Path small = Files.writeString(Path.of(System.getProperty("user.home"), "to-phone.txt"), "hello phone");
        d.dashboard.getFilePanel().sendFile(small.toFile());
        Path arrived = d.phone.awaitSavedFile(10_000);
        assertEquals("hello phone", Files.readString(arrived));

        // The phone's data channel reconnects: the old one's end leaves the new one working.
        List<String> channel = new CopyOnWriteArrayList<>();
        d.files.addListener(new FileTransferChannel.Listener() {
            @Override public void onChannelReady() { channel.add("ready"); }
            @Override public void onChannelClosed() { channel.add("closed"); }
        });
        try (PhoneStandIn again = Desktop.connect()) {
            again.openDataChannel();
            Fx.waitFor("the new channel", () -> channel.contains("ready"));
            // The pause lets a late close from the old channel arrive. The list staying at just
            // "ready" shows that the old channel's end did not close the new one.
            Thread.sleep(300);
            assertEquals(List.of("ready"), channel);
            d.dashboard.getFilePanel().sendFile(small.toFile());
            assertEquals("hello phone", Files.readString(again.awaitSavedFile(10_000)));
        }

        d.open("File Transfer");
        d.phoneSends("FILE_TREE_RESPONSE", "{\"path\":\"/sdcard\",\"files\":[{\"name\":\"DCIM\",\"path\":\"/sdcard/DCIM\",\"isDir\":true},"
            + "{\"name\":\"a.txt\",\"path\":\"/sdcard/a.txt\",\"size\":10},{\"name\":\"b.txt\",\"path\":\"/sdcard/b.txt\",\"size\":20}]}");
        @SuppressWarnings("unchecked")
        TableView<DeviceFileItem> table = Fx.call(() -> d.all(TableView.class, t -> true).get(0));
        Fx.waitFor("the listing", () -> table.getItems().size() == 3);
        Fx.run(() -> {
            // All three rows are ticked, DCIM included, yet the button counts 2 and the request
            // names only the two files.
            for (int i = 0; i < 3; i++) ((BooleanProperty) table.getColumns().get(0).getCellObservableValue(i)).set(true);
            d.button("Download Selected (2)").fire();
        });
        assertEquals(new JSONArray(List.of("/sdcard/a.txt", "/sdcard/b.txt")).toString(),
            d.desktopSent("FILE_DOWNLOAD_REQUEST").getJSONArray("paths").toString());
    }

    @Test
    void transferRulesHashCancelFramesAndTheTrialCap() throws Exception {
        // A digest that doesn't match fails the transfer and leaves no file behind.
        TransferItem corrupt = receive("bad.txt", "abc".getBytes(), new byte[32]);
        assertEquals(TransferItem.Status.FAILED, corrupt.status);
        assertFalse(Files.exists(PlatformDirs.receiveDir().resolve("bad.txt")));

        // This announces 100 bytes. Frame type 4 with the same id then cancels the transfer before
        // any data arrives, and the partial file must not remain.
        String id = d.phone.sendMeta("half.bin", 100);
        d.phone.sendFrame(4, id);
        Fx.waitFor("the cancel", () -> finished.containsKey(id));
        assertEquals(TransferItem.Status.CANCELLED, finished.get(id).status);
        assertFalse(Files.exists(PlatformDirs.receiveDir().resolve("half.bin")));

        // Over 1 MB meets gate 8 both ways.
        TransferItem big = receive("big.bin", new byte[1024 * 1024 + 1], null);
        assertEquals(TransferItem.Status.FAILED, big.status);
        Desktop.expectUpgradePrompt("Download Size Limit Exceeded (1 MB)");
        // Besides failing locally, the desktop tells the phone the transfer is cancelled.
        assertNotNull(d.phone.await("Cancelled " + big.transferId, 5000), "the desktop cancels at the phone");
        assertFalse(Files.exists(PlatformDirs.receiveDir().resolve("big.bin")));
        // The upload direction is capped too, with its own prompt text.
        File large = Path.of(System.getProperty("user.home"), "large.bin").toFile();
        Files.write(large.toPath(), new byte[1024 * 1024 + 1]);
        d.dashboard.getFilePanel().sendFile(large);
        Desktop.expectUpgradePrompt("File Size Limit Exceeded (1 MB)");

        // An unknown frame type ends the data channel.
        d.phone.sendFrame(9, id);
        Fx.waitFor("the channel to close", () -> !d.files.isConnected());
    }

    @Test
    void galleryListsTenThumbnailsPreviewsAndDownloadsTheSelection() throws Exception {
        d.open("Gallery");
        long now = System.currentTimeMillis();
        StringBuilder media = new StringBuilder();
        // There are twelve items, each an hour older than the one before, so IMG_1 is the newest.
        // Only the first ten are shown in trial mode.
        for (int i = 1; i <= 12; i++) {
            media.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"name\":\"IMG_").append(i)
                .append(".png\",\"type\":\"image\",\"size\":1000,\"dateAdded\":").append(now - i * 3_600_000L).append("}");
        }
        d.phoneSends("MEDIA_LIST", "{\"media\":[" + media + "]}");
        Fx.waitFor("the ten cells", () -> cells().size() == 10);
        assertNotNull(Fx.call(() -> Fx.labeled(Label.class, "Trial Mode: Showing first 10 items")));

        JSONObject ask = d.desktopSent("MEDIA_THUMBNAIL_REQUEST");
        long thumbId = ask.getLong("id");
        d.phoneSends("MEDIA_THUMBNAIL", "{\"id\":" + thumbId + ",\"type\":\"image\",\"thumbnail\":\"" + Base64.getEncoder().encodeToString(png()) + "\"}");
        Fx.waitFor("the thumbnail", () -> cells().stream().anyMatch(c -> c.getUserData().equals(thumbId)
            && ((ImageView) c.getProperties().get("imageView")).getImage() != null));

        // The first cell is IMG_1, and its preview request and ".pc_preview_" file follow.
        Fx.run(() -> Fx.click(cells().get(0)));
        JSONObject preview = d.desktopSent("MEDIA_FILE_REQUEST");
        assertTrue(preview.getBoolean("is_preview"));
        d.phone.sendFile(".pc_preview_IMG_1.png", png(), null);
        Fx.waitFor("the preview", () -> Fx.find(ImageView.class, iv -> iv.getImage() != null
            && iv.getImage().getUrl() != null && iv.getImage().getUrl().contains(".pc_preview_IMG_1.png")) != null);
        // The preview is not kept among the received files.
        assertFalse(Files.exists(PlatformDirs.receiveDir().resolve(".pc_preview_IMG_1.png")));
        Fx.run(() -> Fx.find(Button.class, Fx.tip("Share File")).fire());
        Fx.waitFor("the share", () -> Files.exists(Desktop.OPENER_LOG));
        // Sharing opens the folder holding the preview, which is the cache directory.
        assertEquals(PlatformDirs.cacheDir().toAbsolutePath().normalize().toString(), Files.readString(Desktop.OPENER_LOG).trim());

        // Select all ticks only the ten shown cells. Download then sends ten non-preview requests
        // and clears the selection.
        Fx.run(() -> d.button("Select all").fire());
        assertEquals(10, (long) Fx.call(() -> checkBoxes().stream().filter(CheckBox::isSelected).count()));
        Fx.run(() -> d.button("Download").fire());
        for (int i = 0; i < 10; i++) assertFalse(d.desktopSent("MEDIA_FILE_REQUEST").getBoolean("is_preview"));
        assertEquals(0, (long) Fx.call(() -> checkBoxes().stream().filter(CheckBox::isSelected).count()));
    }

    private List<StackPane> cells() {
        return d.all(StackPane.class, s -> s.getStyleClass().contains("google-gallery-item"));
    }

    private List<CheckBox> checkBoxes() {
        return d.all(CheckBox.class, c -> c.getStyleClass().contains("google-gallery-checkbox"));
    }

    @Test
    void musicPlaysOnThePhoneOrDownloadsThenPlaysOnTheComputer() throws Exception {
        d.open("Media");
        d.desktopSent("MUSIC_LIST_REQUEST");
        d.phoneSends("MUSIC_LIST", "{\"music\":[{\"id\":4,\"title\":\"Tune\",\"artist\":\"Band\",\"album\":\"LP\",\"fileName\":\"tune.wav\"}]}");
        Fx.waitFor("the song", () -> !d.all(Button.class, b -> "Play on Phone".equals(b.getText())).isEmpty());
        Fx.run(() -> d.button("Play on Phone").fire());
        assertEquals(4, d.desktopSent("PLAY_MUSIC_ON_PHONE").getLong("id"));

        Fx.run(() -> d.button("Play on PC").fire());
        assertEquals(4, d.desktopSent("MUSIC_FILE_REQUEST").getLong("id"));
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // At 8000 Hz, 16-bit mono, 1600 bytes make 800 frames of 2 bytes, a tenth of a second.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), format, 800), AudioFileFormat.Type.WAVE, wav);
        d.phone.sendFile("tune.wav", wav.toByteArray(), null);
        // The artist and album label appears once the song plays on the computer.
        Fx.waitFor("playback", () -> !d.all(Label.class, l -> "Band • LP".equals(l.getText())).isEmpty());
        // The downloaded song stays in the receive directory.
        assertTrue(Files.exists(PlatformDirs.receiveDir().resolve("tune.wav")));
    }

    @Test
    void mirroringIsGatedAndTheWindowShowsFramesAndSendsInput() throws Exception {
        Fx.run(() -> d.button("Screen Mirror").fire());
        Desktop.expectUpgradePrompt("Screen Mirroring Locked");

        // Behind the gate: the window the Start button would open.
        ScreenMirrorWindow window = Fx.call(() -> { ScreenMirrorWindow w = new ScreenMirrorWindow(d.connection); w.show(); return w; });
        d.phoneSends("SCREEN_CHUNK", "{\"data\":\"" + Base64.getEncoder().encodeToString(png()) + "\",\"width\":40,\"height\":80,\"isKeyFrame\":true}");
        // The screen is the image view that takes mouse releases.
        ImageView screen = Fx.call(() -> Fx.all(window.getScene().getRoot(), ImageView.class, iv -> iv.getOnMouseReleased() != null).get(0));
        Fx.waitFor("the frame", () -> screen.getImage() != null && screen.getImage().getWidth() == 40);

        Fx.run(() -> {
            // The centre of the drawn picture, whose shape differs from the screen area.
            Point2D mid = screen.localToScene(screen.getLayoutBounds().getWidth() / 2, screen.getLayoutBounds().getHeight() / 2);
            Event.fireEvent(screen, Fx.mouse(MouseEvent.MOUSE_PRESSED, mid.getX(), mid.getY()));
            Event.fireEvent(screen, Fx.mouse(MouseEvent.MOUSE_RELEASED, mid.getX(), mid.getY()));
            Fx.all(window.getScene().getRoot(), Button.class, Fx.tip("Back")).get(0).fire();
        });
        JSONObject click = d.desktopSent("REMOTE_CLICK");
        // A press followed at once by a release is sent as a 50 ms tap.
        assertEquals(50, click.getLong("duration"));
        assertEquals(40, click.getInt("frameW"));
        // The click is sent in frame pixels, not window pixels. The centre of the 40 by 80 frame
        // is (20, 40), and the delta of 1 allows for rounding.
        assertEquals(20, click.getInt("x"), 1);
        assertEquals(40, click.getInt("y"), 1);
        assertEquals("BACK", d.desktopSent("REMOTE_NAV").getString("action"));
        Fx.run(window::close);
    }

    @Test
    void scanIsGatedAndTheReturnedPdfOpensFromTheDesktop() throws Exception {
        Fx.run(() -> d.button("Scan Document").fire());
        Desktop.expectUpgradePrompt("Document Scanner Locked");
        // A locked scan sends nothing to the phone.
        assertNull(d.phone.await("REQUEST_SCAN", 300));

        d.connection.requestScan();
        d.desktopSent("REQUEST_SCAN");
        // The scanned PDF lands on the desktop and is opened like any other PDF.
        TransferItem scan = receive("Scan_001.pdf", "%PDF-1.7".getBytes(), null);
        assertTrue(Files.exists(PlatformDirs.desktopDir().resolve("Scan_001.pdf")));
        Fx.waitFor("the PDF to open", () -> Files.exists(Desktop.OPENER_LOG));
        assertTrue(Files.readString(Desktop.OPENER_LOG).contains(scan.filePath.toString()));
    }
}
