/*
 * Mirrors clipboard text between this computer and the connected device. The constructor registers
 * with the ConnectionManager, so incoming clipboard text is stored in lastRemoteText and handed to
 * listeners on the JavaFX thread. start schedules a poll that reads the system clipboard on the
 * JavaFX thread and sends changed text as a CLIPBOARD message. lastLocalText and lastRemoteText
 * together keep text that was already sent, or just received and applied, from being sent back.
 */
package com.ralsator.mac.clipboard;

import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ClipboardSyncManager {

    private final ConnectionManager connectionManager;
    /**
     * A single thread queues each poll in turn; the clipboard work itself runs later on the JavaFX
     * thread.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Read and written only inside Platform.runLater blocks, so it is confined to the JavaFX
     * thread.
     */
    private String lastLocalText = "";
    /**
     * Volatile because the connection callback writes it outside the JavaFX thread, while polls
     * and getLastRemoteText read it.
     */
    private volatile String lastRemoteText = "";

    public ClipboardSyncManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        this.connectionManager.addListener(new ConnectionManager.Listener() {
            @Override
            public void onClipboard(String text) {
                // Set at once rather than inside runLater, so a poll that runs before the
                // listeners do already sees it.
                lastRemoteText = text;
                javafx.application.Platform.runLater(() -> {
                    for (Listener l : listeners) l.onRemoteClipboardReceived(text);
                });
            }
        });
    }

    public interface Listener { void onRemoteClipboardReceived(String text); }

    public void addListener(Listener l) { listeners.add(l); }

    public String getLastRemoteText() { return lastRemoteText; }

    public void applyToSystemClipboard(String text) {
        // Null and empty text are ignored, but whitespace-only text still goes through.
        if (text == null || text.isEmpty()) return;
        javafx.application.Platform.runLater(() -> {
            // Try JavaFX clipboard first
            try {
                javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
                content.putString(text);
                // Failures are swallowed so that the AWT path below still runs.
                javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
            } catch (Throwable ignored) {}
            // Also set it through java.awt
            try {
                java.awt.datatransfer.StringSelection sel = new java.awt.datatransfer.StringSelection(text);
                java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
            } catch (Throwable ignored) {}
            // Record it as lastLocalText so we don't echo it back to phone
            lastLocalText = text.trim();
            // Both values are stored trimmed to match the poll, e.g. " hi\n" is stored as "hi";
            // the next poll trims the clipboard to "hi", finds a match and sends nothing.
            lastRemoteText = text.trim();
        });
    }

    /**
     * After stop this throws RejectedExecutionException, since shutdownNow leaves the scheduler
     * unusable.
     */
    public void start() {
        // Poll system clipboard every 800ms
        scheduler.scheduleAtFixedRate(this::pollLocalClipboard, 0, 800, TimeUnit.MILLISECONDS);
    }

    private void pollLocalClipboard() {
        javafx.application.Platform.runLater(() -> {
            try {
                javafx.scene.input.Clipboard cb = javafx.scene.input.Clipboard.getSystemClipboard();
                String current = null;
                // Plain text wins over a URL; any other content gives null and the poll ends.
                if (cb.hasString()) current = cb.getString();
                else if (cb.hasUrl()) current = cb.getUrl();
                if (current == null) return;
                current = current.trim();
                if (current.isEmpty()) return;
                if (current.equals(lastLocalText)) return;
                if (current.equals(lastRemoteText)) return;
                // Recorded before sending, so if send throws, the same text is not tried again.
                lastLocalText = current;
                JSONObject p = new JSONObject();
                p.put("text", current);
                connectionManager.send(new Message("CLIPBOARD", p));
            } catch (Exception ignored) {}
        });
    }

    /**
     * Only stops future polls; runLater tasks already queued still run, and the connection
     * listener stays registered.
     */
    public void stop() { scheduler.shutdownNow(); }
}
