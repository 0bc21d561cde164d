package com.ralsator.mac.notify;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

/**
 * Delivers native macOS Notification Center banners via the
 * {@code NSUserNotificationCenter} API exposed through {@code objc_msgSend}.
 *
 * <h3>JNA dependency</h3>
 * Uses JNA only for low-level {@code objc_msgSend} calls — no native code is
 * compiled; JNA loads the system {@code objc} library at runtime.
 */
final class MacOSNotifier {

    /** Guards one-time initialisation of the JNA function pointers. */
    private static volatile boolean initialized = false;
    /** {@code true} only when the objc library loaded and the functions resolved OK. */
    private static volatile boolean available   = false;

    private static Function objcGetClass;
    private static Function selRegisterName;
    private static Function objcMsgSend;

    private MacOSNotifier() {}

    /** Returns {@code true} if the native macOS path is usable. */
    static boolean isAvailable() {
        // Loads the objc library on the first call; later calls only read the cached result.
        ensureInit();
        return available;
    }

    /**
     * Posts a macOS Notification Center banner.
     *
     * <pre>
     *   ┌─ ConnectMyDroid ──────────────────┐
     *   │ [subtitle]  ·  title              │
     *   │ body text here…                   │
     *   └───────────────────────────────────┘
     * </pre>
     *
     * @param title    Primary headline (bold).
     * @param subtitle Secondary line (smaller, grey); pass {@code null} to omit.
     * @param body     Notification body; {@code null} or blank becomes a single space.
     */
    static void postNotification(String title, String subtitle, String body) {
        ensureInit();
        if (!available) return;
        try {
            doPost(title, subtitle, body);
        } catch (Exception ignored) {
            // Any failure while posting disables this path for all later calls, so one bad send
            // silences every later notification from this class.
            available = false;
        }
    }

    // ── One-time lazy initialisation ──────────────────────────────────────

    private static synchronized void ensureInit() {
        if (initialized) return;
        // Set before the load is attempted, so a failed load is never retried; available stays
        // false for the rest of the run.
        initialized = true;
        try {
            NativeLibrary objcLib = NativeLibrary.getInstance("objc");
            objcGetClass    = objcLib.getFunction("objc_getClass");
            selRegisterName = objcLib.getFunction("sel_registerName");
            objcMsgSend     = objcLib.getFunction("objc_msgSend");
            available = true;
        } catch (Exception | LinkageError ignored) {
            available = false;
        }
    }

    // ── ObjC message-send helpers ─────────────────────────────────────────

    /**
     * Convenience wrapper around {@link Function#invokePointer(Object[])}.
     * JNA converts {@code String} args to UTF-8 {@code const char*} automatically.
     */
    private static Pointer msg(Pointer receiver, String selName, Object... args) {
        // Selectors are registered anew on each call; every ObjC message in this class goes
        // through here with receiver and selector as the first two arguments.
        Pointer sel = selRegisterName.invokePointer(new Object[]{selName});
        Object[] params = new Object[2 + args.length];
        params[0] = receiver;
        params[1] = sel;
        System.arraycopy(args, 0, params, 2, args.length);
        return objcMsgSend.invokePointer(params);
    }

    /** Allocates an {@code NSString} from a Java {@link String}. */
    private static Pointer nsString(String s) {
        Pointer nsCls = objcGetClass.invokePointer(new Object[]{"NSString"});
        // The Java string reaches stringWithUTF8String: as a const char*.
        return msg(nsCls, "stringWithUTF8String:", s); // JNA converts String→const char*
    }

    // ── Core ──────────────────────────────────────────────────────────────

    private static void doPost(String title, String subtitle, String body) {
        // Shared notification centre
        Pointer ncCls  = objcGetClass.invokePointer(new Object[]{"NSUserNotificationCenter"});
        Pointer center = msg(ncCls, "defaultUserNotificationCenter");

        // Build NSUserNotification
        Pointer nCls   = objcGetClass.invokePointer(new Object[]{"NSUserNotification"});
        // The alloc result is passed straight into init; the initialised object, not the raw
        // allocation, is the one configured and delivered.
        Pointer n      = msg(msg(nCls, "alloc"), "init");

        // Line 1 – title (displayed as bold headline in the banner)
        msg(n, "setTitle:",           nsString(title));

        // Line 2 – body
        // A single space is used as fallback when the body is null or blank.
        String safeBody = (body == null || body.isBlank()) ? " " : body;
        // Only blank or null bodies become a single space; non-blank text is passed through
        // unchanged.
        msg(n, "setInformativeText:", nsString(safeBody));

        // Optional grey sub-line
        if (subtitle != null && !subtitle.isBlank()) {
            msg(n, "setSubtitle:", nsString(subtitle));
        }

        // Deliver
        msg(center, "deliverNotification:", n);
    }
}
