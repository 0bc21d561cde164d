package com.ralsator.mac.ui;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.scene.Scene;

/**
 * App-wide light/dark theme switcher. Swaps which stylesheet is attached to
 * every registered {@link Scene} so an existing scene updates live without
 * being rebuilt. Defaults to light mode.
 * <p>
 * Call {@link #install(Scene)} for every scene right after its root is set.
 */
public final class ThemeManager {

    private static final String DARK_PATH = "/styles/app.css";
    private static final String LIGHT_PATH = "/styles/app-light.css";

    /**
     * Both URLs are resolved when the class loads; if either stylesheet resource is missing,
     * getResource returns null and class initialization fails.
     */
    private static final String DARK_URL = ThemeManager.class.getResource(DARK_PATH).toExternalForm();
    private static final String LIGHT_URL = ThemeManager.class.getResource(LIGHT_PATH).toExternalForm();

    /**
     * volatile makes the flag visible across threads; trackedScenes is a plain set, so install
     * and setDark are meant to run on the FX thread. It holds scenes weakly, so a closed window's
     * scene is let go.
     */
    private static volatile boolean dark = false;
    private static final Set<Scene> trackedScenes = Collections.newSetFromMap(new WeakHashMap<>());

    private ThemeManager() {}

    public static boolean isDark() {
        return dark;
    }

    /** Attaches the correct stylesheet to {@code scene} and tracks it for live theme swaps. */
    public static void install(Scene scene) {
        if (scene == null) return;
        // Fonts are loaded before the stylesheet is attached so the CSS can refer to them.
        FontLoader.load();
        // Removing both URLs first means a scene never ends up with both themes, or the same sheet
        // twice, however often install is called.
        scene.getStylesheets().removeAll(DARK_URL, LIGHT_URL);
        scene.getStylesheets().add(dark ? DARK_URL : LIGHT_URL);
        // Scenes are held weakly, so a scene stays registered only while something else uses it.
        if (!trackedScenes.contains(scene)) {
            trackedScenes.add(scene);
        }
    }

    public static void toggle() {
        setDark(!dark);
    }

    public static void setDark(boolean isDark) {
        dark = isDark;
        // Only scenes passed to install are restyled; a scene created without install keeps
        // whatever sheets it has.
        for (Scene scene : trackedScenes) {
            scene.getStylesheets().removeAll(DARK_URL, LIGHT_URL);
            scene.getStylesheets().add(dark ? DARK_URL : LIGHT_URL);
        }
    }
}
