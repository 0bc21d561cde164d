package com.ralsator.mac.ui.components;

import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.Message;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONObject;

public class ScreenMirrorWindow extends Stage {
    private final ConnectionManager connectionManager;
    private final ImageView screenView = new ImageView();
    private final Label errorLabel = new Label();
    private double dragStartX;
    private double dragStartY;
    private long dragStartTime;

    // Drag offset for window movement
    private double xOffset = 0;
    private double yOffset = 0;

    // Track the last applied image size so consecutive streaming frames with the
    // same dimensions skip the whole resize pass
    private double lastWidth = -1;
    private double lastHeight = -1;

    // Screen real estate cap — window never exceeds this fraction of screen
    private static final double MAX_SCREEN_FRACTION = 0.75;
    // Reserve this many pixels at the bottom for the nav bar so the device
    // frame height leaves enough room for the buttons to be visible.
    private static final double NAV_BAR_RESERVED_HEIGHT = 80.0;
    // Minimum useful window dimension (will upscale small streams up to this).
    private static final double MIN_DIMENSION = 320.0;

    // Pixel sizes of the device frame images and of the screen cutout inside them.
    private static final double FRAME_PORTRAIT_W   = 1021.0;
    private static final double FRAME_PORTRAIT_H   = 2097.0;
    private static final double SCREEN_PORTRAIT_W  = 941.0;
    private static final double SCREEN_PORTRAIT_H  = 2023.0;
    private static final double FRAME_LANDSCAPE_W  = 2097.0;
    private static final double FRAME_LANDSCAPE_H  = 1021.0;
    private static final double SCREEN_LANDSCAPE_W = 2023.0;
    private static final double SCREEN_LANDSCAPE_H = 941.0;

    // Device chassis nodes
    private final ImageView frameView = new ImageView();
    // Rounded clip and background for the screen area inside the frame image.
    private final Rectangle screenClip = new Rectangle();
    private final Rectangle screenBg = new Rectangle();
    private Image framePortrait = null;
    private Image frameLandscape = null;

    // Root pane containers so we can swap the frame image on rotation
    private StackPane phoneFrame;
    private StackPane mirrorStack;

    // Resize handle state
    private enum ResizeZone { NONE, SOUTH, EAST, WEST, SOUTH_EAST, SOUTH_WEST }
    private ResizeZone activeResizeZone = ResizeZone.NONE;
    private double resizeStartScreenX, resizeStartScreenY;
    private double resizeStartFitHeight;
    private double currentFrameWidth = 360.0;
    private double currentFrameHeight = 740.0;
    private boolean currentIsLandscape = false;

    // Hot-path frame plumbing — single latest-wins slot guarded by one
    // dispatcher, all decoding happens off the JavaFX thread.
    private final AtomicReference<String> pendingFrame = new AtomicReference<>();
    private final AtomicBoolean frameWorkerRunning = new AtomicBoolean(false);
    private final ExecutorService frameDecodeExecutor =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "screen-frame-decoder");
            t.setDaemon(true);
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        });

    private final ConnectionManager.Listener connectionListener;
    private final ScheduledExecutorService recoveryScheduler;

    public ScreenMirrorWindow(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;

        // Use a transparent stage style for custom frame appearance
        initStyle(StageStyle.TRANSPARENT);
        setTitle("Phone Companion - Screen Mirroring");

        screenView.setPreserveRatio(true);
        screenView.setSmooth(true);
        screenView.setClip(screenClip);

        errorLabel.getStyleClass().add("muted-text");
        errorLabel.setStyle("-fx-text-fill: #ff4d4d; -fx-font-size: 18px;");
        errorLabel.setVisible(false);

        // Load the portrait and landscape frame images
        framePortrait = loadFrameImage(
            "/images/device_frame.png",
            "SERVER/mac-app/src/main/resources/images/device_frame.png"
        );
        frameLandscape = loadFrameImage(
            "/images/device_frame_landscape.png",
            "SERVER/mac-app/src/main/resources/images/device_frame_landscape.png"
        );
        
        // Transparent background behind the screen image
        screenBg.setFill(Color.TRANSPARENT);
        screenBg.setArcWidth(8.0);
        screenBg.setArcHeight(8.0);

        // Touch and click handling on the screen content
        screenView.setOnMousePressed(e -> {
            dragStartX = e.getX();
            dragStartY = e.getY();
            dragStartTime = System.currentTimeMillis();
            e.consume();
        });

        screenView.setOnMouseDragged(e -> {
            e.consume();
        });

        screenView.setOnMouseReleased(e -> {
            double deltaX = Math.abs(e.getX() - dragStartX);
            double deltaY = Math.abs(e.getY() - dragStartY);
            long duration = System.currentTimeMillis() - dragStartTime;

            // A move of more than 10 px on either axis counts as a swipe, and a swipe lasts at
            // least 100 ms. Otherwise the press is a tap: 50 ms for a primary click, 1000 ms (a
            // long press) for the secondary button.
            if (deltaX > 10 || deltaY > 10) {
                // Swipe
                sendSwipe(dragStartX, dragStartY, e.getX(), e.getY(), Math.max(duration, 100));
            } else {
                long clickDuration = (e.getButton() == MouseButton.SECONDARY) ? 1000 : 50;
                sendClick(dragStartX, dragStartY, clickDuration);
            }
            e.consume();
        });

        // ------------------------------------------------------------------
        // 1. Floating Dark Frameless Window Border Setup
        // ------------------------------------------------------------------
        VBox layout = new VBox(0);
        layout.setStyle("-fx-background-color: transparent;");
        layout.setAlignment(javafx.geometry.Pos.CENTER);

        // ------------------------------------------------------------------
        // 2. Virtual Hardware Device Chassis Setup
        // ------------------------------------------------------------------
        mirrorStack = new StackPane(screenBg, screenView, errorLabel);
        mirrorStack.setAlignment(javafx.geometry.Pos.CENTER);

        // Actual device overlay chassis image
        frameView.setImage(framePortrait);
        frameView.setPreserveRatio(true);
        frameView.setSmooth(true);
        frameView.setMouseTransparent(true);
        frameView.setEffect(new javafx.scene.effect.DropShadow(24, Color.rgb(0, 0, 0, 0.65)));

        phoneFrame = new StackPane(mirrorStack, frameView);
        phoneFrame.setAlignment(javafx.geometry.Pos.CENTER);
        phoneFrame.setPadding(new Insets(12));
        VBox.setVgrow(phoneFrame, Priority.ALWAYS);

        // Zoom scroll — the scroll wheel resizes the phone frame
        phoneFrame.setOnScroll(e -> {
            if (e.getDeltaY() != 0) {
                // Each wheel step changes the size by 5%, whatever the size of the delta.
                double factor = e.getDeltaY() > 0 ? 1.05 : 0.95;
                scaleFrameBy(factor);
                e.consume();
            }
        });

        // Phone frame is the primary draggable area for moving the window
        phoneFrame.setOnMousePressed(e -> {
            // While an edge resize is active, the window does not move, so the two drag behaviours
            // never run together.
            if (activeResizeZone == ResizeZone.NONE) {
                xOffset = e.getSceneX();
                yOffset = e.getSceneY();
            }
        });
        phoneFrame.setOnMouseDragged(e -> {
            if (activeResizeZone == ResizeZone.NONE) {
                setX(e.getScreenX() - xOffset);
                setY(e.getScreenY() - yOffset);
            }
        });

        // ------------------------------------------------------------------
        // 3. Pill-shaped Floating Immersive Navigation Panel
        // ------------------------------------------------------------------
        HBox navBar = buildNavBar();
        // Nav bar also serves as a draggable area (outside phone frame)
        navBar.setOnMousePressed(e -> {
            if (activeResizeZone == ResizeZone.NONE) {
                xOffset = e.getSceneX();
                yOffset = e.getSceneY();
            }
        });
        navBar.setOnMouseDragged(e -> {
            if (activeResizeZone == ResizeZone.NONE) {
                setX(e.getScreenX() - xOffset);
                setY(e.getScreenY() - yOffset);
            }
        });

        layout.getChildren().addAll(phoneFrame, navBar);

        // Resize grip — bottom-right corner handle; drag it to scale the frame.
        // Added to rootPane (outside layout bounds) so VBox never relocates it on resize.
        StackPane rootPane = new StackPane(layout, buildResizeGrip());
        // Index 1 is the grip, the second child passed to the constructor above.
        StackPane.setAlignment(rootPane.getChildren().get(1), javafx.geometry.Pos.BOTTOM_RIGHT);
        StackPane.setMargin(rootPane.getChildren().get(1), new Insets(0, 4, 4, 0));

        Scene scene = new Scene(rootPane);
        // With a null fill and the transparent stage, only the chassis image and the nav bar are
        // visible.
        scene.setFill(null); // Crucial: Transparent stage scene background fill!
        
        // Load custom styling sheet if available
        try {
            scene.getStylesheets().add(getClass().getResource("/styles/app.css").toExternalForm());
        } catch (Exception e) {
            // Ignore stylesheet loading errors
        }

        setupWindowBorderResizing(rootPane);

        // Keyboard shortcuts — Cmd+= / Cmd+- for zoom (mac-standard), Cmd+0 to reset
        scene.setOnKeyPressed(e -> {
            if (e.isShortcutDown()) {
                if (e.getCode() == KeyCode.PLUS || e.getCode() == KeyCode.EQUALS) {
                    scaleFrameBy(1.1); e.consume();
                } else if (e.getCode() == KeyCode.MINUS) {
                    scaleFrameBy(0.9); e.consume();
                } else if (e.getCode() == KeyCode.DIGIT0) {
                    // This resets to 740 px high in portrait or 450 px in landscape, then clamps
                    // and upscales in applyFrameSize.
                    applyFrameSize(currentIsLandscape ? 450.0 : 740.0); e.consume();
                }
            }
        });

        setScene(scene);

        connectionListener = new ConnectionManager.Listener() {
            @Override
            public void onScreenChunk(String encodedChunk, int width, int height, boolean isKey) {
                // Clearing the error runs on the FX thread, separately from decoding, so the
                // screen shows again as soon as any chunk arrives, even if that chunk fails to
                // decode.
                Platform.runLater(() -> {
                    if (errorLabel.isVisible()) {
                        errorLabel.setVisible(false);
                        screenView.setVisible(true);
                    }
                });
                // Latest-wins slot — drop any stale frame still waiting to decode
                // so the user always sees the freshest pixel data.
                pendingFrame.set(encodedChunk);
                drainFramesIfIdle();
            }

            @Override
            public void onScreenError(String msg) {
                Platform.runLater(() -> {
                    errorLabel.setText("ERROR: " + msg);
                    errorLabel.setVisible(true);
                    screenView.setVisible(false);
                });
            }

            @Override
            public void onDisconnected() {
                Platform.runLater(() -> ScreenMirrorWindow.this.close());
            }
        };

        connectionManager.addListener(connectionListener);

        // Auto-recovery: schedule a check every 2 seconds to see if we are stuck in an error state.
        // If stuck, restart screen mirroring.
        recoveryScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "screen-recovery-scheduler");
            t.setDaemon(true);
            return t;
        });
        recoveryScheduler.scheduleAtFixedRate(() -> {
            // errorLabel.isVisible() and isShowing() are read from the scheduler thread, not the
            // FX thread. Mirroring restarts every 2 s for as long as the error label stays up.
            if (errorLabel.isVisible() && isShowing()) {
                connectionManager.startScreenMirroring();
            }
        }, 2, 2, java.util.concurrent.TimeUnit.SECONDS);

        // Cleanup runs on every hide, including a close caused by onDisconnected. The listener is
        // removed before mirroring stops, so late chunks no longer feed the decoder.
        setOnHidden(e -> {
            connectionManager.removeListener(connectionListener);
            connectionManager.stopScreenMirroring();
            // Best-effort drain so a queued stale frame doesn't keep the
            // decoder running after the window is gone.
            pendingFrame.set(null);
            // shutdownNow interrupts a decode in progress; any later drainFramesIfIdle call will
            // have its submit rejected.
            frameDecodeExecutor.shutdownNow();
            recoveryScheduler.shutdownNow();
        });
    }

    /** Pulls the latest pending Base64 frame off the slot and decodes it on the
     *  background thread. If new frames arrived during decode, recursively
     *  drain again. The JavaFX thread is only ever touched at the very end
     *  to apply the finished {@link Image} to {@link #screenView}. */
    private void drainFramesIfIdle() {
        // Only one decode task runs at a time: the CAS lets exactly one caller submit, and every
        // other caller just leaves its frame in pendingFrame for the running loop to pick up.
        if (!frameWorkerRunning.compareAndSet(false, true)) {
            return;
        }
        frameDecodeExecutor.submit(() -> {
            try {
                while (true) {
                    // getAndSet(null) empties the slot, so each encoded frame is decoded at most
                    // once, and frames overwritten before this read are dropped, never decoded.
                    String encoded = pendingFrame.getAndSet(null);
                    if (encoded == null) {
                        return;
                    }
                    try {
                        byte[] rawBytes = Base64.getDecoder().decode(encoded);
                        Image image = new Image(new ByteArrayInputStream(rawBytes));
                        // Images that fail to decode are dropped silently, and the last good frame
                        // stays on screen.
                        if (!image.isError()) {
                            // Resizing and setting the image happen together on the FX thread, so
                            // the frame size always matches the image that is shown.
                            Platform.runLater(() -> {
                                resizeForImage(image.getWidth(), image.getHeight());
                                screenView.setImage(image);
                            });
                        }
                    } catch (Exception e) {
                        // A bad Base64 string or unreadable bytes skip only this frame; the loop
                        // keeps draining.
                        e.printStackTrace();
                    }
                }
            } finally {
                // The flag must be cleared before the slot is re-checked; in the other order, a
                // frame set after the check but before the clear would find the flag still true
                // and wait in the slot until the next frame arrives.
                frameWorkerRunning.set(false);
                // Catch any frame that arrived between the last empty read of the slot
                // and us flipping the running flag.
                if (pendingFrame.get() != null) {
                    // This may submit a new task while this one is still finishing; if the
                    // executor has been shut down after the window hid, submit throws
                    // RejectedExecutionException here.
                    drainFramesIfIdle();
                }
            }
        });
    }

    /**
     * Sizes the phone frame and the screen area for the orientation of incoming frames,
     * fitted to the available screen space.
     * Bails out early when called with the same dimensions as the previous frame so the
     * layout pass only runs when the stream actually changes size
     * (resolution switch, orientation flip, etc.).
     */
    private void resizeForImage(double width, double height) {
        if (width <= 0 || height <= 0) return;
        // Streaming frames normally keep one size, so this exact comparison skips the layout pass
        // on almost every frame. Only a size change, such as a rotation, goes on.
        if (width == lastWidth && height == lastHeight) return;

        // lastWidth starts at -1, so only the first accepted frame centres the window; every later
        // size change keeps the window where it is and clamps it to the screen.
        boolean firstFrame = lastWidth < 0;
        lastWidth = width;
        lastHeight = height;

        // Orientation follows the image proportions
        boolean isLandscape = width > height;
        currentIsLandscape = isLandscape;

        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        double maxWinW = screenBounds.getWidth()  * MAX_SCREEN_FRACTION;
        // Example: a 1440x900 visual area gives maxWinW = 1080 and maxWinH = 900*0.75 - 80 = 595.
        double maxWinH = screenBounds.getHeight() * MAX_SCREEN_FRACTION - NAV_BAR_RESERVED_HEIGHT;

        // Aspect ratio of the device frame image
        double frameRatio = isLandscape
            ? (FRAME_LANDSCAPE_W / FRAME_LANDSCAPE_H)
            : (FRAME_PORTRAIT_W  / FRAME_PORTRAIT_H);

        // Establish the physical outer dimensions of the floating phone chassis window
        double outerWinW, outerWinH;
        if (isLandscape) {
            // For landscape mode, fit to the available width first
            outerWinW = Math.min(maxWinW, maxWinH * frameRatio);
            outerWinH = outerWinW / frameRatio;

            if (outerWinH > maxWinH) {
                outerWinH = maxWinH;
                outerWinW = outerWinH * frameRatio;
            }
            if (outerWinW > maxWinW) {
                outerWinW = maxWinW;
                outerWinH = outerWinW / frameRatio;
            }
        } else {
            // For portrait mode, start from a 780px frame height
            outerWinH = Math.min(maxWinH, 780.0);
            outerWinW = outerWinH * frameRatio;

            // Relax width if it exceeds max
            if (outerWinW > maxWinW) {
                outerWinW = maxWinW;
                outerWinH = outerWinW / frameRatio;
            }
            // Relax height if it exceeds max
            if (outerWinH > maxWinH) {
                outerWinH = maxWinH;
                outerWinW = outerWinH * frameRatio;
            }
        }

        // If the frame ends up too small, upscale it to the minimum dimension.
        if (Math.min(outerWinW, outerWinH) < MIN_DIMENSION) {
            double scale = MIN_DIMENSION / Math.min(outerWinW, outerWinH);
            outerWinW *= scale;
            outerWinH *= scale;
        }

        currentFrameWidth  = outerWinW;
        currentFrameHeight = outerWinH;

        // Apply dynamic sizing to the display nodes (ImageView matches smartphone model, rect is arc-clip of inner screen)
        updatePhoneChassis(outerWinW, outerWinH, isLandscape);

        // runLater postpones sizeToScene until after the new fit sizes are applied to the nodes.
        Platform.runLater(() -> {
            sizeToScene();
            if (firstFrame) {
                centerOnScreen();
            } else {
                clampToScreen(screenBounds);
            }
        });
    }

    /**
     * Sizes the frame image and the inner screen area, swapping the frame image on rotation.
     */
    private void updatePhoneChassis(double frameW, double frameH, boolean isLandscape) {
        if (frameView != null) {
            // Swap physical overlay asset on rotations
            Image targetImage = isLandscape ? frameLandscape : framePortrait;
            // A frame image that failed to load, and is therefore null, leaves the current image
            // in place instead of clearing it.
            if (targetImage != null && frameView.getImage() != targetImage) {
                frameView.setImage(targetImage);
            }
            frameView.setFitWidth(frameW);
            frameView.setFitHeight(frameH);
        }

        // Size the inner screen area by the cutout proportions of the frame image
        double innerW;
        double innerH;

        if (isLandscape) {
            // These ratios are the cutout and frame sizes of the landscape image.
            // Example: 740 high gives about 682 high inside.
            innerW = frameW * (SCREEN_LANDSCAPE_W / FRAME_LANDSCAPE_W);
            innerH = frameH * (SCREEN_LANDSCAPE_H / FRAME_LANDSCAPE_H);
        } else {
            innerW = frameW * (SCREEN_PORTRAIT_W / FRAME_PORTRAIT_W);
            innerH = frameH * (SCREEN_PORTRAIT_H / FRAME_PORTRAIT_H);
        }

        // With preserveRatio on, these fit sizes form a bounding box; the picture is drawn
        // inside it at its own ratio, and the view's layout bounds are the drawn picture.
        screenView.setFitWidth(innerW);
        screenView.setFitHeight(innerH);

        // Background behind the screen image
        screenBg.setWidth(innerW);
        screenBg.setHeight(innerH);
        screenBg.setArcWidth(8);
        screenBg.setArcHeight(8);

        // 8px rounded corners on the screen clip
        screenClip.setWidth(innerW);
        screenClip.setHeight(innerH);
        screenClip.setArcWidth(8.0);
        screenClip.setArcHeight(8.0);
    }

    // ------------------------------------------------------------------
    // Zoom — scales the rendered phone-frame size by a multiplicative factor.
    // Triggered by mouse scroll, drag handle, or Cmd +/-.
    // ------------------------------------------------------------------
    /** Zoom by a multiplicative factor (e.g. 1.1 = grow 10%, 0.9 = shrink 10%). */
    public void scaleFrameBy(double factor) {
        // Repeated zooms compound. Example: two presses of 1.1 on 740 give 740*1.21 = 895.4 before
        // clamping.
        applyFrameSize(currentFrameHeight * factor);
    }

    /** Set the outer frame height to an absolute pixel value, clamped to screen bounds. */
    public void applyFrameSize(double targetFrameHeight) {
        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        double maxWinW = screenBounds.getWidth()  * MAX_SCREEN_FRACTION;
        // This uses the same limits as resizeForImage, so a manual zoom can never exceed what
        // auto-fit allows.
        double maxWinH = screenBounds.getHeight() * MAX_SCREEN_FRACTION - NAV_BAR_RESERVED_HEIGHT;

        double targetW, targetH;
        if (currentIsLandscape) {
            targetH = targetFrameHeight;
            targetW = targetH * (FRAME_LANDSCAPE_W / FRAME_LANDSCAPE_H);
        } else {
            targetH = targetFrameHeight;
            targetW = targetH * (FRAME_PORTRAIT_W / FRAME_PORTRAIT_H);
        }

        // Clamp to screen bounds, preserving aspect ratio
        double aspectRatio = currentIsLandscape ? (FRAME_LANDSCAPE_W / FRAME_LANDSCAPE_H) : (FRAME_PORTRAIT_W / FRAME_PORTRAIT_H);
        if (targetW > maxWinW) {
            targetW = maxWinW;
            targetH = targetW / aspectRatio;
        }
        if (targetH > maxWinH) {
            targetH = maxWinH;
            targetW = targetH * aspectRatio;
        }

        // As in resizeForImage, the minimum-size upscale wins over the screen clamp.
        if (Math.min(targetW, targetH) < MIN_DIMENSION) {
            double scale = MIN_DIMENSION / Math.min(targetW, targetH);
            targetW *= scale;
            targetH *= scale;
        }

        currentFrameWidth = targetW;
        currentFrameHeight = targetH;
        updatePhoneChassis(targetW, targetH, currentIsLandscape);
        // This is called directly, with no runLater, because callers here are already on the FX
        // thread (input handlers).
        sizeToScene();
        clampToScreen(screenBounds);
    }

    /** Creates a small diagonal-lines resize handle at the window's bottom right corner. */
    private StackPane buildResizeGrip() {
        // Three diagonal grip lines
        javafx.scene.shape.SVGPath arrowIncon = new javafx.scene.shape.SVGPath();
        arrowIncon.setContent("M 14 4 L 4 14 M 14 8 L 8 14 M 14 12 L 12 14");
        arrowIncon.setStroke(Color.web("#888888"));
        arrowIncon.setStrokeWidth(2);
        arrowIncon.setStrokeLineCap(javafx.scene.shape.StrokeLineCap.ROUND);

        // Container giving a larger hit area for dragging
        StackPane grip = new StackPane(arrowIncon);
        grip.setPrefSize(28, 28);
        grip.setMaxSize(28, 28);
        grip.setCursor(Cursor.SE_RESIZE);

        Tooltip.install(grip, new Tooltip("Drag to resize window (or mouse scroll / Cmd +/-)"));

        grip.setOnMouseEntered(e -> arrowIncon.setStroke(Color.WHITE));
        grip.setOnMouseExited(e -> arrowIncon.setStroke(Color.web("#888888")));

        grip.setOnMousePressed(e -> {
            resizeStartScreenX  = e.getScreenX();
            resizeStartScreenY  = e.getScreenY();
            // The drag works from the height at press time, not the current height, so clamping
            // along the way does not build up error during one drag.
            resizeStartFitHeight = currentFrameHeight;
            e.consume();
        });

        grip.setOnMouseDragged(e -> {
            double dx = e.getScreenX() - resizeStartScreenX;
            double dy = e.getScreenY() - resizeStartScreenY;
            double frameRatio = currentIsLandscape ? (FRAME_LANDSCAPE_W / FRAME_LANDSCAPE_H)
                                                   : (FRAME_PORTRAIT_W  / FRAME_PORTRAIT_H);
            // Convert whichever axis has larger movement to a height delta
            double deltaH = Math.abs(dx) >= Math.abs(dy) ? dx / frameRatio : dy;
            applyFrameSize(resizeStartFitHeight + deltaH);
            e.consume();
        });

        return grip;
    }

    // ------------------------------------------------------------------
    // Native Window Border Resizing (Borderless TRANSPARENT Window edges)
    // ------------------------------------------------------------------
    private void setupWindowBorderResizing(StackPane rootPane) {
        final double BORDER = 12.0; // 12px thick invisible resize zone
        final double CORNER = 26.0; // 26px thick diagonal corner regions

        // Update mouse cursor as user hovers over borders
        rootPane.setOnMouseMoved(e -> {
            double mx = e.getX();
            double my = e.getY();
            double w = rootPane.getWidth();
            double h = rootPane.getHeight();

            if (mx >= w - CORNER && my >= h - CORNER) {
                rootPane.setCursor(Cursor.SE_RESIZE);
            } else if (mx <= CORNER && my >= h - CORNER) {
                rootPane.setCursor(Cursor.SW_RESIZE);
            } else if (mx >= w - BORDER) {
                rootPane.setCursor(Cursor.E_RESIZE);
            } else if (mx <= BORDER) {
                rootPane.setCursor(Cursor.W_RESIZE);
            } else if (my >= h - BORDER) {
                rootPane.setCursor(Cursor.S_RESIZE);
            } else {
                rootPane.setCursor(Cursor.DEFAULT);
            }
        });

        // Capture press immediately for borders (using EventFilter allows catching border clicks before child nodes interfere!)
        rootPane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // EXCEPTION: If pressed inside the actual active mirror content region, disable native window resizing edges!
            if (screenView.getLayoutBounds().contains(screenView.sceneToLocal(e.getSceneX(), e.getSceneY()))) {
                activeResizeZone = ResizeZone.NONE;
                return;
            }

            double mx = e.getX();
            double my = e.getY();
            double w = rootPane.getWidth();
            double h = rootPane.getHeight();

            // Corners are checked first and cover a larger zone (26 px) than the edges (12 px).
            // There is no north zone, so the top edge only drags the window.
            if (mx >= w - CORNER && my >= h - CORNER) {
                activeResizeZone = ResizeZone.SOUTH_EAST;
            } else if (mx <= CORNER && my >= h - CORNER) {
                activeResizeZone = ResizeZone.SOUTH_WEST;
            } else if (mx >= w - BORDER) {
                activeResizeZone = ResizeZone.EAST;
            } else if (mx <= BORDER) {
                activeResizeZone = ResizeZone.WEST;
            } else if (my >= h - BORDER) {
                activeResizeZone = ResizeZone.SOUTH;
            } else {
                activeResizeZone = ResizeZone.NONE;
            }

            // The event is consumed only when a resize starts; otherwise the press reaches the
            // children for window dragging or taps.
            if (activeResizeZone != ResizeZone.NONE) {
                resizeStartScreenX = e.getScreenX();
                resizeStartScreenY = e.getScreenY();
                resizeStartFitHeight = currentFrameHeight; // track starting height
                e.consume();
            }
        });

        // Handle resizing drag
        rootPane.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (activeResizeZone != ResizeZone.NONE) {
                double dx = e.getScreenX() - resizeStartScreenX;
                double dy = e.getScreenY() - resizeStartScreenY;
                double frameRatio = currentIsLandscape ? (FRAME_LANDSCAPE_W / FRAME_LANDSCAPE_H)
                                                       : (FRAME_PORTRAIT_W  / FRAME_PORTRAIT_H);

                double deltaH = 0.0;

                switch (activeResizeZone) {
                    case SOUTH:
                        deltaH = dy;
                        break;
                    case EAST:
                        deltaH = dx / frameRatio;
                        break;
                    case WEST:
                        // Dragging the west edge to the left (negative dx) grows the frame. The
                        // window is not moved, so the right edge stays in place only while
                        // clampToScreen does not shift it.
                        deltaH = -dx / frameRatio;
                        break;
                    case SOUTH_EAST:
                        deltaH = (Math.abs(dx) >= Math.abs(dy)) ? (dx / frameRatio) : dy;
                        break;
                    case SOUTH_WEST:
                        deltaH = (Math.abs(dx) >= Math.abs(dy)) ? (-dx / frameRatio) : dy;
                        break;
                    default:
                        break;
                }

                applyFrameSize(resizeStartFitHeight + deltaH);
                e.consume();
            }
        });

        // Release drag
        rootPane.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            // Resetting on release lets phoneFrame and navBar dragging work again; their handlers
            // are blocked while a zone is active.
            if (activeResizeZone != ResizeZone.NONE) {
                activeResizeZone = ResizeZone.NONE;
                e.consume();
            }
        });
    }

    /** Loads a device frame image from the classpath, falling back to files on disk. */
    private Image loadFrameImage(String resourcePath, String relativeFallback) {
        // 1. Try loading from classpath
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is != null) {
                return new Image(is);
            }
        } catch (Exception e) {
            // ignore
        }

        // 2. Try loading relative to the working directory
        try {
            java.io.File file = new java.io.File(relativeFallback);
            if (file.exists()) {
                return new Image(file.toURI().toString());
            }
        } catch (Exception e) {
            // ignore
        }

        // 3. Last resort: absolute path
        try {
            java.io.File fallbackFile = new java.io.File("/Users/jdoe/RalsaTor/device-frame.png");
            if (fallbackFile.exists()) {
                return new Image(fallbackFile.toURI().toString());
            }
        } catch (Exception e) {
            // ignore
        }

        // Returning null is allowed: the frame view then shows no chassis, and updatePhoneChassis
        // keeps whatever image it has.
        return null;
    }

    private void clampToScreen(Rectangle2D screenBounds) {
        double wx = getX();
        double wy = getY();
        // The right and bottom are clamped first, then the left and top, so a window bigger than
        // the screen stays pinned to the top-left.
        if (wx + getWidth()  > screenBounds.getMaxX()) wx = screenBounds.getMaxX() - getWidth();
        if (wy + getHeight() > screenBounds.getMaxY()) wy = screenBounds.getMaxY() - getHeight();
        if (wx < screenBounds.getMinX()) wx = screenBounds.getMinX();
        if (wy < screenBounds.getMinY()) wy = screenBounds.getMinY();
        setX(wx);
        setY(wy);
    }

    private void sendClick(double sceneX, double sceneY, long duration) {
        // With preserveRatio=true the view's own coordinates and layout bounds cover only
        // the drawn picture, so the offsets below come out 0.
        double vw = screenView.getLayoutBounds().getWidth();
        double vh = screenView.getLayoutBounds().getHeight();
        if (vw <= 0 || vh <= 0) return;

        Image img = screenView.getImage();
        if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0) return;

        double imgW = img.getWidth();
        double imgH = img.getHeight();

        // Reproduce the exact ImageView preserveRatio scaling math
        double scaleXY = Math.min(vw / imgW, vh / imgH);
        double renderedW = imgW * scaleXY;
        double renderedH = imgH * scaleXY;
        double offsetX = (vw - renderedW) / 2.0;
        double offsetY = (vh - renderedH) / 2.0;

        // Clamp so clicks in any blank margins snap to the image edges
        double clampedSceneX = Math.max(offsetX, Math.min(offsetX + renderedW, sceneX));
        double clampedSceneY = Math.max(offsetY, Math.min(offsetY + renderedH, sceneY));

        // Convert view coordinate to exact native Android image coordinate
        double imageX = (clampedSceneX - offsetX) / scaleXY;
        double imageY = (clampedSceneY - offsetY) / scaleXY;

        // Truncating gives pixel indices, and the clamp keeps them at most equal to imgW/imgH,
        // which means one past the last index on the far edge.
        int phoneX = (int) imageX;
        int phoneY = (int) imageY;

        // The normalized values are sent too, so the receiver can map the point to a different
        // screen resolution.
        double normX = Math.max(0, Math.min(1.0, imageX / imgW));
        double normY = Math.max(0, Math.min(1.0, imageY / imgH));

        connectionManager.sendRemoteClick(
            phoneX, phoneY, normX, normY, (int) imgW, (int) imgH, duration);
    }

    private void sendSwipe(double sceneX1, double sceneY1, double sceneX2, double sceneY2, long duration) {
        double vw = screenView.getLayoutBounds().getWidth();
        double vh = screenView.getLayoutBounds().getHeight();
        if (vw <= 0 || vh <= 0) return;

        Image img = screenView.getImage();
        if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0) return;

        double imgW = img.getWidth();
        double imgH = img.getHeight();

        // Reproduce ImageView preserveRatio scaling (the drawn size gives offset 0)
        double scaleXY   = Math.min(vw / imgW, vh / imgH);
        double renderedW  = imgW * scaleXY;
        double renderedH  = imgH * scaleXY;
        double offsetX   = (vw - renderedW) / 2.0;
        double offsetY   = (vh - renderedH) / 2.0;

        // Clamp swipe coordinates so drags starting in blank margins hit the image edges
        double clampedSX1 = Math.max(offsetX, Math.min(offsetX + renderedW, sceneX1));
        double clampedSY1 = Math.max(offsetY, Math.min(offsetY + renderedH, sceneY1));
        double clampedSX2 = Math.max(offsetX, Math.min(offsetX + renderedW, sceneX2));
        double clampedSY2 = Math.max(offsetY, Math.min(offsetY + renderedH, sceneY2));

        // Convert to image coordinates
        double imgX1 = (clampedSX1 - offsetX) / scaleXY;
        double imgY1 = (clampedSY1 - offsetY) / scaleXY;
        double imgX2 = (clampedSX2 - offsetX) / scaleXY;
        double imgY2 = (clampedSY2 - offsetY) / scaleXY;

        int phoneX1 = (int) imgX1;
        int phoneY1 = (int) imgY1;
        int phoneX2 = (int) imgX2;
        int phoneY2 = (int) imgY2;

        double normX1 = Math.max(0, Math.min(1.0, imgX1 / imgW));
        double normY1 = Math.max(0, Math.min(1.0, imgY1 / imgH));
        double normX2 = Math.max(0, Math.min(1.0, imgX2 / imgW));
        double normY2 = Math.max(0, Math.min(1.0, imgY2 / imgH));

        connectionManager.sendRemoteSwipe(
            phoneX1, phoneY1, phoneX2, phoneY2,
            normX1, normY1, normX2, normY2,
            (int) imgW, (int) imgH, duration);
    }

    private HBox buildNavBar() {
        HBox nav = new HBox(20);
        nav.setAlignment(javafx.geometry.Pos.CENTER);
        nav.setPadding(new Insets(12));
        nav.setStyle("-fx-background-color: transparent;");

        // Back Button (Arrow Left)
        Button backBtn = createNavButton("Back", "M 15 5 L 5 15 L 15 25");
        backBtn.setOnAction(e -> {
            JSONObject p = new JSONObject();
            p.put("action", "BACK");
            connectionManager.send(new Message("REMOTE_NAV", p));
        });

        // Home Button (Circle)
        Button homeBtn = createNavButton("Home", "M 5 15 A 10 10 0 1 1 25 15 A 10 10 0 1 1 5 15");
        homeBtn.setOnAction(e -> {
            JSONObject p = new JSONObject();
            p.put("action", "HOME");
            connectionManager.send(new Message("REMOTE_NAV", p));
        });

        // Recents Button (Square)
        Button recentsBtn = createNavButton("Recents", "M 5 5 H 25 V 25 H 5 Z");
        recentsBtn.setOnAction(e -> {
            JSONObject p = new JSONObject();
            p.put("action", "RECENTS");
            connectionManager.send(new Message("REMOTE_NAV", p));
        });

        // Zoom Out Button (Minus)
        Button zoomOutBtn = createNavButton("Zoom Out (Cmd -)", "M 8 15 H 22");
        zoomOutBtn.setOnAction(e -> scaleFrameBy(0.9));

        // Zoom In Button (Plus)
        Button zoomInBtn = createNavButton("Zoom In (Cmd +)", "M 8 15 H 22 M 15 8 V 22");
        zoomInBtn.setOnAction(e -> scaleFrameBy(1.1));

        // Exit Mirroring Button (Cross / X)
        Button exitBtn = createNavButton("End Mirroring", "M 7 7 L 23 23 M 23 7 L 7 23");
        exitBtn.setStyle(exitBtn.getStyle() + "-fx-border-color: #ff4d4d;");
        exitBtn.setOnAction(e -> close());

        nav.getChildren().addAll(backBtn, homeBtn, recentsBtn, zoomOutBtn, zoomInBtn, exitBtn);
        return nav;
    }

    private Button createNavButton(String tooltip, String svgPath) {
        Button btn = new Button();
        btn.getStyleClass().add("button-icon-only");
        btn.setTooltip(new Tooltip(tooltip));
        btn.setStyle("-fx-background-color: transparent; -fx-border-color: white; -fx-border-radius: 50%; -fx-min-width: 40px; -fx-min-height: 40px; -fx-max-width: 40px; -fx-max-height: 40px; -fx-padding: 0;");
        
        javafx.scene.shape.SVGPath path = new javafx.scene.shape.SVGPath();
        path.setContent(svgPath);
        path.setFill(null);
        path.setStroke(Color.WHITE);
        path.setStrokeWidth(2);

        StackPane centeredPath = new StackPane(path);
        centeredPath.setAlignment(javafx.geometry.Pos.CENTER);
        btn.setGraphic(centeredPath);
        
        return btn;
    }
}
