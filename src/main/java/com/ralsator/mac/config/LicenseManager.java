/*
 * Decides access by reading license.dat from the config directory on every call, without caching.
 * checkAccessStatus splits the file into payload and signature and verifies the payload with
 * SHA256withRSA against the embedded key. It then reads the payload's expires, trial, device and
 * issued fields. It checks device binding, then clock rollback through TrialService for trial
 * licenses, then lifetime, then expiry and days left. Every failure, including any exception,
 * gives a denied status, and verifyAccess reduces the result to a boolean.
 */
package com.ralsator.mac.config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

/**
 * Manages file-based, digitally-signed, and offline-capable license enforcement.
 * The license file holds a {@code payload|signature} pair verified with RSA.
 */
public class LicenseManager {

    /**
     * TrialService writes its token to this same file name.
     */
    private static final String LICENSE_FILE_NAME = "license.dat";
    // RSA public key used to verify license signatures.
    private static final String PUBLIC_KEY_BASE64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqRuGW7oINcH3LFZZlUuF\n" +
            "6f1We3Nw+1IIcAaYMh8ryzpT3FKV1Diw/PNeU5pBseqFG1fs/ml41Oxvl/wwWBgf\n" +
            "3nOnMdiBuKTV3ugNcDO6PGkgN6yxFRw+ioTpiT8M7vO2AQlrJ+3QTyXGql97tyBP\n" +
            "9WNlZ4+NrmQ4aLY7ltMUPO+d9wrT9AOgMF3bA+x/bKiul0x/S4CLxpujcAIwnbjC\n" +
            "DCFPGPY7PP/4WqKc2bm2RE5QteaEM3sNen3FDU81C8IASIm17Hgt3YSV+Hz9Ij8s\n" +
            "0z9YeySxNRaDHf+g+mZyIjk9+h2hEACbSUtSYg23J8bvLjWppSQOFEWcMN6HgjRY\n" +
            "qwIDAQAB";

    /**
     * daysRemaining is 0 on every denial and for lifetime licenses, which are always reported with
     * isTrial false.
     */
    public static class AccessStatus {
        public final boolean isGranted;
        public final boolean isTrial;
        public final long daysRemaining;

        public AccessStatus(boolean isGranted, boolean isTrial, long daysRemaining) {
            this.isGranted = isGranted;
            this.isTrial = isTrial;
            this.daysRemaining = daysRemaining;
        }
    }

    /**
     * Verifies if the license exists, checks signature, and evaluates expiration/trial status.
     */
    public static boolean verifyAccess() {
        return checkAccessStatus().isGranted;
    }

    /**
     * Checks access status and reads remaining trial days.
     */
    public static AccessStatus checkAccessStatus() {
        Path licensePath = AppConfig.configDir().resolve(LICENSE_FILE_NAME);
        if (!Files.exists(licensePath)) {
            System.out.println(" LMNF Access denied.");
            return new AccessStatus(false, false, 0);
        }

        try {
            // Trimming removes a trailing newline before the split.
            String content = Files.readString(licensePath, StandardCharsets.UTF_8).trim();
            // A trailing empty part is dropped by split, so "abc|" gives one part and is denied;
            // the payload itself must not contain '|'.
            String[] parts = content.split("\\|");
            if (parts.length != 2) {
                System.out.println("LM format is invalid.");
                return new AccessStatus(false, false, 0);
            }

            String payload = parts[0].trim();
            // Invalid Base64 throws IllegalArgumentException, which the catch below turns into a
            // denial.
            byte[] signature = Base64.getDecoder().decode(parts[1].trim());

            // The signature must cover exactly the trimmed payload in UTF-8 bytes.
            boolean isValidSignature = verifySignature(payload.getBytes(StandardCharsets.UTF_8), signature);
            if (!isValidSignature) {
                System.out.println("LM verification failed!");
                return new AccessStatus(false, false, 0);
            }

            String expiresVal = extractPayloadField(payload, "expires");
            // Without an expires field the license is denied even when the signature is valid.
            if (expiresVal == null) return new AccessStatus(false, false, 0);

            // Only the exact value "1" marks a trial.
            boolean isTrialLicense = "1".equals(extractPayloadField(payload, "trial"));

            // Device binding: a license is generated for one specific machine.
            // Reject it if the device field doesn't match (prevents token copying).
            String boundDevice = extractPayloadField(payload, "device");
            // A license without a device field is accepted on any machine; the comparison ignores
            // case.
            if (boundDevice != null && !boundDevice.equalsIgnoreCase(
                    com.ralsator.mac.config.DeviceFingerprint.get())) {
                System.out.println("License is bound to a different device.");
                return new AccessStatus(false, isTrialLicense, 0);
            }

            // Anti clock-back check for trial licenses.
            if (isTrialLicense) {
                // Stays 0 when issued is missing or unparseable, which makes clockLooksTampered
                // skip its issued-time comparison and check only the stored last-seen time.
                long issuedMillis = 0L;
                String issuedVal = extractPayloadField(payload, "issued");
                if (issuedVal != null) {
                    try { issuedMillis = java.time.Instant.parse(issuedVal).toEpochMilli(); } catch (Exception ignored) {}
                }
                if (TrialService.clockLooksTampered(issuedMillis)) {
                    System.out.println("[LicenseManager] System clock appears to have been set back.");
                    return new AccessStatus(false, true, 0);
                }
            }

            // Check if the subscription/trial is lifetime
            if ("lifetime".equalsIgnoreCase(expiresVal)) {
                // The expiry date is not checked for a lifetime license.
                return new AccessStatus(true, false, 0);
            }

            // Needs ISO-8601 instant text; any other value throws DateTimeParseException and ends
            // in a denial through the catch.
            java.time.Instant expiryTime = java.time.Instant.parse(expiresVal);
            java.time.Instant now = java.time.Instant.now();

            // Enforce exact expiration
            if (now.isAfter(expiryTime)) {
                System.out.println("[LicenseManager] Trial or subscription has expired.");
                return new AccessStatus(false, isTrialLicense, 0);
            }

            // Calculate actual days remaining (rounding up partial days to avoid show 0 days if under 24h)
            long secondsRemaining = java.time.Duration.between(now, expiryTime).toSeconds();
            // Rounds up to whole days: 1 second left gives (1+86399)/86400 = 1, and 86401 seconds
            // gives 2. Math.max raises 0 seconds, at the exact expiry instant, to 1.
            long daysRemaining = Math.max(1, (secondsRemaining + 86399) / 86400);

            return new AccessStatus(true, isTrialLicense, daysRemaining);

        } catch (Exception e) {
            System.err.println("[LicenseManager] Error checking license status: " + e.getMessage());
            e.printStackTrace();
            return new AccessStatus(false, false, 0);
        }
    }

    private static String extractPayloadField(String payload, String field) {
        // Pairs are split on '&' and keys match without regard to case; the first match wins, and
        // its value is everything after the first '=', not URL-decoded.
        for (String pair : payload.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs that have no key or no '='.
            if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(field)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    private static boolean verifySignature(byte[] data, byte[] signatureBytes) {
        try {
            // The key text contains line breaks, which the basic Base64 decoder rejects, so all
            // whitespace is removed first.
            String publicKeyBase64 = PUBLIC_KEY_BASE64.replaceAll("\\s+", "");

            byte[] keyBytes = Base64.getDecoder().decode(publicKeyBase64);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pubKey = kf.generatePublic(spec);

            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(pubKey);
            sig.update(data);
            // A mismatch returns false, and a malformed key or signature throws and also yields
            // false.
            return sig.verify(signatureBytes);
        } catch (Exception e) {
            System.err.println("[LicenseManager] Signature verification exception: " + e.getMessage());
            return false;
        }
    }
}
