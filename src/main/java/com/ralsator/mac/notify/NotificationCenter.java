/*
 * Shows desktop notifications: each call may go to the native notifier, to a borderless
 * always-on-top banner window, or to both, depending on three static flags. Banner methods build a
 * Stage, place it off to the right and fully transparent, and push it to the front of the shared
 * activeBanners list. They then animate it in and start a hold timer that dismisses it. Dismissal
 * removes the stage from the list, fades it out, closes it and calls reflow, which restacks every
 * remaining banner top-down in list order. All Stage work is routed onto the JavaFX application
 * thread.
 */
package com.ralsator.mac.notify;

import com.ralsator.mac.ui.Icons;
import com.ralsator.mac.util.DesktopUrlOpener;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public final class NotificationCenter {

    /**
     * Layout constants in pixels. The banner's right edge sits MARGIN_RIGHT from the screen edge,
     * and banners enter and leave by moving SLIDE_DISTANCE horizontally.
     */
    private static final double WIDTH = 360;
    private static final double MARGIN_TOP = 20;
    private static final double MARGIN_RIGHT = 20;
    private static final double GAP = 12;
    private static final double SLIDE_DISTANCE = 40;

    private static final Duration VISIBLE_DURATION = Duration.seconds(5.5);
    private static final Duration ANIM_DURATION = Duration.millis(260);

    /**
     * Live banners, newest at index 0. Membership is what lets dismiss run only once per stage,
     * and the order is the top-to-bottom stacking order used by reflow.
     */
    private static final CopyOnWriteArrayList<Stage> activeBanners = new CopyOnWriteArrayList<>();
    /**
     * Flipped once by compareAndSet, so the install prompt appears at most once while this class
     * is loaded.
     */
    private static final AtomicBoolean linuxInstallPromptShown = new AtomicBoolean(false);

    /**
     * Written from any thread through the setters below and read on each notify, hence volatile.
     * Banners default to off and native notifications default to on.
     */
    private static volatile boolean showInAppBanners = false;
    private static volatile boolean showNativeNotifications = true;
    private static volatile boolean autoOpenLinksOnAndroid = true;

    public static void setShowInAppBanners(boolean show) { showInAppBanners = show; }
    public static void setShowNativeNotifications(boolean show) { showNativeNotifications = show; }
    public static void setAutoOpenLinksOnAndroid(boolean enabled) { autoOpenLinksOnAndroid = enabled; }

    private NotificationCenter() {}

    public static void notify(String title, String message) {
        notify(title, null, message, null);
    }

    /**
     * When native notifications are enabled and supported, they are sent from the caller's thread.
     * When they are enabled but unsupported, the install prompt is tried instead. When they are
     * disabled but supported, nothing native happens. The banner is independent of all three
     * cases.
     */
    public static void notify(String title, String appName, String message, String iconBase64) {
        if (showNativeNotifications && NativeNotifier.isSupported()) {
            NativeNotifier.notify(title, appName, message);
        } else if (!NativeNotifier.isSupported()) {
            maybePromptLinuxInstall();
        }

        if (showInAppBanners) {
            // Building a Stage must happen on the FX thread, so calls from other threads are
            // queued with runLater.
            if (Platform.isFxApplicationThread()) {
                showBanner(title, appName, message, iconBase64);
            } else {
                Platform.runLater(() -> showBanner(title, appName, message, iconBase64));
            }
        }
    }

    public static void showLinkNotification(String url) {
        // Null or blank URLs are ignored. Anything else is trimmed, so the native message and the
        // banner's link both use the trimmed text.
        if (url == null || url.isBlank()) return;
        String trimmed = url.trim();
        if (showNativeNotifications && NativeNotifier.isSupported()) {
            NativeNotifier.notify("Link copied on phone", "ConnectMyDroid", trimmed);
        }
        // The interactive banner appears if either flag is set, so it can appear even while
        // showInAppBanners is false.
        if (showInAppBanners || autoOpenLinksOnAndroid) {
            Runnable show = () -> showInteractiveLinkBanner("Link copied on phone", trimmed);
            if (Platform.isFxApplicationThread()) show.run();
            else Platform.runLater(show);
        }
    }

    private static void showInteractiveLinkBanner(String title, String url) {
        javafx.geometry.Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        // Example: with a visual right edge of 1920, targetX = 1920 - 360 - 20 = 1540, and the
        // stage starts at 1580 so it can slide left into place.
        double targetX = screen.getMaxX() - WIDTH - MARGIN_RIGHT;
        Stage stage = buildLinkStage(title, url);
        stage.setX(targetX + SLIDE_DISTANCE);
        // A rough start height of 100 per existing banner. With two banners already showing, y
        // starts at minY + 220, and reflow then animates the new stage to the top because it goes
        // in at index 0.
        double estimatedY = screen.getMinY() + MARGIN_TOP + (activeBanners.size() * 100);
        stage.setY(estimatedY);
        stage.getScene().getRoot().setOpacity(0.0);
        activeBanners.add(0, stage);
        stage.show();
        // Deferred until after show(), so reflow reads the height of a displayed scene. The hold
        // is 8 seconds here, against 5.5 for plain banners.
        Platform.runLater(() -> {
            reflow();
            fadeSlide(stage, stage.getX(), targetX, 0.0, 1.0);
            PauseTransition hold = new PauseTransition(Duration.seconds(8)); // Longer for links
            hold.setOnFinished(e -> dismiss(stage));
            hold.play();
        });
    }

    /**
     * Mirrors buildStage with an open button added. Clicking the card does not dismiss it, and the
     * title and URL are not defaulted, because the caller has already rejected blank URLs.
     */
    private static Stage buildLinkStage(String title, String url) {
        Label appBadge = new Label("Phone Companion");
        appBadge.getStyleClass().add("notif-banner-app");

        Label titleLbl = new Label(title);
        titleLbl.getStyleClass().add("notif-banner-title");
        titleLbl.setWrapText(true);

        Label bodyLbl = new Label(url);
        bodyLbl.getStyleClass().add("notif-banner-body");
        bodyLbl.setWrapText(true);

        Button openBtn = new Button("Open in Browser");
        openBtn.setStyle("-fx-background-color: #238636; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 11px; -fx-background-radius: 6; -fx-padding: 6 12;");
        
        VBox textCol = new VBox(6, appBadge, titleLbl, bodyLbl, openBtn);
        textCol.setMaxWidth(WIDTH - 100);
        HBox.setHgrow(textCol, Priority.ALWAYS);

        StackPane iconNode = buildIcon(null); // Default bell icon
        
        SVGPath closeGlyph = Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 15);
        closeGlyph.getStyleClass().add("icon-fill");
        Button closeBtn = new Button();
        closeBtn.setGraphic(closeGlyph);
        closeBtn.getStyleClass().add("notif-banner-close");

        HBox card = new HBox(12, iconNode, textCol, closeBtn);
        card.setAlignment(Pos.TOP_LEFT);
        card.setPadding(new Insets(14));
        card.getStyleClass().add("notif-banner");
        card.setMaxWidth(WIDTH);
        card.setPrefWidth(WIDTH);
        card.setEffect(new DropShadow(28, 0, 8, Color.rgb(0, 0, 0, 0.45)));

        StackPane wrapper = new StackPane(card);
        wrapper.setPickOnBounds(false);
        wrapper.setStyle("-fx-background-color: transparent;");

        Scene scene = new Scene(wrapper);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(Objects.requireNonNull(NotificationCenter.class.getResource("/styles/app.css")).toExternalForm());

        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);
        stage.setResizable(false);
        stage.setScene(scene);

        Runnable dismiss = () -> dismiss(stage);
        closeBtn.setOnAction(e -> dismiss.run());
        // Opens the URL, then dismisses. If the timer fires first, the button's dismiss returns
        // early because the stage is no longer in activeBanners.
        openBtn.setOnAction(e -> {
            DesktopUrlOpener.openUrl(url);
            dismiss.run();
        });

        return stage;
    }

    private static void maybePromptLinuxInstall() {
        if (!NativeNotifier.needsInstallPrompt()) return;
        // compareAndSet lets only the first caller past, even when several threads race. The
        // prompt banner ignores showInAppBanners.
        if (!linuxInstallPromptShown.compareAndSet(false, true)) return;
        Runnable show = () -> showBanner(
                "Native notifications unavailable",
                "Phone Companion",
                "No system notifier was found on this Linux install. Install terminal-notifier for native desktop notifications, or ignore this to keep using the in-app banner shown here.",
                null);
        if (Platform.isFxApplicationThread()) show.run();
        else Platform.runLater(show);
    }

    private static void showBanner(String title, String appName, String message, String iconBase64) {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        double targetX = screen.getMaxX() - WIDTH - MARGIN_RIGHT;

        Stage stage = buildStage(title, appName, message, iconBase64);
        // Same placement as the link banner: start SLIDE_DISTANCE right of the target, fully
        // transparent, and at an estimated y that reflow corrects.
        stage.setX(targetX + SLIDE_DISTANCE);
        double estimatedY = screen.getMinY() + MARGIN_TOP + (activeBanners.size() * 100);
        stage.setY(estimatedY);
        stage.getScene().getRoot().setOpacity(0.0);

        activeBanners.add(0, stage);
        stage.show();

        Platform.runLater(() -> {
            reflow();
            fadeSlide(stage, stage.getX(), targetX, 0.0, 1.0);
            PauseTransition hold = new PauseTransition(VISIBLE_DURATION);
            hold.setOnFinished(e -> dismiss(stage));
            hold.play();
        });
    }

    private static Stage buildStage(String title, String appName, String message, String iconBase64) {
        // A null or blank appName or title gets a placeholder label, and a null message becomes an
        // empty body.
        Label appBadge = new Label(appName != null && !appName.isBlank() ? appName : "Notification");
        appBadge.getStyleClass().add("notif-banner-app");

        Label titleLbl = new Label(title != null && !title.isBlank() ? title : "(no title)");
        titleLbl.getStyleClass().add("notif-banner-title");
        titleLbl.setWrapText(true);

        Label bodyLbl = new Label(message == null ? "" : message);
        bodyLbl.getStyleClass().add("notif-banner-body");
        bodyLbl.setWrapText(true);

        VBox textCol = new VBox(4, appBadge, titleLbl, bodyLbl);
        // Caps the text column at 260 so wrapped text leaves room for the 40-pixel icon, the
        // 12-pixel gaps and the close button within the 360-pixel card.
        textCol.setMaxWidth(WIDTH - 100);
        HBox.setHgrow(textCol, Priority.ALWAYS);

        StackPane iconNode = buildIcon(iconBase64);

        SVGPath closeGlyph = Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 15);
        closeGlyph.getStyleClass().add("icon-fill");
        Button closeBtn = new Button();
        closeBtn.setGraphic(closeGlyph);
        closeBtn.getStyleClass().add("notif-banner-close");

        HBox card = new HBox(12, iconNode, textCol, closeBtn);
        card.setAlignment(Pos.TOP_LEFT);
        card.setPadding(new Insets(14));
        card.getStyleClass().add("notif-banner");
        card.setMaxWidth(WIDTH);
        card.setPrefWidth(WIDTH);
        card.setEffect(new DropShadow(28, 0, 8, Color.rgb(0, 0, 0, 0.45)));

        StackPane wrapper = new StackPane(card);
        wrapper.setPickOnBounds(false);
        wrapper.setStyle("-fx-background-color: transparent;");

        Scene scene = new Scene(wrapper);
        scene.setFill(Color.TRANSPARENT);
        // requireNonNull makes a missing stylesheet fail fast with an exception while the banner
        // is being built.
        scene.getStylesheets().add(Objects.requireNonNull(NotificationCenter.class.getResource("/styles/app.css")).toExternalForm());

        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);
        stage.setResizable(false);
        stage.setScene(scene);

        Runnable dismiss = () -> dismiss(stage);
        closeBtn.setOnAction(e -> dismiss.run());
        // A click anywhere on the card dismisses it, as the close button does.
        card.setOnMouseClicked(e -> dismiss.run());

        return stage;
    }

    /**
     * Returns a fixed 40x40 holder. A decodable image is fitted inside it with its ratio kept and
     * its corners rounded by a 14-pixel arc clip. Otherwise a circle with a 22-pixel fallback
     * glyph is drawn.
     */
    private static StackPane buildIcon(String iconBase64) {
        double size = 40;
        StackPane holder = new StackPane();
        holder.setPrefSize(size, size);
        holder.setMinSize(size, size);
        holder.setMaxSize(size, size);

        Image image = decodeIcon(iconBase64);
        if (image != null) {
            ImageView iv = new ImageView(image);
            iv.setFitWidth(size);
            iv.setFitHeight(size);
            iv.setPreserveRatio(true);
            iv.setSmooth(true);
            Rectangle clip = new Rectangle(size, size);
            clip.setArcWidth(14);
            clip.setArcHeight(14);
            iv.setClip(clip);
            holder.getChildren().add(iv);
        } else {
            Circle bg = new Circle(size / 2);
            bg.getStyleClass().add("notif-icon-fallback-bg");
            SVGPath glyph = Icons.make("M12 2C10.9 2 10 2.9 10 4V4.29C7.44 5.14 5.6 7.6 5.6 10.5V15L4 17V18H20V17L18.4 15V10.5C18.4 7.6 16.56 5.14 14 4.29V4C14 2.9 13.1 2 12 2ZM12 21C13.1 21 14 20.1 14 19H10C10 20.1 10.9 21 12 21Z", 22);
            glyph.getStyleClass().add("notif-icon-fallback-glyph");
            holder.getChildren().addAll(bg, glyph);
        }
        return holder;
    }

    /**
     * Returns null for null or blank input, malformed Base64 (the decoder throws
     * IllegalArgumentException), or bytes that Image cannot read (isError). Each of these leads
     * buildIcon to the fallback glyph.
     */
    private static Image decodeIcon(String iconBase64) {
        if (iconBase64 == null || iconBase64.isBlank()) return null;
        try {
            byte[] bytes = Base64.getDecoder().decode(iconBase64);
            Image img = new Image(new ByteArrayInputStream(bytes));
            return img.isError() ? null : img;
        } catch (IllegalArgumentException malformedBase64) {
            return null;
        }
    }

    private static void dismiss(Stage stage) {
        // remove returns false if the stage was already dismissed, so a close click followed by
        // the hold timer never animates or closes twice.
        if (!activeBanners.remove(stage)) return;
        double fromX = stage.getX();
        // Exits the way it entered: 40 pixels to the right while fading from 1 to 0.
        fadeSlide(stage, fromX, fromX + SLIDE_DISTANCE, 1.0, 0.0);
    }

    /**
     * Moves x and opacity linearly over the fraction the Transition supplies. Example: fading in
     * from 1580 to 1540 at frac 0.5 gives x = 1560 and opacity 0.5.
     */
    private static void fadeSlide(Stage stage, double fromX, double toX, double fromOpacity, double toOpacity) {
        Parent root = stage.getScene().getRoot();
        Transition anim = new Transition() {
            { setCycleDuration(ANIM_DURATION); }
            @Override protected void interpolate(double frac) {
                stage.setX(fromX + (toX - fromX) * frac);
                root.setOpacity(fromOpacity + (toOpacity - fromOpacity) * frac);
            }
        };
        // Only a fade to exactly 0 closes the stage and restacks the rest. Fade-ins leave the
        // stage open.
        if (toOpacity == 0.0) {
            anim.setOnFinished(e -> {
                stage.close();
                reflow();
            });
        }
        anim.play();
    }

    /**
     * Walks activeBanners from newest to oldest and animates each stage's y to a running offset.
     * Example: with heights 110 and 90, the newest goes to minY + 20 and the next to minY + 20 +
     * 110 + 12 = minY + 142.
     */
    private static void reflow() {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        double y = screen.getMinY() + MARGIN_TOP;
        for (Stage s : activeBanners) {
            double fromY = s.getY();
            double toY = y;
            Transition move = new Transition() {
                { setCycleDuration(ANIM_DURATION); }
                @Override protected void interpolate(double frac) {
                    s.setY(fromY + (toY - fromY) * frac);
                }
            };
            move.play();
            // Uses the root's bounds rather than the stage height, so the offset reflects the
            // laid-out card plus its drop shadow within the wrapper.
            double height = s.getScene().getRoot().getBoundsInParent().getHeight();
            y += height + GAP;
        }
    }
}
