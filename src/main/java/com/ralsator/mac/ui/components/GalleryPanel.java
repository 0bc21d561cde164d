/*
 * Shows the phone's photos and videos as a grid grouped by day, newest first, and lets the user
 * select items for bulk download or open one in a full-screen viewer. The media list arrives
 * through onMediaList, which resets all state, sorts and possibly caps the list, and starts
 * paging. loadNextBatch turns the next 24 entries into cells, each fed a thumbnail from a disk
 * cache or through a thumbnail request answered by onMediaThumbnail. Scroll, viewport and
 * content-size listeners call updateViewportVisibility, which requests further batches and hands
 * already decoded images to cells still without one. Clicking a cell opens showViewer, which shows
 * a file already in the receive directory or downloads a preview into the cache directory through
 * a FileTransferChannel listener. Thumbnails are decoded on the common fork-join pool, so the maps
 * those workers share with the FX thread are concurrent.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.config.SecurityEnforcer;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.FileTransferChannel;
import com.ralsator.mac.network.MediaEntry;
import com.ralsator.mac.network.PlatformDirs;
import com.ralsator.mac.ui.Icons;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

/**
 * Registered as a ConnectionManager listener, its callbacks may arrive off the FX thread, so each
 * one either wraps its node work in Platform.runLater or decodes on the common pool first.
 */
public class GalleryPanel extends VBox implements ConnectionManager.Listener {

    private final ConnectionManager connectionManager;
    private final FileTransferChannel fileChannel;
    /**
     * Holds one header Label followed by one FlowPane per date group, in that order, plus an
     * optional promo card; selection code finds cells by walking only its FlowPane children.
     */
    private final VBox mainGalleryContainer = new VBox();
    /**
     * The most recent group built; loadNextBatch keeps adding to it while the date label matches,
     * so one day's items that span two batches stay in one FlowPane. It must be reset to null
     * whenever the container is cleared.
     */
    private FlowPane currentFlowPane = null;
    private String currentGroupName = null;
    /**
     * Maps entry id to the ImageView of its cell so a thumbnail that arrives later can be set on
     * the right view; a newer cell with the same id replaces the older mapping.
     */
    private final Map<Long, ImageView> thumbViews = new ConcurrentHashMap<>();
    /**
     * A synchronized wrapper: single calls are atomic, but iteration must hold its monitor, as the
     * download handler does.
     */
    private final Set<Long> selectedIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Filled only as cells are built in loadNextBatch, so Select all and the download button see
     * loaded entries only, not the whole list.
     */
    private final Map<Long, MediaEntry> entriesById = new ConcurrentHashMap<>();
    /**
     * The full sorted, possibly capped list; paging reads from it by loadedCount, and the viewer's
     * previous and next buttons index into it.
     */
    private final List<MediaEntry> currentMediaList = new ArrayList<>();
    /**
     * Images decoded by worker threads, kept so a cell whose view had no image when the image
     * arrived can be given it later by updateViewportVisibility.
     */
    private final Map<Long, Image> decodedThumbs = new ConcurrentHashMap<>();
    private ScrollPane scrollPane;
    /**
     * Number of entries of currentMediaList already turned into cells; the next batch starts at
     * this index.
     */
    private int loadedCount = 0;
    /**
     * Cells built per batch; 50 entries are paged as 0 to 24, 24 to 48 and 48 to 50.
     */
    private static final int BATCH_SIZE = 24;
    /**
     * Set when a batch starts and cleared only in a later runLater, so viewport events during the
     * batch cannot start a second one.
     */
    private boolean isLoadingBatch = false;

    /**
     * Stores each thumbnail's decoded Base64 bytes as "<id>.cache" under the user's home
     * directory, so thumbnails survive restarts and are not requested again.
     */
    private static final Path THUMB_CACHE_DIR = Paths.get(System.getProperty("user.home"), "Library", "Application Support", "RalsaTor", "thumbnails");

    /**
     * Bottom layer is galleryContent; the viewer and the selection popup are added as later
     * children so they draw above the gallery.
     */
    private final StackPane overlayContainer = new StackPane();
    private final VBox galleryContent = new VBox();
    /**
     * Exists only while more than one item is selected; popupLabel lives and dies with it.
     */
    private HBox floatingPopup = null;
    private Label popupLabel = null;
    /**
     * The file the open viewer shows; the share button uses it, and cleanupPreview deletes it only
     * when it lies under the cache directory.
     */
    private File currentPreviewFile = null;

    public GalleryPanel(ConnectionManager connectionManager, FileTransferChannel fileChannel) {
        this.connectionManager = connectionManager;
        this.fileChannel = fileChannel;
        // Registering before the list request at the end of the constructor lets the reply reach
        // onMediaList.
        connectionManager.addListener(this);

        // A failure is not reported here; later cache reads and writes run inside catch-all
        // blocks.
        try { Files.createDirectories(THUMB_CACHE_DIR); } catch (IOException ignored) {}

        overlayContainer.getChildren().add(galleryContent);
        VBox.setVgrow(galleryContent, Priority.ALWAYS);
        galleryContent.setSpacing(20);
        galleryContent.setPadding(new Insets(10, 0, 0, 0));
        galleryContent.getStyleClass().add("gallery-panel");

        Label title = new Label("Gallery");
        title.getStyleClass().add("phone-name");

        // When checkGate(64) returns false, onMediaList caps the list at 10 entries, which this
        // text announces.
        String subText = !SecurityEnforcer.checkGate(64)
            ? "Photos and videos from your phone (Trial limit: 10 items). Select to download in bulk."
            : "Photos and videos from your phone. Select to download in bulk.";
        Label subtitle = new Label(subText);
        subtitle.getStyleClass().add("muted-text");

        Button selectAllBtn = new Button("Select all");
        selectAllBtn.getStyleClass().add("button-flat-sm");
        // Toggles: if the selection already equals every loaded entry, all boxes are cleared,
        // otherwise all are ticked. With 24 loaded and 3 selected, 3 differs from 24, so all 24
        // are ticked and added.
        selectAllBtn.setOnAction(e -> {
            boolean allSelected = selectedIds.size() == entriesById.size();
            mainGalleryContainer.getChildren().forEach(groupNode -> {
                if (groupNode instanceof FlowPane fp) {
                    fp.getChildren().forEach(node -> {
                        // Only StackPane cells are searched. The CheckBox sits in the inner
                        // thumbStack, so it is found by its style class anywhere in the cell.
                        if (node instanceof StackPane) {
                            // setSelected does not fire the CheckBox onAction handler, so
                            // selectedIds is updated separately below; the selectedProperty
                            // listener in each cell still updates the highlight.
                            node.lookupAll(".google-gallery-checkbox").stream()
                                    .filter(c -> c instanceof CheckBox)
                                    .map(c -> (CheckBox) c)
                                    .forEach(cb -> cb.setSelected(!allSelected));
                        }
                    });
                }
            });
            if (allSelected) selectedIds.clear();
            else selectedIds.addAll(entriesById.keySet());
            updateSelectionPopup();
        });

        Button refreshBtn = new Button();
        refreshBtn.setGraphic(Icons.make("M17.65 6.35C16.2 4.9 14.21 4 12 4C7.58 4 4.01 7.58 4.01 12C4.01 16.42 7.58 20 12 20C15.73 20 18.84 17.45 19.73 14H17.65C16.83 16.33 14.61 18 12 18C8.69 18 6 15.31 6 12C6 8.69 8.69 6 12 6C13.66 6 15.14 6.69 16.22 7.78L13 11H20V4L17.65 6.35Z", 16));
        refreshBtn.getStyleClass().add("button-flat-sm");
        // Clears the visible state at once; the list reply then runs the full reset in onMediaList
        // again, including decodedThumbs.
        refreshBtn.setOnAction(e -> {
            mainGalleryContainer.getChildren().clear();
            currentFlowPane = null;
            currentGroupName = null;
            thumbViews.clear();
            entriesById.clear();
            selectedIds.clear();
            currentMediaList.clear();
            updateSelectionPopup();
            connectionManager.requestMediaList();
        });

        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        HBox header = new HBox(12, new VBox(2, title, subtitle), headerSpacer, selectAllBtn, refreshBtn);
        header.setAlignment(Pos.CENTER_LEFT);

        mainGalleryContainer.setSpacing(15);
        mainGalleryContainer.setPadding(new Insets(15));
        mainGalleryContainer.getStyleClass().add("google-gallery-container");

        // fitToWidth makes the content follow the viewport width, which the FlowPanes bind their
        // wrap length to in loadNextBatch.
        scrollPane = new ScrollPane(mainGalleryContainer);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background-insets: 0; -fx-padding: 0;");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        // Refresh thumbnails and paging whenever the viewport moves or the content resizes
        scrollPane.vvalueProperty().addListener((obs, oldVal, newVal) -> updateViewportVisibility(scrollPane));
        scrollPane.viewportBoundsProperty().addListener((obs, oldVal, newVal) -> updateViewportVisibility(scrollPane));
        // This fires when a new batch enlarges the content, which is how a short first batch
        // chains further batches until the viewport is filled.
        scrollPane.getContent().layoutBoundsProperty().addListener((obs, oldVal, newVal) -> updateViewportVisibility(scrollPane));

        VBox container = new VBox(20, header, scrollPane);
        container.getStyleClass().add("card");
        container.setPadding(new Insets(24));
        VBox.setVgrow(container, Priority.ALWAYS);

        galleryContent.getChildren().add(container);
        getChildren().add(overlayContainer);
        VBox.setVgrow(overlayContainer, Priority.ALWAYS);

        // When not yet connected, onConnected makes the request instead.
        if (connectionManager.isConnected()) connectionManager.requestMediaList();
    }

    @Override
    public void onMediaList(List<MediaEntry> media) {
        Platform.runLater(() -> {
            mainGalleryContainer.getChildren().clear();
            currentFlowPane = null;
            currentGroupName = null;
            thumbViews.clear();
            // Unlike the refresh button, this also drops decoded images, so thumbnails are read
            // again from the disk cache.
            decodedThumbs.clear();
            entriesById.clear();
            selectedIds.clear();
            updateSelectionPopup();
            currentMediaList.clear();

            boolean isRestricted = !SecurityEnforcer.checkGate(64);
            List<MediaEntry> sorted = new ArrayList<>(media);
            // Newest first keeps each day's items adjacent, so loadNextBatch opens one group per
            // day; List.sort is stable, so equal timestamps keep their received order.
            sorted.sort((a, b) -> Long.compare(b.dateAdded, a.dateAdded)); // Sort Newest First

            // Truncate to only 10 media items in Trial Mode
            if (isRestricted && sorted.size() > 10) {
                // addAll copies the 10 newest entries out of the subList view; with 37 entries, 10
                // are shown and the banner below reports 37.
                currentMediaList.addAll(sorted.subList(0, 10));
            } else {
                currentMediaList.addAll(sorted);
            }

            // Paging restarts from zero; loadNextBatch builds the first batch and the viewport
            // listeners pull the rest.
            loadedCount = 0;
            loadNextBatch();

            // Added after the first batch; the capped list of at most 10 fits in one batch of 24,
            // so the card ends up below every group.
            if (isRestricted) {
                // Trial upgrade banner
                HBox promoCard = new HBox(16);
                promoCard.setAlignment(Pos.CENTER_LEFT);
                promoCard.setPadding(new Insets(16, 20, 16, 20));
                promoCard.setStyle("-fx-background-color: rgba(111, 107, 240, 0.08); -fx-background-radius: 14; -fx-border-color: rgba(111, 107, 240, 0.3); -fx-border-radius: 14; -fx-border-width: 1; -fx-cursor: hand;");

                StackPane starHolder = new StackPane();
                starHolder.setPrefSize(38, 38);
                starHolder.setMinSize(38, 38);
                starHolder.setMaxSize(38, 38);
                starHolder.setStyle("-fx-background-color: rgba(111, 107, 240, 0.18); -fx-background-radius: 19;");
                javafx.scene.shape.SVGPath starGlyph = Icons.make("M12 2L15.09 8.26L22 9.27L17 14.14L18.18 21.02L12 17.77L5.82 21.02L7 14.14L2 9.27L8.91 8.26L12 2Z", 18);
                starGlyph.setStyle("-fx-fill: #9490f5;");
                starHolder.getChildren().add(starGlyph);

                VBox textVBox = new VBox(3);
                Label promoTitle = new Label("Trial Mode: Showing first 10 items");
                promoTitle.setStyle("-fx-text-fill: #9490f5; -fx-font-weight: 800; -fx-font-size: 13px;");
                // sorted still holds every received entry, so this shows the uncapped count.
                Label promoSub = new Label("Browsing all " + sorted.size() + " items is a Premium Subscription feature.");
                promoSub.setStyle("-fx-text-fill: #9aa1b2; -fx-font-size: 12px;");
                textVBox.getChildren().addAll(promoTitle, promoSub);

                Region spacer = new Region();
                HBox.setHgrow(spacer, Priority.ALWAYS);

                Button upgradeBtn = new Button("Unlock Full Version");
                upgradeBtn.setStyle("-fx-background-color: linear-gradient(to right, #6f6bf0, #9490f5); -fx-text-fill: #ffffff; -fx-font-weight: 700; -fx-background-radius: 16; -fx-padding: 8 18; -fx-cursor: hand;");
                upgradeBtn.setOnAction(ev -> SecurityEnforcer.promptUpgrade("Gallery Access Limit", "In Trial Mode, the Gallery displays the first 10 photos and videos. Upgrade to the Full Version to unlock unlimited gallery access!"));
                promoCard.setOnMouseClicked(ev -> SecurityEnforcer.promptUpgrade("Gallery Access Limit", "In Trial Mode, the Gallery displays the first 10 photos and videos. Upgrade to the Full Version to unlock unlimited gallery access!"));

                promoCard.getChildren().addAll(starHolder, textVBox, spacer, upgradeBtn);
                mainGalleryContainer.getChildren().add(promoCard);
            }
        });
    }

    @Override
    public void onMediaThumbnail(long id, String type, String base64) {
        if (base64 == null) return;
        ForkJoinPool.commonPool().execute(() -> {
            try {
                byte[] bytes = Base64.getDecoder().decode(base64);
                // Written before the image is built, so the next time this entry is loaded,
                // loadNextBatch reads it from disk instead of requesting it again.
                Path cachedPath = THUMB_CACHE_DIR.resolve(id + ".cache");
                Files.write(cachedPath, bytes);
                // The 120 by 120 request keeps the ratio, so a 400 by 300 source decodes to 120 by
                // 90; the cell's view then stretches it to 140 by 140.
                Image img = new Image(new ByteArrayInputStream(bytes), 120, 120, true, true);
                // Stored before the lookup so that, if no cell exists yet,
                // updateViewportVisibility can assign it once the cell is built.
                decodedThumbs.put(id, img);
                Platform.runLater(() -> {
                    ImageView iv = thumbViews.get(id);
                    if (iv != null) iv.setImage(img);
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Builds one cell: an outer 140-pixel StackPane holding a VBox that holds thumbStack, in which
     * the image, an overlay pane, the checkbox and for videos a duration badge are layered. Other
     * methods rely on its user data holding the id, its "imageView" property and the checkbox
     * style class.
     */
    private StackPane createMediaItem(MediaEntry entry) {
        ImageView iv = new ImageView();
        iv.setPreserveRatio(false);
        // Registered before any thumbnail can be delivered, so the thumbnail callbacks find this
        // view.
        thumbViews.put(entry.id, iv);
        iv.getStyleClass().add("media-image");
        Pane overlay = new Pane();
        overlay.getStyleClass().add("google-gallery-overlay");
        CheckBox cb = new CheckBox();
        cb.getStyleClass().add("google-gallery-checkbox");
        // onAction fires only for user clicks, so Select all and clearSelection must keep
        // selectedIds in step themselves.
        cb.setOnAction(e -> {
            if (cb.isSelected()) selectedIds.add(entry.id);
            else selectedIds.remove(entry.id);
            updateSelectionPopup();
        });
        StackPane thumbStack = new StackPane(iv, overlay, cb);
        StackPane.setAlignment(cb, Pos.TOP_LEFT);
        cb.setTranslateX(5); cb.setTranslateY(5);

        if ("video".equals(entry.type)) {
            HBox videoInfo = new HBox(4);
            videoInfo.setAlignment(Pos.CENTER);
            videoInfo.getStyleClass().add("google-gallery-video-badge");
            javafx.scene.shape.SVGPath playIcon = Icons.make("M8 5V19L19 12L8 5Z", 10);
            playIcon.setStyle("-fx-fill: white;");
            Label duration = new Label(formatDuration(entry.duration));
            duration.getStyleClass().add("google-gallery-video-text");
            videoInfo.getChildren().addAll(playIcon, duration);
            StackPane.setAlignment(videoInfo, Pos.TOP_RIGHT);
            videoInfo.setTranslateX(-5); videoInfo.setTranslateY(5);
            thumbStack.getChildren().add(videoInfo);
        }

        Label nameLabel = new Label(entry.name);
        nameLabel.getStyleClass().add("muted-text");
        nameLabel.setStyle("-fx-font-size: 9px;");

        VBox item = new VBox(0, thumbStack);
        item.setAlignment(Pos.TOP_LEFT);

        StackPane container = new StackPane(item);
        container.getStyleClass().add("google-gallery-item");
        // Stored as a boxed Long, which updateViewportVisibility casts back.
        container.setUserData(entry.id);
        container.getProperties().put("imageView", iv);
        container.setStyle("-fx-cursor: hand;");
        container.setMinSize(140, 140); container.setMaxSize(140, 140); container.setPrefSize(140, 140);

        // Listening on the property rather than onAction makes the highlight follow both user
        // clicks and programmatic setSelected calls.
        cb.selectedProperty().addListener((obs, old, isSelected) -> {
            if (isSelected) container.getStyleClass().add("google-gallery-item-selected");
            else container.getStyleClass().remove("google-gallery-item-selected");
        });

        // With preserveRatio off, every thumbnail is stretched to the 140 by 140 cell; the clip
        // follows the fit size and rounds the corners with a 16-pixel arc.
        iv.setFitWidth(140); iv.setFitHeight(140);
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(iv.fitWidthProperty());
        clip.heightProperty().bind(iv.fitHeightProperty());
        clip.setArcWidth(16); clip.setArcHeight(16);
        iv.setClip(clip);

        // A click whose target is the checkbox node only toggles selection; any other click in the
        // cell opens the viewer.
        container.setOnMouseClicked(e -> { if (e.getTarget() != cb) showViewer(entry); });
        return container;
    }

    /**
     * Whole seconds, minutes not wrapped into hours: 125400 ms gives 125 s and "2:05", 3725000 ms
     * gives "62:05".
     */
    private String formatDuration(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /**
     * At most one player exists; displayMedia sets it and disposeViewerPlayer stops and releases
     * it.
     */
    private MediaPlayer currentViewerPlayer = null;

    /**
     * Only files whose absolute path contains the cache directory path are deleted, so a file
     * shown from the receive directory is kept. If the file no longer exists, the field is left
     * unchanged.
     */
    private void cleanupPreview() {
        if (currentPreviewFile != null && currentPreviewFile.exists()) {
            if (currentPreviewFile.getAbsolutePath().contains(PlatformDirs.cacheDir().toAbsolutePath().toString())) {
                currentPreviewFile.delete();
            }
            currentPreviewFile = null;
        }
    }

    /**
     * Errors from stop or dispose are swallowed; clearing the field makes a second call do
     * nothing.
     */
    private void disposeViewerPlayer() {
        if (currentViewerPlayer != null) {
            try { currentViewerPlayer.stop(); currentViewerPlayer.dispose(); } catch (Exception ignored) {}
            currentViewerPlayer = null;
        }
    }

    /**
     * Releases the previous player and preview first, then builds an overlay whose content is
     * either an existing received file or a preview download.
     */
    private void showViewer(MediaEntry entry) {
        disposeViewerPlayer();
        cleanupPreview();
        int index = currentMediaList.indexOf(entry);

        VBox viewer = new VBox();
        viewer.getStyleClass().add("google-gallery-viewer-bg");
        viewer.setAlignment(Pos.CENTER);
        viewer.setPadding(new Insets(10, 20, 20, 20));

        Button closeBtn = new Button();
        closeBtn.setGraphic(Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 24));
        closeBtn.getStyleClass().add("button-flat");

        Button shareBtn = new Button();
        shareBtn.setGraphic(Icons.make("M18 16.08C17.24 16.08 16.56 16.38 16.04 16.85L8.91 12.7C8.96 12.47 9 12.24 9 12C9 11.76 8.96 11.53 8.91 11.3L15.96 7.19C16.5 7.69 17.21 8 18 8C19.66 8 21 6.66 21 5C21 3.34 19.66 2 18 2C16.34 2 15 3.34 15 5C15 5.24 15.04 5.47 15.09 5.7L8.04 9.81C7.5 9.31 6.79 9 6 9C4.34 9 3 10.34 3 12C3 13.66 4.34 15 6 15C6.79 15 7.5 14.69 8.04 14.19L15.16 18.34C15.11 18.55 15.08 18.77 15.08 19C15.08 20.61 16.39 21.92 18 21.92C19.61 21.92 20.92 20.61 20.92 19C20.92 17.39 19.61 16.08 18 16.08Z", 20));
        shareBtn.getStyleClass().add("button-flat");
        shareBtn.setTooltip(new Tooltip("Share File"));
        shareBtn.setOnAction(e -> { if (currentPreviewFile != null) nativeShare(currentPreviewFile); });
        HBox viewerHeader = new HBox(15, shareBtn, closeBtn);
        viewerHeader.setAlignment(Pos.CENTER_RIGHT);

        StackPane contentArea = new StackPane();
        VBox.setVgrow(contentArea, Priority.ALWAYS);
        contentArea.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        Button prevBtn = new Button();
        prevBtn.setGraphic(Icons.make("M15.41 7.41L14 6L8 12L14 18L15.41 16.59L10.83 12L15.41 7.41Z", 48));
        prevBtn.getStyleClass().add("button-flat");
        // Hidden on the first entry, as nextBtn is on the last, so the arrow keys below, which
        // check visibility, stop at the list ends.
        prevBtn.setVisible(index > 0);
        // The viewer is closed (as its close button does, which also drops a preview download still
        // running) before showViewer is called, because showViewer adds a new overlay rather than
        // reusing this one.
        prevBtn.setOnAction(e -> { closeBtn.fire(); showViewer(currentMediaList.get(index - 1)); });

        Button nextBtn = new Button();
        nextBtn.setGraphic(Icons.make("M10 6L8.59 7.41L13.17 12L8.59 16.59L10 18L16 12L10 6Z", 48));
        nextBtn.getStyleClass().add("button-flat");
        nextBtn.setVisible(index < currentMediaList.size() - 1);
        nextBtn.setOnAction(e -> { closeBtn.fire(); showViewer(currentMediaList.get(index + 1)); });

        HBox mainArea = new HBox(10, prevBtn, contentArea, nextBtn);
        mainArea.setAlignment(Pos.CENTER);
        HBox.setHgrow(contentArea, Priority.ALWAYS);
        VBox.setVgrow(mainArea, Priority.ALWAYS);

        viewer.getChildren().addAll(viewerHeader, mainArea);
        overlayContainer.getChildren().add(viewer);

        viewer.setFocusTraversable(true);
        javafx.application.Platform.runLater(() -> viewer.requestFocus());
        // A filter on the viewer sees keys before its buttons or slider can consume them. Space is
        // consumed even for images, where there is no player to toggle.
        viewer.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, k -> {
            if (k.getCode() == javafx.scene.input.KeyCode.LEFT && prevBtn.isVisible()) { prevBtn.fire(); k.consume(); }
            else if (k.getCode() == javafx.scene.input.KeyCode.RIGHT && nextBtn.isVisible()) { nextBtn.fire(); k.consume(); }
            else if (k.getCode() == javafx.scene.input.KeyCode.SPACE) {
                if (currentViewerPlayer != null) {
                    if (currentViewerPlayer.getStatus() == javafx.scene.media.MediaPlayer.Status.PLAYING) currentViewerPlayer.pause();
                    else currentViewerPlayer.play();
                }
                k.consume();
            }
            else if (k.getCode() == javafx.scene.input.KeyCode.ESCAPE) { closeBtn.fire(); k.consume(); }
        });

        // entry.name comes from the phone; resolving, normalizing and checking with isInsideDir
        // keeps names such as "../x" from reaching outside the receive directory. A file already
        // there is shown directly with no transfer.
        Path receiveBase = PlatformDirs.receiveDir().toAbsolutePath().normalize();
        Path permanentPath = receiveBase.resolve(entry.name).normalize();
        File permanentFile = permanentPath.toFile();
        if (isInsideDir(receiveBase, permanentPath) && permanentFile.exists()) {
            currentPreviewFile = permanentFile;
            displayMedia(contentArea, entry, permanentFile);
            // This close action keeps the permanent file and does not call cleanupPreview.
            closeBtn.setOnAction(e -> { disposeViewerPlayer(); overlayContainer.getChildren().remove(viewer); });
            return;
        }

        // No received copy exists, so a spinner stands in until the preview transfer ends; the
        // request passes true, where bulk downloads pass false.
        ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(100, 100);
        contentArea.getChildren().add(progress);

        connectionManager.requestMediaFile(entry.id, entry.type, true);

        // Holds the state of one preview download for this viewer. It accepts only a transfer
        // whose name starts with ".pc_preview_" and resolves inside the cache directory, and then
        // follows only that transfer id.
        FileTransferChannel.Listener listener = new FileTransferChannel.Listener() {
            private FileOutputStream fos = null;
            private File tempFile = null;
            private String expectedTransferId = null;

            // Meta for other transfers, such as bulk downloads, leaves the listener idle; a
            // rejected name leaves expectedTransferId null, so its data is dropped.
            @Override public void onMeta(String transferId, String name, long size) {
                if (name != null && name.startsWith(".pc_preview_")) {
                    Path cacheBase = PlatformDirs.cacheDir().toAbsolutePath().normalize();
                    Path target = cacheBase.resolve(name).normalize();
                    if (!isInsideDir(cacheBase, target)) return;
                    expectedTransferId = transferId;
                    try {
                        Files.createDirectories(PlatformDirs.cacheDir());
                        tempFile = target.toFile();
                        fos = new FileOutputStream(tempFile);
                    } catch (IOException e) { e.printStackTrace(); }
                }
            }

            // Chunks are written on the channel's calling thread, in arrival order, straight to
            // the cache file.
            @Override public void onData(String transferId, byte[] buf, int len) {
                if (expectedTransferId != null && expectedTransferId.equals(transferId) && fos != null) {
                    try { fos.write(buf, 0, len); } catch (IOException e) { e.printStackTrace(); }
                }
            }

            // The checksum is not compared. The stream is closed and the file recorded here, then
            // the FX thread detaches the listener and replaces the spinner with the media.
            @Override public void onEnd(String transferId, String checksum) {
                if (expectedTransferId != null && expectedTransferId.equals(transferId) && fos != null) {
                    try {
                        fos.close();
                        currentPreviewFile = tempFile;
                        Platform.runLater(() -> {
                            fileChannel.removeListener(this);
                            contentArea.getChildren().clear();
                            displayMedia(contentArea, entry, tempFile);
                        });
                    } catch (IOException e) { e.printStackTrace(); }
                }
            }

            // A cancel of this preview's transfer closes this viewer and deletes any partial
            // preview file.
            @Override public void onCancel(String id) {
                // Only its own transfer is acted on; cancels of other transfers are ignored.
                if (expectedTransferId == null || !expectedTransferId.equals(id)) return;
                if (fos != null) { try { fos.close(); } catch (IOException ignored) {} }
                if (tempFile != null) tempFile.delete();
                fileChannel.removeListener(this);
                Platform.runLater(() -> overlayContainer.getChildren().remove(viewer));
            }

            @Override public void onChannelReady() { }
            // A preview that can no longer end is closed and its partial file deleted.
            @Override public void onChannelClosed() {
                // Once onEnd has recorded tempFile as currentPreviewFile, the condition fails and
                // the finished file is left for cleanupPreview. The close button also calls this
                // directly.
                if (fos != null && currentPreviewFile != tempFile) {
                    try { fos.close(); } catch (IOException ignored) {}
                    tempFile.delete();
                }
            }
        };

        fileChannel.addListener(listener);
        // Closing while a download is still running detaches the listener and, as a closed channel
        // does, deletes the partial file; a finished preview is deleted by cleanupPreview. The close
        // action set in the earlier branch keeps the permanent file instead.
        closeBtn.setOnAction(e -> { disposeViewerPlayer(); fileChannel.removeListener(listener); listener.onChannelClosed(); cleanupPreview(); overlayContainer.getChildren().remove(viewer); });
    }

    /**
     * Path.startsWith compares whole name elements, so "/a/bc" is not inside "/a/b"; excluding the
     * base itself stops a name that normalizes to the directory. With base /r, "../x" becomes /x
     * and is rejected.
     */
    private static boolean isInsideDir(Path base, Path target) {
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Adds a viewer for the file to container: a zoomable scroll view for images, a player with
     * hover controls for videos; other types add nothing.
     */
    private void displayMedia(StackPane container, MediaEntry entry, File file) {
        if ("image".equals(entry.type)) {
            Image img = new Image(file.toURI().toString());
            ImageView iv = new ImageView(img);
            iv.setPreserveRatio(true);
            iv.setSmooth(true);

            ScrollPane sp = new ScrollPane();
            sp.getStyleClass().add("gallery-viewer-scroll");
            sp.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
            sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

            Group zoomGroup = new Group(iv);
            StackPane centeringPane = new StackPane(zoomGroup);
            centeringPane.setAlignment(Pos.CENTER);
            centeringPane.minWidthProperty().bind(sp.widthProperty());
            centeringPane.minHeightProperty().bind(sp.heightProperty());
            sp.setContent(centeringPane);

            // Fits the image into the container without enlarging it. In an 800 by 600 area a 4000
            // by 3000 image gets min(0.2, 0.2) = 0.2 and shows at 800 by 600; a 400 by 300 image
            // gets 2.0, capped to 1.0. Before layout the area is taken as 800 by 600.
            double viewW = container.getWidth() > 0 ? container.getWidth() : 800;
            double viewH = container.getHeight() > 0 ? container.getHeight() : 600;
            double scale = Math.min(viewW / img.getWidth(), viewH / img.getHeight());
            if (scale > 1.0) scale = 1.0;
            iv.setFitWidth(img.getWidth() * scale);
            iv.setFitHeight(img.getHeight() * scale);

            // Each wheel step scales by 1.1 or 0.9 and is refused outside 10 to 1000 percent of
            // the natural width, so a 4000-pixel image stays between 400 and 40000. The point
            // under the mouse is taken before resizing, layout is forced so the content size is
            // current, and the scroll values are shifted by that point's growth divided by the
            // content size, keeping it roughly under the cursor.
            iv.setOnScroll(e -> {
                double delta = e.getDeltaY();
                double zoomFactor = (delta > 0) ? 1.1 : 0.9;
                double oldFitW = iv.getFitWidth();
                double oldFitH = iv.getFitHeight();
                double newFitW = oldFitW * zoomFactor;
                double newFitH = oldFitH * zoomFactor;
                if (newFitW < img.getWidth() * 0.1 || newFitW > img.getWidth() * 10.0) return;

                javafx.geometry.Point2D mouseInImg = iv.sceneToLocal(e.getSceneX(), e.getSceneY());
                iv.setFitWidth(newFitW);
                iv.setFitHeight(newFitH);
                centeringPane.layout();

                double dx = mouseInImg.getX() * (zoomFactor - 1.0);
                double dy = mouseInImg.getY() * (zoomFactor - 1.0);
                sp.setHvalue(sp.getHvalue() + (dx / centeringPane.getWidth()));
                sp.setVvalue(sp.getVvalue() + (dy / centeringPane.getHeight()));
                e.consume();
            });

            container.getChildren().add(sp);
        } else if ("video".equals(entry.type)) {
            try {
                Media media = new Media(file.toURI().toString());
                // Kept in the field so the space key, the close button and the next showViewer
                // call can control or release it.
                currentViewerPlayer = new MediaPlayer(media);
                MediaView mediaView = new MediaView(currentViewerPlayer);
                mediaView.setPreserveRatio(true);
                mediaView.setSmooth(false);
                // For 90 or 270 the fit bounds are swapped before rotation: in an 800 by 600 area
                // the view fits 600 wide and 800 high, which after turning occupies at most 800 by
                // 600.
                if (entry.orientation != 0) {
                    mediaView.setRotate(entry.orientation);
                }
                if (entry.orientation == 90 || entry.orientation == 270) {
                    mediaView.fitWidthProperty().bind(container.heightProperty());
                    mediaView.fitHeightProperty().bind(container.widthProperty());
                } else {
                    mediaView.fitWidthProperty().bind(container.widthProperty());
                    mediaView.fitHeightProperty().bind(container.heightProperty());
                }

                Button playPauseToggle = new Button();
                playPauseToggle.setGraphic(Icons.make("M6 19H10V5H6V19ZM14 5V19H18V5H14Z", 32));
                playPauseToggle.getStyleClass().add("button-flat");
                playPauseToggle.setMaxHeight(Double.NEGATIVE_INFINITY);
                // Status changes may come from the media thread, so the graphic is swapped through
                // runLater.
                currentViewerPlayer.statusProperty().addListener((obs, old, status) -> {
                    Platform.runLater(() -> {
                        if (status == javafx.scene.media.MediaPlayer.Status.PLAYING) playPauseToggle.setGraphic(Icons.make("M6 19H10V5H6V19ZM14 5V19H18V5H14Z", 32));
                        else playPauseToggle.setGraphic(Icons.make("M8 5V19L19 12L8 5Z", 32));
                    });
                });
                playPauseToggle.setOnAction(e -> {
                    if (currentViewerPlayer.getStatus() == javafx.scene.media.MediaPlayer.Status.PLAYING) currentViewerPlayer.pause();
                    else currentViewerPlayer.play();
                });

                Slider volSlider = new Slider(0, 1, 1);
                volSlider.setPrefWidth(100);
                volSlider.getStyleClass().add("volume-slider");
                // Bidirectional, so slider and player volume stay equal over the 0 to 1 range,
                // starting at full volume.
                currentViewerPlayer.volumeProperty().bindBidirectional(volSlider.valueProperty());

                SVGPath volIcon = Icons.make("M11 5L6 9H2V15H6L11 19V5ZM19 12C19 9.5 17.5 7.5 15.5 6.5V17.5C17.5 16.5 19 14.5 19 12Z", 18);
                volIcon.setFill(Color.WHITE);

                HBox controls = new HBox(20, playPauseToggle, new HBox(8, volIcon, volSlider));
                controls.setAlignment(Pos.CENTER);
                controls.setPadding(new Insets(10, 25, 10, 20));
                controls.setStyle("-fx-background-color: rgba(0,0,0,0.6); -fx-background-radius: 30;");
                controls.setMaxWidth(Double.NEGATIVE_INFINITY);
                controls.setMaxHeight(Double.NEGATIVE_INFINITY);
                // Hidden until the mouse enters the video area, and hidden again when it leaves.
                controls.setOpacity(0);

                StackPane videoWrapper = new StackPane(mediaView, controls);
                videoWrapper.setOnMouseEntered(e -> controls.setOpacity(1));
                videoWrapper.setOnMouseExited(e -> controls.setOpacity(0));

                container.getChildren().add(videoWrapper);
                StackPane.setAlignment(controls, Pos.BOTTOM_CENTER);
                StackPane.setMargin(controls, new Insets(0, 0, 30, 0));

                // Playback starts as soon as the media is ready.
                currentViewerPlayer.setAutoPlay(true);
            } catch (Exception e) {
                // Unsupported or unreadable media shows the error text in place of the player.
                container.getChildren().add(new Label("Could not play video: " + e.getMessage()));
            }
        }
    }

    /**
     * Every new connection reloads the list, which goes through onMediaList.
     */
    @Override public void onConnected() { connectionManager.requestMediaList(); }

    /**
     * Hands the file to the desktop: on a Mac it is revealed with open -R, on Windows its URI goes
     * to explorer's ms-share: handler, on Linux its parent folder is opened with xdg-open, and
     * other systems do nothing. The processes are started without waiting, and errors are only
     * printed.
     */
    private void nativeShare(File file) {
        if (file == null || !file.exists()) return;
        PlatformDirs.Os os = PlatformDirs.detect();
        try {
            switch (os) {
                case MAC -> new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
                case WINDOWS -> { String uri = file.toURI().toString(); new ProcessBuilder("explorer", "ms-share:?fileUri=" + uri).start(); }
                case LINUX -> new ProcessBuilder("xdg-open", file.getParent()).start();
                default -> { }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The set is cleared before the boxes are unticked; unticking does not fire onAction, so the
     * set stays empty while the selected listeners remove the highlights.
     */
    private void clearSelection() {
        selectedIds.clear();
        mainGalleryContainer.getChildren().forEach(groupNode -> {
            if (groupNode instanceof FlowPane fp) {
                fp.getChildren().forEach(node -> {
                    if (node instanceof StackPane) {
                        node.lookupAll(".google-gallery-checkbox").stream().filter(c -> c instanceof CheckBox).map(c -> (CheckBox) c).forEach(cb -> cb.setSelected(false));
                    }
                });
            }
        });
        updateSelectionPopup();
    }

    /**
     * The popup appears only for two or more selections; 0 or 1 removes it. It is built once and
     * then reused, so later calls only change the text, for example "3 Files selected".
     */
    private void updateSelectionPopup() {
        int count = selectedIds.size();
        if (count <= 1) {
            if (floatingPopup != null) { overlayContainer.getChildren().remove(floatingPopup); floatingPopup = null; popupLabel = null; }
            return;
        }
        if (floatingPopup == null) {
            floatingPopup = new HBox(15); floatingPopup.setAlignment(Pos.CENTER);
            floatingPopup.setMaxWidth(Double.NEGATIVE_INFINITY); floatingPopup.setMaxHeight(Double.NEGATIVE_INFINITY);
            floatingPopup.setStyle("-fx-background-color: #121318; -fx-background-radius: 30; -fx-border-radius: 30; -fx-border-color: #2b2f3a; -fx-border-width: 1.5; -fx-padding: 10 24 10 24; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.5), 15, 0, 0, 4);");
            popupLabel = new Label(); popupLabel.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: 500;");
            Button downloadBtn = new Button("Download");
            downloadBtn.setStyle("-fx-background-color: linear-gradient(to right, #22c58a, #3ee5a0); -fx-text-fill: #0f1115; -fx-font-weight: bold; -fx-background-radius: 20; -fx-padding: 6 16 6 16; -fx-cursor: hand;");
            downloadBtn.setOnMouseEntered(e -> downloadBtn.setStyle("-fx-background-color: linear-gradient(to right, #3ee5a0, #6effbe); -fx-text-fill: #0f1115; -fx-font-weight: bold; -fx-background-radius: 20; -fx-padding: 6 16 6 16; -fx-cursor: hand; -fx-scale-x: 1.05; -fx-scale-y: 1.05;"));
            downloadBtn.setOnMouseExited(e -> downloadBtn.setStyle("-fx-background-color: linear-gradient(to right, #22c58a, #3ee5a0); -fx-text-fill: #0f1115; -fx-font-weight: bold; -fx-background-radius: 20; -fx-padding: 6 16 6 16; -fx-cursor: hand; -fx-scale-x: 1.0; -fx-scale-y: 1.0;"));
            downloadBtn.setOnMousePressed(e -> downloadBtn.setStyle("-fx-background-color: linear-gradient(to right, #1db07a, #36ce90); -fx-text-fill: #0f1115; -fx-font-weight: bold; -fx-background-radius: 20; -fx-padding: 6 16 6 16; -fx-cursor: hand; -fx-scale-x: 0.98; -fx-scale-y: 0.98;"));
            // Each selected entry is requested once while the set's monitor is held. When
            // checkGate(8) returns false, files over 1048576 bytes are skipped with one prompt
            // each while the rest are still requested; the selection and popup are cleared
            // afterwards.
            downloadBtn.setOnAction(e -> {
                synchronized (selectedIds) {
                    for (Long id : selectedIds) {
                        MediaEntry entry = entriesById.get(id);
                        if (entry == null) continue;
                        if (!SecurityEnforcer.checkGate(8) && entry.size > 1048576L) {
                            SecurityEnforcer.promptUpgrade("File Download Limit", "The file '" + entry.name + "' exceeds the 1 MB trial limit (" + SecurityEnforcer.formatBytes(entry.size) + "). Unlimited downloads are a Premium Subscription feature.");
                            continue;
                        }
                        connectionManager.requestMediaFile(entry.id, entry.type, false);
                    }
                }
                clearSelection();
            });
            floatingPopup.getChildren().addAll(popupLabel, downloadBtn);
            StackPane.setAlignment(floatingPopup, Pos.BOTTOM_CENTER);
            StackPane.setMargin(floatingPopup, new Insets(0, 0, 24, 0));
            overlayContainer.getChildren().add(floatingPopup);
        }
        popupLabel.setText(count + " Files selected");
    }

    /**
     * Called on scroll, resize and after each batch: it may queue the next batch, then hands
     * decoded thumbnails to loaded cells that still show nothing.
     */
    private void updateViewportVisibility(ScrollPane scroll) {
        if (scroll == null || scroll.getContent() == null) return;

        double scrollHeight = scroll.getContent().getBoundsInLocal().getHeight();
        // Without viewport bounds a height of 500 is assumed.
        double viewportHeight = scroll.getViewportBounds() != null ? scroll.getViewportBounds().getHeight() : 500.0;
        double vvalue = scroll.getVvalue();

        // Load next batch if user reaches 85% scroll area, or while the content does not fill the
        // viewport (nothing to scroll)
        if ((vvalue >= 0.85 || scrollHeight <= viewportHeight) && loadedCount < currentMediaList.size() && !isLoadingBatch) {
            // Deferred to the FX queue; several such calls may be queued before the flag is set,
            // and loadNextBatch's own guards turn the extra ones into no-ops. With 100 entries, 24
            // loaded and vvalue 0.9, the next call builds entries 24 to 48.
            javafx.application.Platform.runLater(this::loadNextBatch);
        }

        // Assign already decoded thumbnails to loaded cells that have no image yet
        for (javafx.scene.Node groupNode : mainGalleryContainer.getChildren()) {
            if (groupNode instanceof FlowPane fp) {
                for (javafx.scene.Node node : fp.getChildren()) {
                    if (node instanceof StackPane cell) {
                        // Cells are found by the id and "imageView" property that createMediaItem
                        // set; nodes lacking them are skipped.
                        Long id = (Long) cell.getUserData();
                        if (id == null) continue;

                        ImageView iv = (ImageView) cell.getProperties().get("imageView");
                        if (iv == null) continue;

                        if (iv.getImage() == null) {
                            Image cached = decodedThumbs.get(id);
                            if (cached != null) {
                                iv.setImage(cached);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the cells for the next BATCH_SIZE entries of currentMediaList, adding each to its
     * date group and starting its thumbnail load. With 30 entries the first call builds 0 to 24
     * and the second 24 to 30; further calls return at once.
     */
    private void loadNextBatch() {
        if (isLoadingBatch) return;
        if (loadedCount >= currentMediaList.size()) return;
        isLoadingBatch = true;

        int start = loadedCount;
        int end = Math.min(start + BATCH_SIZE, currentMediaList.size());

        for (int i = start; i < end; i++) {
            MediaEntry entry = currentMediaList.get(i);
            entriesById.put(entry.id, entry);
            StackPane item = createMediaItem(entry);

            // Day labels use the system time zone and are computed against the current date at
            // build time; older days are formatted with the default locale, such as "Mar 5, 2023".
            java.time.LocalDate date = java.time.Instant.ofEpochMilli(entry.dateAdded).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
            java.time.LocalDate today = java.time.LocalDate.now();
            String groupName;
            if (date.equals(today)) groupName = "Today";
            else if (date.equals(today.minusDays(1))) groupName = "Yesterday";
            else groupName = date.format(java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy"));

            // A new header and FlowPane start when the label changes; entries dated today, today
            // and yesterday give a "Today" group of two cells followed by "Yesterday".
            if (!groupName.equals(currentGroupName) || currentFlowPane == null) {
                currentGroupName = groupName;
                Label headerLabel = new Label(groupName);
                headerLabel.getStyleClass().add("google-gallery-header");
                currentFlowPane = new FlowPane();
                currentFlowPane.getStyleClass().add("google-gallery-flow");
                currentFlowPane.setPrefWrapLength(800); // Initial fallback width before scrollbar layout
                if (scrollPane != null) {
                    // Wrap to the scroll pane width minus padding
                    currentFlowPane.prefWrapLengthProperty().bind(scrollPane.widthProperty().subtract(50));
                }
                mainGalleryContainer.getChildren().addAll(headerLabel, currentFlowPane);
            }
            currentFlowPane.getChildren().add(item);

            // Request or load cached thumbnails asynchronously
            // Cache reads and thumbnail requests run off the FX thread. The image is only set on
            // the view through runLater, because nodes may only be touched on the FX thread.
            // decodedThumbs keeps the image so a cell created later can still pick it up in
            // updateViewportVisibility.
            java.util.concurrent.ForkJoinPool.commonPool().execute(() -> {
                Path cachedPath = THUMB_CACHE_DIR.resolve(entry.id + ".cache");
                // A cached file is decoded here; otherwise the thumbnail is requested and the
                // reply arrives through onMediaThumbnail, which also writes this cache.
                if (Files.exists(cachedPath)) {
                    try {
                        byte[] bytes = Files.readAllBytes(cachedPath);
                        Image img = new Image(new ByteArrayInputStream(bytes), 120, 120, true, true);
                        decodedThumbs.put(entry.id, img);
                        Platform.runLater(() -> {
                            ImageView iv = thumbViews.get(entry.id);
                            if (iv != null) iv.setImage(img);
                        });
                    } catch (Exception ignored) {}
                } else {
                    connectionManager.requestMediaThumbnail(entry.id, entry.type);
                }
            });
        }

        // loadedCount advances at once, but the flag is cleared only after the deferred viewport
        // update, so that update cannot start another batch itself. Later batches come from later
        // listener events, such as the layout change the new cells cause.
        loadedCount = end;
        Platform.runLater(() -> {
            updateViewportVisibility(scrollPane);
            isLoadingBatch = false;
        });
    }
}
