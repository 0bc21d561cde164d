package com.ralsator.mac.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.ralsator.mac.Desktop;
import com.ralsator.mac.Fx;
import com.ralsator.mac.network.ContactEntry;
import com.ralsator.mac.network.SmsMessage;
import com.ralsator.mac.ui.components.CallHistoryPanel.HistoryItem;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.geometry.Pos;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Calls, call history, contacts and SMS, with the phone stand-in on loopback. */
class CommsTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Desktop d;

    @BeforeEach
    void connect() throws Exception {
        d = Desktop.paired(null);
    }

    @AfterEach
    void close() {
        d.close();
    }

    private void sendContacts() throws Exception {
        // The reply is sent only after the desktop asks. Both chunks carry syncId 5, and the
        // second appends. One contact has an empty name.
        d.desktopSent("CONTACTS_REQUEST");
        d.phoneSends("CONTACTS", "{\"syncId\":5,\"contacts\":[{\"name\":\"Ann Lee\",\"number\":\"+1 (415) 555-0100\",\"label\":\"mobile\"},"
            + "{\"name\":\"\",\"number\":\"123\"}]}");
        d.phoneSends("CONTACTS", "{\"syncId\":5,\"append\":true,\"contacts\":[{\"name\":\"Bob\",\"number\":\"020 7946 0958\"}]}");
    }

    @SuppressWarnings("unchecked")
    private <T> ListView<T> list(java.util.function.Predicate<ListView<?>> which) {
        // The scene graph is searched on the FX thread.
        return Fx.call(() -> (ListView<T>) d.all(ListView.class, l -> which.test(l)).get(0));
    }

    @Test
    void incomingCallIsAnsweredAndHungUpWhileDiallingIsGated() throws Exception {
        Fx.run(() -> d.button("Call").fire());
        Desktop.expectUpgradePrompt("Phone Call Dialer Locked");
        // A short 300 ms wait, only to show the gate sent nothing.
        assertNull(d.phone.await("PLACE_CALL", 300));
        // Behind the gate: what the Call button would run.
        d.connection.placeCall("4155550100");
        assertEquals("4155550100", d.desktopSent("PLACE_CALL").getString("number"));

        d.phoneSends("CALL_EVENT", "{\"state\":\"RINGING\",\"callerName\":\"Ann\",\"callerNumber\":\"4155550100\"}");
        Fx.waitFor("the ringing call", () -> d.button("Answer").isVisible() && !d.all(Label.class, l -> "Ann".equals(l.getText())).isEmpty());
        Fx.run(() -> d.button("Answer").fire());
        assertEquals("ANSWER", d.desktopSent("CALL_ACTION").getString("action"));

        d.phoneSends("CALL_EVENT", "{\"state\":\"ACTIVE\",\"callerName\":\"Ann\",\"callerNumber\":\"4155550100\"}");
        Fx.waitFor("the active call", () -> d.button("End Call").isVisible());
        d.phoneSends("CALL_AUDIO_CHUNK", "{\"data\":\"AAAAAA==\"}");
        Fx.run(() -> d.button("End Call").fire());
        assertEquals("HANGUP", d.desktopSent("CALL_ACTION").getString("action"));
        d.phoneSends("CALL_EVENT", "{\"state\":\"ENDED\"}");
        // The End Call button's grandparent is the call bar. Its hiding shows the ENDED state was
        // applied.
        Fx.waitFor("the call bar to go", () -> !d.button("End Call").getParent().getParent().isVisible());

    }

    @Test
    void callHistoryShowsTenDaysGroupedFilteredAndSearchable() throws Exception {
        sendContacts();
        long now = System.currentTimeMillis();
        d.open("Calls");
        d.desktopSent("CALL_HISTORY_REQUEST");
        // Only the first three calls fall within ten days. Their rows, plus the "Today" and
        // "Yesterday" headers, make the 5 items waited for below.
        d.phoneSends("CALL_HISTORY", "{\"calls\":["
            + "{\"number\":\"4155550100\",\"type\":\"missed\",\"timestamp\":" + now + "},"
            + "{\"name\":\"Bob\",\"number\":\"02079460958\",\"type\":\"outgoing\",\"timestamp\":" + (now - DAY) + ",\"duration\":65},"
            + "{\"name\":\"Cy\",\"number\":\"777\",\"type\":\"voicemail\",\"timestamp\":" + (now - DAY) + "},"
            + "{\"name\":\"Old\",\"number\":\"999\",\"timestamp\":" + (now - 20 * DAY) + "},"
            + "{\"name\":\"Zero\",\"number\":\"111\",\"timestamp\":0}]}");
        ListView<HistoryItem> history = list(l -> l.getStyleClass().contains("google-calls-list-view"));
        Fx.waitFor("the grouped calls", () -> history.getItems().size() == 5);
        List<String> headers = Fx.call(() -> history.getItems().stream()
            .filter(i -> i instanceof HistoryItem.Header).map(i -> ((HistoryItem.Header) i).title).toList());
        assertEquals(List.of("Today", "Yesterday"), headers);
        // The missed call shows the contact of the differently formatted number.
        Fx.waitFor("the contact's name", () -> !d.all(Label.class, l -> "Ann Lee".equals(l.getText())
            && l.getStyleClass().contains("google-call-name-missed")).isEmpty());

        Fx.run(() -> d.button("Missed").fire());
        // 2 items: the "Today" header and the missed call.
        assertEquals(2, (int) Fx.call(() -> history.getItems().size()));
        Fx.run(() -> d.button("All").fire());
        Fx.run(() -> d.all(TextField.class, t -> t.getPromptText() != null && t.getPromptText().toLowerCase().contains("search")).get(0).setText("ann"));
        // "ann" matches through the contact's name, "Ann Lee", since the call itself has no name:
        // one header and one call.
        assertEquals(2, (int) Fx.call(() -> history.getItems().size()));

        // Copying a number leaves no thread that would keep the program running.
        Fx.run(() -> d.all(Button.class, Fx.tip("Copy number")).get(0).fire());
        // Lets queued FX work run before the threads are checked.
        Fx.run(() -> {});
        // java.util.Timer names its threads "Timer-N". A non-daemon one would keep the JVM
        // running.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !t.isDaemon()));

        Fx.run(() -> d.all(Button.class, Fx.tip("Call 4155550100")).get(0).fire());
        assertTrue(Fx.call(() -> !d.all(TextField.class, t -> "4155550100".equals(t.getText())).isEmpty()), "Call Back fills the dialer");
    }

    @Test
    void contactsSyncInChunksAndSearchByNameAndNumber() throws Exception {
        d.open("Contacts");
        sendContacts();
        ListView<ContactEntry> contacts = list(l -> l.getStyleClass().contains("contacts-list-view"));
        // Three contacts are sent but two are listed: the one with an empty name is not shown.
        Fx.waitFor("both chunks", () -> contacts.getItems().size() == 2);
        assertFalse(Fx.call(() -> d.all(Label.class, l -> "2 contacts synced from Pixel.".equals(l.getText())).isEmpty()));

        TextField search = Fx.call(() -> d.all(TextField.class, t -> "Search contacts by name or number".equals(t.getPromptText())).get(0));
        Fx.run(() -> search.setText("bob"));
        assertEquals("Bob", Fx.call(() -> contacts.getItems().get(0).name));
        // A formatted fragment of the number finds the contact.
        Fx.run(() -> search.setText("555-0100"));
        assertEquals(List.of("Ann Lee"), Fx.call(() -> contacts.getItems().stream().map(c -> c.name).toList()));

        Fx.run(() -> d.button("Refresh").fire());
        d.desktopSent("CONTACTS_REQUEST");
    }

    @Test
    void smsThreadsOpenReplyBehindTheGateAndReceiveLive() throws Exception {
        sendContacts();
        d.open("Messages");
        d.desktopSent("SMS_CONVERSATIONS_REQUEST");
        long now = System.currentTimeMillis();
        d.phoneSends("SMS_CONVERSATIONS", "{\"conversations\":[{\"threadId\":7,\"snippet\":\"hi\",\"date\":" + now + ",\"read\":true,\"address\":\"4155550100\"},"
            + "{\"threadId\":8,\"snippet\":\"yo\",\"date\":" + now + ",\"address\":\"777\"}]}");
        ListView<com.ralsator.mac.network.SmsConversation> threads = list(l -> l.getStyleClass().contains("msg-conv-list"));
        Fx.waitFor("the threads", () -> threads.getItems().size() == 2);

        // Selecting a thread asks the phone for that thread's messages.
        Fx.run(() -> threads.getSelectionModel().select(0));
        assertEquals(7, d.desktopSent("SMS_MESSAGES_REQUEST").getLong("threadId"));
        d.phoneSends("SMS_MESSAGES", "{\"threadId\":7,\"messages\":[{\"id\":1,\"threadId\":7,\"address\":\"4155550100\",\"body\":\"hi\",\"date\":" + (now - 1000) + ",\"type\":1},"
            + "{\"id\":2,\"threadId\":7,\"address\":\"4155550100\",\"body\":\"hello\",\"date\":" + now + ",\"type\":2}]}");
        ListView<SmsMessage> messages = list(l -> l.getStyleClass().contains("msg-stream-list"));
        Fx.waitFor("the messages", () -> messages.getItems().size() == 2);
        // Type 2 is drawn on the right and type 1 on the left. bubbleSide returns null until the
        // rows exist, hence the wait.
        Fx.waitFor("the bubbles", () -> bubbleSide("hello") == Pos.CENTER_RIGHT && bubbleSide("hi") == Pos.CENTER_LEFT);
        assertFalse(Fx.call(() -> d.all(Label.class, l -> "Ann Lee".equals(l.getText())).isEmpty()), "the chat shows the contact's name");

        // Only the visible send button, as more than one may exist.
        Fx.run(() -> d.all(Button.class, b -> b.getStyleClass().contains("btn-google-send") && b.isVisible()).get(0).fire());
        Desktop.expectUpgradePrompt("SMS Messaging Locked");
        d.connection.sendText("4155550100", "on my way");
        JSONObject sent = d.desktopSent("SEND_TEXT");
        assertEquals("on my way", sent.getString("body"));

        // A differently formatted address still lands in thread 7, appended as a received (type 1)
        // message.
        d.phoneSends("SMS_INBOUND", "{\"address\":\"+1 415-555-0100\",\"body\":\"see you\",\"date\":" + (now + 1000) + "}");
        Fx.waitFor("the live message", () -> messages.getItems().size() == 3 && messages.getItems().get(2).type == 1);

        // An empty reply from the phone wipes nothing.
        d.phoneSends("SMS_MESSAGES", "{\"threadId\":7,\"messages\":[]}");
        // The PONG shows the desktop has read the empty reply sent before it. The empty Fx.run
        // then lets the resulting UI updates finish before the count.
        d.phoneSends("PING", "{}");
        d.desktopSent("PONG");
        Fx.run(() -> {});
        assertEquals(3, (int) Fx.call(() -> messages.getItems().size()));

        Fx.run(() -> d.button("Start chat").fire());
        TextField to = Fx.call(() -> d.all(TextField.class, t -> "Type a name or phone number".equals(t.getPromptText())).get(0));
        // "bo" matches only Bob.
        Fx.run(() -> to.setText("bo"));
        Fx.waitFor("the suggestion", () -> Fx.find(ListView.class, l -> l.getItems().size() == 1
            && l.getItems().get(0) instanceof ContactEntry c && c.name.equals("Bob")) != null);
    }

    private Pos bubbleSide(String body) {
        Label label = d.all(Label.class, l -> body.equals(l.getText()) && l.getStyleClass().stream().anyMatch(c -> c.startsWith("msg-text-"))).stream()
            .findFirst().orElse(null);
        // The label's grandparent is the row HBox, whose alignment gives the bubble's side.
        return label == null ? null : ((HBox) label.getParent().getParent()).getAlignment();
    }
}
