package com.ralsator.mac.config;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Self-serve free trial against the activation backend. The entire integration
 * lives here; a failure (offline, server down, non-JSON error page) can never
 * affect core PC<->phone functionality — callers get a simple ok/false plus a
 * human message.
 */
public final class TrialService {

    private static final String TRIAL_URL =
        "https://activation.example/activationManager/start_trial.php";

    private TrialService() {}

    public static final class Result {
        public final boolean ok;
        public final boolean networkError;
        public final String message;
        Result(boolean ok, boolean networkError, String message) {
            this.ok = ok; this.networkError = networkError; this.message = message;
        }
    }

    /**
     * POST device_id, expect {"success":true,"payload":"...","signature":"..."}.
     * The payload|signature token is written to the same license.dat
     * LicenseManager already verifies.
     */
    public static Result startOrRefresh() {
        try {
            // The fingerprint is inserted without JSON escaping, so it must hold no quote or
            // backslash.
            String body = "{\"device_id\":\"" + DeviceFingerprint.get() + "\"}";
            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(4)).build();
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(TRIAL_URL))
                .timeout(Duration.ofSeconds(6))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

            // The status code is not checked; only the body text decides the outcome.
            String resp = client.send(req, HttpResponse.BodyHandlers.ofString()).body();

            // Plain substring match, so the server must send "success":true with no space after
            // the colon.
            if (resp.contains("\"success\":true")) {
                String payload = field(resp, "payload");
                String signature = field(resp, "signature");
                if (payload == null || signature == null) {
                    return new Result(false, false, "Malformed server response.");
                }
                Path licensePath = AppConfig.configDir().resolve("license.dat");
                Files.createDirectories(licensePath.getParent());
                // Replaces any existing license.dat, including a paid one.
                Files.writeString(licensePath, payload + "|" + signature);

                // Prime the rollback guard with the server's "issued" timestamp
                // so the trial can't be extended by winding the clock back while offline.
                long serverNow = System.currentTimeMillis();
                for (String pair : payload.split("&")) {
                    // Matched case-sensitively and by prefix, unlike LicenseManager's
                    // case-insensitive field lookup; if issued appears twice, the last one wins.
                    if (pair.startsWith("issued=")) {
                        try { serverNow = java.time.Instant.parse(pair.substring(7)).toEpochMilli(); }
                        catch (Exception ignored) {}
                    }
                }
                recordSeen(serverNow);
                return new Result(true, false, "Trial active");
            }

            String err = field(resp, "error");
            // Without an error field the reply is treated as a network problem, for example an
            // HTML error page.
            if (err == null) return new Result(false, true,
                "Could not reach the activation server. Please try again.");
            return new Result(false, false, err);   // server-side denial
        } catch (Exception e) {
            return new Result(false, true, "Connection error. Check your internet.");
        }
    }

    // -------- Anti clock-back guard --------
    // If the system clock goes *backwards* past the last value we persisted
    // (or before the license's issue time), treat it as tampering and lock
    // the trial. The marker is signed with the device fingerprint.

    private static final String CLOCK_FILE = "trial.clock";
    /**
     * Computed in int: 600,000 ms fits without overflow.
     */
    private static final long   TOLERANCE_MS = 10 * 60 * 1000;   // allow 10 min drift

    /** True if this looks like the system clock was wound back. */
    public static boolean clockLooksTampered(long issuedAtMillis) {
        long now = System.currentTimeMillis();
        // A value of 0 or less means no issued time and skips this check.
        if (issuedAtMillis > 0 && now < issuedAtMillis - TOLERANCE_MS) return true;
        Long lastSeen = readSeen();
        if (lastSeen != null && now < lastSeen - TOLERANCE_MS) return true;
        // Never moves the marker backwards. On the first run it stores now.
        recordSeen(Math.max(now, lastSeen == null ? 0 : lastSeen));
        return false;
    }

    private static void recordSeen(long millis) {
        try {
            Path p = AppConfig.configDir().resolve(CLOCK_FILE);
            Files.createDirectories(p.getParent());
            // Stored as "millis|Base64 HMAC"; failures are ignored, so the marker may simply stay
            // missing.
            Files.writeString(p, millis + "|" + hmac(Long.toString(millis)));
        } catch (Exception ignored) {}
    }

    private static Long readSeen() {
        try {
            Path p = AppConfig.configDir().resolve(CLOCK_FILE);
            if (!Files.exists(p)) return null;
            String[] t = Files.readString(p).trim().split("\\|");
            // Long.MAX_VALUE makes every later check see the clock as set back, locking the trial
            // until the file is removed.
            if (t.length != 2 || !hmac(t[0]).equals(t[1])) return Long.MAX_VALUE; // forged -> lock
            return Long.parseLong(t[0]);
        } catch (Exception e) { return Long.MAX_VALUE; }   // never throw; fail locked
    }

    private static String hmac(String s) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key comes from the device fingerprint, so a marker copied from another machine fails
        // its HMAC.
        mac.init(new SecretKeySpec((DeviceFingerprint.get() + "|clock-v1")
                .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(
                mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
    }

    /** Minimal extractor for the simple {"key":"value"} responses this backend returns. */
    private static String field(String json, String name) {
        // Handles only string values with no space after the colon and no escaped quote inside;
        // only "\/" is unescaped.
        String key = "\"" + name + "\":\"";
        int i = json.indexOf(key);
        if (i < 0) return null;
        int s = i + key.length();
        int e = json.indexOf('"', s);
        if (e < 0) return null;
        return json.substring(s, e).replace("\\/", "/");
    }
}
