package com.ralsator.mac.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the model classes rest on: accessory history, call types, contacts sync. */
class NetworkRulesTest {

    private static List<String> addresses(List<BtDeviceHistoryStore.Entry> entries) {
        return entries.stream().map(e -> e.address).toList();
    }

    @Test
    void accessoryHistoryKeepsMostRecentFirstExcludesAndClears() throws Exception {
        // The history persists and a new store reads it back, so this starts from nothing.
        BtDeviceHistoryStore.clear();
        BtDeviceInfo buds = new BtDeviceInfo("Buds", "headset", 80, "AA");
        BtDeviceInfo watch = new BtDeviceInfo("Watch", "watch", -1, "BB");
        BtDeviceHistoryStore store = new BtDeviceHistoryStore();
        store.recordSeen(List.of(buds));
        store.recordSeen(List.of(watch));
        // Same address "AA" with a new name: the entry is replaced and moves to the front.
        store.recordSeen(List.of(new BtDeviceInfo("Buds Pro", "headset", 50, "AA")));

        // Survives a restart, refreshed by address, most recent first.
        BtDeviceHistoryStore reloaded = new BtDeviceHistoryStore();
        assertEquals(List.of("AA", "BB"), addresses(reloaded.recentExcluding(null)));
        assertEquals("Buds Pro", reloaded.recentExcluding(null).get(0).name);
        // Passing "Buds" also removes the saved "Buds Pro", so the exclusion is not by name.
        assertEquals(List.of("BB"), addresses(reloaded.recentExcluding(List.of(buds))));

        BtDeviceHistoryStore.clear();
        assertTrue(new BtDeviceHistoryStore().recentExcluding(List.of()).isEmpty());
    }

    @Test
    void callTypesNamesAndDurations() {
        // 65 s gives "1:05". Below, 3725 s = 1 h 2 min 5 s gives "1:02:05".
        CallHistoryEntry accepted = new CallHistoryEntry(null, "555", "ACCEPTED", 1, 65);
        assertTrue(accepted.isIncoming());
        assertFalse(accepted.isMissed() || accepted.isOutgoing() || accepted.isDeclined());
        assertTrue(new CallHistoryEntry("", "", "rejected", 1, 0).isDeclined());
        assertTrue(new CallHistoryEntry("", "", "missed", 1, 0).isMissed());
        // An unknown type matches no kind. A blank name with an empty number shows "Unknown".
        CallHistoryEntry odd = new CallHistoryEntry("  ", "", "voicemail", 1, 3725);
        assertFalse(odd.isMissed() || odd.isIncoming() || odd.isOutgoing() || odd.isDeclined());

        assertEquals("555", accepted.displayName());
        assertEquals("Unknown", odd.displayName());
        assertEquals("1:05", accepted.formattedDuration());
        assertEquals("1:02:05", odd.formattedDuration());
        // A blank name gives "?". " zoe" is trimmed and capitalised to "Z".
        assertEquals("?", new ContactEntry(" ", "1", "mobile", null).initial());
        assertEquals("Z", new ContactEntry(" zoe", "1", "mobile", null).initial());
    }

    @Test
    void contactsCollectChunksOfOneSyncAndMatchNumbersByDigits() {
        List<ConnectionManager.Listener> registered = new ArrayList<>();
        // Captures the listener the store registers, so the test can feed it phone messages
        // directly.
        ConnectionManager cm = new ConnectionManager() {
            @Override public void addListener(Listener l) { registered.add(l); }
        };
        ContactsStore store = new ContactsStore(cm);
        List<List<ContactEntry>> seen = new ArrayList<>();
        store.addListener(seen::add);
        ConnectionManager.Listener phone = registered.get(0);

        // Sync 7 starts with append false, and the next chunk adds to it. The sync 6 chunk is
        // ignored, and the listener fires once per accepted chunk, hence 2.
        phone.onContacts(List.of(new ContactEntry("Ann", "+1 (415) 555-0100", "mobile", null)), false, 7);
        phone.onContacts(List.of(new ContactEntry("Bob", "020 7946 0958", "home", null)), true, 7);
        phone.onContacts(List.of(new ContactEntry("Old", "999", "home", null)), true, 6);
        assertEquals(List.of("Ann", "Bob"), store.getContacts().stream().map(c -> c.name).toList());
        assertEquals(2, seen.size());
        assertThrows(UnsupportedOperationException.class, () -> store.getContacts().clear());

        // "+1 (415) 555-0100" is found by "4155550100", and "020 7946 0958" by "+44-20-7946-0958":
        // numbers match on digits, not formatting.
        assertEquals("Ann", store.findContactByNumber("4155550100").name);
        assertEquals("Bob", store.findContactByNumber("+44-20-7946-0958").name);
        assertNull(store.findContactByNumber("4155550199"));
        // Empty input finds nothing rather than the first contact.
        assertNull(store.findContactByNumber(""));

        // A new sync with no contacts empties the store.
        phone.onContacts(List.of(), false, 8);
        assertTrue(store.getContacts().isEmpty());
    }
}
