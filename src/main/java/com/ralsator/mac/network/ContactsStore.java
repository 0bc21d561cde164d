package com.ralsator.mac.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The phone's contacts, shared by the contacts, call and message panels. Asks the phone for
 * them on every connect and collects the chunks of one sync (same syncId) into one list.
 */
public class ContactsStore {

    private final ConnectionManager connectionManager;
    private final List<Consumer<List<ContactEntry>>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by its own lock together with currentSyncId. Listeners only ever receive copies of
     * it.
     */
    private final List<ContactEntry> building = new ArrayList<>();
    private long currentSyncId;
    private volatile List<ContactEntry> snapshot = Collections.emptyList();

    public ContactsStore(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        connectionManager.addListener(new ConnectionManager.Listener() {
            @Override
            public void onConnected() {
                // Every connect or reconnect asks for the full list again.
                connectionManager.requestContactsRefresh();
            }

            @Override
            public void onContacts(List<ContactEntry> contacts, boolean append, long syncId) {
                List<ContactEntry> next;
                synchronized (building) {
                    // A non-append chunk starts a new sync and fixes the syncId that later chunks
                    // must carry.
                    if (!append) {
                        building.clear();
                        currentSyncId = syncId;
                    } else if (syncId != currentSyncId) {
                        // A chunk of an older sync: the newer list stands.
                        return;
                    }
                    building.addAll(contacts);
                    // A fresh unmodifiable copy per chunk, so holders of snapshot never see
                    // building change under them.
                    next = Collections.unmodifiableList(new ArrayList<>(building));
                    snapshot = next;
                }
                // Called outside the lock, once per chunk, with the list gathered so far.
                for (Consumer<List<ContactEntry>> l : listeners) l.accept(next);
            }
        });
    }

    public void addListener(Consumer<List<ContactEntry>> listener) { listeners.add(listener); }

    public List<ContactEntry> getContacts() { return snapshot; }

    /** The contact whose number ends in the same digits (the last 10 at most), or null. */
    public ContactEntry findContactByNumber(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return null;
        for (ContactEntry c : snapshot) {
            String other = c.number == null ? "" : c.number.replaceAll("[^0-9]", "");
            if (other.isEmpty()) continue;
            // Compares only trailing digits. Example: "+1 (555) 123-4567" and "5551234567" share
            // the last 10 digits and match. A short number matches any contact whose digits end
            // with it.
            int len = Math.min(10, Math.min(digits.length(), other.length()));
            if (digits.substring(digits.length() - len).equals(other.substring(other.length() - len))) return c;
        }
        return null;
    }

    public void requestRefresh() { connectionManager.requestContactsRefresh(); }
}
