package com.ralsator.mac.util;

import com.ralsator.mac.network.PlatformDirs;

import java.net.URI;
import java.nio.file.Path;

/** Hands URLs and files to the desktop (browser, default app, file manager) off the FX thread. */
public final class DesktopUrlOpener {
    private DesktopUrlOpener() {}

    public static void openUrl(String url) {
        // Blank URLs are ignored. Surrounding spaces are trimmed before opening.
        if (url != null && !url.isBlank()) open(url.trim(), false);
    }

    /** True for an http or https URI with a host. */
    public static boolean isWebUrl(String text) {
        if (text == null || text.isBlank()) return false;
        try {
            URI uri = new URI(text.trim());
            String scheme = uri.getScheme();
            // A URI without a host, such as "http:foo", is refused.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static void openFile(Path file) {
        if (file != null) open(file.toAbsolutePath().toString(), false);
    }

    /** Shows the file in the file manager (on Linux, its folder). */
    public static void revealFile(Path file) {
        if (file != null) open(file.toAbsolutePath().toString(), true);
    }

    /**
     * The command runs on a thread of its own, so the caller, often the FX thread, never waits for
     * the process to start.
     */
    private static void open(String target, boolean reveal) {
        String[] cmd = switch (PlatformDirs.detect()) {
            case MAC -> reveal ? new String[] {"open", "-R", target} : new String[] {"open", target};
            // explorer wants "/select," and the path joined into one argument.
            case WINDOWS -> reveal ? new String[] {"explorer", "/select," + target} : new String[] {"explorer", target};
            // xdg-open cannot select a file, so revealing opens the parent folder instead.
            default -> new String[] {"xdg-open", reveal ? Path.of(target).getParent().toString() : target};
        };
        Thread t = new Thread(() -> {
            try {
                // The process is not waited on. Its exit code and output are ignored.
                new ProcessBuilder(cmd).start();
            } catch (Exception e) {
                System.err.println("[DesktopUrlOpener] Could not open " + target + ": " + e.getMessage());
            }
        }, "desktop-opener");
        t.setDaemon(true);
        t.start();
    }
}
