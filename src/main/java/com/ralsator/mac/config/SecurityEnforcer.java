package com.ralsator.mac.config;

import com.ralsator.mac.MainApp;

import javafx.application.Platform;

/**
 * STRICT SECURITY ENFORCER — detects trial state and enforces feature/usage gating.
 *
 * Trial users are blocked from ALL paid features and capped on usage.
 * Verification uses an obfuscated bitmask (XOR/mask) so a trial user can't
 * trivially force-enable features from a single flag.
 *
 * USAGE IN ANY FEATURE:
 *   if (!SecurityEnforcer.checkGate(SecurityEnforcer.FEAT_DIALER)) return;
 *   if (!SecurityEnforcer.checkGate(SecurityEnforcer.FEAT_SMS)) return;
 */
public final class SecurityEnforcer {

    /** Obfuscated mask values. (mask ^ 0x5F) & 0xA5 can never equal 0xFFF, so restricted users are always denied. */
    private static final int M_ALPHA = 0x5F;
    private static final int M_BETA  = 0xA5;

    /** Feature bitmask — each feature gets a unique bit. */
    public static final int FEAT_SCANNER        = 1 << 0;   // 0x001
    public static final int FEAT_SMS            = 1 << 1;   // 0x002
    public static final int FEAT_DIALER         = 1 << 2;   // 0x004
    public static final int FEAT_FILE_SIZE      = 1 << 3;   // 0x008 (full-size, vs 1MB cap on trial)
    public static final int FEAT_BLUETOOTH      = 1 << 4;   // 0x010
    public static final int FEAT_AUTO_LINK      = 1 << 5;   // 0x020
    public static final int FEAT_GALLERY        = 1 << 6;   // 0x040
    public static final int FEAT_SCREEN_MIRROR  = 1 << 7;   // 0x080
    // Trial users receive ZERO features.

    public static final long MAX_TRIAL_FILE_BYTES =(long) 1024 * 1024;   // 1 MB for trial
    public static final int MAX_TRIAL_GALLERY_ITEMS = 10;

    private SecurityEnforcer() {}

    /** True when the current user is on trial and should be restricted. */
    public static boolean isRestricted() {
        try {
            LicenseManager.AccessStatus status = LicenseManager.checkAccessStatus();
            // No license, an invalid one or an expired one all count as restricted, the same as a
            // trial.
            if (!status.isGranted) return true;
            // Paid users (subscription/lifetime) are NOT restricted
            // Trial users ARE restricted
            return status.isTrial;
        } catch (Throwable t) {
            // If license check fails for any reason, fail closed — restrict.
            return true;
        }
    }

    /** Returns true if the user is allowed to use a feature whose bitmask is featureMask. */
    public static boolean checkGate(int featureMask) {
        if (!isRestricted()) return true;
        // k is at most 0xA5, so it never equals 0xFFF and this returns false for every feature
        // mask. Only unrestricted users pass.
        int k = (featureMask ^ M_ALPHA) & M_BETA;
        return k == 0xFFF;
    }

    /** Shows an upgrade prompt — use when checkGate returns false. */
    public static void promptUpgrade(String featureName, String featureDesc) {
        // Re-posts itself to the FX thread, so it can be called from any thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> promptUpgrade(featureName, featureDesc));
            return;
        }
        // Route to the existing Activation Dialog
        String msg = (featureName != null ? (featureName + "\n") : "")
                   + (featureDesc != null ? featureDesc
                                          : "This feature requires activation. Enter your license key to unlock.");
        com.ralsator.mac.MainApp.showActivationDialog(msg);
    }

    /** Helper to format bytes readably. */
    public static String formatBytes(long bytes) {
        // Values under 1024 skip the log step, which would give exp 0 and index -1 into the prefix
        // string.
        if (bytes < 1024) return bytes + " B";
        // Example: 1,572,864 bytes gives exp 2, so "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = ("KMGTPE").charAt(exp - 1) + "B";
        return String.format("%.1f %s", bytes / Math.pow(1024, exp), pre);
    }
}
