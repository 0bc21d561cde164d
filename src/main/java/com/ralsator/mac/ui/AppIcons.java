/*
 * Resolves PNG icons on the classpath under /icons into JavaFX images and keeps one decoded Image
 * per path in a shared concurrent map, so repeated requests reuse it. The string constants are the
 * keys that callers pass in. image returns the cached Image or null, make wraps it in a
 * square-fitted ImageView, and forFileName picks a file-type constant from a file name's
 * extension. A failed load is never stored, so a missing or undecodable resource is tried again on
 * the next request.
 */
package com.ralsator.mac.ui;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Cached loader for the branded PNG icons in {@code /icons}.
 */
public final class AppIcons {

    private AppIcons() {}

    public static final String APP_ICON = "/icons/app-icon.png";

    public static final String ANDROID_DEVICE = "/icons/android-device.png";
    public static final String EARBUDS        = "/icons/earbuds.png";
    public static final String HEADPHONES     = "/icons/headphones.png";
    public static final String SMARTWATCH     = "/icons/smartwatch.png";

    public static final String BLUETOOTH      = "/icons/blutooth.png";

    public static final String MISSED_CALL    = "/icons/missed-call.png";
    public static final String RECEIVED_CALL  = "/icons/received-call.png";
    public static final String DECLINED_CALL  = "/icons/declined-call.png";
    public static final String CALL_NOW       = "/icons/callnow.png";
    public static final String RECENT_CALLS   = "/icons/recent-calls.png";
    public static final String PHONE_CALL     = "/icons/phone-call.png";

    public static final String SILENCE_DESKTOP       = "/icons/silence-desktop.png";
    public static final String SILENCE_DESKTOP_PHONE = "/icons/silence-desktop-phone.png";
    public static final String SILENCE_PHONE         = "/icons/silence-phone.png";
    public static final String SILENT                = "/icons/silent.png";
    public static final String LOW_VOLUME            = "/icons/low-volume.png";
    public static final String HIGH_VOLUME           = "/icons/high-volume.png";

    public static final String MUSIC_ICON         = "/icons/music-icon.png";
    public static final String NOTIFICATION_BELL  = "/icons/notification-bell.png";
    public static final String MUSIC_FILE         = "/icons/music-file.png";
    public static final String SMS                = "/icons/sms.png";

    public static final String PICTURE_FILE       = "/icons/picture-file.png";
    public static final String PDF_FILE           = "/icons/pdf-file.png";
    public static final String DOC_FILE           = "/icons/doc-x-file.png";
    public static final String XLS_FILE           = "/icons/xls-file.png";
    public static final String PPT_FILE           = "/icons/ppt-file.png";

    public static final String COPY         = "/icons/copy.png";
    public static final String SEND         = "/icons/send.png";
    public static final String SCAN_DOC     = "/icons/scan-doc.png";
    public static final String CLIPBOARD    = "/icons/clipboard.png";
    public static final String HOME_HOME       = "/icons/home-icon.png";
    public static final String HOME_GALLERY    = "/icons/gallery-icon.png";
    public static final String HOME_FILES      = "/icons/files-icon.png";
    public static final String HOME_CONTACTS   = "/icons/contacts-icon.png";
    public static final String HOME_MESSAGES   = "/icons/messages-icon.png";
    public static final String HOME_CALLS      = "/icons/calls-icon.png";
    public static final String HOME_MEDIA      = "/icons/media-icon.png";
    public static final String HOME_SCREEN     = "/icons/screen-mirror-icon.png";

    public static final String SETTINGS    = "/icons/settings.png";
    public static final String CONNECTION  = "/icons/connection.png";
    public static final String DOC         = "/icons/doc.png";

    /**
     * Keyed by the exact path string, so two spellings of the same resource are cached separately;
     * ConcurrentHashMap lets lookups from several threads share the map without extra locking.
     */
    private static final Map<String, Image> CACHE = new ConcurrentHashMap<>();

    private static Image load(String classpathPath) {
        // When the lambda returns null, computeIfAbsent records no entry and returns null, so a
        // missing resource, a stream error or a decode error leaves the key absent and the next
        // call retries the load.
        return CACHE.computeIfAbsent(classpathPath, p -> {
            try (InputStream stream = AppIcons.class.getResourceAsStream(p)) {
                // getResourceAsStream yields null when no resource exists at the path; the leading
                // slash makes the path absolute from the classpath root rather than relative to
                // this package.
                if (stream == null) return null;
                // Image(InputStream) decodes synchronously, so isError is already settled on the
                // next line, and a decode failure is reported through that flag rather than
                // thrown.
                Image img = new Image(stream);
                return img.isError() ? null : img;
            } catch (RuntimeException | java.io.IOException e) {
                return null;
            }
        });
    }

    /**
     * Returns the shared cached instance, or null when the path can't be loaded, so callers must
     * handle null.
     */
    public static Image image(String classpathPath) {
        return load(classpathPath);
    }

    /** Creates a sized ImageView. Empty-null-safe: never null, may show nothing. */
    public static ImageView make(String classpathPath, double size) {
        ImageView iv = new ImageView();
        Image img = load(classpathPath);
        // With no image the view stays empty but still gets its fit size.
        if (img != null) iv.setImage(img);
        iv.setFitWidth(size);
        iv.setFitHeight(size);
        // Preserving the ratio turns size into a bounding box: a 64x32 icon at size 24 draws at
        // 24x12.
        iv.setPreserveRatio(true);
        iv.setSmooth(true);
        return iv;
    }

    /**
     * Matches on the text after the last dot, ignoring case: "Scan.JPEG" gives "jpeg" and
     * PICTURE_FILE, while "archive.tar.gz" uses only "gz" and falls to DOC_FILE; null, no dot or a
     * trailing dot also give DOC_FILE.
     */
    public static String forFileName(String fileName) {
        if (fileName == null) return DOC_FILE;
        // Locale.ROOT makes the lowercasing independent of the user's locale, so matching against
        // the ASCII case labels stays stable.
        String lower = fileName.toLowerCase(java.util.Locale.ROOT);
        int dot = lower.lastIndexOf('.');
        String ext = dot >= 0 ? lower.substring(dot + 1) : "";
        return switch (ext) {
            case "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic" -> PICTURE_FILE;
            case "mp3", "wav", "m4a", "flac", "ogg", "aac"           -> MUSIC_FILE;
            case "pdf"                                                -> PDF_FILE;
            case "doc", "docx"                                        -> DOC_FILE;
            case "xls", "xlsx", "csv"                                 -> XLS_FILE;
            case "ppt", "pptx"                                        -> PPT_FILE;
            default                                                   -> DOC_FILE;
        };
    }
}
