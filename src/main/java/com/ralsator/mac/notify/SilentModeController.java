package com.ralsator.mac.notify;

import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Holds the silent / do-not-disturb state for both ends.
 *
 * <p>"Desktop" state is kept locally and reported to listeners. "Phone" state
 * is additionally sent to the phone as a SILENT_MODE message. The two toggles
 * are independent; {@link #setBoth} and {@link #toggleAll} act on both at once.
 */
public class SilentModeController {

    /**
     * Called with the pair of current states after any change, and once immediately when a
     * listener is added.
     */
    public interface Listener {
        void onSilentModeChanged(boolean desktopSilent, boolean phoneSilent);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that rebind from another thread is seen by later sends. Sends are skipped while
     * it is null.
     */
    private volatile ConnectionManager connectionManager;

    private volatile boolean desktopSilent = false;
    private volatile boolean phoneSilent = false;

    public SilentModeController(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /** Swap which ConnectionManager subsequent SILENT_MODE messages go to.
     *  State is kept across rebinds. */
    public void rebind(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /**
     * The listener may receive this initial call before it returns from addListener, and on the
     * caller's thread.
     */
    public void addListener(Listener l) {
        listeners.add(l);
        // Fire immediately so a newly-attached view picks up the current state.
        l.onSilentModeChanged(desktopSilent, phoneSilent);
    }

    public void removeListener(Listener l) { listeners.remove(l); }

    public boolean isDesktopSilent() { return desktopSilent; }
    public boolean isPhoneSilent() { return phoneSilent; }

    public void setDesktopSilent(boolean silent) {
        // Unchanged values return early, so listeners only hear about real changes.
        if (desktopSilent == silent) return;
        desktopSilent = silent;
        notifyListeners();
    }

    public void setPhoneSilent(boolean silent) {
        if (phoneSilent == silent) return;
        phoneSilent = silent;
        // The phone is told first, then listeners are notified. The message is only sent when the
        // phone state actually changes.
        sendSilentMode(silent);
        notifyListeners();
    }

    /** Set both sides to the same value. */
    public void setBoth(boolean silent) {
        boolean changed = false;
        // Only the side whose state differs is updated and sent. Listeners fire at most once even
        // when both sides change.
        if (desktopSilent != silent) { desktopSilent = silent; changed = true; }
        if (phoneSilent != silent) {
            phoneSilent = silent;
            sendSilentMode(silent);
            changed = true;
        }
        if (changed) notifyListeners();
    }

    /** Flip the combined state. If both sides are silent, both go off;
     *  otherwise both go on. */
    public void toggleAll() {
        // Mixed states count as "not silent", so a toggle from a mixed state silences both sides.
        boolean next = !desktopSilent || !phoneSilent;
        setBoth(next);
    }

    private void sendSilentMode(boolean silent) {
        // A local copy avoids a race with rebind between the null check and the send.
        ConnectionManager cm = connectionManager;
        if (cm == null) return;
        JSONObject payload = new JSONObject();
        payload.put("muted", silent);
        cm.send(new Message("SILENT_MODE", payload));
    }

    private void notifyListeners() {
        for (Listener l : listeners) {
            l.onSilentModeChanged(desktopSilent, phoneSilent);
        }
    }
}
