/*
 * Shows the list of tracks the connected phone reports, filters it by free text, and plays a
 * chosen track either locally through a JavaFX MediaPlayer or on the phone. Lists arrive through
 * onMusicList into allMusic, which filteredMusic narrows with a predicate the search field
 * replaces on every edit, and the ListView draws each entry with a MusicCell. Local play goes
 * through playSongOnComputer: a file already in the receive directory is played at once; otherwise
 * a download is requested and a one-shot file-channel listener starts playback when that transfer
 * ends. currentPlayer, currentEntry and seekBeingDragged are shared by the player bar, the
 * download listener and the media callbacks.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.FileTransferChannel;
import com.ralsator.mac.network.MusicEntry;
import com.ralsator.mac.network.PlatformDirs;
import com.ralsator.mac.ui.AppIcons;
import com.ralsator.mac.ui.Icons;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

public class MusicLibraryPanel extends VBox implements ConnectionManager.Listener {
    private final ConnectionManager connectionManager;
    private final FileTransferChannel fileChannel;

    /**
     * Source list for the library view; onMusicList replaces its whole content, and filteredMusic
     * and the ListView are live views over it, so entries are changed here and never in the views.
     */
    private final ObservableList<MusicEntry> allMusic = FXCollections.observableArrayList();
    private final FilteredList<MusicEntry> filteredMusic = new FilteredList<>(allMusic);
    private final ListView<MusicEntry> musicListView = new ListView<>(filteredMusic);

    /**
     * Player for the track playing locally; null before the first play and between disposing one
     * track and creating the next, which the download listener checks before starting playback.
     */
    private MediaPlayer currentPlayer;
    /**
     * Entry most recently asked for local play, set before any download starts so a pending
     * download can tell whether it is still wanted.
     */
    private MusicEntry currentEntry;

    private final Label nowPlayingTitle = new Label("No track selected");
    private final Label nowPlayingArtist = new Label("Select a song to play on computer");
    private final StackPane playerThumbHolder = new StackPane();
    private final Button playPauseBtn = new Button();
    /**
     * The 0 to 100 range is only a starting value; once a player is ready the maximum becomes the
     * track length in milliseconds, and every value is then read as milliseconds.
     */
    private final Slider seekSlider = new Slider(0, 100, 0);
    private final Label positionLbl = new Label("0:00");
    private final Label durationLbl = new Label("0:00");
    /**
     * Each new player binds its volume to this slider both ways and takes the slider's value, so
     * the chosen volume carries over from track to track.
     */
    private final Slider volumeSlider = new Slider(0.0, 1.0, 0.7);
    /**
     * True while the user drags the seek thumb; the player's time listener skips its updates then
     * so it does not pull the thumb away from the user.
     */
    private boolean seekBeingDragged = false;

    public MusicLibraryPanel(ConnectionManager connectionManager, FileTransferChannel fileChannel, MediaControlPanel mediaControlPanel) {
        this.connectionManager = connectionManager;
        this.fileChannel = fileChannel;
        // Registered before the UI exists, so callbacks may arrive at any time; onMusicList defers
        // its list change to the JavaFX thread.
        connectionManager.addListener(this);

        setSpacing(12);
        setPadding(new Insets(0));
        getStyleClass().add("music-library-panel");
        VBox.setVgrow(this, Priority.ALWAYS);

        // Header with refresh
        Label title = new Label("Music Library");
        title.getStyleClass().add("phone-name");
        Label subtitle = new Label("Tracks synced from your device.");
        subtitle.getStyleClass().add("muted-text");

        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);

        Button refreshBtn = new Button("Refresh");
        refreshBtn.setGraphic(Icons.make("M17.65 6.35C16.2 4.9 14.21 4 12 4C7.58 4 4.01 7.58 4.01 12C4.01 16.42 7.58 20 12 20C15.73 20 18.84 17.45 19.73 14H17.65C16.83 16.33 14.61 18 12 18C8.69 18 6 15.31 6 12C6 8.69 8.69 6 12 6C13.66 6 15.14 6.69 16.22 7.78L13 11H20V4L17.65 6.35Z", 14.0));
        refreshBtn.getStyleClass().add("button-flat-sm");
        refreshBtn.setTooltip(new Tooltip("Refresh Music Library"));
        // Only sends the request; the list changes later, when the reply comes back through
        // onMusicList.
        refreshBtn.setOnAction(e -> connectionManager.requestMusicList());

        HBox headerRow = new HBox(8, new VBox(2, title, subtitle), headerSpacer, refreshBtn);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        // Search bar
        TextField searchField = new TextField();
        searchField.setPromptText("Search music by title, artist, or album...");
        searchField.getStyleClass().add("contacts-search-field");
        HBox.setHgrow(searchField, Priority.ALWAYS);

        SVGPath searchIcon = Icons.make("M15.5 14H14.71L14.43 13.73C15.41 12.59 16 11.11 16 9.5C16 5.91 13.09 3 9.5 3C5.91 3 3 5.91 3 9.5C3 13.09 5.91 16 9.5 16C11.11 16 12.59 15.41 13.73 14.43L14 14.71V15.5L19 20.49L20.49 19L15.5 14ZM9.5 14C7.01 14 5 11.99 5 9.5C5 7.01 7.01 5 9.5 5C11.99 5 14 7.01 14 9.5C14 11.99 11.99 14 9.5 14Z", 18.0);
        searchIcon.getStyleClass().add("contacts-search-icon");

        Button clearSearchBtn = new Button();
        clearSearchBtn.setGraphic(Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 14.0));
        clearSearchBtn.getStyleClass().add("no-ui");
        clearSearchBtn.setTooltip(new Tooltip("Clear search"));
        // Shown only while there is text; managed follows visible, so the hidden button leaves no
        // empty gap in the search row.
        clearSearchBtn.visibleProperty().bind(searchField.textProperty().isNotEmpty());
        clearSearchBtn.managedProperty().bind(clearSearchBtn.visibleProperty());
        clearSearchBtn.setOnAction(e -> searchField.clear());

        HBox searchWrap = new HBox(12, searchIcon, searchField, clearSearchBtn);
        searchWrap.setAlignment(Pos.CENTER_LEFT);
        searchWrap.getStyleClass().add("m3-search-bar");

        // Searching behavior
        searchField.textProperty().addListener((obs, old, val) -> {
            // A new predicate is set on each edit, matching case-insensitively against title,
            // artist or album and skipping null fields; for example, "bea" matches a title "Beat
            // It", and a blank query shows every entry.
            filteredMusic.setPredicate(m -> {
                if (val == null || val.isBlank()) return true;
                String lower = val.toLowerCase(Locale.ROOT);
                return (m.title != null && m.title.toLowerCase(Locale.ROOT).contains(lower))
                    || (m.artist != null && m.artist.toLowerCase(Locale.ROOT).contains(lower))
                    || (m.album != null && m.album.toLowerCase(Locale.ROOT).contains(lower));
            });
        });

        // List Setup
        musicListView.setCellFactory(lv -> new MusicCell());
        musicListView.getStyleClass().add("music-list-view");
        musicListView.setStyle("-fx-background-color: transparent; -fx-background-insets: 0; -fx-padding: 0;");
        musicListView.setPlaceholder(new Label("No music found on phone"));
        VBox.setVgrow(musicListView, Priority.ALWAYS);

        // Double-click to play
        musicListView.setOnMouseClicked(e -> {
            // The first click of a double-click has already selected the row, so the selected item
            // is the one clicked on.
            if (e.getClickCount() == 2) {
                MusicEntry selected = musicListView.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    playSongOnComputer(selected);
                }
            }
        });

        VBox listCard = new VBox(16, headerRow, searchWrap, musicListView);
        listCard.getStyleClass().addAll("card", "m3-file-card");
        listCard.setPadding(new Insets(20));
        VBox.setVgrow(listCard, Priority.ALWAYS);

        // Build local player bar at bottom
        HBox playerBar = buildPlayerBar();

        getChildren().addAll(listCard, playerBar);

        // Initial sync
        if (connectionManager.isConnected()) {
            connectionManager.requestMusicList();
        }
    }

    private HBox buildPlayerBar() {
        // Track info (album art + title)
        playerThumbHolder.setPrefSize(48, 48);
        playerThumbHolder.setMinSize(48, 48);
        playerThumbHolder.setMaxSize(48, 48);
        playerThumbHolder.getStyleClass().add("music-thumb-holder");
        // Shows the fallback art until a track is chosen.
        setPlayerThumb(null);

        nowPlayingTitle.getStyleClass().add("media-track-title");
        nowPlayingTitle.setStyle("-fx-font-size: 14px; -fx-font-weight: 700;");
        nowPlayingTitle.setMinWidth(60);
        nowPlayingTitle.setPrefWidth(210);
        nowPlayingTitle.setMaxWidth(210);
        nowPlayingTitle.setTextOverrun(OverrunStyle.ELLIPSIS);
        nowPlayingTitle.setEllipsisString("...");

        nowPlayingArtist.getStyleClass().addAll("media-track-artist", "subtle-text");
        nowPlayingArtist.setStyle("-fx-font-size: 12px;");
        nowPlayingArtist.setMinWidth(60);
        nowPlayingArtist.setPrefWidth(210);
        nowPlayingArtist.setMaxWidth(210);
        nowPlayingArtist.setTextOverrun(OverrunStyle.ELLIPSIS);
        nowPlayingArtist.setEllipsisString("...");

        VBox trackDetails = new VBox(2, nowPlayingTitle, nowPlayingArtist);
        trackDetails.setAlignment(Pos.CENTER_LEFT);
        trackDetails.setMaxWidth(210);
        HBox trackInfoBox = new HBox(12, playerThumbHolder, trackDetails);
        trackInfoBox.setAlignment(Pos.CENTER_LEFT);
        trackInfoBox.setMinWidth(220);
        trackInfoBox.setPrefWidth(270);
        trackInfoBox.setMaxWidth(280);

        // Play/Pause button
        playPauseBtn.setGraphic(createPlayPauseGraphic(false));
        playPauseBtn.getStyleClass().add("computer-play-pause-btn");
        // Any status other than PLAYING, such as paused, stopped or ready, leads to play; the
        // button's icon is changed by the status listener in startPlayback, not here.
        playPauseBtn.setOnAction(e -> {
            if (currentPlayer == null) return;
            if (currentPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                currentPlayer.pause();
            } else {
                currentPlayer.play();
            }
        });

        // Seek bar
        seekSlider.getStyleClass().add("seek-slider");
        // Stays disabled until a player reports a known duration, and is disabled again while a
        // download is pending or a name is rejected.
        seekSlider.setDisable(true);
        seekSlider.setStyle("-fx-accent: #7c4dff;");
        HBox.setHgrow(seekSlider, Priority.ALWAYS);
        positionLbl.getStyleClass().add("muted-text");
        durationLbl.getStyleClass().add("muted-text");
        positionLbl.setStyle("-fx-font-size: 11px; -fx-alignment: center-right;");
        durationLbl.setStyle("-fx-font-size: 11px; -fx-alignment: center-left;");
        positionLbl.setMinWidth(38);
        positionLbl.setPrefWidth(38);
        positionLbl.setAlignment(Pos.CENTER_RIGHT);
        durationLbl.setMinWidth(38);
        durationLbl.setPrefWidth(38);
        durationLbl.setAlignment(Pos.CENTER_LEFT);

        // valueChanging is true for the whole drag; when it turns false the player seeks to the
        // slider value in milliseconds, so a value of 90000 seeks to 90 seconds and shows "1:30".
        seekSlider.valueChangingProperty().addListener((obs, was, isNow) -> {
            seekBeingDragged = isNow;
            if (!isNow && currentPlayer != null) {
                currentPlayer.seek(Duration.millis(seekSlider.getValue()));
                positionLbl.setText(formatDuration((long)seekSlider.getValue()));
            }
        });
        // Handles a click on the track, which moves the value without a drag, so the player still
        // seeks to the new position.
        seekSlider.setOnMouseReleased(e -> {
            if (!seekSlider.isValueChanging() && currentPlayer != null) {
                currentPlayer.seek(Duration.millis(seekSlider.getValue()));
                positionLbl.setText(formatDuration((long)seekSlider.getValue()));
            }
        });

        HBox seekRow = new HBox(8, positionLbl, seekSlider, durationLbl);
        seekRow.setAlignment(Pos.CENTER);
        seekRow.setMinWidth(180);
        VBox centerControls = new VBox(6, playPauseBtn, seekRow);
        centerControls.setAlignment(Pos.CENTER);
        centerControls.setMinWidth(180);
        HBox.setHgrow(centerControls, Priority.ALWAYS);

        // Volume
        volumeSlider.getStyleClass().add("volume-slider");
        volumeSlider.setStyle("-fx-accent: #7c4dff;");
        volumeSlider.setPrefWidth(90);
        SVGPath volumeIcon = Icons.make("M11 5L6 9H2V15H6L11 19V5ZM19 12C19 9.5 17.5 7.5 15.5 6.5V17.5C17.5 16.5 19 14.5 19 12Z", 16.0);
        volumeIcon.getStyleClass().add("icon-fill");
        HBox volumeBox = new HBox(8, volumeIcon, volumeSlider);
        volumeBox.setAlignment(Pos.CENTER_RIGHT);
        volumeBox.setMinWidth(120);

        HBox bar = new HBox(16, trackInfoBox, centerControls, volumeBox);
        bar.setAlignment(Pos.CENTER);
        bar.setPadding(new Insets(12, 18, 12, 18));
        bar.getStyleClass().addAll("card", "computer-player-bar");

        return bar;
    }

    /**
     * Sets currentEntry first so a download still pending for an earlier entry sees it is no
     * longer current, then stops and disposes any old player, leaving currentPlayer null until
     * startPlayback makes a new one.
     */
    public void playSongOnComputer(MusicEntry entry) {
        currentEntry = entry;

        if (currentPlayer != null) {
            currentPlayer.stop();
            currentPlayer.dispose();
            currentPlayer = null;
        }

        setPlayerThumb(entry.albumArtBase64);
        nowPlayingTitle.setText(entry.title);
        nowPlayingTitle.setTooltip(new Tooltip(entry.title));
        nowPlayingArtist.setText(entry.artist);
        nowPlayingArtist.setTooltip(new Tooltip(entry.artist));

        // The file name is resolved under the absolute, normalized receive directory; the result
        // must stay inside that directory and must not be the directory itself, so a name such as
        // "../x.mp3" normalizes to a path outside it and is rejected with a message.
        Path baseDir = PlatformDirs.receiveDir().toAbsolutePath().normalize();
        Path localPath = baseDir.resolve(entry.fileName).normalize();
        if (!localPath.startsWith(baseDir) || localPath.equals(baseDir)) {
            nowPlayingArtist.setText("Invalid file name: " + entry.title);
            seekSlider.setDisable(true);
            return;
        }
        File file = localPath.toFile();

        // A file already on disk is played straight away without asking the phone again.
        if (file.exists()) {
            startPlayback(file, entry);
        } else {
            nowPlayingArtist.setText("Downloading: " + entry.title + "...");
            seekSlider.setDisable(true);
            // Only the entry id is sent; the file comes back through the file channel, and the
            // listener below waits for it.
            connectionManager.requestMusicFile(entry.id);

            // One-shot listener that waits for the requested file to arrive. It follows the first
            // transfer announced under the file's name and removes itself when that transfer ends
            // or is cancelled, or the channel closes; other transfers leave it registered and
            // waiting.
            fileChannel.addListener(new FileTransferChannel.Listener() {
                // Id of the first transfer whose announced name equals the local file name;
                // volatile because onMeta writes it and the runLater block reads it, possibly on
                // different threads.
                private volatile String transferOfFile;
                // Runs its check on the JavaFX thread, so the player state it reads and the
                // playback it starts stay on the same thread as the rest of the UI.
                @Override public void onEnd(String transferId, String checksum) {
                    Platform.runLater(() -> {
                        if (transferId.equals(transferOfFile)) {
                            fileChannel.removeListener(this);
                            // Playback starts only if the file arrived whole and the user has not
                            // picked another track while this download ran. Identity comparison is
                            // used, so the same entry object must still be the current one. If a
                            // different song is now current, or a second request for this one
                            // already started it, the file stays downloaded and is not played.
                            if (file.exists() && currentEntry == entry && currentPlayer == null) {
                                startPlayback(file, entry);
                            }
                        }
                    });
                }
                @Override public void onMeta(String id, String name, long size) {
                    // Only the first transfer with a matching name is claimed; later transfers of
                    // the same name are ignored by this listener.
                    if (transferOfFile == null && file.getName().equals(name)) transferOfFile = id;
                }
                @Override public void onData(String id, byte[] buf, int len) {}
                // A cancel of the claimed transfer removes the listener without starting playback.
                @Override public void onCancel(String id) { if (id.equals(transferOfFile)) fileChannel.removeListener(this); }
                @Override public void onChannelReady() {}
                // Closing the channel ends the wait whether or not a transfer was claimed.
                @Override public void onChannelClosed() { fileChannel.removeListener(this); }
            });
        }
    }

    /**
     * Builds a Media from the file's URI and wires the player to the bar; an exception from Media,
     * MediaPlayer or wiring is caught and its message shown in the artist label.
     */
    private void startPlayback(File file, MusicEntry entry) {
        try {
            Media media = new Media(file.toURI().toString());
            currentPlayer = new MediaPlayer(media);
            currentPlayer.volumeProperty().bindBidirectional(volumeSlider.valueProperty());

            // The slider maximum and duration label are set only when the length is known; for
            // example, 215000 ms gives a maximum of 215000 and the label "3:35", while an unknown
            // length leaves the slider disabled.
            currentPlayer.setOnReady(() -> {
                Duration total = media.getDuration();
                if (total != null && !total.isUnknown()) {
                    double totalMs = total.toMillis();
                    seekSlider.setMax(totalMs);
                    durationLbl.setText(formatDuration((long)totalMs));
                    seekSlider.setDisable(false);
                }
            });

            // Moves the thumb and position label with playback in milliseconds, except while the
            // user is dragging.
            currentPlayer.currentTimeProperty().addListener((obs, oldTime, newTime) -> {
                if (!seekBeingDragged && newTime != null) {
                    double currentMs = newTime.toMillis();
                    seekSlider.setValue(currentMs);
                    positionLbl.setText(formatDuration((long)currentMs));
                }
            });

            currentPlayer.statusProperty().addListener((obs, old, status) -> {
                // The graphic is swapped inside runLater so the node change runs on the JavaFX
                // thread; PLAYING gets one icon and every other status the other.
                Platform.runLater(() -> playPauseBtn.setGraphic(createPlayPauseGraphic(status == MediaPlayer.Status.PLAYING)));
            });

            // At the end of media the player is stopped, which rewinds it, and the controls are
            // reset, so the next play press starts the track again.
            MediaPlayer player = currentPlayer;
            // The handler stops the player captured above rather than currentPlayer, so it acts on
            // the player it was made for even if another track has started since.
            currentPlayer.setOnEndOfMedia(() -> {
                Platform.runLater(() -> {
                    player.stop();
                    playPauseBtn.setGraphic(createPlayPauseGraphic(false));
                    seekSlider.setValue(0);
                    positionLbl.setText("0:00");
                });
            });

            // Replaces any "Downloading" message left by playSongOnComputer with "artist • album",
            // using "Unknown Artist" or "Unknown Album" for null or blank values.
            nowPlayingTitle.setText(entry.title);
            nowPlayingArtist.setText((entry.artist != null && !entry.artist.isBlank() ? entry.artist : "Unknown Artist")
                + " • " + (entry.album != null && !entry.album.isBlank() ? entry.album : "Unknown Album"));
            currentPlayer.play();
        } catch (Exception e) {
            nowPlayingArtist.setText("Playback error: " + e.getMessage());
        }
    }

    /**
     * Clears the holder and rebuilds it: decoded art when decodeArt returns an image, otherwise a
     * rounded background with a note icon; null, blank or undecodable input all get the fallback.
     */
    private void setPlayerThumb(String base64) {
        playerThumbHolder.getChildren().clear();
        Image image = decodeArt(base64);
        if (image != null) {
            ImageView iv = new ImageView(image);
            iv.setFitWidth(48);
            iv.setFitHeight(48);
            // The image is stretched to fill the full 48 by 48 whatever its aspect ratio, and the
            // clip with 14 arcs rounds its corners.
            iv.setPreserveRatio(false);
            iv.setSmooth(true);
            Rectangle clip = new Rectangle(48, 48);
            clip.setArcWidth(14);
            clip.setArcHeight(14);
            iv.setClip(clip);
            playerThumbHolder.getChildren().add(iv);
        } else {
            Rectangle bg = new Rectangle(48, 48);
            bg.setArcWidth(14);
            bg.setArcHeight(14);
            bg.getStyleClass().add("album-art-fallback-bg");
            ImageView note = AppIcons.make("/icons/music-icon.png", 22);
            playerThumbHolder.getChildren().addAll(bg, note);
        }
    }

    @Override
    public void onMusicList(List<MusicEntry> music) {
        // The whole list is replaced on the JavaFX thread; the current search predicate stays on
        // filteredMusic and applies to the new entries.
        Platform.runLater(() -> allMusic.setAll(music));
    }

    @Override
    public void onConnected() {
        // Every new connection asks for a fresh list, so the view follows the device after
        // reconnects.
        connectionManager.requestMusicList();
    }

    /**
     * Builds a new node on each call, since a node can have only one parent; the non-playing icon
     * is shifted 1.5 px to the right.
     */
    private StackPane createPlayPauseGraphic(boolean playing) {
        String iconPath = playing
            ? "M6 19H10V5H6V19ZM14 5V19H18V5H14Z"
            : "M8 5V19L19 12L8 5Z";
        SVGPath path = Icons.make(iconPath, 18.0);
        path.setStyle("-fx-fill: white;");
        if (!playing) path.setTranslateX(1.5);
        StackPane pane = new StackPane(path);
        pane.setAlignment(Pos.CENTER);
        pane.setPrefSize(28, 28);
        return pane;
    }

    /**
     * Returns null for null or blank text, for text that is not valid Base64 (caught as an
     * exception), and for bytes the Image reports as an error, so callers need only a null check.
     */
    private static Image decodeArt(String base64) {
        if (base64 == null || base64.isBlank()) return null;
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            Image image = new Image(new ByteArrayInputStream(bytes));
            return image.isError() ? null : image;
        } catch (Exception e) { return null; }
    }

    /**
     * Negative values are clamped to zero and seconds are truncated, with no hours field; 215999
     * gives 215 s and "3:35", and 3725000 gives 3725 s and "62:05".
     */
    private static String formatDuration(long ms) {
        long sec = Math.max(0L, ms) / 1000L;
        return String.format("%d:%02d", sec / 60L, sec % 60L);
    }

    /**
     * Builds a whole new row each time the ListView assigns an item, with art, title, details and
     * two action buttons.
     */
    private class MusicCell extends ListCell<MusicEntry> {
        @Override
        protected void updateItem(MusicEntry item, boolean empty) {
            super.updateItem(item, empty);
            // Empty or null cells clear text and graphic; reused cells would otherwise keep
            // showing an earlier row.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                return;
            }

            StackPane thumbHolder = new StackPane();
            thumbHolder.setPrefSize(48, 48);
            thumbHolder.setMinSize(48, 48);
            thumbHolder.setMaxSize(48, 48);
            thumbHolder.getStyleClass().add("music-thumb-holder");
            Image artImg = decodeArt(item.albumArtBase64);
            if (artImg != null) {
                ImageView iv = new ImageView(artImg);
                iv.setFitWidth(48);
                iv.setFitHeight(48);
                iv.setPreserveRatio(false);
                iv.setSmooth(true);
                Rectangle clip = new Rectangle(48, 48);
                clip.setArcWidth(14);
                clip.setArcHeight(14);
                iv.setClip(clip);
                thumbHolder.getChildren().add(iv);
            } else {
                Rectangle bg = new Rectangle(48, 48);
                bg.setArcWidth(14);
                bg.setArcHeight(14);
                bg.getStyleClass().add("album-art-fallback-bg");
                ImageView note = AppIcons.make("/icons/music-icon.png", 22);
                thumbHolder.getChildren().addAll(bg, note);
            }

            Label title = new Label(item.title);
            title.getStyleClass().add("music-track-title-cell");
            title.setTextOverrun(OverrunStyle.ELLIPSIS);
            title.setEllipsisString("...");
            title.setMaxWidth(Double.MAX_VALUE);
            title.setTooltip(new Tooltip(item.title));

            // The duration is passed to formatDuration, so it is read as milliseconds; for
            // example, 215000 ends the line with "3:35".
            String subtitleText = (item.artist != null && !item.artist.isBlank() ? item.artist : "Unknown Artist")
                + " • " + (item.album != null && !item.album.isBlank() ? item.album : "Unknown Album")
                + " • " + formatDuration(item.duration);
            Label info = new Label(subtitleText);
            info.getStyleClass().add("music-track-info-cell");
            info.setTextOverrun(OverrunStyle.ELLIPSIS);
            info.setEllipsisString("...");
            info.setMaxWidth(Double.MAX_VALUE);

            VBox textBox = new VBox(3, title, info);
            textBox.setAlignment(Pos.CENTER_LEFT);
            textBox.setMinWidth(80);
            textBox.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(textBox, Priority.ALWAYS);

            // Buttons
            Button playComputerBtn = new Button("Play on PC");
            SVGPath monitorIcon = Icons.make("M20 3H4C2.89 3 2 3.89 2 5V17C2 18.11 2.89 19 4 19H10V21H8V23H16V21H14V19H20C21.11 19 22 18.11 22 17V5C22 3.89 21.11 3 20 3ZM20 17H4V5H20V17Z", 13.0);
            monitorIcon.getStyleClass().add("icon-fill");
            playComputerBtn.setGraphic(monitorIcon);
            playComputerBtn.getStyleClass().addAll("file-cell-btn", "music-action-btn");
            playComputerBtn.setTooltip(new Tooltip("Play on Computer"));
            // Captures the item this cell held when the row was built, which is the entry shown
            // beside the button.
            playComputerBtn.setOnAction(e -> playSongOnComputer(item));

            Button playPhoneBtn = new Button("Play on Phone");
            SVGPath phoneIcon = Icons.make("M6.62 10.79C8.06 13.62 10.38 15.93 13.21 17.38L15.41 15.18C15.68 14.91 16.08 14.82 16.43 14.94C17.55 15.31 18.75 15.51 20 15.51C20.55 15.51 21 15.96 21 16.51V20C21 20.55 20.55 21 20 21C10.61 21 3 13.39 3 4C3 3.45 3.45 3 4 3H7.5C8.05 3 8.5 3.45 8.5 4C8.5 5.25 8.7 6.450 9.07 7.57C9.18 7.92 9.1 8.31 8.82 8.59L6.62 10.79Z".replace("6.450", "6.45"), 13.0);
            phoneIcon.getStyleClass().add("icon-fill");
            playPhoneBtn.setGraphic(phoneIcon);
            playPhoneBtn.getStyleClass().addAll("m3-play-phone-btn", "music-action-btn");
            playPhoneBtn.setTooltip(new Tooltip("Play on Phone"));
            // Sends only the entry id to the phone; no local player state changes.
            playPhoneBtn.setOnAction(e -> connectionManager.playMusicOnPhone(item.id));

            HBox actions = new HBox(8, playComputerBtn, playPhoneBtn);
            actions.setAlignment(Pos.CENTER_RIGHT);
            // The buttons keep their preferred width, so the text box, with its minimum of 80, is
            // the part that shrinks when the list narrows.
            actions.setMinWidth(Region.USE_PREF_SIZE);

            HBox row = new HBox(14, thumbHolder, textBox, actions);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("music-row-item");
            // Row width follows the list width less 36, so rows resize with the list and long text
            // is cut with an ellipsis instead of widening the cell.
            row.prefWidthProperty().bind(musicListView.widthProperty().subtract(36));
            row.setMaxWidth(Double.MAX_VALUE);

            setText(null);
            setGraphic(row);
        }
    }
}
