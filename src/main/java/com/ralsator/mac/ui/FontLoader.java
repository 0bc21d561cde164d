package com.ralsator.mac.ui;

import java.io.InputStream;

import javafx.scene.text.Font;

/** Loads the bundled fonts the stylesheets name ('JetBrains Mono'), once. */
public final class FontLoader {
    private static boolean loaded;

    private FontLoader() {}

    public static synchronized void load() {
        if (loaded) return;
        // Set before loading, so a missing or broken font is tried only once per run.
        loaded = true;
        try (InputStream in = FontLoader.class.getResourceAsStream("/fonts/JetBrainsMono-Regular.ttf")) {
            // A missing resource is skipped silently. The stylesheets then fall back to another
            // font.
            if (in != null) Font.loadFont(in, 12);
        } catch (Exception e) {
            System.err.println("[FontLoader] Font not loaded: " + e.getMessage());
        }
    }
}
