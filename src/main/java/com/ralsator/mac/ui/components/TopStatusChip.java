/*
 * Builds a fixed-size top-bar card that stacks five views (idle phone status, notification, file
 * transfer, media and active call) and shows one at a time, chosen by event priority. Public
 * update methods may be called from any thread: each reposts itself to the JavaFX application
 * thread, then updates labels and the shared state fields. Every view switch goes through
 * transitionTo, which records currentState and swaps style classes, cursor and tooltip, then fades
 * the old view out before fading the new one in. Timers decide when a temporary view ends.
 * resolveReturnState then picks what follows: an active call, then a running transfer, then the
 * alternating media cycle, else the idle view. A click runs whichever callback belongs to the view
 * on screen.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.ui.BrandIcons;
import com.ralsator.mac.ui.Icons;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Objects;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

/**
 * All five state views share the StackPane's single cell. Hidden views are both invisible and
 * unmanaged, so only the view on screen takes part in drawing and layout.
 */
public class TopStatusChip extends StackPane {

    /**
     * Only transitionTo moves between these. The priority among them comes from the event handlers
     * and resolveReturnState, not from the order of the constants; values() is used only to reset
     * views in transitionTo.
     */
    public enum State {
        DEFAULT, NOTIFICATION, FILE_TRANSFER, MEDIA, ACTIVE_CALL
    }

    // The current display priority state
    private State currentState = State.DEFAULT;

    // Quick click callback actions
    private Runnable onNotificationClicked;
    /**
     * Each callback stays null until its setter runs. A click in a state whose callback is null
     * does nothing.
     */
    private Runnable onTransferClicked;
    private Runnable onMediaClicked;
    private Runnable onCallClicked;

    // ── 5 Core State views ────────────────────────────────────────────────────
    private final HBox defaultView = new HBox(10);
    private final HBox notificationView = new HBox(10);
    private final HBox transferView = new HBox(10);
    private final HBox mediaView = new HBox(10);
    private final HBox callView = new HBox(10);

    // ── Default View Sub-Components ───────────────────────────────────────────
    private final StackPane batteryCircleHolder = new StackPane();
    private final Circle batteryTrack = new Circle(14);
    /**
     * The arc is centered at the origin like batteryTrack, so both shapes in the ring Group share
     * a center. A start angle of 90 is the top of the circle, because JavaFX measures arc angles
     * counterclockwise from the positive x axis.
     */
    private final Arc batteryProgressArc = new Arc(0, 0, 14, 14, 90, 0);
    /**
     * Shows "--%" until setBattery receives a non-negative level, and again whenever it receives a
     * negative one.
     */
    private final Label topBattery = new Label("--%");
    private final SVGPath topBoltIcon = Icons.make("M13 2L4.5 12H11L9.5 22L19 10H12L13 2Z", 9);
    /**
     * Holds topBoltIcon. It is shown only while setBattery reports charging with a known level.
     */
    private final StackPane boltBadge = new StackPane();
    /**
     * A single tooltip kept on the ring and retexted by setBattery, unlike the card tooltip, which
     * setCardTooltip recreates on each change.
     */
    private final Tooltip batteryTooltip = new Tooltip("Battery: --%");

    /**
     * setPhoneName ignores null or blank names, so this text stays until a real name arrives.
     */
    private final Label topPhoneName = new Label("Android Phone");
    /**
     * Only setConnectionState replaces this text.
     */
    private final Label topConnectionLabel = new Label("Connecting…");
    /**
     * Receives the connected or disconnected style class from setConnectionState.
     */
    private final Circle topStatusDot = new Circle(4);
    private final Label topPingLabel = new Label("-- ms");
    private final HBox pingBadge = new HBox(5, topPingLabel);

    // ── Notification View Sub-Components ──────────────────────────────────────
    private final StackPane notifIconHolder = new StackPane();
    private final Label notifTitleLabel = new Label();
    private final Label notifNowBadge = new Label("now");
    private final Label notifBodyLabel = new Label();

    // ── File Transfer View Sub-Components ─────────────────────────────────────
    private final StackPane transferIconHolder = new StackPane();
    /**
     * updateTransferUi, onTransferCompleted and onTransferFailed all replace this path content, so
     * the initial content only shows before the first transfer event.
     */
    private final SVGPath transferIcon = Icons.make("M12 4L6 10L7.41 11.41L11 7.83V16H13V7.83L16.59 11.41L18 10L12 4ZM5 18V20H19V18H5Z", 15);
    private final Label transferTitleLabel = new Label();
    private final Label transferPercentLabel = new Label("0%");
    private final Label transferSubLabel = new Label();
    /**
     * Takes the fraction from TransferItem.progress(). The same value times 100, rounded, becomes
     * the percent label.
     */
    private final ProgressBar transferProgressBar = new ProgressBar(0.0);

    // ── Media View Sub-Components ─────────────────────────────────────────────
    private final StackPane mediaIconHolder = new StackPane();
    private final Label mediaTitleLabel = new Label();
    private final Label mediaBadge = new Label("Playing");
    private final Label mediaArtistLabel = new Label();

    // ── Active Call View Sub-Components ──────────────────────────────────────
    private final StackPane callIconHolder = new StackPane();
    private final SVGPath callIcon = Icons.make("M6.62 10.79C8.06 13.62 10.38 15.93 13.21 17.38L15.41 15.18C15.68 14.91 16.08 14.82 16.43 14.94C17.55 15.31 18.75 15.51 20 15.51C20.55 15.51 21 15.96 21 16.51V20C21 20.55 20.55 21 20 21C10.61 21 3 13.39 3 4C3 3.45 3.45 3 4 3H7.5C8.05 3 8.5 3.45 8.5 4C8.5 5.25 8.7 6.45 9.07 7.57C9.18 7.92 9.1 8.31 8.82 8.59L6.62 10.79Z", 15);
    private final Label callNameLabel = new Label();
    /**
     * updateCallUi replaces both the text and the inline style for each call state.
     */
    private final Label callBadge = new Label("Active");
    private final Label callSubLabel = new Label();
    /**
     * Its opacity is animated by callPulseAnim.
     */
    private final Circle callLiveDot = new Circle(3.5);

    // ── State Variables ───────────────────────────────────────────────────────
    private volatile TransferItem activeTransfer = null;
    /**
     * Becomes true when onMediaState sees playing with a non-empty title. It gates the media cycle
     * and the media branch of resolveReturnState.
     */
    private boolean isMediaPlaying = false;
    /**
     * Tells which half of the media cycle is on screen: true for the media view, false for the
     * idle view. It flips each time mediaCycleTimer fires.
     */
    private boolean mediaCycleShowingMedia = false;
    /**
     * Holds the trimmed title; an empty string means no track.
     */
    private String currentMediaTitle = "";
    private String currentMediaArtist = "";
    /**
     * Decoded art that updateMediaUi reuses on every media update until the art is resent or the
     * title changes. Null makes updateMediaUi show the note icon instead.
     */
    private Image cachedAlbumArtImage = null;

    private boolean isCallActive = false;
    private String activeCallerName = "";
    private String activeCallerNumber = "";
    /**
     * Holds the upper-cased, trimmed state string that updateCallUi reads to pick the badge.
     */
    private String activeCallState = "";

    /**
     * Length of each half of the media cycle: 10 s of media view, then 10 s of idle view,
     * repeating while playing.
     */
    private static final double MEDIA_CYCLE_SECONDS = 10.0;

    // ── Auto-Return Timers ────────────────────────────────────────────────────
    private final PauseTransition notifTimer = new PauseTransition(Duration.seconds(5));
    /**
     * Keeps a finished or failed transfer's result on screen for 2.5 s, then forgets the transfer.
     */
    private final PauseTransition transferDoneTimer = new PauseTransition(Duration.seconds(2.5));
    private final PauseTransition mediaCycleTimer = new PauseTransition(Duration.seconds(MEDIA_CYCLE_SECONDS));
    /**
     * Assigned in the constructor after callLiveDot exists, and never stopped.
     */
    private final Timeline callPulseAnim;

    // ── Interactive Transitions ───────────────────────────────────────────────
    private Animation currentTransition = null;
    /**
     * The card-wide tooltip. setCardTooltip keeps at most one installed.
     */
    private Tooltip currentTooltip = null;

    /**
     * Builds every view, stacks them with only the idle view shown, wires the timers, starts the
     * call pulse and installs one click handler that dispatches on currentState. The height is
     * fixed at 46 px, with a preferred width of 370 and a minimum width of 330.
     */
    public TopStatusChip() {
        getStyleClass().add("topbar-stat");
        setAlignment(Pos.CENTER_LEFT);
        setMinWidth(330);
        setPrefWidth(370);
        setMinHeight(46);
        setPrefHeight(46);

        // Build state views
        buildDefaultView();
        buildNotificationView();
        buildTransferView();
        buildMediaView();
        buildCallView();

        // Initial layer stacking order
        getChildren().addAll(defaultView, notificationView, transferView, mediaView, callView);

        // Hide alternate layers initially
        notificationView.setVisible(false);
        // Unmanaged views are left out of the StackPane's size computation, so hidden content
        // cannot widen the card. Zero opacity matches what transitionTo leaves on the views it
        // hides.
        notificationView.setManaged(false);
        notificationView.setOpacity(0);

        transferView.setVisible(false);
        transferView.setManaged(false);
        transferView.setOpacity(0);

        mediaView.setVisible(false);
        mediaView.setManaged(false);
        mediaView.setOpacity(0);

        callView.setVisible(false);
        callView.setManaged(false);
        callView.setOpacity(0);

        // Setup Timers
        notifTimer.setOnFinished(e -> resolveReturnState());
        // Clears the transfer first so resolveReturnState no longer sees it. The card moves on
        // only if the result view is still showing, because a notification or call may have taken
        // over in the meantime.
        transferDoneTimer.setOnFinished(e -> {
            activeTransfer = null;
            if (currentState == State.FILE_TRANSFER) {
                resolveReturnState();
            }
        });
        // Each firing either flips the media cycle or, if blocked, ends it.
        mediaCycleTimer.setOnFinished(e -> onMediaCycleTimerFired());

        // Pulsing Call Live Status dot
        callPulseAnim = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(callLiveDot.opacityProperty(), 1.0)),
                new KeyFrame(Duration.millis(750), new KeyValue(callLiveDot.opacityProperty(), 0.3)),
                new KeyFrame(Duration.millis(1500), new KeyValue(callLiveDot.opacityProperty(), 1.0))
        );
        // Opacity goes 1.0 → 0.3 → 1.0 over 1.5 s and repeats for the card's whole lifetime,
        // including while the call view is hidden.
        callPulseAnim.setCycleCount(Animation.INDEFINITE);
        callPulseAnim.play();

        // Global click handler
        setOnMouseClicked(e -> {
            // Only the callback for the view on screen runs. The idle view has no callback, and a
            // null callback turns the click into a no-op.
            if (currentState == State.NOTIFICATION && onNotificationClicked != null) {
                onNotificationClicked.run();
            } else if (currentState == State.FILE_TRANSFER && onTransferClicked != null) {
                onTransferClicked.run();
            } else if (currentState == State.MEDIA && onMediaClicked != null) {
                onMediaClicked.run();
            } else if (currentState == State.ACTIVE_CALL && onCallClicked != null) {
                onCallClicked.run();
            }
        });
    }

    /**
     * Callbacks are read at click time, so replacing one or setting it to null takes effect on the
     * next click.
     */
    public void setOnNotificationClicked(Runnable action) { this.onNotificationClicked = action; }
    public void setOnTransferClicked(Runnable action) { this.onTransferClicked = action; }
    public void setOnMediaClicked(Runnable action) { this.onMediaClicked = action; }
    public void setOnCallClicked(Runnable action) { this.onCallClicked = action; }

    // ── Build State Views ─────────────────────────────────────────────────────

    private void buildDefaultView() {
        defaultView.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(defaultView, Priority.ALWAYS);

        // Battery ring built from a track circle and a progress arc
        batteryCircleHolder.getStyleClass().add("topbar-stat-icon-holder");
        // The holder is fixed at 36×36, so the ring (29 px across plus a 2.8 px stroke) fits
        // without the holder resizing.
        batteryCircleHolder.setPrefSize(36, 36);
        batteryCircleHolder.setMinSize(36, 36);
        batteryCircleHolder.setMaxSize(36, 36);

        // A radius of 14.5 overrides the 14 given at construction. The arc below uses the same
        // radius, so the progress stroke lies exactly on the track.
        batteryTrack.setRadius(14.5);
        batteryTrack.setFill(null);
        batteryTrack.setStrokeWidth(2.8);
        batteryTrack.getStyleClass().add("ring-track");

        batteryProgressArc.setRadiusX(14.5);
        batteryProgressArc.setRadiusY(14.5);
        // OPEN draws only the curve, with no chord or pie edges, so only the stroked ring segment
        // shows.
        batteryProgressArc.setType(ArcType.OPEN);
        batteryProgressArc.setFill(null);
        batteryProgressArc.setStrokeWidth(2.8);
        batteryProgressArc.setStrokeLineCap(StrokeLineCap.ROUND);
        batteryProgressArc.getStyleClass().add("ring-progress");

        // A parent does not resize a Group, so the ring keeps its geometric size while the
        // StackPane centers it.
        Group progressRing = new Group(batteryTrack, batteryProgressArc);

        topBattery.getStyleClass().add("topbar-battery-ring-text");
        topBattery.setAlignment(Pos.CENTER);

        topBoltIcon.getStyleClass().add("topbar-battery-bolt-icon");
        
        boltBadge.getStyleClass().add("topbar-battery-bolt-badge");
        boltBadge.setPrefSize(13, 13);
        boltBadge.setMinSize(13, 13);
        boltBadge.setMaxSize(13, 13);
        boltBadge.getChildren().add(topBoltIcon);
        // The badge stays hidden and unmanaged until setBattery reports charging, so it takes no
        // space in ringCenter.
        boltBadge.setVisible(false);
        boltBadge.setManaged(false);
        // The badge sits over the lower right of the ring, not over the center where the percent
        // label is.
        StackPane.setAlignment(boltBadge, Pos.BOTTOM_RIGHT);

        // Later children draw on top: ring first, then percent text, then the bolt badge.
        StackPane ringCenter = new StackPane(progressRing, topBattery, boltBadge);
        ringCenter.setAlignment(Pos.CENTER);
        batteryCircleHolder.getChildren().add(ringCenter);

        // The battery tooltip belongs to the ring holder only. The card tooltip set by
        // setCardTooltip applies to the whole chip.
        Tooltip.install(batteryCircleHolder, batteryTooltip);

        // Labels vertically stacked
        VBox nameBox = new VBox(2);
        nameBox.setAlignment(Pos.CENTER_LEFT);

        topPhoneName.getStyleClass().add("topbar-stat-label");
        
        HBox connectionRow = new HBox(5, topConnectionLabel);
        connectionRow.setAlignment(Pos.CENTER_LEFT);
        
        topConnectionLabel.getStyleClass().add("topbar-stat-sub");
        
        nameBox.getChildren().addAll(topPhoneName, connectionRow);

        // Ping badge stack on the right edge
        Region spacer = new Region();
        // The spacer absorbs spare width, which pushes the ping badge to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        pingBadge.getStyleClass().add("topbar-ping-badge");
        pingBadge.setAlignment(Pos.CENTER);
        
        topPingLabel.getStyleClass().add("topbar-ping-label");
        Tooltip.install(pingBadge, new Tooltip("Round-Trip Network Latency (Ping)"));

        defaultView.getChildren().addAll(batteryCircleHolder, nameBox, spacer, pingBadge);
    }

    private void buildNotificationView() {
        notificationView.setAlignment(Pos.CENTER_LEFT);

        // App Icon holder
        notifIconHolder.setPrefSize(34, 34);
        notifIconHolder.setMinSize(34, 34);
        notifIconHolder.setMaxSize(34, 34);

        // Title and Text stack
        VBox textBox = new VBox(1);
        textBox.setAlignment(Pos.CENTER_LEFT);

        notifTitleLabel.getStyleClass().add("topbar-notif-title");
        // Max widths with ELLIPSIS cut long text short instead of widening the card: 200 px here
        // for the title and 220 px for the body.
        notifTitleLabel.setMaxWidth(200);
        notifTitleLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

        notifNowBadge.getStyleClass().add("topbar-notif-now");
        
        HBox titleRow = new HBox(6, notifTitleLabel, notifNowBadge);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        notifBodyLabel.getStyleClass().add("topbar-notif-body");
        notifBodyLabel.setMaxWidth(220);
        notifBodyLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

        textBox.getChildren().addAll(titleRow, notifBodyLabel);

        SVGPath bellIndicator = Icons.make("M12 2C10.9 2 10 2.9 10 4V4.29C7.44 5.14 5.6 7.6 5.6 10.5V15L4 17V18H20V17L18.4 15V10.5C18.4 7.6 16.56 5.14 14 4.29V4C14 2.9 13.1 2 12 2ZM12 21C13.1 21 14 20.1 14 19H10C10 20.1 10.9 21 12 21Z", 13);
        bellIndicator.getStyleClass().add("icon-fill");
        // An inline style overrides stylesheet rules for the same property, so this fill holds
        // whatever the icon-fill class sets.
        bellIndicator.setStyle("-fx-fill: #818cf8;");
        
        StackPane bellHolder = new StackPane(bellIndicator);
        // Padding leaves 8 px between the text and the indicator and 4 px before the card edge.
        bellHolder.setPadding(new Insets(0, 4, 0, 8));

        notificationView.getChildren().addAll(notifIconHolder, textBox, bellHolder);
    }

    private void buildTransferView() {
        transferView.setAlignment(Pos.CENTER_LEFT);

        // Transfer icon holder
        transferIconHolder.setPrefSize(34, 34);
        transferIconHolder.setMinSize(34, 34);
        transferIconHolder.setMaxSize(34, 34);
        
        transferIcon.getStyleClass().add("icon-fill");
        transferIconHolder.getChildren().add(transferIcon);

        // Title, progress bar and status stack
        VBox textBox = new VBox(2);
        textBox.setAlignment(Pos.CENTER_LEFT);

        transferTitleLabel.getStyleClass().add("topbar-transfer-title");
        // The title is capped at 160 px so the percent label beside it stays visible.
        transferTitleLabel.setMaxWidth(160);
        transferTitleLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        
        transferPercentLabel.getStyleClass().add("topbar-transfer-percent");
        
        HBox titleRow = new HBox(8, transferTitleLabel, transferPercentLabel);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        transferProgressBar.getStyleClass().add("topbar-transfer-progress");
        // Min and max height pin the bar at 4 px, whatever the default ProgressBar skin prefers.
        transferProgressBar.setPrefWidth(180);
        transferProgressBar.setPrefHeight(4);
        transferProgressBar.setMinHeight(4);
        transferProgressBar.setMaxHeight(4);

        transferSubLabel.getStyleClass().add("topbar-transfer-sub");
        transferSubLabel.setMaxWidth(180);
        transferSubLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

        textBox.getChildren().addAll(titleRow, transferProgressBar, transferSubLabel);

        transferView.getChildren().addAll(transferIconHolder, textBox);
    }

    private void buildMediaView() {
        mediaView.setAlignment(Pos.CENTER_LEFT);

        // Media Thumbnail holder
        mediaIconHolder.setPrefSize(34, 34);
        mediaIconHolder.setMinSize(34, 34);
        mediaIconHolder.setMaxSize(34, 34);

        // Artist and title stack
        VBox textBox = new VBox(1);
        textBox.setAlignment(Pos.CENTER_LEFT);

        mediaTitleLabel.getStyleClass().add("topbar-media-title");
        // The title is capped at 180 px so the "Playing" badge beside it stays in view; long
        // titles end in an ellipsis.
        mediaTitleLabel.setMaxWidth(180);
        mediaTitleLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        
        mediaBadge.getStyleClass().add("topbar-media-badge");
        
        HBox titleRow = new HBox(6, mediaTitleLabel, mediaBadge);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        mediaArtistLabel.getStyleClass().add("topbar-media-sub");
        mediaArtistLabel.setMaxWidth(200);
        mediaArtistLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

        textBox.getChildren().addAll(titleRow, mediaArtistLabel);

        SVGPath noteIndicator = Icons.make("M12 3V13.55C11.41 13.21 10.73 13 10 13C7.79 13 6 14.79 6 17C6 19.21 7.79 21 10 21C12.21 21 14 19.21 14 17V7H18V3H12Z", 13);
        noteIndicator.getStyleClass().add("icon-fill");
        // This inline fill overrides the icon-fill class, as with the bell indicator.
        noteIndicator.setStyle("-fx-fill: #38bdf8;");
        
        StackPane noteHolder = new StackPane(noteIndicator);
        noteHolder.setPadding(new Insets(0, 4, 0, 8));

        mediaView.getChildren().addAll(mediaIconHolder, textBox, noteHolder);
    }

    private void buildCallView() {
        callView.setAlignment(Pos.CENTER_LEFT);

        // Phone Mini Icon holder
        callIconHolder.setPrefSize(34, 34);
        callIconHolder.setMinSize(34, 34);
        callIconHolder.setMaxSize(34, 34);
        // Unlike the other views' icon holders, this one gets its style class once here, and
        // nothing later clears or changes it.
        callIconHolder.getStyleClass().add("topbar-call-icon-holder");

        callIcon.getStyleClass().add("icon-fill");
        callIconHolder.getChildren().add(callIcon);

        // Caller and Call Status stack
        VBox textBox = new VBox(1);
        textBox.setAlignment(Pos.CENTER_LEFT);

        callNameLabel.getStyleClass().add("topbar-call-title");
        callNameLabel.setMaxWidth(180);
        callNameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        
        callBadge.getStyleClass().add("topbar-call-badge");
        
        HBox titleRow = new HBox(6, callNameLabel, callBadge);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        callSubLabel.getStyleClass().add("topbar-call-sub");
        callSubLabel.setMaxWidth(200);
        callSubLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

        textBox.getChildren().addAll(titleRow, callSubLabel);

        // Call pulse dot
        callLiveDot.getStyleClass().add("topbar-status-dot-connected");
        StackPane dotHolder = new StackPane(callLiveDot);
        dotHolder.setPadding(new Insets(0, 4, 0, 8));

        callView.getChildren().addAll(callIconHolder, textBox, dotHolder);
    }

    // ── Public State Update API ───────────────────────────────────────────────

    public void setPhoneName(String name) {
        // Off the FX thread, the method reposts itself with the same argument and returns, so the
        // label changes later, in the order calls were posted. Every public update method opens
        // with this same pattern.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> setPhoneName(name));
            return;
        }
        // A null or blank name leaves the previous name in place.
        if (name != null && !name.isBlank()) {
            topPhoneName.setText(name);
        }
    }

    public void setConnectionState(boolean connected) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> setConnectionState(connected));
            return;
        }
        if (connected) {
            // Reconnecting only swaps the label text and style classes. Battery, ping and media
            // views wait for their own update calls.
            topConnectionLabel.setText("Connected");
            // removeAll before a guarded add keeps exactly one of the two state classes on each
            // node, however often this runs.
            topConnectionLabel.getStyleClass().removeAll("topbar-connection-disconnected");
            topStatusDot.getStyleClass().removeAll("topbar-status-dot-disconnected");
            if (!topConnectionLabel.getStyleClass().contains("topbar-connection-connected")) {
                topConnectionLabel.getStyleClass().add("topbar-connection-connected");
            }
            if (!topStatusDot.getStyleClass().contains("topbar-status-dot-connected")) {
                topStatusDot.getStyleClass().add("topbar-status-dot-connected");
            }
        } else {
            topConnectionLabel.setText("Disconnected");
            topConnectionLabel.getStyleClass().removeAll("topbar-connection-connected");
            topStatusDot.getStyleClass().removeAll("topbar-status-dot-connected");
            if (!topConnectionLabel.getStyleClass().contains("topbar-connection-disconnected")) {
                topConnectionLabel.getStyleClass().add("topbar-connection-disconnected");
            }
            if (!topStatusDot.getStyleClass().contains("topbar-status-dot-disconnected")) {
                topStatusDot.getStyleClass().add("topbar-status-dot-disconnected");
            }
            // Negative values are the "unknown" markers for both: the battery shows "--%" with an
            // empty ring, and the ping shows "-- ms".
            setBattery(-1, false);
            setPing(-1);
            
            // Reset call and media state
            isCallActive = false;
            activeCallerName = "";
            activeCallerNumber = "";
            activeCallState = "";
            isMediaPlaying = false;
            cachedAlbumArtImage = null;
            currentMediaTitle = "";
            currentMediaArtist = "";
            mediaCycleTimer.stop();
            mediaCycleShowingMedia = false;
            if (currentState != State.DEFAULT) {
                transitionTo(State.DEFAULT);
            }
        }
    }

    public void setBattery(int percent, boolean charging) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> setBattery(percent, charging));
            return;
        }
        // A negative level means unknown. The ring empties, any warning or danger class is dropped
        // in favor of plain ring-progress, the bolt badge hides and the tooltip reads "Battery:
        // Disconnected".
        if (percent < 0) {
            topBattery.setText("--%");
            batteryProgressArc.setLength(0);
            batteryProgressArc.getStyleClass().removeAll("ring-progress", "ring-progress-warning", "ring-progress-danger");
            batteryProgressArc.getStyleClass().add("ring-progress");
            boltBadge.setVisible(false);
            boltBadge.setManaged(false);
            batteryTooltip.setText("Battery: Disconnected");
            return;
        }
        
        // Levels are clamped to 0–100, so 120 shows as "100%" with a full ring.
        int clamped = Math.max(0, Math.min(100, percent));
        // Example: 75 becomes "75%", and the arc length below becomes -(75/100.0)*360 = -270
        // degrees, three quarters of the ring.
        topBattery.setText(clamped + "%");
        
        // Negative length draws the arc clockwise from the top
        batteryProgressArc.setLength(-(clamped / 100.0) * 360.0);
        
        // All three color classes are removed first, so exactly one is added back below.
        batteryProgressArc.getStyleClass().removeAll("ring-progress", "ring-progress-warning", "ring-progress-danger");
        // While charging, the low-level classes are skipped and the bolt shows: 10% while charging
        // still uses plain ring-progress.
        if (charging) {
            batteryProgressArc.getStyleClass().add("ring-progress");
            boltBadge.setVisible(true);
            boltBadge.setManaged(true);
        } else {
            boltBadge.setVisible(false);
            boltBadge.setManaged(false);
            // Thresholds are inclusive: 15% and below is danger, 16–30% is warning, 31% and up is
            // normal.
            if (clamped <= 15) {
                batteryProgressArc.getStyleClass().add("ring-progress-danger");
            } else if (clamped <= 30) {
                batteryProgressArc.getStyleClass().add("ring-progress-warning");
            } else {
                batteryProgressArc.getStyleClass().add("ring-progress");
            }
        }

        // Example: 42 while charging gives "Battery: 42% (Charging)".
        batteryTooltip.setText("Battery: " + clamped + "%" + (charging ? " (Charging)" : ""));
    }

    public void setPing(int pingMs) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> setPing(pingMs));
            return;
        }
        // The placeholder style drops the bold weight, because setStyle replaces the whole inline
        // style.
        if (pingMs < 0) {
            topPingLabel.setText("-- ms");
            topPingLabel.setStyle("-fx-text-fill: #9aa1b2;");
            return;
        }
        topPingLabel.setText(pingMs + " ms");
        // Inclusive bands: up to 50 ms, 51–150 ms and above 150 ms each get their own text color.
        // For example, 150 falls in the middle band and 151 in the last.
        if (pingMs <= 50) {
            topPingLabel.setStyle("-fx-text-fill: #22c58a; -fx-font-weight: 700;");
        } else if (pingMs <= 150) {
            topPingLabel.setStyle("-fx-text-fill: #e2a13f; -fx-font-weight: 700;");
        } else {
            topPingLabel.setStyle("-fx-text-fill: #f2565c; -fx-font-weight: 700;");
        }
    }

    // ── 1. Notification Event Handling ────────────────────────────────────────
    public void showNotification(String appName, String title, String text, String iconBase64) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showNotification(appName, title, text, iconBase64));
            return;
        }

        // Pick non-empty Title: If appName and title are both present, show appName • title.
        String displayTitle;
        // A blank string counts the same as null. Title only gives just the title, app name only
        // gives just the app name, and both blank give "Notification".
        if (appName != null && !appName.isBlank() && title != null && !title.isBlank()) {
            displayTitle = appName + " • " + title;
        } else if (title != null && !title.isBlank()) {
            displayTitle = title;
        } else if (appName != null && !appName.isBlank()) {
            displayTitle = appName;
        } else {
            displayTitle = "Notification";
        }
        notifTitleLabel.setText(displayTitle);

        // Replace newlines so the body fits on a single line
        String displayText = (text == null || text.isBlank()) ? "New message" : text.replace('\n', ' ');
        // A null or blank body becomes "New message".
        notifBodyLabel.setText(displayText);

        // Set icon holder
        notifIconHolder.getChildren().clear();
        // renderIconNode builds a fresh node on each call, so the holder never keeps an old icon.
        Node iconNode = renderIconNode(appName, iconBase64, 32);
        notifIconHolder.getChildren().add(iconNode);

        // transitionTo sets the same text when it switches views. This call also covers the case
        // where the notification view is already showing and transitionTo would return early.
        setCardTooltip("Click to open Notifications");

        // State update or transition
        if (currentState == State.NOTIFICATION) {
            // Already showing: restart 5s timer and pulse
            notifTimer.stop();
            // Stopping and then playing from the start restarts the full 5 s. A burst of
            // notifications keeps the view up until 5 s after the last one.
            notifTimer.playFromStart();
            // The view is already showing, so a pulse signals the new content instead of a view
            // swap.
            pulseCard();
        } else {
            // Notifications pre-empt every other view, a call included. The interrupted view comes
            // back through resolveReturnState when notifTimer ends.
            transitionTo(State.NOTIFICATION);
            notifTimer.stop();
            notifTimer.playFromStart();
        }
    }

    // ── 2. Transfer Event Handling ────────────────────────────────────────────
    public void onTransferStarted(TransferItem item) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onTransferStarted(item));
            return;
        }
        // A new start replaces any tracked transfer, whatever its id. It also cancels a pending
        // result timer, so the new transfer isn't forgotten 2.5 s later.
        activeTransfer = item;
        transferDoneTimer.stop();
        // The view is refreshed even when it stays hidden, so it is already current when
        // resolveReturnState later shows it.
        updateTransferUi(item);

        // A new transfer never pushes aside a showing notification or an active call (nor their
        // tooltips); its view, with its tooltip, is reached later through resolveReturnState once
        // those end.
        if (currentState != State.NOTIFICATION && currentState != State.ACTIVE_CALL) {
            transitionTo(State.FILE_TRANSFER);
        }
    }

    public void onTransferProgress(TransferItem item) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onTransferProgress(item));
            return;
        }
        // While a transfer is tracked, progress for any other id is ignored. With none tracked,
        // any transfer's progress is adopted. Example: while tracking id A, progress for B is
        // dropped.
        if (activeTransfer == null || activeTransfer.transferId.equals(item.transferId)) {
            activeTransfer = item;
            updateTransferUi(item);
        }
    }

    public void onTransferCompleted(TransferItem item) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onTransferCompleted(item));
            return;
        }
        // Only the tracked transfer's completion counts. The view is not switched here, so if a
        // notification or call is showing, the result updates off screen and its timer still runs.
        if (activeTransfer != null && activeTransfer.transferId.equals(item.transferId)) {
            transferProgressBar.setProgress(1.0);
            transferPercentLabel.setText("100%");
            
            // Update icon and colors to success checkmark
            transferIconHolder.getStyleClass().clear();
            transferIconHolder.getStyleClass().add("topbar-transfer-icon-done");
            transferIcon.setContent("M9 16.17L4.83 12L3.41 13.41L9 19L21 7L19.59 5.59L9 16.17Z");
            
            String dirText = (item.direction == TransferItem.Direction.SEND) ? "Sent" : "Received";
            transferSubLabel.setText(dirText + " successfully");
            
            pulseCard();
            transferDoneTimer.stop();
            // Restarting the timer keeps the result up for a full 2.5 s from this event.
            transferDoneTimer.playFromStart();
        }
    }

    public void onTransferFailed(TransferItem item) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onTransferFailed(item));
            return;
        }
        if (activeTransfer != null && activeTransfer.transferId.equals(item.transferId)) {
            transferIconHolder.getStyleClass().clear();
            transferIconHolder.getStyleClass().add("topbar-transfer-icon-failed");
            transferIcon.setContent("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z");
            
            // CANCELLED reads "Transfer cancelled"; every other status reads "Transfer failed".
            // The bar and percent keep their last values.
            String statusText = (item.status == TransferItem.Status.CANCELLED) ? "Cancelled" : "Failed";
            transferSubLabel.setText("Transfer " + statusText.toLowerCase());
            
            pulseCard();
            transferDoneTimer.stop();
            transferDoneTimer.playFromStart();
        }
    }

    /**
     * Redraws title, bar, percent, byte counts and direction icon from one TransferItem. It is
     * called on start and on each accepted progress update.
     */
    private void updateTransferUi(TransferItem item) {
        boolean isSend = (item.direction == TransferItem.Direction.SEND);
        transferTitleLabel.setText(item.fileName != null ? item.fileName : "File");
        double progress = item.progress();
        transferProgressBar.setProgress(progress);
        
        // Example: a progress of 0.456 gives Math.round(45.6) = 46, shown as "46%".
        int percentInt = (int) Math.round(progress * 100.0);
        transferPercentLabel.setText(percentInt + "%");
        
        String bytesDoneStr = formatBytes(item.bytesDone.get());
        String totalBytesStr = formatBytes(item.totalBytes);
        String actionStr = isSend ? "Sending" : "Receiving";
        // When totalBytes is 0 or less, only the bytes done are shown, e.g. "Receiving • 512 B".
        if (item.totalBytes > 0) {
            transferSubLabel.setText(actionStr + " • " + bytesDoneStr + " / " + totalBytesStr);
        } else {
            transferSubLabel.setText(actionStr + " • " + bytesDoneStr);
        }
        
        // Clearing also removes a done or failed class left by an earlier result, so the icon
        // returns to send or receive styling.
        transferIconHolder.getStyleClass().clear();
        if (isSend) {
            transferIconHolder.getStyleClass().add("topbar-transfer-icon-send");
            transferIcon.setContent("M12 4L6 10L7.41 11.41L11 7.83V16H13V7.83L16.59 11.41L18 10L12 4ZM5 18V20H19V18H5Z");
        } else {
            transferIconHolder.getStyleClass().add("topbar-transfer-icon-recv");
            transferIcon.setContent("M12 20L18 14L16.59 12.59L13 16.17V8H11V16.17L7.41 12.59L6 14L12 20ZM5 4V6H19V4H5Z");
        }
    }

    /**
     * Examples: 1023 gives "1023 B", 1536 gives "1.5 KB", 1048576 gives "1.0 MB" and 3221225472
     * gives "3.00 GB". String.format uses the default locale, so the decimal separator may be a
     * comma.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024.0) return String.format("%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024.0) return String.format("%.1f MB", mb);
        return String.format("%.2f GB", mb / 1024.0);
    }

    // ── 3. Media Event Handling ────────────────────────────────────────────────
    public void onMediaState(String title, String artist, boolean playing, boolean artUpdated, String albumArtBase64) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onMediaState(title, artist, playing, artUpdated, albumArtBase64));
            return;
        }
        // Both values are trimmed, so a title of only spaces counts as no title.
        String newTitle = (title != null ? title.trim() : "");
        String newArtist = (artist != null ? artist.trim() : "");
        
        // The comparison runs before the field is overwritten. The art rule below needs to know
        // whether the track changed.
        boolean titleChanged = !Objects.equals(currentMediaTitle, newTitle);
        currentMediaTitle = newTitle;
        currentMediaArtist = newArtist;
        
        // A flagged art update replaces the cache, and blank data clears it. Without one, a title
        // change clears the cache so the previous track's art isn't shown, while the same title
        // keeps it.
        if (artUpdated) {
            if (albumArtBase64 != null && !albumArtBase64.isBlank()) {
                cachedAlbumArtImage = decodeArt(albumArtBase64);
            } else {
                cachedAlbumArtImage = null;
            }
        } else if (titleChanged) {
            cachedAlbumArtImage = null;
        }

        // A paused player and an empty title both count as not playing.
        boolean nowPlaying = playing && !currentMediaTitle.isEmpty();
        if (nowPlaying) {
            // The media view is refreshed on every playing update, even when it is not on screen.
            updateMediaUi();
            // Only the change from not playing to playing may start the cycle. Later updates in
            // the same session leave the cycle's timing as it is.
            if (!isMediaPlaying) {
                isMediaPlaying = true;
                // Start the 10-second cycle timer if not in higher priority layers
                if (!isCallActive && currentState != State.NOTIFICATION && 
                    (activeTransfer == null || activeTransfer.status != TransferItem.Status.IN_PROGRESS)) {
                    // If a call, a notification or a running transfer blocks the start here, the
                    // cycle starts later from resolveReturnState once that view ends.
                    startMediaCycle();
                }
            }
        } else {
            // Stopping playback ends the cycle. If the media view is up, the card falls back
            // through resolveReturnState; if the idle half is up, it simply stays there.
            isMediaPlaying = false;
            mediaCycleTimer.stop();
            mediaCycleShowingMedia = false;
            if (currentState == State.MEDIA) {
                resolveReturnState();
            }
        }
    }

    private void startMediaCycle() {
        // With no media playing, this falls back to the idle view instead of starting a cycle.
        if (!isMediaPlaying) {
            transitionTo(State.DEFAULT);
            return;
        }
        // Always start with the media view
        mediaCycleShowingMedia = true;
        transitionTo(State.MEDIA);
        mediaCycleTimer.stop();
        // Setting the duration before playFromStart makes each cycle half last the full
        // MEDIA_CYCLE_SECONDS.
        mediaCycleTimer.setDuration(Duration.seconds(MEDIA_CYCLE_SECONDS));
        mediaCycleTimer.playFromStart();
    }

    private void onMediaCycleTimerFired() {
        // Returning without restarting the timer ends the cycle. resolveReturnState restarts it
        // from the media view later.
        if (!isMediaPlaying) return;
        // Stop cycling while a higher priority view is active, a transfer's result display included
        if (isCallActive || currentState == State.NOTIFICATION || activeTransfer != null) {
            return;
        }

        // Example timeline while playing: media view at 0 s, idle view at 10 s, media view at 20
        // s, and so on.
        if (mediaCycleShowingMedia) {
            mediaCycleShowingMedia = false;
            transitionTo(State.DEFAULT);
        } else {
            mediaCycleShowingMedia = true;
            transitionTo(State.MEDIA);
        }
        mediaCycleTimer.setDuration(Duration.seconds(MEDIA_CYCLE_SECONDS));
        mediaCycleTimer.playFromStart();
    }

    private void updateMediaUi() {
        mediaTitleLabel.setText(currentMediaTitle.isEmpty() ? "Playing Audio" : currentMediaTitle);
        
        if (!currentMediaArtist.isEmpty()) {
            mediaArtistLabel.setText(currentMediaArtist);
        } else {
            mediaArtistLabel.setText("Playing on Phone");
        }

        // The icon node is rebuilt on every call, from the cached art or from a fresh note icon.
        mediaIconHolder.getChildren().clear();
        if (cachedAlbumArtImage != null) {
            ImageView iv = new ImageView(cachedAlbumArtImage);
            iv.setFitWidth(34);
            iv.setFitHeight(34);
            iv.setPreserveRatio(false); // Fill bounds fully
            iv.setSmooth(true);
            
            // Round image with matching container sizes
            Rectangle clip = new Rectangle(34, 34);
            clip.setArcWidth(12);
            clip.setArcHeight(12);
            iv.setClip(clip);
            
            mediaIconHolder.getChildren().add(iv);
        } else {
            // Without art, a styled 34 px holder with a music glyph takes the art's place.
            StackPane holder = new StackPane();
            holder.setPrefSize(34, 34);
            holder.setMinSize(34, 34);
            holder.setMaxSize(34, 34);
            holder.getStyleClass().add("topbar-media-icon-holder");
            
            SVGPath musicIcon = Icons.make("M12 3V13.55C11.41 13.21 10.73 13 10 13C7.79 13 6 14.79 6 17C6 19.21 7.79 21 10 21C12.21 21 14 19.21 14 17V7H18V3H12Z", 16);
            musicIcon.getStyleClass().add("icon-fill");
            holder.getChildren().add(musicIcon);
            mediaIconHolder.getChildren().add(holder);
        }
    }

    // ── 4. Call Event Handling ────────────────────────────────────────────────
    public void onCallEvent(String state, String callerName, String callerNumber) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onCallEvent(state, callerName, callerNumber));
            return;
        }
        // Example: " ringing " is upper-cased and trimmed to "RINGING", which counts as active.
        // Null, empty and any string outside the six listed count as ended.
        String normalizedState = (state != null ? state.toUpperCase().trim() : "");
        boolean isActive = switch (normalizedState) {
            case "ACTIVE", "RINGING", "DIALING", "OUTGOING", "HOLD", "CALLING" -> true;
            default -> false;
        };

        if (isActive) {
            isCallActive = true;
            // Each active event overwrites both fields, so a later event without a name clears the
            // shown name.
            activeCallerName = callerName != null ? callerName.trim() : "";
            activeCallerNumber = callerNumber != null ? callerNumber.trim() : "";
            activeCallState = normalizedState;
            
            updateCallUi();
            
            // Call takes priority over everything except a showing notification
            mediaCycleTimer.stop();
            // A showing notification keeps the screen. When notifTimer ends, resolveReturnState
            // lands on the call view because isCallActive is now set.
            if (currentState != State.NOTIFICATION) {
                transitionTo(State.ACTIVE_CALL);
            }
        } else {
            // An end event with no call tracked is ignored, so repeated end events change nothing.
            if (isCallActive) {
                isCallActive = false;
                activeCallerName = "";
                activeCallerNumber = "";
                activeCallState = "";
                
                // If a notification covers the call, nothing switches here. resolveReturnState
                // runs when notifTimer ends and no longer picks the call.
                if (currentState == State.ACTIVE_CALL) {
                    resolveReturnState();
                }
            }
        }
    }

    private void updateCallUi() {
        boolean hasName = !activeCallerName.isEmpty();
        boolean hasNumber = !activeCallerNumber.isEmpty();
        
        String displayName;
        String subText;
        // Name and number together show the name over the number. Number only shows the number
        // over "Call in progress". Neither shows "Active Call" over "Connected".
        if (hasName) {
            displayName = activeCallerName;
            subText = hasNumber ? activeCallerNumber : "Call in progress";
        } else if (hasNumber) {
            displayName = activeCallerNumber;
            subText = "Call in progress";
        } else {
            displayName = "Active Call";
            subText = "Connected";
        }

        // RINGING shows "Incoming", DIALING and OUTGOING show "Calling", and ACTIVE, HOLD and
        // CALLING show "Active". Those last three clear the inline style so the stylesheet's badge
        // style applies.
        if ("RINGING".equals(activeCallState)) {
            callBadge.setText("Incoming");
            callBadge.setStyle("-fx-text-fill: #f59e0b; -fx-background-radius: 999; -fx-background-color: rgba(245, 158, 11, 0.2);");
        } else if ("DIALING".equals(activeCallState) || "OUTGOING".equals(activeCallState)) {
            callBadge.setText("Calling");
            callBadge.setStyle("-fx-text-fill: #38bdf8; -fx-background-radius: 999; -fx-background-color: rgba(56, 189, 248, 0.2);");
        } else {
            callBadge.setText("Active");
            callBadge.setStyle("");
        }

        callNameLabel.setText(displayName);
        callSubLabel.setText(subText);
    }

    /**
     * Picks the view after a temporary one ends, in fixed priority: active call, in-progress
     * transfer, playing media (restarting its cycle from the media view), else idle. A tracked
     * transfer counts only while its status is IN_PROGRESS, so a result on screen does not hold
     * the view.
     */
    private void resolveReturnState() {
        if (isCallActive) {
            transitionTo(State.ACTIVE_CALL);
        } else if (activeTransfer != null && activeTransfer.status == TransferItem.Status.IN_PROGRESS) {
            transitionTo(State.FILE_TRANSFER);
        } else if (isMediaPlaying) {
            startMediaCycle();
        } else {
            transitionTo(State.DEFAULT);
        }
    }

    // ── Transitions ───────────────────────────────────────────────────────────
    private void transitionTo(State targetState) {
        // A call for the state already showing does nothing: no animation, no pulse, no cursor or
        // tooltip change.
        if (currentState == targetState) return;
        
        State previousState = currentState;
        // currentState changes at once, before any animation runs, so handlers and timers firing
        // mid-swap already see the new state.
        currentState = targetState;

        Node outgoing = getViewForState(previousState);
        Node incoming = getViewForState(targetState);

        // Apply lifecycle style classes for Interactivity
        getStyleClass().removeAll("topbar-stat-clickable", "topbar-notif-pill", "topbar-media-pill", "topbar-call-pill");
        // All state classes are removed first, so only the new state's classes remain. Every view
        // except the idle one gets the clickable class and the hand cursor.
        switch (targetState) {
            case DEFAULT -> {
                setCursor(Cursor.DEFAULT);
                setCardTooltip(null);
            }
            case NOTIFICATION -> {
                getStyleClass().addAll("topbar-stat-clickable", "topbar-notif-pill");
                setCursor(Cursor.HAND);
                setCardTooltip("Click to open Notifications");
            }
            case FILE_TRANSFER -> {
                getStyleClass().add("topbar-stat-clickable");
                setCursor(Cursor.HAND);
                setCardTooltip("Click to open File Manager");
            }
            case MEDIA -> {
                getStyleClass().addAll("topbar-stat-clickable", "topbar-media-pill");
                setCursor(Cursor.HAND);
                setCardTooltip("Click to open Media Controls");
            }
            case ACTIVE_CALL -> {
                getStyleClass().addAll("topbar-stat-clickable", "topbar-call-pill");
                setCursor(Cursor.HAND);
                setCardTooltip("Click to open Phone Dialer");
            }
        }

        // Stop current transition if running
        if (currentTransition != null) {
            // Animation.stop() does not fire onFinished, so an interrupted exit never reveals its
            // incoming view. The loop below hides any view such an interruption leaves half-faded.
            currentTransition.stop();
            currentTransition = null;
        }

        // Ensure other layers are hidden
        for (State s : State.values()) {
            // Every view outside this swap is reset to hidden, unmanaged, transparent and
            // unshifted, whatever an interrupted swap left behind.
            if (s != previousState && s != targetState) {
                Node n = getViewForState(s);
                n.setVisible(false);
                n.setManaged(false);
                n.setOpacity(0);
                n.setTranslateY(0);
            }
        }

        // Fade and slide out the outgoing view
        FadeTransition fadeOut = new FadeTransition(Duration.millis(160), outgoing);
        // Fading from the current opacity, not from 1.0, avoids a jump when the outgoing view was
        // still fading in or had never appeared.
        fadeOut.setFromValue(outgoing.getOpacity());
        fadeOut.setToValue(0.0);

        TranslateTransition slideOut = new TranslateTransition(Duration.millis(160), outgoing);
        // Starting from the current offset keeps a view that was mid slide-in moving smoothly
        // upward.
        slideOut.setFromY(outgoing.getTranslateY());
        slideOut.setToY(-8); // Slide up while fading
        
        ParallelTransition exitAnim = new ParallelTransition(fadeOut, slideOut);
        // The incoming view becomes visible and managed only after the 160 ms exit. It starts 8 px
        // low at opacity 0 and rises into place over 200 ms, so a full swap takes 360 ms.
        exitAnim.setOnFinished(e -> {
            outgoing.setVisible(false);
            outgoing.setManaged(false);
            outgoing.setTranslateY(0);
            
            // Prepare incoming
            incoming.setVisible(true);
            incoming.setManaged(true);
            incoming.setOpacity(0);
            incoming.setTranslateY(8);
            
            FadeTransition fadeIn = new FadeTransition(Duration.millis(200), incoming);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);
            
            TranslateTransition slideIn = new TranslateTransition(Duration.millis(200), incoming);
            slideIn.setFromY(8);
            slideIn.setToY(0);
            
            ParallelTransition enterAnim = new ParallelTransition(fadeIn, slideIn);
            enterAnim.play();
            // Recorded so that a swap starting during the fade-in can stop it.
            currentTransition = enterAnim;
        });

        // Scale pulse card when switching
        pulseCard();
        
        // Run fade out
        exitAnim.play();
        // Stored after play so the next transitionTo can stop the exit before its onFinished runs.
        currentTransition = exitAnim;
    }

    private void pulseCard() {
        // Scales the whole card to 102.5% in 120 ms and back to 100% in 120 ms. No from values are
        // set, so each step starts from the card's current scale.
        ScaleTransition scaleUp = new ScaleTransition(Duration.millis(120), this);
        scaleUp.setToX(1.025);
        scaleUp.setToY(1.025);
        scaleUp.setInterpolator(Interpolator.EASE_OUT);

        ScaleTransition scaleDown = new ScaleTransition(Duration.millis(120), this);
        scaleDown.setToX(1.0);
        scaleDown.setToY(1.0);
        scaleDown.setInterpolator(Interpolator.EASE_IN);

        SequentialTransition pulse = new SequentialTransition(scaleUp, scaleDown);
        pulse.play();
    }

    private void setCardTooltip(String text) {
        // Uninstalling before installing keeps at most one card tooltip. Null or blank text, as
        // the idle view passes, leaves none.
        if (currentTooltip != null) {
            Tooltip.uninstall(this, currentTooltip);
            currentTooltip = null;
        }
        if (text != null && !text.isBlank()) {
            currentTooltip = new Tooltip(text);
            Tooltip.install(this, currentTooltip);
        }
    }

    private Node getViewForState(State state) {
        // This switch expression has no default, so it must list every State constant to compile.
        return switch (state) {
            case DEFAULT -> defaultView;
            case NOTIFICATION -> notificationView;
            case FILE_TRANSFER -> transferView;
            case MEDIA -> mediaView;
            case ACTIVE_CALL -> callView;
        };
    }

    private static Image decodeArt(String base64) {
        if (base64 == null || base64.isBlank()) return null;
        // Base64.getDecoder() is the basic decoder, which rejects line breaks and other characters
        // outside its alphabet with IllegalArgumentException. That and any exception from image
        // loading return null.
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            Image image = new Image(new ByteArrayInputStream(bytes));
            // An image that loaded but reports an error is turned into null too, so callers only
            // test for null.
            return nullIfError(image);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Image reports decode failures through isError() rather than by throwing, so this folds a bad
     * image into null as well.
     */
    private static Image nullIfError(Image img) {
        return (img == null || img.isError()) ? null : img;
    }

    /**
     * Tries three sources in order: the decoded icon image, then a BrandIcons match on the app
     * name, then a generic bell in a styled holder. The holders built here are size×size, and a
     * new node is returned on every call.
     */
    private static Node renderIconNode(String appName, String iconBase64, double size) {
        // 1. Try base64 encoded icon image
        if (iconBase64 != null && !iconBase64.isBlank()) {
            try {
                byte[] bytes = Base64.getDecoder().decode(iconBase64);
                Image img = new Image(new ByteArrayInputStream(bytes));
                if (!img.isError()) {
                    StackPane holder = new StackPane();
                    holder.setPrefSize(size, size);
                    holder.setMinSize(size, size);
                    holder.setMaxSize(size, size);

                    ImageView iv = new ImageView(img);
                    iv.setFitWidth(size);
                    iv.setFitHeight(size);
                    // The ratio is kept here, unlike the album art in updateMediaUi, which is
                    // stretched to fill its square.
                    iv.setPreserveRatio(true);
                    iv.setSmooth(true);

                    // Add clipping radius so card icons match rounded shapes
                    Rectangle clip = new Rectangle(size, size);
                    // The corner arc is 35% of the size, so a 32 px icon gets 11.2 px arcs.
                    clip.setArcWidth(size * 0.35);
                    clip.setArcHeight(size * 0.35);
                    iv.setClip(clip);

                    holder.getChildren().add(iv);
                    return holder;
                }
            } catch (Exception ignored) {
                // Fallback below
            }
        }

        // 2. Try brand vectors detection
        BrandIcons.Brand brand = BrandIcons.detect(appName);
        // A null result means no brand match, and the code falls through to the bell.
        if (brand != null) {
            return BrandIcons.badge(brand, size);
        }

        // 3. Fallback bell vector holder
        StackPane holder = new StackPane();
        holder.setPrefSize(size, size);
        holder.setMinSize(size, size);
        holder.setMaxSize(size, size);
        holder.getStyleClass().add("topbar-stat-icon-holder");
        
        SVGPath bell = Icons.make("M12 2C10.9 2 10 2.9 10 4V4.29C7.44 5.14 5.6 7.6 5.6 10.5V15L4 17V18H20V17L18.4 15V10.5C18.4 7.6 16.56 5.14 14 4.29V4C14 2.9 13.1 2 12 2ZM12 21C13.1 21 14 20.1 14 19H10C10 20.1 10.9 21 12 21Z", 16);
        bell.getStyleClass().add("topbar-stat-icon-glyph");
        holder.getChildren().add(bell);
        return holder;
    }
}
