/*
 * Works out per-OS user folders from the os.name and user.home system properties and a few
 * environment variables. Each path method calls detect again on every call, and none of them
 * create the directory they return.
 */
package com.ralsator.mac.network;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Cross-platform conventional-directory resolver. Returns OS-correct paths for
 * Documents / Desktop / cache without requiring native libraries — uses
 * {@code user.home} plus per-OS conventions.
 */
public final class PlatformDirs {

    private PlatformDirs() {}

    public enum Os { MAC, WINDOWS, LINUX, OTHER }

    public static Os detect() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Mac is tested first because "darwin" also contains "win"; e.g. "Mac OS X" gives MAC,
        // "Windows 10" gives WINDOWS and "Linux" gives LINUX.
        if (name.contains("mac") || name.contains("darwin")) return Os.MAC;
        if (name.contains("win")) return Os.WINDOWS;
        if (name.contains("nux") || name.contains("nix")) return Os.LINUX;
        return Os.OTHER;
    }

    /** User's Documents folder: ~/Documents on every OS. */
    public static Path documentsDir() {
        String home = System.getProperty("user.home");
        // All three branches build the same home-relative folder, so the result does not depend on
        // the OS.
        return switch (detect()) {
            case MAC     -> Paths.get(home, "Documents");
            case WINDOWS -> Paths.get(home, "Documents");
            default      -> Paths.get(home, "Documents");
        };
    }

    /** Default receive folder — Documents/RalsaTor. */
    public static Path receiveDir() {
        // Sits under documentsDir, so it follows the same home folder on every OS.
        return documentsDir().resolve("RalsaTor");
    }

    /** User's Desktop folder. On Windows, {@code %USERPROFILE%\OneDrive\Desktop} is preferred when it exists. */
    public static Path desktopDir() {
        String home = System.getProperty("user.home");
        // A missing or blank home falls back to the working directory; only this method has that
        // fallback.
        if (home == null || home.isBlank()) {
            home = ".";
        }
        Path defaultDesktop = Paths.get(home, "Desktop");
        if (detect() == Os.WINDOWS) {
            String userProfile = System.getenv("USERPROFILE");
            if (userProfile != null && !userProfile.isBlank()) {
                Path oneDriveDesktop = Paths.get(userProfile, "OneDrive", "Desktop");
                // The OneDrive Desktop is used only when it already exists; otherwise home/Desktop
                // is returned, whether or not it exists.
                if (Files.exists(oneDriveDesktop)) {
                    return oneDriveDesktop;
                }
            }
        }
        return defaultDesktop;
    }

    /** XDG-friendly cache directory for the desktop client. */
    public static Path cacheDir() {
        String home = System.getProperty("user.home");
        return switch (detect()) {
            case MAC     -> Paths.get(home, "Library", "Caches", "com.ralsator.mac");
            // On Windows the cache sits under the folder named by the LOCALAPPDATA variable.
            case WINDOWS -> Paths.get(System.getenv("LOCALAPPDATA"), "RalsaTor", "Cache");
            default -> {
                String xdgCache = System.getenv("XDG_CACHE_HOME");
                // On Linux and other systems a non-blank XDG_CACHE_HOME wins; otherwise the cache
                // is ~/.cache/RalsaTor.
                if (xdgCache != null && !xdgCache.isBlank()) {
                    yield Paths.get(xdgCache, "RalsaTor");
                }
                yield Paths.get(home, ".cache", "RalsaTor");
            }
        };
    }
}
