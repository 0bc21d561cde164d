package com.ralsator.mac.network;

import com.ralsator.mac.config.AppConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remembers the Bluetooth accessories the phone has reported (BT_DEVICES) across restarts, most
 * recent first, in one small JSON file in the config folder.
 */
public class BtDeviceHistoryStore {

    private static final String FILE_NAME = "bt_device_history.json";

    public static class Entry {
        public String name;
        public String type;
        public String address;
    }

    /**
     * Most recent first. After each recordSeen, every address appears at most once.
     */
    private final List<Entry> entries = new ArrayList<>();

    public BtDeviceHistoryStore() {
        try {
            Path file = file();
            // No file yet means an empty history.
            if (!Files.exists(file)) return;
            JSONArray arr = new JSONArray(Files.readString(file, StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Elements that are not objects are skipped. Missing fields get defaults, so a
                // partial file still loads.
                if (o == null) continue;
                Entry e = new Entry();
                e.name = o.optString("name", "Unknown device");
                e.type = o.optString("type", "other");
                e.address = o.optString("address", "");
                entries.add(e);
            }
        } catch (Exception e) {
            // An unreadable file leaves the history empty, and the next save overwrites it.
            System.err.println("[BtDeviceHistoryStore] Could not read history: " + e.getMessage());
        }
    }

    /** Adds or refreshes each device (matched by address) as the most recent, and saves. */
    public synchronized void recordSeen(List<BtDeviceInfo> devices) {
        if (devices == null || devices.isEmpty()) return;
        // Walks backwards and inserts each device at the front, so the order passed is kept.
        // Example: recording [A, B] onto [C] gives [A, B, C].
        for (int i = devices.size() - 1; i >= 0; i--) {
            BtDeviceInfo d = devices.get(i);
            // Drops the older entry for the same address, so a device moves to the front instead
            // of appearing twice.
            entries.removeIf(e -> e.address.equals(d.address));
            Entry e = new Entry();
            e.name = d.name;
            e.type = d.type;
            e.address = d.address;
            entries.add(0, e);
        }
        JSONArray arr = new JSONArray();
        for (Entry e : entries) {
            arr.put(new JSONObject().put("name", e.name).put("type", e.type).put("address", e.address));
        }
        try {
            // The folder is created on the first save. The whole list is rewritten every time.
            Files.createDirectories(file().getParent());
            Files.writeString(file(), arr.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed save keeps the in-memory list as it is.
            System.err.println("[BtDeviceHistoryStore] Could not save history: " + e.getMessage());
        }
    }

    /** The remembered devices, most recent first, without those passed (null excludes none). */
    public synchronized List<Entry> recentExcluding(List<BtDeviceInfo> exclude) {
        List<Entry> result = new ArrayList<>();
        for (Entry e : entries) {
            // Devices are matched by address only; name and type play no part.
            boolean excluded = exclude != null && exclude.stream().anyMatch(d -> e.address.equals(d.address));
            if (!excluded) result.add(e);
        }
        return result;
    }

    public static void clear() throws IOException {
        // Removes only the file. An instance already loaded keeps its entries.
        Files.deleteIfExists(file());
    }

    private static Path file() {
        return AppConfig.configDir().resolve(FILE_NAME);
    }
}
