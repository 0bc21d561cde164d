/*
 * Shows the most recent clipboard text received from the phone in a read-only card and lets the
 * user copy it to the desktop clipboard or, when it is a web URL, open it in a browser.
 * `onRemoteClipboardReceived` is the entry point: it stores the text in `currentText` on the
 * JavaFX thread and switches between the empty hint and the text area. Both button handlers read
 * that shared `currentText`. Copying goes through the `ClipboardSyncManager` once
 * `bindSyncManager` has been called; before that it writes to the system clipboard directly.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.clipboard.ClipboardSyncManager;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.notify.NotificationCenter;
import com.ralsator.mac.ui.AppIcons;
import com.ralsator.mac.ui.Icons;
import com.ralsator.mac.util.DesktopUrlOpener;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class ClipboardPanel extends VBox implements ClipboardSyncManager.Listener {
    private final TextArea textArea = new TextArea();
    private final Label emptyHint = new Label("Nothing copied on the phone yet");
    private final Button copyButton = new Button("");
    private final Button openBrowserButton = new Button("Open in Browser");
    private final ConnectionManager connectionManager;
    /**
     * Starts empty and is never set to null, because received nulls are mapped to "". The
     * `isEmpty` checks in both button handlers therefore need no null guard.
     */
    private String currentText = "";
    /**
     * Stays null until `bindSyncManager` runs; while it is null, copying uses the direct fallback
     * below.
     */
    private ClipboardSyncManager syncManagerRef;

    public ClipboardPanel(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        setSpacing(10);
        setPadding(new Insets(16));
        getStyleClass().addAll("card", "clipboard-panel");

        Label title = new Label("Phone Clipboard");
        title.getStyleClass().add("section-title-sm");
        title.setGraphic(AppIcons.make("/icons/clipboard.png", 19));
        title.setGraphicTextGap(8);

        emptyHint.getStyleClass().add("subtle-text");
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setPrefRowCount(3);
        // Hidden and unmanaged, so the area takes no layout space until text arrives; hiding it
        // alone would leave a blank gap in the card.
        textArea.setVisible(false);
        textArea.setManaged(false);
        
        ImageView copyImg = AppIcons.make("/icons/copy.png", 24);
        copyButton.setGraphic(copyImg);
        copyButton.getStyleClass().add("no-ui");
        // Stays disabled until a non-empty text arrives, so the first click always has something
        // to copy.
        copyButton.setDisable(true);
        copyButton.setOnAction(e -> copyCurrentToSystemClipboard());

        openBrowserButton.setStyle("-fx-background-color: #238636; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px; -fx-background-radius: 6; -fx-padding: 6 12;");
        openBrowserButton.setVisible(false);
        openBrowserButton.setManaged(false);
        openBrowserButton.setOnAction(e -> {
            if (!currentText.isEmpty()) {
                DesktopUrlOpener.openUrl(currentText);
            }
        });

        HBox actions = new HBox(10, openBrowserButton, copyButton);
        actions.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(copyButton, Priority.NEVER);

        getChildren().addAll(title, emptyHint, textArea, actions);
    }

    public String getCurrentText() {
        return currentText;
    }

    /**
     * Does nothing for empty text, so clicks before any text arrives have no effect and show no
     * feedback.
     */
    private void copyCurrentToSystemClipboard() {
        if (!currentText.isEmpty()) {
            if (syncManagerRef != null) {
                syncManagerRef.applyToSystemClipboard(currentText);
            } else {
                // Fallback direct copy when no sync manager is bound
                try {
                    // Each clipboard write sits in its own catch-all, so a failure in the JavaFX
                    // clipboard still lets the AWT write run, and the reverse.
                    Clipboard cb = Clipboard.getSystemClipboard();
                    ClipboardContent c = new ClipboardContent();
                    c.putString(currentText);
                    cb.setContent(c);
                } catch (Throwable ignored) {}

                try {
                    StringSelection s = new StringSelection(currentText);
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, s);
                } catch (Throwable ignored) {}
            }

            // Swaps the button to a 20px vector icon for 2000 ms, then rebuilds a fresh 24px copy
            // image. Each click starts its own pause, so rapid clicks each schedule their own
            // restore.
            copyButton.setGraphic(Icons.make("M9 16.17L4.83 12L3.41 13.41L9 19L21 7L19.59 5.59L9 16.17Z", 20));
            PauseTransition pt = new PauseTransition(Duration.millis(2000));
            pt.setOnFinished(e -> copyButton.setGraphic(AppIcons.make("/icons/copy.png", 24)));
            pt.play();
        }
    }

    public void bindSyncManager(ClipboardSyncManager manager) {
        this.syncManagerRef = manager;
    }

    @Override
    public void onRemoteClipboardReceived(String text) {
        // All node updates are posted to the JavaFX application thread, so the listener can be
        // called from another thread without touching scene nodes off it.
        Platform.runLater(() -> {
            // A null or empty payload clears the panel: for example, null gives `hasText` false,
            // which shows the hint, hides the text area and disables copying.
            currentText = text == null ? "" : text;
            boolean hasText = !currentText.isEmpty();
            // The hint and the text area are always toggled in opposite directions, so exactly one
            // of them is shown and laid out.
            emptyHint.setVisible(!hasText);
            emptyHint.setManaged(!hasText);
            textArea.setVisible(hasText);
            textArea.setManaged(hasText);
            textArea.setText(currentText);
            copyButton.setDisable(!hasText);

            // Show quick open button if text is a web URL
            boolean isUrl = DesktopUrlOpener.isWebUrl(currentText);
            openBrowserButton.setVisible(isUrl);
            openBrowserButton.setManaged(isUrl);

            // Raised on every received URL, including a repeat of the text already shown.
            if (isUrl) {
                NotificationCenter.showLinkNotification(currentText);
            }
        });
    }
}
