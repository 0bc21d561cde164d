/*
 * Keeps the pairing details and preferences as one JSON object in config.json. load reads every
 * field and falls back to a default for each missing key. save writes every field after creating
 * the directory. exists and clear test for and delete the file, and configDir lets other classes,
 * such as LicenseManager, keep their files beside it.
 */
package com.ralsator.mac.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

/** Persists pairing info and user preferences in {@code ~/Library/Application Support/RalsaTor}. */
public class AppConfig {

    /**
     * Resolved once from user.home when the class loads.
     */
    private static final Path CONFIG_DIR = Paths.get(
            System.getProperty("user.home"), "Library", "Application Support", "RalsaTor");
    private static final Path CONFIG_FILE = CONFIG_DIR.resolve("config.json");

    public static Path configDir() { return CONFIG_DIR; }

    /**
     * These stay null until set or loaded; org.json put drops null values, so save omits them and
     * load returns them as null.
     */
    public String deviceId;
    public String deviceName;
    public String lastKnownIp;

    /**
     * These initializers are the defaults for a new config; load repeats the same defaults for
     * missing keys, so a change must be made in both places.
     */
    public boolean autoOpenAppsOnAndroid = true;
    public boolean showInAppBanners = false;
    public boolean showNativeNotifications = true;
    public boolean playMediaThroughPhoneSpeaker = false;
    public boolean playPhoneMediaThroughComputerSpeaker = false;

    public static boolean exists() { return Files.exists(CONFIG_FILE); }

    public static AppConfig load() throws IOException {
        // Throws NoSuchFileException when the file is absent, so callers check exists first;
        // malformed JSON throws an unchecked JSONException.
        String json = Files.readString(CONFIG_FILE, StandardCharsets.UTF_8);
        JSONObject obj = new JSONObject(json);
        AppConfig cfg = new AppConfig();
        cfg.deviceId   = obj.optString("deviceId", null);
        // A missing name falls back to "Android Phone" rather than null.
        cfg.deviceName = obj.optString("deviceName", "Android Phone");
        cfg.lastKnownIp = obj.optString("lastKnownIp", null);
        cfg.autoOpenAppsOnAndroid = obj.optBoolean("autoOpenAppsOnAndroid", true);
        cfg.showInAppBanners      = obj.optBoolean("showInAppBanners", false);
        cfg.showNativeNotifications = obj.optBoolean("showNativeNotifications", true);
        cfg.playMediaThroughPhoneSpeaker = obj.optBoolean("playMediaThroughPhoneSpeaker", false);
        cfg.playPhoneMediaThroughComputerSpeaker = obj.optBoolean("playPhoneMediaThroughComputerSpeaker", false);
        return cfg;
    }

    public void save() throws IOException {
        Files.createDirectories(CONFIG_DIR);
        JSONObject obj = new JSONObject();
        obj.put("deviceId", deviceId);
        obj.put("deviceName", deviceName);
        obj.put("lastKnownIp", lastKnownIp);
        obj.put("autoOpenAppsOnAndroid", autoOpenAppsOnAndroid);
        obj.put("showInAppBanners", showInAppBanners);
        obj.put("showNativeNotifications", showNativeNotifications);
        obj.put("playMediaThroughPhoneSpeaker", playMediaThroughPhoneSpeaker);
        obj.put("playPhoneMediaThroughComputerSpeaker", playPhoneMediaThroughComputerSpeaker);
        // Writes with two-space indentation and replaces any existing file.
        Files.writeString(CONFIG_FILE, obj.toString(2), StandardCharsets.UTF_8);
    }

    public static void clear() throws IOException {
        // Removes only config.json; other files in the directory, such as license.dat, stay in
        // place.
        Files.deleteIfExists(CONFIG_FILE);
    }
}
