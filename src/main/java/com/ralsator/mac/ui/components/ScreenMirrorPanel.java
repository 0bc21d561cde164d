/*
 * Shows a hint and a start button that open screen mirroring in a separate ScreenMirrorWindow,
 * keeping at most one window reference at a time. Each click checks the SecurityEnforcer gate,
 * then either refocuses the showing window or starts mirroring through the ConnectionManager and
 * opens a new window. A disconnect listener closes and forgets the window, so the next click
 * starts mirroring again.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.config.SecurityEnforcer;
import com.ralsator.mac.network.ConnectionManager;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Screen mirroring panel that opens the mirroring stream in a separate window.
 */
public class ScreenMirrorPanel extends StackPane {

    private final ConnectionManager connectionManager;
    private final VBox overlay = new VBox(20);
    private ScreenMirrorWindow mirrorWindow = null;

    public ScreenMirrorPanel(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;

        getStyleClass().add("card-glass");
        // Double.NEGATIVE_INFINITY is JavaFX's use-pref-size value, so the panel's maximum size is
        // clamped to its preferred size.
        setMaxHeight(Double.NEGATIVE_INFINITY);
        setMaxWidth(Double.NEGATIVE_INFINITY);
        setMinHeight(300);
        setMinWidth(500);

        // Overlay Content
        overlay.setAlignment(Pos.CENTER);
        // Evaluated once at construction, so the hint and button text reflect the gate as it stood
        // then.
        boolean restricted = !SecurityEnforcer.checkGate(128);
        Label hint = new Label(restricted
                ? "Screen Mirroring is locked in Trial Mode (Premium Feature)"
                : "Screen Mirroring allows you to see and control your phone.");
        hint.getStyleClass().add("muted-text");

        Button startBtn = new Button(restricted
                ? "Activate Screen Mirroring"
                : "Start Mirroring in New Window");
        startBtn.getStyleClass().add("button-accent");
        startBtn.setOnAction(e -> {
            // The gate is checked again on every click, so the action follows the current state
            // even if the text was set earlier.
            if (!SecurityEnforcer.checkGate(128)) {
                SecurityEnforcer.promptUpgrade(
                        "Screen Mirroring Locked",
                        "Screen mirroring and device control is a Premium feature. Enter your license key to activate."
                );
                return;
            }
            // A window the user closed is no longer showing, so the else branch starts mirroring
            // and replaces the reference.
            if (mirrorWindow != null && mirrorWindow.isShowing()) {
                mirrorWindow.requestFocus();
            } else {
                connectionManager.startScreenMirroring();
                mirrorWindow = new ScreenMirrorWindow(connectionManager);
                mirrorWindow.show();
            }
        });

        overlay.getChildren().addAll(hint, startBtn);
        getChildren().add(overlay);

        // Close the floating window if the phone disconnects mid-session.
        connectionManager.addListener(new ConnectionManager.Listener() {
            @Override
            public void onDisconnected() {
                // Clearing the reference after closing lets the next click start a fresh session.
                Platform.runLater(() -> {
                    if (mirrorWindow != null) {
                        mirrorWindow.close();
                        mirrorWindow = null;
                    }
                });
            }
        });
    }
}
