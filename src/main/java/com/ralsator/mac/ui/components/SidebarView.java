/*
 * Builds a 260-pixel-wide vertical sidebar with four parts from top to bottom: a header label, a
 * list of navigation buttons, a spacer that grows, and a footer holding Scan Document, Settings,
 * About and Exit buttons. Each navigation button stores its string id as user data. When clicked,
 * it highlights itself through selectTab, sends a PING through the connection manager and then
 * passes the id to onTabSelected. The scan button and the "screen" item first call
 * SecurityEnforcer.checkGate. When that returns false, they only show promptUpgrade and do nothing
 * else. The other footer buttons ping before running their callbacks, except Exit, which runs
 * onExit directly.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.config.SecurityEnforcer;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.Message;
import com.ralsator.mac.ui.AppIcons;
import com.ralsator.mac.ui.Icons;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

public class SidebarView extends VBox {
    private final ConnectionManager connectionManager;
    /**
     * Receives the navigation item's id, such as "recent_calls", not its visible label.
     */
    private final java.util.function.Consumer<String> onTabSelected;
    /**
     * Holds only the navigation buttons. selectTab searches these children, so any node that is
     * not a Button is skipped by its instanceof check.
     */
    private final VBox navList = new VBox(4);
    /**
     * The currently highlighted navigation button, or null before the first match. selectTab uses
     * it to remove the old highlight before adding a new one.
     */
    private Button selectedButton;

    public SidebarView(ConnectionManager connectionManager,
                       com.ralsator.mac.config.AppConfig config,
                       java.util.function.Consumer<String> onTabSelected,
                       Runnable onAboutApp,
                       Runnable onExit,
                       Runnable onOpenSettings,
                       Runnable onRequestScan) {
        this.connectionManager = connectionManager;
        this.onTabSelected = onTabSelected;

        setPrefWidth(260);
        setSpacing(20);
        setPadding(new Insets(24, 16, 24, 16));
        getStyleClass().add("sidebar");

        // Section header
        Label workspaceLabel = new Label("WORKSPACE");
        workspaceLabel.getStyleClass().add("muted-text");
        workspaceLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-letter-spacing: 1px;");
        VBox.setMargin(workspaceLabel, new Insets(0, 0, 0, 12));

        // Nav items
        navList.getChildren().addAll(
            buildNavItem("home", "Home", "/icons/home-icon.png"),
            buildNavItem("messages", "Messages", "/icons/messages-icon.png"),
            buildNavItem("recent_calls", "Calls", "/icons/calls-icon.png"),
            buildNavItem("contacts", "Contacts", "/icons/contacts-icon.png"),
            buildNavItem("files", "File Transfer", "/icons/files-icon.png"),
            buildNavItem("media", "Media", "/icons/media-icon.png"),
            buildNavItem("gallery", "Gallery", "/icons/gallery-icon.png"),
            buildNavItem("screen", "Screen Mirror", "/icons/screen-mirror-icon.png")
        );

        // Spacer to push footer down
        Region spacer = new Region();
        // The spacer takes up all leftover height, which pushes the footer to the bottom of the
        // sidebar.
        VBox.setVgrow(spacer, Priority.ALWAYS);

        // Footer items
        VBox footer = new VBox(12);
        footer.setAlignment(Pos.BOTTOM_CENTER);

        Button scanBtn = new Button("Scan Document");
        ImageView scanIcon = AppIcons.make("/icons/doc.png", 18);
        scanIcon.setFitHeight(18);
        scanIcon.setPreserveRatio(true);
        scanBtn.setGraphic(scanIcon);
        scanBtn.getStyleClass().addAll("button-scan");
        scanBtn.setMaxWidth(Double.MAX_VALUE);
        // The gate is checked before anything else. A locked scan therefore sends no PING and does
        // not run onRequestScan.
        scanBtn.setOnAction(e -> {
            if (!SecurityEnforcer.checkGate(1)) {
                SecurityEnforcer.promptUpgrade("Document Scanner Locked", "Wireless document scanning with edge detection is a premium feature. Upgrade to the Full Version to scan documents directly to your computer.");
                return;
            }
            pingDevice();
            onRequestScan.run();
        });

        Button settingsBtn = new Button("Settings");
        ImageView settingsIcon = AppIcons.make("/icons/settings.png", 20);
        settingsIcon.setFitHeight(20);
        settingsIcon.setPreserveRatio(true);
        settingsBtn.setGraphic(settingsIcon);
        settingsBtn.getStyleClass().addAll("button-settings");
        settingsBtn.setMaxWidth(Double.MAX_VALUE);
        settingsBtn.setOnAction(e -> { pingDevice(); onOpenSettings.run(); });

        // Secondary row: About and Exit (full size with text)
        HBox bottomRow = new HBox(10);
        bottomRow.setAlignment(Pos.CENTER);
        // buildIconButton makes an icon-only button with a tooltip. Here text is added and the
        // button-icon style is swapped for button-flat-sm, so About and Exit appear as labelled
        // buttons that split the row equally through Hgrow.
        Button aboutBtn = buildIconButton("M12 2C6.48 2 2 6.48 2 12C2 17.52 6.48 22 12 22C17.52 22 22 17.52 22 12C22 6.48 17.52 2 12 2ZM13 17H11V11H13V17ZM13 9H11V7H13V9Z", "About", () -> { pingDevice(); onAboutApp.run(); });
        aboutBtn.setText("About");
        aboutBtn.getStyleClass().remove("button-icon");
        aboutBtn.getStyleClass().add("button-flat-sm");
        aboutBtn.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(aboutBtn, Priority.ALWAYS);

        // onExit is passed straight through, so unlike the other footer buttons, Exit sends no
        // PING first.
        Button exitBtn = buildIconButton("M13 3H11V13H13V3ZM17.83 5.17L16.41 6.59C18.05 7.95 19 9.95 19 12C19 15.87 15.87 19 12 19C8.13 19 5 15.87 5 12C5 9.95 5.95 7.95 7.58 6.58L6.17 5.17C4.21 6.92 3 9.39 3 12C3 16.97 7.03 21 12 21C16.97 21 21 16.97 21 12C21 9.39 19.79 6.92 17.83 5.17Z", "Exit", onExit);
        exitBtn.setText("Exit");
        exitBtn.getStyleClass().remove("button-icon");
        exitBtn.getStyleClass().add("button-flat-sm");
        exitBtn.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(exitBtn, Priority.ALWAYS);

        bottomRow.getChildren().addAll(aboutBtn, exitBtn);

        footer.getChildren().addAll(scanBtn, settingsBtn, bottomRow);

        // The order of children sets the top-to-bottom layout, and the spacer must sit between the
        // navigation list and the footer to push the footer down.
        getChildren().addAll(
            workspaceLabel,
            navList,
            spacer,
            footer
        );

        // Set initial selection
        selectTab("home");
    }

    /**
     * Does nothing when no connection manager was supplied, so the buttons still work locally
     * without a connection.
     */
    private void pingDevice() {
        if (connectionManager != null) {
            connectionManager.send(Message.of("PING"));
        }
    }

    /**
     * The id is stored as user data, and selectTab matches on it later, so each id must be unique.
     * The label is only display text.
     */
    private Button buildNavItem(String id, String label, String iconPath) {
        Button btn = new Button(label);
        ImageView icon = AppIcons.make(iconPath, 22);
        icon.setFitHeight(22);
        icon.setPreserveRatio(true);
        icon.getStyleClass().add("icon-image-light");
        btn.setGraphic(icon);
        btn.getStyleClass().add("nav-item");
        btn.getStyleClass().add("nav-icon");
        btn.setMaxWidth(Double.MAX_VALUE);
        btn.setAlignment(Pos.CENTER_LEFT);
        btn.setGraphicTextGap(12);
        // Order of steps: gate check, then highlight, then ping, then callback. A blocked Screen
        // Mirror click leaves the previous highlight in place and does not notify onTabSelected.
        btn.setOnAction(e -> {
            // Premium gate for Screen Mirror
            if ("screen".equals(id) && !SecurityEnforcer.checkGate(128)) {
                SecurityEnforcer.promptUpgrade("Screen Mirroring Locked", "Screen mirroring is a Premium feature. Enter your license key to activate.");
                return;
            }
            selectTab(id);
            pingDevice();
            onTabSelected.accept(id);
        });
        btn.setUserData(id);
        return btn;
    }

    /**
     * Public so that outside code can move the highlight without sending a PING or firing
     * onTabSelected. The id must be non-null, because id.equals is called for each button. With an
     * unknown id, the old highlight is removed and nothing new is highlighted.
     */
    public void selectTab(String id) {
        if (selectedButton != null) {
            selectedButton.getStyleClass().remove("nav-item-selected");
        }
        for (javafx.scene.Node node : navList.getChildren()) {
            if (node instanceof Button btn && id.equals(btn.getUserData())) {
                selectedButton = btn;
                selectedButton.getStyleClass().add("nav-item-selected");
                break;
            }
        }
    }

    /**
     * iconPath is SVG path data passed to Icons.make at size 18. The tooltip text appears only on
     * hover, because the button has no text of its own.
     */
    private Button buildIconButton(String iconPath, String tooltip, Runnable action) {
        Button btn = new Button();
        SVGPath icon = Icons.make(iconPath, 18);
        icon.getStyleClass().add("icon-fill");
        btn.setGraphic(icon);
        btn.getStyleClass().add("button-icon");
        btn.setOnAction(e -> action.run());
        btn.setTooltip(new Tooltip(tooltip));
        return btn;
    }
}
