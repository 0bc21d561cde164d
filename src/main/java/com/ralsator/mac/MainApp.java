/*
 * Gates startup on license or trial access, then starts the phone-link services and picks a
 * pairing or dashboard scene for the main window. init() refreshes an existing trial before the UI
 * exists. start() either shows the activation window and returns early, or sizes the window, wires
 * close behaviour and calls initialize(), which builds the services, starts their listeners and
 * sets the scene. connectToNewPhone() unpairs, stops the services, wipes saved state apart from
 * license.dat and trial.clock, and runs initialize() again. The static appInstance and mainStage
 * let the static activation code call start() again on a fresh Stage once a trial or license
 * succeeds.
 */
package com.ralsator.mac;

import com.ralsator.mac.config.AppConfig;
import com.ralsator.mac.config.TrialService;
import com.ralsator.mac.network.BtDeviceHistoryStore;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.DeviceDiscovery;
import com.ralsator.mac.network.FileTransferChannel;
import com.ralsator.mac.network.PlatformDirs;
import com.ralsator.mac.network.UsbBridgeManager;
import com.ralsator.mac.notify.SilentModeController;
import com.ralsator.mac.tray.TrayIconManager;
import com.ralsator.mac.ui.DashboardView;
import com.ralsator.mac.ui.PairingView;
import com.ralsator.mac.ui.ThemeManager;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

/*
 * Main JavaFX application. Wires the Mac side together:
 *
 *   ConnectionManager    -- the phone connection server
 *   FileTransferChannel  -- the file transfer listener
 *   DeviceDiscovery      -- network announcement of this Mac
 *   UsbBridgeManager     -- the USB bridge
 *   PairingView          -- shown when no phone is bound
 *   DashboardView        -- shown once a phone is bound
 *
 * On launch: if AppConfig has persisted pairing info, we skip straight to the
 * dashboard. Otherwise we show the pairing view, advertise, and wait.
 */
public class MainApp extends Application {

    /** Singleton instance to allow restarting the application from static dialogs. */
    private static MainApp appInstance;

    /** Tracks the current open activation dialog to prevent multiple windows. */
    private static Stage activeActivationStage = null;

    /**
     * These service references are replaced each time initialize() runs; stopServices() stops
     * whichever are current and skips nulls, so it can run before the first initialize().
     */
    private ConnectionManager connectionManager;
    private FileTransferChannel fileTransferChannel;
    private DeviceDiscovery discovery;
    private UsbBridgeManager usbBridge;
    private Stage primaryStage;
    /**
     * Created on the first initialize() and kept afterwards; later runs rebind it to the new
     * ConnectionManager instead of replacing it.
     */
    private SilentModeController silentMode;
    /** System tray + notification forwarder (null on platforms without a tray). */
    private TrayIconManager trayIconManager;

    // Rendering defaults, unless overridden on the command line.
    static {
        // Runs when the class loads, before the toolkit starts; each Prism property is set only
        // when it is absent, so a -D value given on the command line wins.
        if (System.getProperty("prism.lcdtext") == null) {
            System.setProperty("prism.lcdtext", "false");
        }
        if (System.getProperty("prism.allowhidpi") == null) {
            System.setProperty("prism.allowhidpi", "true");
        }
        if (System.getProperty("prism.text") == null) {
            System.setProperty("prism.text", "native");
        }
    }

    /**
     * JavaFX calls this on the launcher thread before start(), so the trial refresh finishes
     * before access is checked there.
     */
    @Override
    public void init() {
        // If there is an existing trial, refresh it online
        try {
            com.ralsator.mac.config.LicenseManager.AccessStatus status =
                com.ralsator.mac.config.LicenseManager.checkAccessStatus();
            if (status.isTrial) {
                com.ralsator.mac.config.TrialService.Result res =
                    com.ralsator.mac.config.TrialService.startOrRefresh();
                // Only a definite refusal removes license.dat; a network failure keeps it, so an
                // offline launch still has its trial. Once the file is gone, the hasLicenseFile
                // check in start() no longer finds it.
                if (!res.ok && !res.networkError) {
                    java.nio.file.Files.deleteIfExists(
                        com.ralsator.mac.config.AppConfig.configDir().resolve("license.dat"));
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, so a broken refresh never stops the launch.
            System.err.println("[MainApp] Trial refresh skipped: " + e.getMessage());
        }
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // start() can run more than once, because the activation flows call it on a new Stage, so
        // both fields are pointed at the latest window each time.
        this.primaryStage = primaryStage;
        mainStage = primaryStage;
        appInstance = this;

        com.ralsator.mac.config.LicenseManager.AccessStatus accessStatus =
            com.ralsator.mac.config.LicenseManager.checkAccessStatus();
        // Without access, the primary stage itself hosts the activation UI and start() returns
        // before runInitialize(), so no server or discovery runs until access is granted.
        if (!accessStatus.isGranted) {
            boolean hasLicenseFile = java.nio.file.Files.exists(
                com.ralsator.mac.config.AppConfig.configDir().resolve("license.dat"));
            String msg;
            // Branch order matters: an expired trial wins over everything, then an existing
            // license file means invalid or expired, and only with neither is it treated as a
            // first launch.
            if (accessStatus.isTrial) {
                msg = "Your free trial has ended. Please activate a license to continue.";
            } else if (hasLicenseFile) {
                msg = "Your license is invalid or your subscription has expired. Please activate to continue.";
            } else {
                msg = "Welcome! Start your free 7-day trial (no credit card needed) or enter a license key.";
            }
            // Offer the free trial only on a first, fresh launch (no license file).
            showActivationWindow(primaryStage, msg, !hasLicenseFile);
            return;
        }
        if (accessStatus.isTrial) {
            // showAndWait blocks here, so the trial notice is dismissed before the main window is
            // sized and shown.
            showTrialWelcomeDialog(accessStatus.daysRemaining);
        }

        primaryStage.setTitle("Phone Companion");
        // Always start in windowed mode, centered, and de-maximized
        primaryStage.setFullScreen(false);
        primaryStage.setMaximized(false);
        primaryStage.setResizable(true);
        
        // Dynamically calculate preferred window size based on screen bounds (e.g. 82% height or 95% width)
        javafx.geometry.Rectangle2D screenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
        // Example: a 1920x1080 visual area gives 1080 * 0.82 = 885.6, capped to 720, so the width
        // is 720 * 16/9 = 1280, which fits within 1920 * 0.95 = 1824.
        double preferredHeight = Math.min(screenBounds.getHeight() * 0.82, 720.0); // Capped at 720px height
        double preferredWidth = preferredHeight * (16.0 / 9.0); // 16:9 layout
        
        // Ensure width does not exceed 95% of screen
        if (preferredWidth > screenBounds.getWidth() * 0.95) {
            // Example: a 1280x1024 area gives height 720 and width 1280, over 1280 * 0.95 = 1216,
            // so the width becomes 1216 and the height 1216 * 9/16 = 684.
            preferredWidth = screenBounds.getWidth() * 0.95;
            preferredHeight = preferredWidth * (9.0 / 16.0);
        }
        
        primaryStage.setWidth(preferredWidth);
        primaryStage.setHeight(preferredHeight);
        primaryStage.centerOnScreen();

        // Window icon
        try (java.io.InputStream iconStream =
            MainApp.class.getResourceAsStream("/icons/app-icon.png")) {
            // getResourceAsStream returns null for a missing resource; the icon is then skipped
            // rather than failing the launch.
            if (iconStream != null) {
                primaryStage.getIcons().add(new javafx.scene.image.Image(iconStream));
            }
        } catch (java.io.IOException ignored) {}

        // When a tray icon is installed, closing the main window should hide
        // it rather than quit -- exit lives in the tray context menu. On
        // platforms without a usable tray, exit on close instead.
        javafx.application.Platform.setImplicitExit(false);
        // Implicit exit was just turned off, so hiding the last window no longer ends the toolkit;
        // without a tray the close handler must call exitApp() itself.
        boolean trayAvailable = com.ralsator.mac.tray.TrayIconManager.isSupported();
        if (trayAvailable) {
            primaryStage.setOnCloseRequest(e -> {
                e.consume(); // prevent the default "close = exit" behaviour
                primaryStage.hide();
            });
        } else {
            primaryStage.setOnCloseRequest(e -> exitApp());
        }

        // Exceptions from initialize() are printed and swallowed here, so the stage is still shown
        // when a service fails to start.
        runInitialize();

        primaryStage.show();
    }

    /**
     * Picks "day" or "days" from the count, so 1 reads "1 day" and 3 reads "3 days".
     */
    private void showTrialWelcomeDialog(long daysRemaining) {
        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
            javafx.scene.control.Alert.AlertType.INFORMATION);
        alert.setTitle("Phone Companion - Free Trial");
        alert.setHeaderText("Welcome to your Free Trial!");
        alert.setContentText("You have " + daysRemaining + (daysRemaining == 1 ? " day" : " days") + 
            " remaining in your trial period.\n\nYou can activate your license at any time from your settings.");
        alert.showAndWait();
    }

    /** Global reference to the main application window for owner modality. */
    private static javafx.stage.Stage mainStage;

    /**
     * Can be called from any thread; off the FX thread it re-posts itself with runLater, since
     * stages may only be built on the FX thread.
     */
    public static void showActivationDialog(String message) {
        if (!javafx.application.Platform.isFxApplicationThread()) {
            javafx.application.Platform.runLater(() -> showActivationDialog(message));
            return;
        }

        // Prevent dialog flooding: if an activation stage is already open, just focus it
        if (activeActivationStage != null && activeActivationStage.isShowing()) {
            activeActivationStage.toFront();
            activeActivationStage.requestFocus();
            return;
        }

        javafx.stage.Stage stage = new javafx.stage.Stage();
        activeActivationStage = stage;
        stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        // The main window becomes the owner only when it is visible; otherwise the dialog is
        // unowned but still application-modal.
        if (mainStage != null && mainStage.isShowing()) {
            stage.initOwner(mainStage);
        }

        // Clearing the reference when the dialog hides lets the next call create a fresh stage.
        stage.setOnHidden(e -> activeActivationStage = null);

        String msg = message != null ? message : "Please enter your license key to activate the full version.";
        showActivationWindow(stage, msg, false);
    }

    /**
     * Builds the activation card on the given stage, which is either the primary stage during a
     * refused launch or the dialog stage. The trial and activation requests each run on a new
     * background thread, and every UI change they make is posted back with runLater.
     */
    public static void showActivationWindow(javafx.stage.Stage stage, String message, boolean offerTrial) {
        stage.setTitle("ConnectMyDroid - License Activation");
        stage.setResizable(false);
        
        // Window icon
        try (java.io.InputStream iconStream = MainApp.class.getResourceAsStream("/icons/app-icon.png")) {
            if (iconStream != null) {
                stage.getIcons().add(new javafx.scene.image.Image(iconStream));
            }
        } catch (Exception e) {
            // ignore
        }

        // 1. Root Container (Thin bezel padding)
        javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(16.0);
        // Child controls are capped at 400 wide so they sit inside the 460-wide card with its
        // 32-pixel side padding.
        card.setAlignment(javafx.geometry.Pos.CENTER);
        card.setPadding(new javafx.geometry.Insets(26, 32, 26, 32));
        card.setMaxWidth(460);
        card.setPrefWidth(460);
        
        // Slick dark card style
        card.setStyle("-fx-background-color: #14161c; " +
                      "-fx-background-radius: 20; " +
                      "-fx-border-color: #242938; " +
                      "-fx-border-radius: 20; " +
                      "-fx-border-width: 1.5; " +
                      "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.6), 24, 0, 0, 8);");

        // 2. Header Banner / Brand Icon
        javafx.scene.image.ImageView logoView = null;
        // The same icon resource is opened a second time, because the stream used for the window
        // icon was already consumed and closed.
        try (java.io.InputStream logoStream = MainApp.class.getResourceAsStream("/icons/app-icon.png")) {
            if (logoStream != null) {
                javafx.scene.image.Image logoImg = new javafx.scene.image.Image(logoStream);
                logoView = new javafx.scene.image.ImageView(logoImg);
                logoView.setFitWidth(64);
                logoView.setFitHeight(64);
                logoView.setPreserveRatio(true);
                logoView.setSmooth(true);
                
                // The rounded clip matches the 64x64 fit size so the logo's corners are cut to an
                // 18-pixel arc.
                javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle(64, 64);
                clip.setArcWidth(18);
                clip.setArcHeight(18);
                logoView.setClip(clip);
                
                logoView.setEffect(new javafx.scene.effect.DropShadow(14, 0, 4, javafx.scene.paint.Color.rgb(0, 0, 0, 0.45)));
            }
        } catch (Exception e) {
            // ignore
        }

        javafx.scene.control.Label appName = new javafx.scene.control.Label("CONNECTMYDROID");
        appName.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #9490f5; -fx-letter-spacing: 1.5px;");
        
        javafx.scene.control.Label titleLabel = new javafx.scene.control.Label("Activate Full Version");
        titleLabel.setStyle("-fx-font-size: 21px; -fx-font-weight: 800; -fx-text-fill: #f2f3f7;");
        
        javafx.scene.control.Label msgLabel = new javafx.scene.control.Label(
            message != null ? message : "Please enter your license key to activate all features.");
        msgLabel.setWrapText(true);
        msgLabel.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        msgLabel.setMaxWidth(400);
        msgLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #9aa1b2; -fx-line-spacing: 2px; -fx-text-alignment: center;");

        javafx.scene.layout.VBox headerBox = new javafx.scene.layout.VBox(6.0);
        headerBox.setAlignment(javafx.geometry.Pos.CENTER);
        // With no icon resource the header simply starts at the app name.
        if (logoView != null) {
            headerBox.getChildren().add(logoView);
        }
        headerBox.getChildren().addAll(appName, titleLabel, msgLabel);

        // 3. License Key Input field
        javafx.scene.layout.VBox inputGroup = new javafx.scene.layout.VBox(6.0);
        inputGroup.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        inputGroup.setMaxWidth(400);
        
        javafx.scene.control.Label inputLabel = new javafx.scene.control.Label("LICENSE KEY");
        inputLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: #6b7280; -fx-letter-spacing: 1px;");
        
        javafx.scene.control.TextField licenseField = new javafx.scene.control.TextField();
        licenseField.setPromptText("Enter your Lemon Squeezy license key");
        licenseField.setMaxWidth(400);
        licenseField.setStyle("-fx-background-color: #0c0e12; " +
                              "-fx-text-fill: #ffffff; " +
                              "-fx-prompt-text-fill: #4b5563; " +
                              "-fx-font-family: 'SF Mono', 'JetBrains Mono', monospace; " +
                              "-fx-font-size: 13px; " +
                              "-fx-padding: 10 14; " +
                              "-fx-pref-height: 42; " +
                              "-fx-border-color: #2b2f3a; " +
                              "-fx-border-radius: 10; " +
                              "-fx-background-radius: 10;");
        // setStyle replaces the whole inline style, so the focus listener rebuilds the full string
        // and changes only the border colour and the glow.
        licenseField.focusedProperty().addListener((obs, old, isFocused) -> {
            licenseField.setStyle("-fx-background-color: #0c0e12; " +
                                  "-fx-text-fill: #ffffff; " +
                                  "-fx-prompt-text-fill: #4b5563; " +
                                  "-fx-font-family: 'SF Mono', 'JetBrains Mono', monospace; " +
                                  "-fx-font-size: 13px; " +
                                  "-fx-padding: 10 14; " +
                                  "-fx-pref-height: 42; " +
                                  "-fx-border-color: " + (isFocused ? "#6f6bf0" : "#2b2f3a") + "; " +
                                  "-fx-border-radius: 10; " +
                                  "-fx-background-radius: 10; " +
                                  (isFocused ? "-fx-effect: dropshadow(gaussian, rgba(111,107,240,0.25), 10, 0, 0, 0);" : ""));
        });
        
        inputGroup.getChildren().addAll(inputLabel, licenseField);

        // 4. Status label for messaging (errors, loading, success)
        javafx.scene.control.Label statusLabel = new javafx.scene.control.Label();
        statusLabel.setWrapText(true);
        statusLabel.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        statusLabel.setMaxWidth(400);
        statusLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 600;");

        // 5. Primary Button
        javafx.scene.control.Button activateBtn = new javafx.scene.control.Button("Activate License");
        activateBtn.setMaxWidth(400);
        activateBtn.setPrefHeight(42);
        String activateBtnBaseStyle = "-fx-background-color: linear-gradient(to right, #6f6bf0, #9490f5); " +
                                      "-fx-text-fill: #ffffff; " +
                                      "-fx-font-size: 14px; " +
                                      "-fx-font-weight: 700; " +
                                      "-fx-background-radius: 10; " +
                                      "-fx-cursor: hand; " +
                                      "-fx-effect: dropshadow(gaussian, rgba(111,107,240,0.4), 12, 0, 0, 2);";
        String activateBtnHoverStyle = "-fx-background-color: linear-gradient(to right, #7b77f2, #a19df7); " +
                                       "-fx-text-fill: #ffffff; " +
                                       "-fx-font-size: 14px; " +
                                       "-fx-font-weight: 700; " +
                                       "-fx-background-radius: 10; " +
                                       "-fx-cursor: hand; " +
                                       "-fx-effect: dropshadow(gaussian, rgba(111,107,240,0.6), 16, 0, 0, 3);";
        activateBtn.setStyle(activateBtnBaseStyle);
        activateBtn.setOnMouseEntered(e2 -> activateBtn.setStyle(activateBtnHoverStyle));
        activateBtn.setOnMouseExited(e2 -> activateBtn.setStyle(activateBtnBaseStyle));
        
        // Enter in the field fires the activate button; Button.fire does nothing while the button
        // is disabled, so Enter cannot resend during a pending request.
        licenseField.setOnAction(e -> activateBtn.fire());

        // 6. Secondary / Frosted "Free Trial" Button
        javafx.scene.control.Button trialBtn = null;
        if (offerTrial) {
            trialBtn = new javafx.scene.control.Button("Start 7-Day Free Trial (no card)");
            trialBtn.setMaxWidth(400);
            trialBtn.setPrefHeight(38);
            trialBtn.setStyle("-fx-background-color: rgba(111,107,240,0.12); " +
                              "-fx-border-color: rgba(111,107,240,0.3); " +
                              "-fx-border-radius: 10; " +
                              "-fx-background-radius: 10; " +
                              "-fx-text-fill: #b6b2ff; " +
                              "-fx-font-size: 13px; " +
                              "-fx-font-weight: 600; " +
                              "-fx-cursor: hand;");
            
            final javafx.scene.control.Button finalTrialBtn = trialBtn;
            // Both buttons are disabled while the trial request runs so neither can start a second
            // request; they are re-enabled only on failure, where res.message is shown.
            trialBtn.setOnAction(e -> {
                finalTrialBtn.setDisable(true);
                activateBtn.setDisable(true);
                statusLabel.setStyle("-fx-text-fill: #9aa1b2;");
                statusLabel.setText("Starting your free trial...");
                
                new Thread(() -> {
                    TrialService.Result res = TrialService.startOrRefresh();
                    javafx.application.Platform.runLater(() -> {
                        if (res.ok) {
                            stage.close();
                            try {
                                if (appInstance != null) {
                                    // On success the activation stage closes and start() runs
                                    // again on a new Stage, which repeats the access check and
                                    // then boots the services.
                                    appInstance.start(new javafx.stage.Stage());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            finalTrialBtn.setDisable(false);
                            activateBtn.setDisable(false);
                            statusLabel.setStyle("-fx-text-fill: #f2565c;");
                            statusLabel.setText(res.message);
                        }
                    });
                }).start();
            });
        }

        // 7. Bottom Links row (Buy + Skip/Cancel)
        javafx.scene.layout.HBox footerRow = new javafx.scene.layout.HBox(16.0);
        footerRow.setAlignment(javafx.geometry.Pos.CENTER);
        
        javafx.scene.control.Button buyBtn = new javafx.scene.control.Button("Buy License ($)");
        buyBtn.setStyle("-fx-background-color: #1e222c; -fx-text-fill: #9aa1b2; -fx-font-size: 12px; -fx-font-weight: 600; -fx-background-radius: 8; -fx-padding: 6 14; -fx-cursor: hand;");
        // Opens the purchase page through the desktop URL helper; the stage stays open.
        buyBtn.setOnAction(e -> com.ralsator.mac.util.DesktopUrlOpener.openUrl("https://app-vendor.example"));
        
        javafx.scene.control.Button cancelBtn = new javafx.scene.control.Button("Maybe Later");
        cancelBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #6b7280; -fx-font-size: 12px; -fx-cursor: hand;");
        // On the first launch, implicit exit is still on when this window is the only one, so
        // closing it lets JavaFX shut the application down.
        cancelBtn.setOnAction(e -> stage.close());
        
        footerRow.getChildren().addAll(buyBtn, cancelBtn);

        // Action handler
        activateBtn.setOnAction(e -> {
            // The key is trimmed first, so a blank or whitespace-only entry is rejected here
            // without any network call.
            String key = licenseField.getText().trim();
            if (key.isEmpty()) {
                statusLabel.setText("Please enter a license key.");
                statusLabel.setStyle("-fx-text-fill: #f2565c;");
                return;
            }
            
            // The button stays disabled for the whole request and is re-enabled only on the
            // failure paths; on success the stage closes.
            activateBtn.setDisable(true);
            statusLabel.setText("Verifying with server...");
            statusLabel.setStyle("-fx-text-fill: #9aa1b2;");
            
            new Thread(() -> {
                try {
                    // Escape the key so it cannot break out of the JSON string
                    String safeKey = key.replace("\\", "\\\\").replace("\"", "\\\"");
                    // The request body carries the escaped key plus a fixed instance name.
                    String jsonInputString = "{\"license_key\":\"" + safeKey + "\", \"instance_name\":\"Mac Desktop\"}";
                    java.net.URI uri = java.net.URI.create("https://app-vendor.example/activationManager/activate.php");
                    // A new client is made for each attempt, and send() blocks this background
                    // thread, not the FX thread.
                    java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
                    java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                        .uri(uri)
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(jsonInputString))
                        .build();
                        
                    java.net.http.HttpResponse<String> response = client.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
                    String responseBody = response.body();
                    
                    // Success is detected by a plain substring test, so only the compact form with
                    // no space around the colon counts as success.
                    if (responseBody.contains("\"success\":true")) {
                        String payload = extractJsonField(responseBody, "payload");
                        String signature = extractJsonField(responseBody, "signature");
                        
                        if (payload != null && signature != null) {
                            Path licensePath = com.ralsator.mac.config.AppConfig.configDir().resolve("license.dat");
                            java.nio.file.Files.createDirectories(licensePath.getParent());
                            // The license is stored as payload and signature joined by a single
                            // "|"; createDirectories runs first because the config folder may not
                            // exist yet.
                            java.nio.file.Files.writeString(licensePath, payload + "|" + signature);
                            
                            javafx.application.Platform.runLater(() -> {
                                statusLabel.setStyle("-fx-text-fill: #22c58a;");
                                statusLabel.setText("Activation successful! Thank you!");
                                
                                // The one-second pause keeps the success text visible before the
                                // stage closes.
                                javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(
                                    javafx.util.Duration.seconds(1.0));
                                pause.setOnFinished(ev -> {
                                    stage.close();
                                    javafx.application.Platform.runLater(() -> {
                                        try {
                                            // When the main window is already showing, activation
                                            // came from the dialog during a session, so only an
                                            // alert is shown; otherwise the primary stage hosted
                                            // the activation and start() must run again to open
                                            // the app.
                                            if (mainStage != null && mainStage.isShowing()) {
                                                javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                                                    javafx.scene.control.Alert.AlertType.INFORMATION);
                                                alert.setTitle("Activation Successful");
                                                alert.setHeaderText("Full Version Activated!");
                                                alert.setContentText("Your license key has been verified and activated. All features are now unlocked!");
                                                alert.showAndWait();
                                            } else {
                                                if (appInstance != null) {
                                                    appInstance.start(new javafx.stage.Stage());
                                                }
                                            }
                                        } catch (Exception ex1) {
                                            ex1.printStackTrace();
                                        }
                                    });
                                });
                                pause.play();
                            });
                        } else {
                            // Thrown inside the try, so a success reply without both fields ends
                            // in the generic connection-error message below.
                            throw new Exception("Malformed server response structure.");
                        }
                    } else {
                        // The server's error text is shown when it is a quoted string; otherwise a
                        // default message is used.
                        String errorMsg = extractJsonField(responseBody, "error");
                        if (errorMsg == null) errorMsg = "Invalid license key.";
                        final String finalErr = errorMsg;
                        javafx.application.Platform.runLater(() -> {
                            activateBtn.setDisable(false);
                            statusLabel.setStyle("-fx-text-fill: #f2565c;");
                            statusLabel.setText(finalErr);
                        });
                    }
                } catch (Exception ex) {
                    // I/O errors, interruption and the malformed-response case all land here; the
                    // button is re-enabled so the user can retry.
                    ex.printStackTrace();
                    javafx.application.Platform.runLater(() -> {
                        activateBtn.setDisable(false);
                        statusLabel.setStyle("-fx-text-fill: #f2565c;");
                        statusLabel.setText("Connection error. Check your internet.");
                    });
                }
            }).start();
        });

        // Layout assembly
        card.getChildren().addAll(headerBox);
        // The trial button, when offered, sits between the header and the key input.
        if (offerTrial && trialBtn != null) {
            card.getChildren().add(trialBtn);
        }
        card.getChildren().addAll(inputGroup, activateBtn, statusLabel, footerRow);

        // Wrap in a dark backdrop to center the card
        javafx.scene.layout.StackPane root = new javafx.scene.layout.StackPane(card);
        root.setAlignment(javafx.geometry.Pos.CENTER);
        root.setStyle("-fx-background-color: #0f1115;"); 
        root.setPadding(new javafx.geometry.Insets(24));

        javafx.scene.Scene scene = new javafx.scene.Scene(root);
        // The theme is installed on this scene too, so the card uses the same stylesheet as the
        // main views.
        com.ralsator.mac.ui.ThemeManager.install(scene);
        
        stage.setScene(scene);
        stage.show();
    }

    /**
     * Finds the first occurrence of the quoted field name followed directly by a colon, and
     * returns the text between the next quote pair. Example: for {"error":"Bad key"} and field
     * "error" it returns Bad key. A value that is not a string, such as null or a number, returns
     * null, and a value with no closing quote makes substring throw, which the catch turns into
     * null.
     */
    private static String extractJsonField(String json, String field) {
        try {
            String search = "\"" + field + "\":";
            int idx = json.indexOf(search);
            if (idx == -1) return null;
            int start = idx + search.length();
            if (json.charAt(start) != '"') return null;
            start++;
            int end = json.indexOf('"', start);
            return json.substring(start, end);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps initialize() so start() can carry on and show the stage even if setup throws.
     */
    private void runInitialize() {
        try { initialize(); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Each teardown step is guarded on its own, so a failure in one still lets the tray go away
     * and the process end.
     */
    private void exitApp() {
        // Tear down services and the tray, then leave the FX toolkit.
        try { stopServices(); } catch (Throwable t) { t.printStackTrace(); }
        if (trayIconManager != null) {
            try { trayIconManager.uninstall(); } catch (Throwable t) { t.printStackTrace(); }
        }
        try { javafx.application.Platform.exit(); } catch (Throwable ignored) {}
        // Hard exit so a lingering non-daemon thread can't keep the JVM alive.
        System.exit(0);
    }

    /**
     * Called by JavaFX when the toolkit shuts down by itself; it repeats exitApp()'s teardown and
     * ends the JVM, ignoring tray errors without logging them.
     */
    @Override
    public void stop() {
        try { stopServices(); } catch (Throwable t) { t.printStackTrace(); }
        if (trayIconManager != null) {
            try { trayIconManager.uninstall(); } catch (Throwable ignored) {}
        }
        System.exit(0);
    }

    /** Boot the services + decide whether to show PairingView or DashboardView. */
    private void initialize() throws Exception {
        // Every call builds new service objects; callers that run it again must stop the old ones
        // first, as connectToNewPhone() does.
        connectionManager = new ConnectionManager();
        // The phone asks us to forget it; bounce the app back to the
        // pairing screen.
        connectionManager.addListener(new ConnectionManager.Listener() {
            @Override
            public void onUnpairRequested() {
                // runLater moves the reset onto the FX thread whatever thread delivers the unpair
                // request, since the reset swaps scenes.
                javafx.application.Platform.runLater(MainApp.this::connectToNewPhone);
            }
        });
        // The transfer channel and the USB bridge are both given the same port value.
        fileTransferChannel = new FileTransferChannel(52233);
        discovery = new DeviceDiscovery();
        usbBridge = new UsbBridgeManager(52233);
        if (silentMode == null) {
            silentMode = new SilentModeController(connectionManager);
        } else {
            silentMode.rebind(connectionManager);
        }

        // Tray icon: installed once, then relinked to whichever
        // ConnectionManager is currently active.
        if (com.ralsator.mac.tray.TrayIconManager.isSupported()) {
            // The tray is installed only once per process, with exitApp as its exit action; later
            // runs relink the existing tray instead of adding a second icon.
            if (trayIconManager == null) {
                trayIconManager = new com.ralsator.mac.tray.TrayIconManager(
                    primaryStage, connectionManager, silentMode, this::exitApp);
                trayIconManager.install();
            } else {
                // Resetting -- point the tray at the freshly-created
                // connection manager.
                trayIconManager.rebind(connectionManager);
                // The previously attached dashboard file-panel was for the
                // old window; detach it so we don't keep a stale reference.
                trayIconManager.detachDashboard();
            }
        }

        AppConfig existingCfg = null;
        // A saved config is what selects the dashboard path; its deviceId tells the manager which
        // phone is bound.
        if (AppConfig.exists()) {
            existingCfg = AppConfig.load();
            // Remember which phone we are paired with.
            connectionManager.setPairedDeviceId(existingCfg.deviceId);
        } else {
            // Fresh state -> make sure the manager isn't carrying any half-baked
            // pairing from a previous in-memory session.
            connectionManager.clearPairing();
        }

        // Resolve the hostname we hand out to the network. We ask Java first
        // and fall back to environment variables if that fails.
        String macName = resolveMacName();
        // Discovery starts announcing before the listeners come up; pairing mode is set
        // afterwards, once the branch below knows whether a phone is bound.
        discovery.start(macName);

        // Listeners come up before views.
        connectionManager.startServer();
        fileTransferChannel.startServer();
        usbBridge.start();

        Scene scene;
        // With a saved pairing, discovery leaves pairing mode and the dashboard is built straight
        // away from the stored config.
        if (existingCfg != null) {
            // Existing pairing → skip QR, show dashboard immediately.
            discovery.setPairingMode(false);
            DashboardView dashboard = new DashboardView(connectionManager, fileTransferChannel, existingCfg, usbBridge, this::connectToNewPhone, silentMode);
            dashboard.setExitAction(this::exitApp);
            // The tray attaches the dashboard's file panel only once the dashboard exists; the
            // pairing branch does the same inside its callback.
            scene = new Scene(dashboard.getRoot(), 1040, 680);
            // Once the dashboard is on screen, the file panel takes over as
            // the tray's drop target.
            if (trayIconManager != null) {
                trayIconManager.attachDashboard(dashboard.getFilePanel());
            }
        } else {
            discovery.setPairingMode(true);
            // PairingView calls this back with the newly saved config; the callback swaps the
            // window to a dashboard and installs the theme on that new scene, since themes are
            // applied per scene.
            PairingView pairingView = new PairingView(connectionManager, discovery, macName, cfg -> {
                // Transition: pairing → dashboard with the newly-saved cfg.
                discovery.setPairingMode(false);
                DashboardView dashboard = new DashboardView(connectionManager, fileTransferChannel, cfg, usbBridge, this::connectToNewPhone, silentMode);
                dashboard.setExitAction(this::exitApp);
                Scene next = new Scene(dashboard.getRoot(), 1040, 680);
                ThemeManager.install(next);
                primaryStage.setScene(next);
                if (trayIconManager != null) {
                    trayIconManager.attachDashboard(dashboard.getFilePanel());
                }
            });
            scene = new Scene(pairingView.getRoot(), 720, 520);
        }
        ThemeManager.install(scene);
        primaryStage.setScene(scene);
    }

    /**
     * Work out the hostname to advertise.
     * Falling back to "Mac" keeps the app useful even if the OS gives us nothing.
     */
    private String resolveMacName() {
        // Uses the host name from the JDK. If that throws, COMPUTERNAME, then HOSTNAME, then the
        // literal "Mac" are tried in turn, and blank values are skipped. Example: an empty
        // COMPUTERNAME with HOSTNAME set to studio advertises as studio.
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            String fallback = System.getenv("COMPUTERNAME");
            if (fallback == null || fallback.isBlank()) fallback = System.getenv("HOSTNAME");
            if (fallback == null || fallback.isBlank()) fallback = "Mac";
            System.err.println("[MainApp] Could not resolve local hostname ("
                + e.getMessage() + "); advertising as \"" + fallback + "\" instead.");
            return fallback;
        }
    }

    /**
     * Reset the app to pairing mode.
     * Wipes the pairing config and re-initialises so the PairingView shows again.
     */
    private void connectToNewPhone() {
        // Tell the phone we're forgetting it before we kill the transport.
        if (connectionManager != null && connectionManager.isConnected()) {
            // The unpair frame is sent only when a phone is connected; with no live connection it
            // skips straight to the wipe.
            connectionManager.sendUnpair();
        }
        try {
            // Give the UNPAIR frame time to go out before the sockets close.
            Thread.sleep(300);
        } catch (InterruptedException ignored) { }
        // Services are stopped before any files are deleted and before initialize() creates their
        // replacements.
        stopServices();
        try {
            // Wipe saved state, keeping license.dat and trial.clock.
            AppConfig.clear();
            // Apart from the cleared config, every top-level entry in the config folder is removed
            // next: each subdirectory entirely, and each file except license.dat and trial.clock.
            BtDeviceHistoryStore.clear();
            
            java.nio.file.Path appSupport = AppConfig.configDir();
            if (java.nio.file.Files.exists(appSupport)) {
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(appSupport)) {
                    files.forEach(p -> {
                        try {
                            if (java.nio.file.Files.isDirectory(p)) {
                                deleteDirectory(p);
                            } else {
                                String fn = p.getFileName().toString();
                                if (!fn.equals("license.dat") && !fn.equals("trial.clock")) {
                                    java.nio.file.Files.deleteIfExists(p);
                                }
                            }
                        } catch (IOException e) {
                            // A file that cannot be deleted is logged and skipped, so the rest of
                            // the wipe continues.
                            System.err.println("[MainApp] Failed to delete " + p + ": " + e.getMessage());
                        }
                    });
                }
            }
            
            // The receive and cache directories are removed whole, including the directories
            // themselves.
            java.nio.file.Path receive = PlatformDirs.receiveDir();
            if (java.nio.file.Files.exists(receive)) {
                deleteDirectory(receive);
            }
            
            java.nio.file.Path cache = PlatformDirs.cacheDir();
            if (java.nio.file.Files.exists(cache)) {
                deleteDirectory(cache);
            }

            // Start fresh services and show the pairing screen
            initialize();
        } catch (Exception e) {
            // Any exception here, including one from initialize(), is only printed; the old
            // services are already stopped by then.
            e.printStackTrace();
        }
    }

    /**
     * Files.walk lists a directory before its contents, so reverse ordering deletes children
     * first. For a/b/c.txt the order is c.txt, b, a, which leaves every directory empty when its
     * turn comes.
     */
    private void deleteDirectory(java.nio.file.Path path) throws IOException {
        if (java.nio.file.Files.exists(path)) {
            try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(path)) {
                walk.sorted(java.util.Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            java.nio.file.Files.deleteIfExists(p);
                        } catch (IOException e) {
                            System.err.println("[MainApp] Failed to delete " + p + ": " + e.getMessage());
                        }
                    });
            }
        }
    }

    /**
     * The null checks let this run before initialize() has created anything, as when a refused
     * launch ends.
     */
    private void stopServices() {
        if (connectionManager != null) connectionManager.stop();
        if (fileTransferChannel != null) fileTransferChannel.stop();
        if (discovery != null) discovery.stop();
        if (usbBridge != null) usbBridge.stop();
    }

    /**
     * launch() runs init() and then start() on the FX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
