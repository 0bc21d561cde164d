/*
 * Builds a scrollable JavaFX about screen with a fixed header, a three-button segmented tab bar
 * and one content area that is rebuilt on each tab change. The constructor assembles the header,
 * tab bar and scroll wrapper once, then calls switchTab. switchTab restyles the three tab buttons
 * through updateTabButtonStyles, empties tabContentBox and fills it with one of three render
 * methods. Only the tab buttons and tabContentBox are fields, because the constructor and later
 * switchTab calls both use them; every other node is local and is dropped when the content is
 * cleared. The five feature rows share one layout, built by buildFeatureRow.
 */
package com.ralsator.mac.ui;

import com.ralsator.mac.util.DesktopUrlOpener;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

/**
 * A StackPane, so its single ScrollPane child is resized to fill the area the parent gives this
 * view.
 */
public class AboutView extends StackPane {
    /**
     * The only node whose children change after construction; switchTab clears it before each
     * render, so every render method starts from an empty box, with 16 px between the blocks it
     * adds.
     */
    private final VBox tabContentBox = new VBox(16);
    /**
     * The tab buttons are fields so updateTabButtonStyles can swap their style classes on every
     * switch; they are placed in the tab bar once and never rebuilt.
     */
    private final Button btnAbout = new Button("Overview");
    private final Button btnFeatures = new Button("Features");
    private final Button btnHelp = new Button("Support & Legal");

    /**
     * Opens on the overview, since "about" falls to the default branch in switchTab.
     */
    public AboutView(Runnable onBack) {
        this(onBack, "about");
    }

    /**
     * initialTab is matched case-insensitively: "features" and "help" select those tabs, while
     * null or any other string falls back to the overview. onBack may be null, in which case the
     * back button does nothing.
     */
    public AboutView(Runnable onBack, String initialTab) {
        getStyleClass().add("settings-container");
        setAlignment(Pos.TOP_CENTER);

        // --- Header with Back Button ---
        StackPane headerIconHolder = new StackPane();
        // Pref, min and max are all 44, so the badge stays a fixed square and the HBox can neither
        // stretch nor squeeze it.
        headerIconHolder.setPrefSize(44, 44);
        headerIconHolder.setMinSize(44, 44);
        headerIconHolder.setMaxSize(44, 44);
        headerIconHolder.getStyleClass().add("settings-icon-badge");
        SVGPath infoIcon = Icons.make("M12 2C6.48 2 2 6.48 2 12C2 17.52 6.48 22 12 22C17.52 22 22 17.52 22 12C22 6.48 17.52 2 12 2ZM13 17H11V11H13V17ZM13 9H11V7H13V9Z", 22);
        infoIcon.getStyleClass().add("icon-fill");
        headerIconHolder.getChildren().add(infoIcon);

        Label title = new Label("About ConnectMyDroid");
        title.getStyleClass().add("section-title");
        // Inline styles win over stylesheet rules in JavaFX, so this size and weight override
        // whatever the section-title class sets.
        title.setStyle("-fx-font-size: 24px; -fx-font-weight: 800;");
        Label subtitle = new Label("Desktop Suite & Android Companion • Version 2.0");
        subtitle.getStyleClass().add("muted-text");
        VBox titleCol = new VBox(2, title, subtitle);

        HBox headerLeft = new HBox(14, headerIconHolder, titleCol);
        headerLeft.setAlignment(Pos.CENTER_LEFT);
        // headerLeft takes all spare width, which pushes backBtn to the right end of the top bar.
        HBox.setHgrow(headerLeft, Priority.ALWAYS);

        Button backBtn = new Button("← Back to Dashboard");
        backBtn.getStyleClass().add("button-outline-subtle");
        backBtn.setCursor(Cursor.HAND);
        // The null check runs at click time, which is what lets the constructor accept a null
        // onBack.
        backBtn.setOnAction(e -> {
            if (onBack != null) onBack.run();
        });

        HBox topBar = new HBox(12, headerLeft, backBtn);
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(0, 0, 4, 0));

        // --- Segmented Tabs ---
        btnAbout.getStyleClass().add("segmented-tab-btn");
        btnFeatures.getStyleClass().add("segmented-tab-btn");
        btnHelp.getStyleClass().add("segmented-tab-btn");

        // Every click goes through switchTab, so clicking the tab that is already active still
        // clears and rebuilds its content.
        btnAbout.setOnAction(e -> switchTab("about"));
        btnFeatures.setOnAction(e -> switchTab("features"));
        btnHelp.setOnAction(e -> switchTab("help"));

        HBox tabBar = new HBox(4, btnAbout, btnFeatures, btnHelp);
        tabBar.setAlignment(Pos.CENTER_LEFT);
        tabBar.getStyleClass().add("segmented-tab-bar");

        // Tab content container
        tabContentBox.setAlignment(Pos.TOP_CENTER);
        // Lets the cards stretch to the column width instead of staying at their preferred width.
        tabContentBox.setFillWidth(true);

        VBox container = new VBox(20, topBar, tabBar, tabContentBox);
        // Caps the content column at 680 px; the TOP_CENTER alignment centres the header, tab bar
        // and content inside it.
        container.setMaxWidth(680);
        container.setPadding(new Insets(16, 20, 40, 20));
        container.setAlignment(Pos.TOP_CENTER);

        ScrollPane scrollPane = new ScrollPane(container);
        // fitToWidth makes the column follow the viewport width so wrapped labels reflow.
        // fitToHeight is false so tall content can grow past the viewport and scroll vertically.
        // There is never a horizontal bar.
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.getStyleClass().addAll("scroll-pane", "settings-scroll");

        getChildren().add(scrollPane);
        setPadding(new Insets(10, 0, 0, 0));

        // Switch to initial tab
        switchTab(initialTab != null ? initialTab : "about");
    }

    /**
     * Public so the owner can change tabs after construction. Styles are set first, then the box
     * is cleared, then the chosen tab is rendered. Matching is case-insensitive in both places:
     * "HELP" lowercases to "help" and selects renderHelpTab, and equalsIgnoreCase marks the help
     * button. An unknown value such as "legal" takes the default branch here and the else branch
     * in updateTabButtonStyles, so the highlighted button always agrees with the shown content.
     */
    public void switchTab(String tab) {
        updateTabButtonStyles(tab);
        // Without this clear, each switch would add the new tab's blocks below the old ones.
        tabContentBox.getChildren().clear();
        switch (tab.toLowerCase()) {
            case "features" -> renderFeaturesTab();
            case "help" -> renderHelpTab();
            default -> renderAboutTab();
        }
    }

    private void updateTabButtonStyles(String selected) {
        // Both classes are removed from every button first, because a style-class list can hold
        // duplicates and repeated switches would otherwise pile up entries. After this step, each
        // button ends with exactly one of the two classes.
        btnAbout.getStyleClass().removeAll("segmented-tab-btn-active", "segmented-tab-btn");
        btnFeatures.getStyleClass().removeAll("segmented-tab-btn-active", "segmented-tab-btn");
        btnHelp.getStyleClass().removeAll("segmented-tab-btn-active", "segmented-tab-btn");

        // The active button gets only the active class and not the base class, so its look comes
        // from the active-class rules alone, with no base-class rules underneath.
        if ("features".equalsIgnoreCase(selected)) {
            btnAbout.getStyleClass().add("segmented-tab-btn");
            btnFeatures.getStyleClass().add("segmented-tab-btn-active");
            btnHelp.getStyleClass().add("segmented-tab-btn");
        } else if ("help".equalsIgnoreCase(selected)) {
            btnAbout.getStyleClass().add("segmented-tab-btn");
            btnFeatures.getStyleClass().add("segmented-tab-btn");
            btnHelp.getStyleClass().add("segmented-tab-btn-active");
        } else {
            btnAbout.getStyleClass().add("segmented-tab-btn-active");
            btnFeatures.getStyleClass().add("segmented-tab-btn");
            btnHelp.getStyleClass().add("segmented-tab-btn");
        }
    }

    /**
     * Builds the overview as two stacked blocks: a centred hero card, and a privacy section made
     * of a header and a card with copy and open actions. Every node is created fresh on each call.
     */
    private void renderAboutTab() {
        // App Metadata Card
        ImageView appLogo = AppIcons.make("/icons/app-icon.png", 80);
        appLogo.setPreserveRatio(true);
        appLogo.setSmooth(true);
        // An 80 by 80 clip with 20 px arcs rounds the logo's corners; it matches the size passed
        // to AppIcons.make.
        Rectangle clip = new Rectangle(80, 80);
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        appLogo.setClip(clip);
        // Shadow with blur radius 12, no horizontal offset, 4 px downward offset, in black at 28%
        // opacity.
        appLogo.setEffect(new DropShadow(12, 0, 4, Color.rgb(0, 0, 0, 0.28)));

        Label title = new Label("ConnectMyDroid");
        title.getStyleClass().add("settings-row-title");
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: 800;");

        Label versionBadge = new Label("v2.0 Beta • Desktop Edition");
        // Styled entirely inline as a pill with a translucent 0.15-alpha background and a 20 px
        // radius. -fx-accent-blue is a looked-up colour resolved from styles on this node or an
        // ancestor.
        versionBadge.setStyle("-fx-background-color: rgba(111, 107, 240, 0.15); -fx-text-fill: -fx-accent-blue; -fx-font-size: 11px; -fx-font-weight: 700; -fx-padding: 3 10; -fx-background-radius: 20;");

        Label desc = new Label("Seamless desktop bridge for your Android phone. Experience instantaneous notification mirroring, real-time clipboard sync, high-speed wireless file transfers, and media controls right from your Computer.");
        desc.getStyleClass().add("settings-row-desc");
        desc.setWrapText(true);
        // The card's CENTER alignment only positions the label box; -fx-text-alignment is what
        // centres the wrapped lines inside it.
        desc.setStyle("-fx-text-alignment: center; -fx-font-size: 13px; -fx-line-spacing: 2px;");

        Region divider = new Region();
        divider.getStyleClass().add("settings-divider");

        Label devInfo = new Label("Designed and built with care by Lumenworks Co. © 2026 ConnectMyDroid.\nAll rights reserved.");
        devInfo.getStyleClass().add("muted-text");
        devInfo.setWrapText(true);
        devInfo.setStyle("-fx-text-alignment: center; -fx-font-size: 12px;");

        VBox heroCard = new VBox(12, appLogo, title, versionBadge, desc, divider, devInfo);
        heroCard.setAlignment(Pos.CENTER);
        heroCard.getStyleClass().add("settings-card");
        heroCard.setPadding(new Insets(24, 28, 24, 28));

        // Privacy Policy Card Section
        Label privacySectionLabel = new Label("PRIVACY & LEGAL");
        privacySectionLabel.getStyleClass().add("settings-section-header");

        StackPane shieldHolder = new StackPane();
        shieldHolder.setPrefSize(42, 42);
        shieldHolder.setMinSize(42, 42);
        shieldHolder.setMaxSize(42, 42);
        shieldHolder.getStyleClass().add("settings-icon-badge");
        SVGPath shieldIcon = Icons.make("M12 1L3 5V11C3 16.55 6.84 21.74 12 23C17.16 21.74 21 16.55 21 11V5L12 1Z", 20);
        shieldIcon.getStyleClass().add("icon-fill");
        shieldHolder.getChildren().add(shieldIcon);

        Label policyTitle = new Label("Privacy Policy");
        policyTitle.getStyleClass().add("settings-row-title");
        policyTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: 700;");

        Label policyUrlLabel = new Label("lumenworks.example/policy");
        // The hand cursor is set through CSS here, while the buttons set it through setCursor.
        policyUrlLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: -fx-accent-blue; -fx-font-weight: 600; -fx-cursor: hand;");

        Label policyDesc = new Label("Read how your data is protected with local encryption and zero cloud telemetry.");
        policyDesc.getStyleClass().add("settings-row-desc");
        policyDesc.setWrapText(true);

        VBox policyTextCol = new VBox(2, policyTitle, policyUrlLabel, policyDesc);
        policyTextCol.setAlignment(Pos.CENTER_LEFT);
        // The text column absorbs spare width, so the action buttons stay at the right edge of the
        // row.
        HBox.setHgrow(policyTextCol, Priority.ALWAYS);

        Button openPolicyBtn = new Button("View Policy ↗");
        openPolicyBtn.getStyleClass().add("button-outline-glow");
        openPolicyBtn.setCursor(Cursor.HAND);
        openPolicyBtn.setTooltip(new Tooltip("Open lumenworks.example/policy in browser"));
        // Opening the page is handed to DesktopUrlOpener.openUrl with the full https URL; the
        // label and tooltip show a shorter form.
        openPolicyBtn.setOnAction(e -> DesktopUrlOpener.openUrl("https://lumenworks.example/policy"));

        Button copyPolicyBtn = new Button("Copy Link");
        copyPolicyBtn.getStyleClass().add("button-outline-subtle");
        copyPolicyBtn.setCursor(Cursor.HAND);
        // Replaces the system clipboard contents with the link as plain text, then relabels the
        // button as feedback. The label stays "Copied!" until the tab is rendered again, because a
        // re-render builds a new button.
        copyPolicyBtn.setOnAction(e -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString("https://lumenworks.example/policy");
            clipboard.setContent(content);
            copyPolicyBtn.setText("Copied!");
        });

        // Copy comes first and open last, and both are held against the right edge.
        HBox policyActions = new HBox(8, copyPolicyBtn, openPolicyBtn);
        policyActions.setAlignment(Pos.CENTER_RIGHT);

        HBox policyRow = new HBox(14, shieldHolder, policyTextCol, policyActions);
        policyRow.setAlignment(Pos.CENTER_LEFT);
        VBox policyCard = new VBox(policyRow);
        policyCard.getStyleClass().add("settings-card");

        // Header and card share a VBox with spacing 6, so the header sits closer to its card than
        // the 16 px gap between blocks.
        tabContentBox.getChildren().addAll(
                heroCard,
                new VBox(6, privacySectionLabel, policyCard)
        );
    }

    /**
     * Lays out five feature rows in one card. Rows and dividers alternate in the VBox, so there
     * are four dividers and none after the last row.
     */
    private void renderFeaturesTab() {
        Label featuresHeader = new Label("CONNECTMYDROID FEATURES");
        featuresHeader.getStyleClass().add("settings-section-header");

        // Feature Row 1: Notifications
        HBox f1 = buildFeatureRow(
                "M12 2C10.9 2 10 2.9 10 4V4.29C7.44 5.14 5.6 7.6 5.6 10.5V15L4 17V18H20V17L18.4 15V10.5C18.4 7.6 16.56 5.14 14 4.29V4C14 2.9 13.1 2 12 2ZM12 21C13.1 21 14 20.1 14 19H10C10 20.1 10.9 21 12 21Z",
                "Real-time Notification Mirroring",
                "Instant desktop alerts for messages, calls, and app notifications with dismiss and reply support."
        );

        // Each divider is its own Region because a JavaFX node can have only one parent; adding
        // the same Region twice would just move it.
        Region div1 = new Region();
        div1.getStyleClass().add("settings-divider");

        // Feature Row 2: Clipboard Sync
        HBox f2 = buildFeatureRow(
                "M19 3H14.82C14.4 1.84 13.3 1 12 1C10.7 1 9.6 1.84 9.18 3H5C3.9 3 3 3.9 3 5V19C3 20.1 3.9 21 5 21H19C20.1 21 21 20.1 21 19V5C21 3.9 20.1 3 19 3ZM12 3C12.55 3 13 3.45 13 4C13 4.55 12.55 5 12 5C11.45 5 11 4.55 11 4C11 3.45 11.45 3 12 3ZM19 19H5V5H7V7H17V5H19V19Z",
                "Bidirectional Clipboard Sync",
                "Seamlessly sync text between your Computer and Android phone, with smart 1-click URL auto-launch."
        );

        Region div2 = new Region();
        div2.getStyleClass().add("settings-divider");

        // Feature Row 3: File Transfer
        HBox f3 = buildFeatureRow(
                "M14 2H6C4.9 2 4.01 2.9 4.01 4L4 20C4 21.1 4.89 22 5.99 22H18C19.1 22 20 21.1 20 20V8L14 2ZM16 18H8V16H16V18ZM16 14H8V12H16V14ZM13 9V3.5L18.5 9H13Z",
                "High-Speed File Transfer & APK Sideloading",
                "Wirelessly transfer pictures, documents, videos, and APKs at maximum local network bandwidth."
        );

        Region div3 = new Region();
        div3.getStyleClass().add("settings-divider");

        // Feature Row 4: Music Control
        HBox f4 = buildFeatureRow(
                "M12 3V13.55C11.41 13.21 10.73 13 10 13C7.79 13 6 14.79 6 17C6 19.21 7.79 21 10 21C12.21 21 14 19.21 14 17V7H18V3H12Z",
                "Media & Music Playback Control",
                "Control phone audio playback, switch tracks, adjust volume, and view streaming album artwork."
        );

        Region div4 = new Region();
        div4.getStyleClass().add("settings-divider");

        // Feature Row 5: Scanner
        HBox f5 = buildFeatureRow(
                "M12 8C9.79 8 8 9.79 8 12C8 14.21 9.79 16 12 16C14.21 16 16 14.21 16 12C16 9.79 14.21 8 12 8ZM12 4C7.03 4 3 8.03 3 13C3 17.97 7.03 22 12 22C16.97 22 21 17.97 21 13C21 8.03 16.97 4 12 4ZM12 20C8.13 20 5 16.87 5 13C5 9.13 8.13 6 12 6C15.87 6 19 9.13 19 13C19 16.87 15.87 20 12 20Z",
                "Quick Camera Document Scanner",
                "Trigger the high-resolution phone camera document scanner and receive digitized PDFs on desktop."
        );

        // Spacing 10 applies to every child, dividers included, so the gaps around each divider
        // are equal.
        VBox featuresCard = new VBox(10, f1, div1, f2, div2, f3, div3, f4, div4, f5);
        featuresCard.getStyleClass().add("settings-card");

        tabContentBox.getChildren().addAll(
                new VBox(6, featuresHeader, featuresCard)
        );
    }

    /**
     * Returns one row: a fixed 40 px badge holding an 18 px icon built from the given SVG path
     * string, followed by a growing column with the title and a wrapping description. Colours and
     * fonts come from style classes only, so all rows look the same.
     */
    private HBox buildFeatureRow(String iconSvg, String featureTitle, String featureDesc) {
        StackPane iconHolder = new StackPane();
        iconHolder.setPrefSize(40, 40);
        iconHolder.setMinSize(40, 40);
        iconHolder.setMaxSize(40, 40);
        iconHolder.getStyleClass().add("settings-icon-badge");
        SVGPath icon = Icons.make(iconSvg, 18);
        icon.getStyleClass().add("icon-fill");
        iconHolder.getChildren().add(icon);

        Label titleLabel = new Label(featureTitle);
        titleLabel.getStyleClass().add("settings-row-title");

        Label descLabel = new Label(featureDesc);
        descLabel.getStyleClass().add("settings-row-desc");
        // Wrapping only takes effect because the text column grows into the width left after the
        // 40 px badge and the 14 px gap.
        descLabel.setWrapText(true);

        VBox textCol = new VBox(3, titleLabel, descLabel);
        textCol.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(textCol, Priority.ALWAYS);

        HBox row = new HBox(14, iconHolder, textCol);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("settings-row");
        return row;
    }

    /**
     * Builds two header-and-card blocks: a support card with a copy-email button, and a privacy
     * card with an open-policy button.
     */
    private void renderHelpTab() {
        Label supportHeader = new Label("CUSTOMER SUPPORT");
        supportHeader.getStyleClass().add("settings-section-header");

        StackPane mailIconHolder = new StackPane();
        mailIconHolder.setPrefSize(42, 42);
        mailIconHolder.setMinSize(42, 42);
        mailIconHolder.setMaxSize(42, 42);
        mailIconHolder.getStyleClass().add("settings-icon-badge");
        SVGPath mailIcon = Icons.make("M20 2H4C2.9 2 2 2.9 2 4V22L6 18H20C21.1 18 22 17.1 22 16V4C22 2.9 21.1 2 20 2Z", 20);
        mailIcon.getStyleClass().add("icon-fill");
        mailIconHolder.getChildren().add(mailIcon);

        Label supportTitle = new Label("Direct Email Support");
        supportTitle.getStyleClass().add("settings-row-title");
        supportTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: 700;");

        Label emailLabel = new Label("help@lumenworks.example");
        // Plain label styled as accent text; the address itself is copied by the button, not by
        // clicking this label.
        emailLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: -fx-accent-blue; -fx-font-weight: bold;");

        Label subLabel = new Label("Lumenworks Support Team • Guaranteed response within 24 hours.");
        subLabel.getStyleClass().add("settings-row-desc");

        VBox supportTextCol = new VBox(2, supportTitle, emailLabel, subLabel);
        supportTextCol.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(supportTextCol, Priority.ALWAYS);

        Button copyEmailBtn = new Button("Copy Email");
        copyEmailBtn.getStyleClass().add("button-outline-glow");
        copyEmailBtn.setCursor(Cursor.HAND);
        // Works like the overview's copy button: it replaces the system clipboard with the address
        // and shows "Copied!" until the next render.
        copyEmailBtn.setOnAction(e -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString("help@lumenworks.example");
            clipboard.setContent(content);
            copyEmailBtn.setText("Copied!");
        });

        HBox supportRow = new HBox(14, mailIconHolder, supportTextCol, copyEmailBtn);
        supportRow.setAlignment(Pos.CENTER_LEFT);
        VBox supportCard = new VBox(supportRow);
        supportCard.getStyleClass().add("settings-card");

        Label privacyHeader = new Label("PRIVACY & DATA PROTECTION");
        privacyHeader.getStyleClass().add("settings-section-header");

        // This shield badge is built here instead of shared with the overview, because clearing
        // tabContentBox discards the previous tab's nodes and each render makes its own.
        StackPane shieldHolder = new StackPane();
        shieldHolder.setPrefSize(42, 42);
        shieldHolder.setMinSize(42, 42);
        shieldHolder.setMaxSize(42, 42);
        shieldHolder.getStyleClass().add("settings-icon-badge");
        SVGPath shieldIcon = Icons.make("M12 1L3 5V11C3 16.55 6.84 21.74 12 23C17.16 21.74 21 16.55 21 11V5L12 1Z", 20);
        shieldIcon.getStyleClass().add("icon-fill");
        shieldHolder.getChildren().add(shieldIcon);

        Label secTitle = new Label("Privacy Policy & Security");
        secTitle.getStyleClass().add("settings-row-title");
        secTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: 700;");

        Label secDesc = new Label("ConnectMyDroid communicates over your local Wi-Fi or USB bridge using TLS encryption. We do not store or track your personal notifications, files, or clipboard data on external cloud servers.");
        secDesc.getStyleClass().add("settings-row-desc");
        secDesc.setWrapText(true);

        Label linkPrompt = new Label("View complete policy: lumenworks.example/policy");
        // Text only; the policy is opened by viewPolicyBtn.
        linkPrompt.setStyle("-fx-font-size: 12px; -fx-text-fill: -fx-accent-blue; -fx-font-weight: 600;");

        VBox secTextCol = new VBox(3, secTitle, secDesc, linkPrompt);
        secTextCol.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(secTextCol, Priority.ALWAYS);

        Button viewPolicyBtn = new Button("Open Policy ↗");
        viewPolicyBtn.getStyleClass().add("button-outline-glow");
        viewPolicyBtn.setCursor(Cursor.HAND);
        // Passes the same URL as the overview's View Policy button.
        viewPolicyBtn.setOnAction(e -> DesktopUrlOpener.openUrl("https://lumenworks.example/policy"));

        HBox secRow = new HBox(14, shieldHolder, secTextCol, viewPolicyBtn);
        secRow.setAlignment(Pos.CENTER_LEFT);
        VBox privacyCard = new VBox(secRow);
        privacyCard.getStyleClass().add("settings-card");

        // Adds the support block above the privacy block, with tabContentBox's 16 px spacing
        // between them.
        tabContentBox.getChildren().addAll(
                new VBox(6, supportHeader, supportCard),
                new VBox(6, privacyHeader, privacyCard)
        );
    }
}
