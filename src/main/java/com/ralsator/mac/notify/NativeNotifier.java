package com.ralsator.mac.notify;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Delivers native system notifications on macOS, Windows and Linux.
 *
 * <h3>Channel priority (macOS)</h3>
 * <ol>
 *   <li><strong>JNA / objc</strong> – calls {@code NSUserNotificationCenter}
 *       directly.</li>
 *   <li><strong>osascript</strong> – {@code display notification} via
 *       AppleScript.</li>
 * </ol>
 *
 * <h3>Windows / Linux</h3>
 * <ul>
 *   <li>Windows — WinRT toast notification via PowerShell.</li>
 *   <li>Linux — {@code notify-send}</li>
 * </ul>
 */
final class NativeNotifier {

    /** Windows app user model identifier used for every toast. */
    private static final String WINDOWS_APP_ID = "ConnectMyDroid.DesktopApp";
    /** Display name registered for the Windows app user model identifier. */
    private static final String APP_DISPLAY_NAME = "ConnectMyDroid";
    /** Application name used in macOS display notifications. */
    private static final String MAC_BUNDLE_NAME = "ConnectMyDroid";

    /** Which platform channel was selected — cached after first resolution. */
    private enum Channel { MAC_JNA, MAC_OSASCRIPT, WINDOWS_TOAST, LINUX_NOTIFY_SEND, UNSUPPORTED }

    private static final AtomicReference<Channel> channel = new AtomicReference<>(null);

    /** Cached path of the temporary PowerShell script written to disk the first time. */
    private static volatile Path windowsToastScript;
    /** Cached path of the app icon extracted from JAR resources to a temporary file. */
    private static volatile Path appIconPath;

    /** Whether any system notification mechanism is available. */
    static boolean isSupported() {
        return resolveChannel() != Channel.UNSUPPORTED;
    }

    /**
     * Returns {@code true} on Linux when {@code notify-send} is absent, signalling
     * that the caller should show a one-time install prompt.
     * Always {@code false} on macOS and Windows.
     */
    static boolean needsInstallPrompt() {
        resolveChannel(); // ensure Linux channel is resolved
        return linuxMissingNotifySend;
    }

    private static volatile boolean linuxMissingNotifySend = false;
    /** Whether the Windows AUMID bootstrapping has been performed this session. */
    private static volatile boolean windowsAumidRegistered = false;

    /**
     * Delivers a native notification.  A background daemon thread is used so
     * the calling thread is never blocked while the subprocess runs.
     *
     * @param title    Notification headline (bold, larger font).
     * @param appName  Smaller secondary line — app name or package/chat name.
     *                 Pass {@code null} to omit.
     * @param message  Body text.
     */
    static void notify(String title, String appName, String message) {
        Channel ch = resolveChannel();
        if (ch == Channel.UNSUPPORTED) return;

        // Title falls back to the app name and then to a fixed word, so every platform receives a
        // non-blank headline.
        String resolvedTitle   = (title   != null && !title.isBlank())   ? title
                               : (appName != null && !appName.isBlank()) ? appName : "Notification";
        String resolvedMessage = message == null ? "" : message;
        // The app name is used both as fallback title and as subtitle, so with no title it can
        // appear twice.
        String subtitle        = (appName != null && !appName.isBlank()) ? appName : null;

        // Each call starts its own thread, so several notifications may run their subprocesses
        // concurrently.
        Thread worker = new Thread(() -> {
            try {
                switch (ch) {
                    case MAC_JNA:            MacOSNotifier.postNotification(resolvedTitle,
                                                                             subtitle,
                                                                             resolvedMessage);
                                             break;
                    case MAC_OSASCRIPT:      runOsascript(resolvedTitle, subtitle, resolvedMessage);  break;
                    case WINDOWS_TOAST:      runWindowsToast(resolvedTitle, subtitle, resolvedMessage); break;
                    case LINUX_NOTIFY_SEND:  runNotifySend(resolvedTitle, subtitle, resolvedMessage);  break;
                    default:                 break;
                }
            } catch (Exception error) {
                // Best-effort; failures are ignored
            }
        }, "native-notifier");
        // Daemon status means a pending notification does not keep the JVM alive at exit and may
        // be lost.
        worker.setDaemon(true);
        worker.start();
    }

    // Platform detection

    private static Channel resolveChannel() {
        Channel cached = channel.get();
        if (cached != null) return cached;
        Channel resolved = detectChannel();
        // If two threads race, only the first detected value is kept, and both callers return that
        // one value rather than their own result.
        channel.compareAndSet(null, resolved);
        return channel.get();
    }

    private static Channel detectChannel() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac") || os.contains("darwin")) {
            // JNA is primary, osascript is the fallback
            if (MacOSNotifier.isAvailable())  return Channel.MAC_JNA;
            if (commandExists("osascript"))   return Channel.MAC_OSASCRIPT;
            return Channel.UNSUPPORTED;
        }
        if (os.contains("win")) {
            // Toasts are shown through PowerShell, so it must be present
            return (commandExists("powershell") || commandExists("powershell.exe"))
                    ? Channel.WINDOWS_TOAST : Channel.UNSUPPORTED;
        }
        // Assume Linux/freedesktop
        if (commandExists("notify-send")) return Channel.LINUX_NOTIFY_SEND;
        // Signal the caller that an install prompt should be shown
        linuxMissingNotifySend = true;
        return Channel.UNSUPPORTED;
    }

    private static boolean commandExists(String cmd) {
        try {
            // Windows uses where, others use the POSIX shell builtin; the name is spliced into a
            // shell command unquoted.
            List<String> command = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                    ? List.of("where", cmd)
                    : List.of("/bin/sh", "-c", "command -v " + cmd);
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // A probe that takes longer than two seconds counts as missing, and the process is not
            // killed.
            return p.waitFor(2, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (Exception e) { return false; }
    }

    // macOS osascript
    // ─────────────────────────────────────────────────────────────────────

private static void runOsascript(String title, String subtitle, String body) throws IOException {
    String subPart = subtitle != null ? " subtitle " + appleScriptString(subtitle) : "";

    // An empty body is sent as one space.
    String quotedBody  = appleScriptString(body.isEmpty() ? " " : body);
    String quotedTitle = appleScriptString(title);

    String script =
            "try\n" +
            "  tell application " + appleScriptString(MAC_BUNDLE_NAME) + "\n" +
            "    display notification " + quotedBody +
            " with title " + quotedTitle +
            subPart + "\n" +
            "  end tell\n" +
            "on error\n" +
            "  tell application \"System Events\"\n" +
            "    display notification " + quotedBody +
            " with title " + quotedTitle +
            subPart + "\n" +
            "  end tell\n" +
            "end try";

    runProcess(List.of("osascript", "-e", script));
}

    // AppleScript string literal — escape backslash first, then double-quote.
    private static String appleScriptString(String s) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash added for each quote. Example: a"b\ becomes "a\"b\\".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // Windows – WinRT toast via PowerShell

    private static void runWindowsToast(String title, String subtitle, String body) throws IOException {
        // Register the AUMID in the current user's registry before showing a toast
        ensureWindowsAumidRegistered();

        Path script = ensureWindowsToastScript();
        Path icon = ensureIconExists();

        // Windows toasts get only title and message, so the subtitle is folded into the message as
        // its own first line.
        String combinedBody = subtitle == null ? body : subtitle + "\n" + body;

        List<String> cmd = new ArrayList<>(List.of(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy", "Bypass",
                "-File", script.toString(),
                "-AppId", WINDOWS_APP_ID,
                "-Title", title,
                "-Message", combinedBody
        ));

        if (icon != null) {
            cmd.add("-Icon");
            cmd.add(icon.toString());
        }

        runProcess(cmd);
    }

    private static synchronized void ensureWindowsAumidRegistered() {
        if (windowsAumidRegistered) return;
        try {
            Path icon = ensureIconExists();

            String iconLine = (icon != null)
                    ? "New-ItemProperty -Path $p -Name 'IconUri' -Value '" + icon.toString().replace("'", "''")
                    + "' -PropertyType String -Force | Out-Null\n"
                    : "";

            String ps =
                    "try {\n" +
                    "  $p = 'HKCU:\\Software\\Classes\\AppUserModelId\\" + WINDOWS_APP_ID + "'\n" +
                    "  New-Item -Path $p -Force | Out-Null\n" +
                    "  New-ItemProperty -Path $p -Name 'DisplayName' -Value '" + APP_DISPLAY_NAME.replace("'", "''")
                    + "' -PropertyType String -Force | Out-Null\n" +
                    iconLine +
                    "} catch {}\n";

            // The exit status is not read, and the try/catch inside the script swallows registry
            // errors as well.
            new ProcessBuilder(
                    "powershell.exe", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-Command", ps
            ).redirectErrorStream(true).start().waitFor(5, TimeUnit.SECONDS);

        } catch (Exception ignored) {}

        // Mark as done so we never retry within this JVM session,
        // even if registration failed
        windowsAumidRegistered = true;
    }

    /** Writes the embedded PowerShell toast script to a temp directory (once). */
    private static synchronized Path ensureWindowsToastScript() throws IOException {
        // The file is rewritten into a fresh temp directory if the cached one was deleted.
        if (windowsToastScript != null && Files.exists(windowsToastScript)) return windowsToastScript;
        Path dir  = Files.createTempDirectory("connectmydroid-toast");
        Path file = dir.resolve("show-toast.ps1");
        Files.writeString(file, WINDOWS_TOAST_SCRIPT, StandardCharsets.UTF_8);
        windowsToastScript = file;
        return file;
    }

    /**
     * Title and message are XML-escaped inside the script before being placed in the toast markup;
     * the icon path has its backslashes turned into forward slashes for the file URI.
     */
    private static final String WINDOWS_TOAST_SCRIPT = """
        param(
            [string]$AppId,
            [string]$Title,
            [string]$Message,
            [string]$Icon
        )
        
        Add-Type -AssemblyName System.Runtime.WindowsRuntime
        
        [Windows.UI.Notifications.ToastNotificationManager, Windows.UI.Notifications, ContentType = WindowsRuntime] | Out-Null
        [Windows.UI.Notifications.ToastNotification, Windows.UI.Notifications, ContentType = WindowsRuntime] | Out-Null
        [Windows.Data.Xml.Dom.XmlDocument, Windows.Data.Xml.Dom.XmlDocument, ContentType = WindowsRuntime] | Out-Null
        
        $HasIcon = !([string]::IsNullOrEmpty($Icon)) -and (Test-Path $Icon)
        $IconXml = if ($HasIcon) { "<image placement=""appLogoOverride"" src=""file:///$($Icon.Replace('\\','/'))"" />" } else { "" }
        
        $ToastXml = @"
        <toast>
            <visual>
                <binding template="ToastGeneric">
                    $IconXml
                    <text>$([System.Security.SecurityElement]::Escape($Title))</text>
                    <text>$([System.Security.SecurityElement]::Escape($Message))</text>
                </binding>
            </visual>
        </toast>
        "@
        
        $XmlDoc = New-Object Windows.Data.Xml.Dom.XmlDocument
        $XmlDoc.LoadXml($ToastXml)
        
        $Toast = [Windows.UI.Notifications.ToastNotification]::new($XmlDoc)
        [Windows.UI.Notifications.ToastNotificationManager]::CreateToastNotifier($AppId).Show($Toast)
        """;

    // Linux – notify-send (freedesktop.org)

    private static void runNotifySend(String title, String subtitle, String body) throws IOException {
        // notify-send joins subtitle and body with a colon, while Windows uses a newline.
        String combined = (subtitle == null) ? body : (subtitle + ": " + body);
        Path icon = ensureIconExists();

        List<String> cmd = new ArrayList<>(List.of(
                "notify-send", "-a", "ConnectMyDroid", "--urgency=normal"
        ));

        if (icon != null) {
            cmd.add("-i");
            cmd.add(icon.toString());
        }

        cmd.add(title);
        cmd.add(combined);

        runProcess(cmd);
    }

    // Shared utilities

    /**
     * Copies the packaged {@code app-icon.png} to a temporary location so
     * platform tools (PowerShell / notify-send) can reference it by file path.
     *
     * @return the temp-file path, or {@code null} if the resource is absent
     *         or could not be copied.
     */
    private static synchronized Path ensureIconExists() {
        // Re-extracts into a new temp directory if the cached file vanished; a missing resource is
        // retried on every call.
        if (appIconPath != null && Files.exists(appIconPath)) return appIconPath;

        try {
            Path dir = Files.createTempDirectory("connectmydroid-assets");
            Path iconFile = dir.resolve("app-icon.png");

            try (InputStream in = NativeNotifier.class.getResourceAsStream("/icons/app-icon.png")) {
                if (in != null) {
                    // The target is always a fresh directory, so the copy never finds an existing
                    // file.
                    Files.copy(in, iconFile);
                    appIconPath = iconFile;
                    return iconFile;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void runProcess(List<String> command) throws IOException {
        try {
            new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start()
                    .waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the worker thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

}
