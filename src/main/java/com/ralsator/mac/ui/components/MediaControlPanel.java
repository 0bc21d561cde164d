/*
 * Shows the phone's current media session in a JavaFX card and sends the user's transport, seek,
 * volume and session choices back over the connection. Incoming state arrives through a
 * ConnectionManager listener and is applied inside Platform.runLater, so every node change runs on
 * the FX application thread. Outgoing commands are JSON payloads with an "action" and an optional
 * "value", wrapped in a "MEDIA_CONTROL" Message. The drag flags and lastSentVolumePercent sit
 * between the two directions: they keep incoming updates from moving a slider the user is holding,
 * and they keep values pushed by the phone from being sent back.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.MediaSessionInfo;
import com.ralsator.mac.network.Message;
import com.ralsator.mac.ui.AppIcons;
import com.ralsator.mac.ui.Icons;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

import org.json.JSONObject;

public class MediaControlPanel extends VBox {

    /**
     * Side length in pixels of the artwork square; the holder's size, the image fit and the
     * rounded clip all use it, so the three always match.
     */
    private final int ART_SIZE = 128;

    private final Label   trackLabel   = new Label("Nothing playing");
    private final Label   artistLabel  = new Label("");
    private final StackPane artworkHolder = new StackPane();
    /**
     * The arrow text only lasts until the constructor, which clears it and puts in a vector
     * graphic.
     */
    private final Button  playPauseBtn = new Button("▶"); // default state
    /**
     * The 0–100 range is only a start; each state update with a duration resets the max to that
     * duration, so the value is in milliseconds.
     */
    private final Slider  seekSlider   = new Slider(0, 100, 0);
    private final Label   positionLabel  = new Label("0:00");
    private final Label   durationLabel  = new Label("0:00");
    /**
     * Assigned in the constructor because it is built from the slider and the two time labels.
     */
    private final HBox    seekRow;
    private final Slider volumeSlider  = new Slider(0, 100, 50);
    private final ImageView volumeIcon   = AppIcons.make("/icons/high-volume.png", 22);
    private final HBox appIconsRow = new HBox(8);
    private final ScrollPane appIconsScroll = new ScrollPane(appIconsRow);
    /**
     * Package of the session that the latest state update reported as active.
     */
    private String currentActivePackage = null;

    /**
     * Mirrors the seek slider's valueChanging, and while true, incoming positions leave the thumb
     * alone.
     */
    private boolean seekBeingDragged   = false;
    private boolean volumeBeingDragged = false;
    /**
     * Set when a drag ends and cleared by the next mouse release, so one gesture sends only one
     * seek.
     */
    private boolean seekDragEnded      = false;
    /**
     * Duration from the latest update; sendSeek sends nothing while this is zero or negative.
     */
    private long    knownDurationMs    = 0;
    /**
     * Starts at -1, which matches no percent from 0 to 100, so the first real value always counts
     * as new.
     */
    private int     lastSentVolumePercent = -1;

    /**
     * Builds the layout, wires every control to connectionManager and registers for state updates;
     * the lambdas hold onto the manager for the panel's lifetime.
     */
    public MediaControlPanel(ConnectionManager connectionManager) {
        setSpacing(20);
        setPadding(new Insets(24));
        setAlignment(Pos.CENTER);
        getStyleClass().addAll("card", "media-hero");
        setMaxWidth(Double.MAX_VALUE);
        setMaxHeight(Double.MAX_VALUE);

        // --- Header badge ---
        Label topLabel = new Label("NOW PLAYING ON PHONE");
        topLabel.getStyleClass().add("muted-text");
        topLabel.setStyle(
            "-fx-font-size: 10px;" +
            " -fx-font-weight: bold;" +
            " -fx-letter-spacing: 1px;"
        );

        // --- Track title ---
        trackLabel.getStyleClass().add("media-track-title");
        trackLabel.setWrapText(false);
        trackLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        trackLabel.setEllipsisString("...");
        trackLabel.setMaxWidth(340);
        trackLabel.setAlignment(Pos.CENTER);
        trackLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: 700; -fx-text-alignment: center;");

        // --- Artist ---
        artistLabel.getStyleClass().addAll("media-track-artist", "subtle-text");
        artistLabel.setWrapText(false);
        artistLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        artistLabel.setEllipsisString("...");
        artistLabel.setMaxWidth(340);
        artistLabel.setAlignment(Pos.CENTER);
        artistLabel.setStyle("-fx-font-size: 13px;");

        // --- Album art ---
        artworkHolder.setPrefSize(ART_SIZE, ART_SIZE);
        artworkHolder.setMinSize(ART_SIZE, ART_SIZE);
        artworkHolder.setMaxSize(ART_SIZE, ART_SIZE);
        artworkHolder.getStyleClass().addAll("album-art-holder", "media-art-big");
        artworkHolder.setStyle("-fx-background-radius: 20; -fx-border-radius: 20;");
        // Show fallback artwork immediately
        setArtwork(null);

        VBox trackTextRow = new VBox(4, trackLabel, artistLabel);
        trackTextRow.setAlignment(Pos.CENTER);
        trackTextRow.setMaxWidth(360);

        VBox trackRow = new VBox(14, topLabel, artworkHolder, trackTextRow);
        trackRow.setAlignment(Pos.CENTER);

        // --- Seek bar ---
        seekSlider.getStyleClass().add("seek-slider");
        // Stays disabled until an update brings a positive duration.
        seekSlider.setDisable(true);
        seekSlider.setPrefWidth(280);
        seekSlider.setStyle("-fx-accent: #7c4dff;");

        positionLabel.getStyleClass().add("muted-text");
        durationLabel.getStyleClass().add("muted-text");
        positionLabel.setStyle("-fx-font-size: 12px;");
        durationLabel.setStyle("-fx-font-size: 12px;");
        HBox.setHgrow(seekSlider, Priority.ALWAYS);

        seekRow = new HBox(10, positionLabel, seekSlider, durationLabel);
        seekRow.setAlignment(Pos.CENTER);
        seekRow.setMaxWidth(400);

        seekSlider.valueChangingProperty().addListener((obs, was, isNow) -> {
            seekBeingDragged = isNow;
            if (!isNow) {
                seekDragEnded = true;
                // The value is in milliseconds because max was set to the duration, so the cast
                // only drops the fraction: a thumb released at 93500.7 seeks to 93500 and the
                // label reads "1:33".
                long targetMs = (long) seekSlider.getValue();
                sendSeek(connectionManager, targetMs);
                positionLabel.setText(formatMs(targetMs));
            }
        });

        // A click on the track without a drag never toggles valueChanging, so the release handler
        // covers that case. The thumb's release ends a drag (and sends its seek) before this
        // handler runs, so seekDragEnded keeps a drag from sending two seeks.
        seekSlider.setOnMouseReleased(e -> {
            if (!seekSlider.isValueChanging() && !seekDragEnded) {
                long targetMs = (long) seekSlider.getValue();
                sendSeek(connectionManager, targetMs);
                positionLabel.setText(formatMs(targetMs));
            }
            // Reset on every release, so the next plain click on the track can send its seek
            // again.
            seekDragEnded = false;
        });

        appIconsRow.setAlignment(Pos.CENTER);
        appIconsScroll.setFitToHeight(true);
        appIconsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        appIconsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        appIconsScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-border-color: transparent;");
        appIconsScroll.setVisible(false); // Hide if only 1 app
        appIconsScroll.setManaged(false);

        // --- Transport ---
        Button prevBtn = new Button();
        // This path string must match the prev constant in createNavGraphic exactly, or the icon
        // gets no centering offset; the same holds for next.
        prevBtn.setGraphic(createNavGraphic("M6 6H8V18H6V6ZM9.5 12L18 18V6L9.5 12Z"));
        prevBtn.getStyleClass().setAll("media-nav-button");

        Button nextBtn = new Button();
        nextBtn.setGraphic(createNavGraphic("M6 18L14.5 12L6 6V18ZM16 6H18V18H16V6Z"));
        nextBtn.getStyleClass().setAll("media-nav-button");

        playPauseBtn.setText(""); // Clear text for icon
        playPauseBtn.setGraphic(createPlayPauseGraphic(false));
        playPauseBtn.getStyleClass().setAll("media-play-pause-button");
        playPauseBtn.setAlignment(Pos.CENTER);

        // The handlers only send commands. Labels and the play/pause graphic change only when the
        // phone's next state update arrives.
        prevBtn.setOnAction(e      -> sendControl(connectionManager, "PREV"));
        nextBtn.setOnAction(e      -> sendControl(connectionManager, "NEXT"));
        playPauseBtn.setOnAction(e -> sendControl(connectionManager, "PLAY_PAUSE"));

        HBox transport = new HBox(22, prevBtn, playPauseBtn, nextBtn);
        transport.setAlignment(Pos.CENTER);

        // --- Volume ---
        volumeSlider.getStyleClass().add("volume-slider");
        volumeSlider.setStyle("-fx-accent: #7c4dff;");
        volumeSlider.setPrefWidth(180);
        HBox.setHgrow(volumeSlider, Priority.ALWAYS);

        HBox volumeRow = new HBox(12, volumeIcon, volumeSlider);
        volumeRow.setAlignment(Pos.CENTER);
        volumeRow.setMaxWidth(260);

        // Each arrow key press moves the volume by one percent, and each press fires the value
        // listener below and sends a command.
        volumeSlider.setBlockIncrement(1.0);

        // This listener fires on every value change, including setValue from incoming phone state.
        // A value the phone pushed is recorded as sent before it is set, so only the user's drags,
        // track clicks and arrow keys send a command.
        volumeSlider.valueProperty().addListener((obs, old, val) -> {
            // intValue truncates, so 63.8 becomes 63, and further small moves that stay inside 63
            // send nothing because the percent equals lastSentVolumePercent.
            int percent = val.intValue();
            updateVolumeIcon(percent);
            if (percent != lastSentVolumePercent) {
                sendVolume(connectionManager, percent);
                lastSentVolumePercent = percent;
            }
        });

        // The value listener above already sends every step of a drag, so this listener only
        // tracks whether a drag is under way, which keeps phone echoes off the slider.
        volumeSlider.valueChangingProperty().addListener((obs, was, isNow) -> volumeBeingDragged = isNow);

        getChildren().addAll(trackRow, appIconsScroll, seekRow, transport, volumeRow);

        connectionManager.addListener(new ConnectionManager.Listener() {
            @Override
            public void onMediaState(String title, String artist, boolean playing,
                                     int volume, long positionMs, long durationMs,
                                     boolean artUpdated, String albumArtBase64, String packageName, String appName, List<MediaSessionInfo> sessions) {
                // The update may arrive off the FX thread, so all work is deferred to the
                // application thread, where it runs in the order written.
                Platform.runLater(() -> {
                    // Update session selector
                    currentActivePackage = packageName;
                    if (sessions != null) {
                        // The selector shows only for two or more sessions; when sessions is null
                        // the selector keeps whatever visibility it had before.
                        boolean showSelector = sessions.size() > 1;
                        appIconsScroll.setVisible(showSelector);
                        appIconsScroll.setManaged(showSelector);
                        if (showSelector) {
                            renderAppIcons(connectionManager, sessions, packageName);
                        }
                    }

                    // A null or blank title counts as nothing playing, and then the artwork falls
                    // back even if artUpdated is set.
                    boolean nothingPlaying = (title == null || title.isBlank());
                    trackLabel.setText(nothingPlaying ? "Nothing playing" : title);
                    trackLabel.setTooltip(nothingPlaying ? null : new Tooltip(title));
                    
                    artistLabel.setText(artist != null ? artist : "");
                    artistLabel.setTooltip((artist != null && !artist.isBlank()) ? new Tooltip(artist) : null);
                    playPauseBtn.setGraphic(createPlayPauseGraphic(playing));

                    if (nothingPlaying) {
                        setArtwork(null);
                    } else if (artUpdated) {
                        setArtwork(albumArtBase64);
                    }

                    // Hide seek bar when no duration is known
                    knownDurationMs = durationMs;
                    // A duration of zero or less hides the seek row and takes it out of layout, so
                    // the panel closes up around it.
                    boolean hasDuration = durationMs > 0;
                    seekSlider.setDisable(!hasDuration);
                    seekRow.setVisible(hasDuration);
                    seekRow.setManaged(hasDuration);

                    // The max is set before the value because Slider clamps its value to the
                    // range: with the old max still 100, a position of 90000 would be stored as
                    // 100.
                    if (hasDuration && !seekBeingDragged) {
                        seekSlider.setMax(durationMs);
                        seekSlider.setValue(positionMs);
                        positionLabel.setText(formatMs(positionMs));
                        durationLabel.setText(formatMs(durationMs));
                    }

                    // Don't snap the volume slider if the user is mid-drag —
                    // otherwise their drag gets overwritten by server echoes.
                    if (!volumeBeingDragged) {
                        // Recording the phone's value first keeps it from being sent back, and
                        // means a later user change sends only if it moves away from it.
                        lastSentVolumePercent = volume; // server state, not a user action
                        // This setValue fires the value listener, but volume already equals
                        // lastSentVolumePercent, so nothing is sent back; the listener also
                        // refreshes the icon.
                        volumeSlider.setValue(volume);
                        updateVolumeIcon(volume);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds every chip from scratch on each update that has more than one session, so the list
     * and the highlight always match the latest update.
     */
    private void renderAppIcons(ConnectionManager cm, List<MediaSessionInfo> sessions, String activePkg) {
        appIconsRow.getChildren().clear();
        for (MediaSessionInfo session : sessions) {
            Button btn = new Button();
            // A session with a null package is never marked selected, even if activePkg is also
            // null.
            boolean isSelected = session.packageName != null && session.packageName.equals(activePkg);
            btn.getStyleClass().add("app-chip-btn");
            if (isSelected) btn.getStyleClass().add("app-chip-btn-selected");
            
            // We want an icon AND a text label
            ImageView appImg = getAppIcon(session.packageName);

            // Use resolved name, or fall back to package name ONLY if name is null/blank
            String displayLabel = (session.appName != null && !session.appName.isBlank()) ? session.appName : session.packageName;
            Label appLabel = new Label(displayLabel);
            appLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: bold;");
            
            HBox btnContent = new HBox(6, appImg, appLabel);
            btnContent.setAlignment(Pos.CENTER);
            btn.setGraphic(btnContent);

            // The click only asks the phone to switch; the highlight moves once a later update
            // reports that package as active.
            btn.setOnAction(e -> {
                JSONObject payload = new JSONObject();
                payload.put("action", "SELECT_SESSION");
                payload.put("value", session.packageName);
                cm.send(new Message("MEDIA_CONTROL", payload));
            });
            appIconsRow.getChildren().add(btn);
        }
    }

    private ImageView getAppIcon(String packageName) {
        // Generic icons, since there are no per-app icon files
        if (packageName == null) return AppIcons.make("/icons/music-icon.png", 16);
        // The check is a case-insensitive substring match, so "com.Spotify.music" gets the media
        // icon and any other package gets the music note.
        String pkg = packageName.toLowerCase();
        if (pkg.contains("spotify")) return AppIcons.make("/icons/media-icon.png", 16);
        if (pkg.contains("youtube")) return AppIcons.make("/icons/media-icon.png", 16);
        return AppIcons.make("/icons/music-icon.png", 16);
    }

    private void updateVolumeIcon(int v) {
        // Zero or below shows silent, 1 to 49 shows low and 50 or above shows high; for example,
        // 49 shows low and 50 shows high.
        String name = v <= 0 ? "silent" : (v < 50 ? "low-volume" : "high-volume");
        volumeIcon.setImage(AppIcons.image("/icons/" + name + ".png"));
    }

    private void sendControl(ConnectionManager cm, String action) {
        JSONObject payload = new JSONObject();
        payload.put("action", action);
        cm.send(new Message("MEDIA_CONTROL", payload));
    }

    /**
     * The value is the whole percent taken from the slider, normally in the range 0 to 100.
     */
    private void sendVolume(ConnectionManager cm, int value) {
        JSONObject payload = new JSONObject();
        payload.put("action", "SET_VOLUME");
        payload.put("value", value);
        cm.send(new Message("MEDIA_CONTROL", payload));
    }

    private void sendSeek(ConnectionManager cm, long positionMs) {
        // Seeks made while no duration is known are dropped without sending anything.
        if (knownDurationMs <= 0) return;
        JSONObject payload = new JSONObject();
        payload.put("action", "SEEK");
        payload.put("value", positionMs);
        cm.send(new Message("MEDIA_CONTROL", payload));
    }

    private void setArtwork(String base64) {
        // Clearing first means the holder always has exactly one artwork, either the image or the
        // fallback stack of background and note.
        artworkHolder.getChildren().clear();
        Image img = decodeArt(base64);
        if (img != null) {
            ImageView iv = new ImageView(img);
            iv.setFitWidth(ART_SIZE);
            iv.setFitHeight(ART_SIZE);
            // A non-square image is stretched to fill the square rather than letterboxed.
            iv.setPreserveRatio(false);
            iv.setSmooth(true);
            // The clip rounds the image's corners to the same 14-pixel arc that the fallback
            // background uses.
            Rectangle clip = new Rectangle(ART_SIZE, ART_SIZE);
            clip.setArcWidth(14);
            clip.setArcHeight(14);
            iv.setClip(clip);
            artworkHolder.getChildren().add(iv);
        } else {
            Rectangle bg = new Rectangle(ART_SIZE, ART_SIZE);
            bg.setArcWidth(14);
            bg.setArcHeight(14);
            bg.getStyleClass().add("album-art-fallback-bg");
            ImageView musicNote = AppIcons.make("/icons/music-icon.png", 64);
            artworkHolder.getChildren().addAll(bg, musicNote);
        }
    }

    /**
     * Decode album art safely.
     * Returns null instead of a broken/garbage image if decoding fails,
     * so the fallback note is shown rather than a blank square.
     */
    private static Image decodeArt(String base64) {
        if (base64 == null || base64.isBlank()) return null;
        try {
            // The basic decoder throws IllegalArgumentException on any character outside the
            // Base64 alphabet, line breaks included, and the catch below turns that into the
            // fallback.
            byte[] bytes = Base64.getDecoder().decode(base64);
            Image img = new Image(new ByteArrayInputStream(bytes));
            // JavaFX Image doesn't throw on bad data — check isError() instead
            return img.isError() ? null : img;
        } catch (IllegalArgumentException malformed) {
            // Base64 decode failed — corrupt or truncated art payload
            return null;
        }
    }

    private static String formatMs(long ms) {
        // Negative input is treated as zero. For example, 125999 ms gives 125 seconds, shown as
        // "2:05"; minutes are not rolled into hours, so 3600000 shows "60:00".
        ms = Math.max(0, ms);
        long totalSeconds = ms / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    private StackPane createPlayPauseGraphic(boolean playing) {
        // Play triangle or Pause bars
        String path = playing ? 
            "M6 19H10V5H6V19ZM14 5V19H18V5H14Z" : 
            "M8 5V19L19 12L8 5Z";

        // The graphic shows the action a click will trigger: pause bars while playing, the play
        // triangle otherwise.
        SVGPath icon = Icons.make(path, 28);
        icon.setStyle("-fx-fill: white;");
        // Offset play triangle slightly so it doesn't feel off-balance
        if (!playing) icon.setTranslateX(2);
        else icon.setTranslateX(0);

        // Wrapper keeps the button size/alignment consistent
        StackPane wrapper = new StackPane(icon);
        wrapper.setAlignment(Pos.CENTER);
        // Pinning the wrapper at 32 by 32 keeps the button from changing size when the graphic
        // switches between triangle and bars.
        wrapper.setPrefSize(32, 32);
        wrapper.setMinSize(32, 32);
        wrapper.setMaxSize(32, 32);
        return wrapper;
    }

    private StackPane createNavGraphic(String path) {
        // The offset that follows is chosen by exact string match against the two nav paths; any
        // other path is centered with no offset.
        SVGPath icon = Icons.make(path, 20);
        icon.getStyleClass().add("icon-fill");
        // Center the path for asymmetric shapes
        if ("M6 6H8V18H6V6ZM9.5 12L18 18V6L9.5 12Z".equals(path)) {
            // Prev icon
            icon.setTranslateX(-1);
        } else if ("M6 18L14.5 12L6 6V18ZM16 6H18V18H16V6Z".equals(path)) {
            // Next icon
            icon.setTranslateX(1);
        }
        // Standardize the icon size/container
        StackPane container = new StackPane(icon);
        container.setAlignment(Pos.CENTER);
        // A fixed 24-pixel box keeps the prev and next buttons the same size even though their
        // shapes differ.
        container.setPrefSize(24, 24);
        container.setMinSize(24, 24);
        container.setMaxSize(24, 24);
        return container;
    }
}
