/*
 * Builds and drives a two-pane JavaFX messaging view. On the left is a searchable list of
 * conversations. On the right, one card shows at a time: a chat thread, a new-message form or an
 * empty card. Data arrives through the ConnectionManager.Listener callbacks, which post their work
 * to the JavaFX thread with Platform.runLater before touching panel state. refresh asks the phone
 * for the conversation list and for the open thread's messages. Each send shows a local copy at
 * once with id -1, then schedules a debounced refresh whose results are merged with that copy and
 * de-duplicated. Phone numbers are compared by their trailing digits, so one conversation matches
 * several formattings of the same number.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.ContactEntry;
import com.ralsator.mac.network.ContactsStore;
import com.ralsator.mac.network.SmsConversation;
import com.ralsator.mac.network.SmsMessage;
import com.ralsator.mac.ui.Icons;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;

/**
 * The "Messages" tab: a two-pane layout.
 * Left sidebar contains the search box and list of conversations.
 * Right side shows the chat, new-message or empty-state card.
 *
 * Chat bubbles:
 *  - SENT (type 2): right-aligned.
 *  - RECEIVED (type 1): left-aligned.
 */
public class MessageComposePanel extends HBox implements ConnectionManager.Listener {

    /**
     * Used for every request, send and call, and the panel registers itself as its listener in the
     * constructor.
     */
    private final ConnectionManager connectionManager;
    /**
     * May be null; the constructor and resolveContact both check for that, and then names and
     * avatars fall back to the raw phone number.
     */
    private final ContactsStore contactsStore;

    // ── Data ─────────────────────────────────────────────────────────────────
    private final List<SmsConversation> allConversations = new ArrayList<>();
    /**
     * conversations is the filtered subset shown in the sidebar, rebuilt by filterConversations
     * from allConversations. allConversations is the full list, with the most recently updated
     * entry at index 0.
     */
    private final ObservableList<SmsConversation> conversations = FXCollections.observableArrayList();
    private final ListView<SmsConversation> conversationListView = new ListView<>(conversations);

    /**
     * Holds only the open chat's messages in display order; showChat clears it, and MessageCell
     * reads neighbours from it by index to place date separators.
     */
    private final ObservableList<SmsMessage> messages = FXCollections.observableArrayList();
    private final ListView<SmsMessage> messageListView = new ListView<>(messages);

    // ── Left sidebar ─────────────────────────────────────────────────────────
    private final TextField searchField = new TextField();

    // ── Composer fields ──────────────────────────────────────────────────────
    private final SmartContactField   toField;
    /**
     * replyField belongs to the open chat card and newMsgBodyField to the new-message card, so
     * text typed in one never leaks into the other.
     */
    private final TextArea replyField = new TextArea();
    private final TextArea newMsgBodyField = new TextArea();

    // ── Currently selected thread ────────────────────────────────────────────
    private SmsConversation selectedConversation = null;

    // ── Right card containers ────────────────────────────────────────────────
    private final StackPane rightContainer = new StackPane();
    /**
     * Built once in the constructor; showChat, showNewMessage and showEmptyState each make exactly
     * one of these three visible and managed and hide the other two.
     */
    private VBox chatView;
    private VBox newMsgView;
    private VBox emptyStateView;

    // Dynamic chat header fields
    private final StackPane chatAvatarHolder = new StackPane();
    /**
     * These header nodes are shared by every conversation and are rewritten by updateChatHeader
     * whenever the selection or the contacts change.
     */
    private final Label chatTitle             = new Label();
    private final Label chatSubtitle          = new Label();
    private final Button chatCallBtn          = new Button();

    // Sync debounce
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        // Runs on a single daemon thread, so a pending delayed refresh never keeps the JVM alive
        // after the window closes.
        Thread t = new Thread(r, "sms-sync-scheduler");
        t.setDaemon(true);
        return t;
    });
    /**
     * The last scheduled refresh, kept so that a newer request can cancel it before it runs.
     */
    private ScheduledFuture<?> pendingRefresh = null;

    /**
     * The steps run in this order: register as a listener, build the three cards, show the empty
     * card, hook contact updates, then request data if already connected.
     */
    public MessageComposePanel(ConnectionManager connectionManager, ContactsStore contactsStore) {
        this.connectionManager = connectionManager;
        this.contactsStore     = contactsStore;

        // Registering before any refresh below means replies to those requests already reach
        // onSmsConversations and onSmsMessages.
        connectionManager.addListener(this);

        // Configure contact autocomplete
        toField = new SmartContactField(contactsStore, "Type a name or phone number");
        // The style set here is added on top of whatever styling SmartContactField applies itself.
        toField.getStyleClass().add("msg-input");
        toField.setStyle("-fx-background-radius: 12; -fx-padding: 8;");

        // Panel layout
        this.setSpacing(16);
        this.setPadding(new Insets(4, 0, 0, 0));
        this.setFillHeight(true);
        this.getStyleClass().add("msg-main-container");

        // ── Left Sidebar ────────────────────────────────────────────────────
        VBox sidebar = buildSidebar();
        
        // ── Right Pane: Chat / New Message / Empty State cards ──────────────
        chatView = buildChatView();
        // toField was assigned above, so it exists by the time buildNewMsgView places it in its To
        // row.
        newMsgView = buildNewMsgView();
        emptyStateView = buildEmptyStateView();
        
        // The StackPane draws its last child on top, but which card the user sees depends on the
        // visible and managed flags set by the show methods, not on this order.
        rightContainer.getChildren().addAll(emptyStateView, newMsgView, chatView);
        HBox.setHgrow(rightContainer, Priority.ALWAYS);

        this.getChildren().addAll(sidebar, rightContainer);
        // Starts on the empty card with no conversation selected, so selectedConversation is null
        // until the user picks or starts a chat.
        showEmptyState();
        
        // ── Contacts Live Update Listeners ──────────────────────────────────
        if (contactsStore != null) {
            // Contact changes may be reported off the JavaFX thread, so the UI work is posted with
            // runLater. Refreshing the list re-runs updateItem on each visible cell, which
            // resolves names and avatars again.
            contactsStore.addListener(cList -> javafx.application.Platform.runLater(() -> {
                conversationListView.refresh();
                updateChatHeader();
            }));
        }

        // Probe connection state lazily after scene graph is attached.

        this.sceneProperty().addListener((obs, oldScene, newScene) -> {
            // Runs a refresh each time the panel is attached to a scene; refresh returns at once
            // if the phone is not connected.
            if (newScene != null) refresh();
        });

        // Covers the case where the connection was already up before this panel existed and no
        // onConnected will follow.
        if (connectionManager.isConnected()) refresh();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Logic
    // ─────────────────────────────────────────────────────────────────────────

    public void refresh() {
        // Does nothing while disconnected. Otherwise it sends two requests whose answers come back
        // later through onSmsConversations and onSmsMessages; no result is returned here.
        if (!connectionManager.isConnected()) return;
        connectionManager.requestSmsConversations();
        if (selectedConversation != null) {
            // Re-requests the open thread so that records written on the phone replace the local
            // id -1 copies.
            connectionManager.requestSmsMessages(selectedConversation.threadId);
        }
    }

    /**
     * Schedules a delayed background reconciliation sync to fetch OS-written records.
     */
    private void scheduleDelayedRefresh(long delayMs) {
        // Debounce: an older refresh that has not yet run is cancelled, so only the newest fires.
        // For example, calls at 0 ms and at 300 ms with a 500 ms delay give a single refresh at
        // about 800 ms. A refresh that has already run is left alone.
        if (pendingRefresh != null && !pendingRefresh.isDone()) {
            pendingRefresh.cancel(false);
        }
        // The task fires on the scheduler thread but only posts refresh to the JavaFX thread,
        // because refresh reads selectedConversation.
        pendingRefresh = scheduler.schedule(() -> {
            javafx.application.Platform.runLater(this::refresh);
        }, delayMs, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Left Sidebar Builder
    // ─────────────────────────────────────────────────────────────────────────

    private VBox buildSidebar() {
        // The sidebar may be between 320 and 440 pixels wide, preferring 380; the right container
        // takes the remaining width.
        VBox card = new VBox(14);
        card.getStyleClass().add("msg-sidebar-card");
        card.setPadding(new Insets(18, 14, 18, 14));
        card.setMinWidth(320);
        card.setPrefWidth(380);
        card.setMaxWidth(440);
        VBox.setVgrow(card, Priority.ALWAYS);

        // Title row with "Start chat" button
        HBox topRow = new HBox(12);
        topRow.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("Messages");
        title.getStyleClass().add("msg-title");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button startChatBtn = new Button("Start chat");
        startChatBtn.getStyleClass().add("btn-start-chat");
        SVGPath plusIcon = Icons.make("M19 13H13V19H11V13H5V11H11V5H13V11H19V13Z", 13);
        plusIcon.setStyle("-fx-fill: currentColor;");
        startChatBtn.setGraphic(plusIcon);
        // Both this button and the one on the empty card open the new-message card, which also
        // clears any selection.
        startChatBtn.setOnAction(e -> showNewMessage());

        topRow.getChildren().addAll(title, spacer, startChatBtn);

        // Search Pill
        HBox searchPill = new HBox(8);
        searchPill.setAlignment(Pos.CENTER_LEFT);
        searchPill.getStyleClass().add("msg-search-pill");
        SVGPath searchIcon = Icons.make("M15.5 14H14.71L14.43 13.73C15.41 12.59 16 11.11 16 9.5C16 5.91 13.09 3 9.5 3C5.91 3 3 5.91 3 9.5C3 13.09 5.91 16 9.5 16C11.11 16 12.59 15.41 13.73 14.43L14 14.71V15.5L19 20.49L20.49 19L15.5 14ZM9.5 14C7.01 14 5 11.99 5 9.5C5 7.01 7.01 5 9.5 5C11.99 5 14 7.01 14 9.5C14 11.99 11.99 14 9.5 14Z", 14);
        searchIcon.setStyle("-fx-fill: #8b93a5;");
        searchField.setPromptText("Search conversations");
        searchField.getStyleClass().add("msg-search-field");
        HBox.setHgrow(searchField, Priority.ALWAYS);
        
        // Search filtering behavior
        searchField.textProperty().addListener((obs, oldVal, newVal) -> filterConversations(newVal));

        // Every change to the search text re-runs filterConversations, so the visible list follows
        // each keystroke.
        Button clearSearchBtn = new Button();
        SVGPath clearIcon = Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 10);
        clearIcon.setStyle("-fx-fill: #8b93a5;");
        clearSearchBtn.setGraphic(clearIcon);
        clearSearchBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 2;");
        // The clear button is visible only while there is search text, and managed follows
        // visible, so a hidden button takes no space. Clearing the text fires the listener with an
        // empty string, which restores the full list.
        clearSearchBtn.visibleProperty().bind(searchField.textProperty().isNotEmpty());
        clearSearchBtn.managedProperty().bind(clearSearchBtn.visibleProperty());
        clearSearchBtn.setOnAction(e -> searchField.clear());

        searchPill.getChildren().addAll(searchIcon, searchField, clearSearchBtn);

        // List view setup
        conversationListView.getStyleClass().add("msg-conv-list");
        // Cells are reused and each row is fixed at 68 pixels, which lets the ListView size rows
        // without measuring them.
        conversationListView.setCellFactory(lv -> new ConversationCell());
        conversationListView.setFixedCellSize(68);
        VBox.setVgrow(conversationListView, Priority.ALWAYS);

        // The listener fires on user clicks and also on programmatic select calls from
        // onSmsConversations, updateOrAddConversation and prefillNumber. A null value, as from
        // clearSelection, is ignored.
        conversationListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                // Only a different phone number opens the chat again. For example, if the open
                // chat is "+1 555 010 2000" and the list re-selects a new object for "5550102000",
                // the numbers match, so the messages are not cleared and fetched again.
                boolean shouldLoadMessages = (selectedConversation == null || !isSamePhoneNumber(selectedConversation.address, newVal.address));
                
                if (shouldLoadMessages) {
                    showChat(newVal);
                } else if (selectedConversation != null && selectedConversation.threadId <= 0 && newVal.threadId > 0) {
                    // Silently update threadId in case the Phone responded with an actual thread ID
                    selectedConversation = newVal;
                }
            }
        });

        card.getChildren().addAll(topRow, searchPill, conversationListView);
        return card;
    }

    /**
     * Blank or null queries restore the full list. Otherwise a conversation is kept if the
     * lowercased query occurs in its number, its contact name or its snippet. Kept conversations
     * stay in allConversations order.
     */
    private void filterConversations(String query) {
        if (query == null || query.isBlank()) {
            conversations.setAll(allConversations);
            return;
        }
        // Trimmed and lowercased once, so " ANN " matches a contact named "Anna".
        String q = query.trim().toLowerCase();
        List<SmsConversation> filtered = new ArrayList<>();
        for (SmsConversation conv : allConversations) {
            ContactEntry contact = resolveContact(conv.address);
            String name = contact != null ? contact.name : "";
            
            // Number matching here is plain substring search on the stored text, not the
            // digit-suffix rule of isSamePhoneNumber, so "555-01" does not match a number stored
            // as "55501".
            if ((conv.address != null && conv.address.toLowerCase().contains(q)) ||
                (name != null && name.toLowerCase().contains(q)) ||
                (conv.snippet != null && conv.snippet.toLowerCase().contains(q))) {
                filtered.add(conv);
            }
        }
        // setAll replaces the whole visible list, so the ListView re-creates its selection from
        // scratch.
        conversations.setAll(filtered);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Right Card Builders
    // ─────────────────────────────────────────────────────────────────────────

    /** Builds the chat window card. */
    private VBox buildChatView() {
        // The card is a header with avatar, name and action buttons, then the message stream, then
        // the composer row, stacked with no spacing.
        VBox card = new VBox(0);
        card.getStyleClass().add("msg-chat-card");
        VBox.setVgrow(card, Priority.ALWAYS);

        // Header Row
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(12, 20, 12, 20));
        header.getStyleClass().add("msg-divider-bottom");

        chatTitle.getStyleClass().add("msg-conv-name");
        chatTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
        chatSubtitle.getStyleClass().add("msg-conv-time");
        chatSubtitle.setStyle("-fx-font-size: 11px;");

        VBox titleBox = new VBox(2, chatTitle, chatSubtitle);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        SVGPath phoneIcon = Icons.make("M6.62 10.79C8.06 13.62 10.38 15.93 13.21 17.38L15.41 15.18C15.68 14.91 16.08 14.82 16.43 14.94C17.55 15.31 18.75 15.51 20 15.51C20.55 15.51 21 15.96 21 16.51V20C21 20.55 20.55 21 20 21C10.61 21 3 13.39 3 4C3 3.45 3.45 3 4 3H7.5C8.05 3 8.5 3.45 8.5 4C8.5 5.25 8.7 6.45 9.07 7.57C9.18 7.92 9.1 8.31 8.82 8.59L6.62 10.79Z", 16);
        phoneIcon.setStyle("-fx-fill: #3b82f6;");
        chatCallBtn.setGraphic(phoneIcon);
        chatCallBtn.getStyleClass().add("btn-chat-action");
        chatCallBtn.setTooltip(new Tooltip("Call"));
        // Does nothing unless a chat with a known number is open.
        chatCallBtn.setOnAction(e -> {
            if (selectedConversation != null && selectedConversation.address != null) {
                connectionManager.placeCall(selectedConversation.address);
            }
        });

        Button closeBtn = new Button();
        SVGPath closeIcon = Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 14);
        closeIcon.setStyle("-fx-fill: #8b93a5;");
        closeBtn.setGraphic(closeIcon);
        closeBtn.getStyleClass().add("btn-chat-action");
        closeBtn.setTooltip(new Tooltip("Close conversation"));
        // Closing returns to the empty card and drops the selection; the message list keeps its
        // items until the next showChat clears them.
        closeBtn.setOnAction(e -> showEmptyState());

        header.getChildren().addAll(chatAvatarHolder, titleBox, spacer, chatCallBtn, closeBtn);

        // ListView setup for chat stream
        messageListView.getStyleClass().add("msg-stream-list");
        // With no selection model, message rows cannot be selected or highlighted.
        messageListView.setSelectionModel(null);
        messageListView.setCellFactory(lv -> new MessageCell());
        VBox.setVgrow(messageListView, Priority.ALWAYS);

        // Google-style composer row
        HBox composerRow = new HBox(12);
        composerRow.setAlignment(Pos.CENTER);
        composerRow.setPadding(new Insets(14, 20, 16, 20));
        composerRow.getStyleClass().add("msg-divider-top");

        HBox composerPill = new HBox(8);
        composerPill.setAlignment(Pos.CENTER);
        composerPill.getStyleClass().add("msg-composer-pill");
        HBox.setHgrow(composerPill, Priority.ALWAYS);

        // The gate is read once while the card is built. When it fails, the field is disabled so
        // it takes no input, and the prompt and the send tooltip show the locked text.
        boolean smsPermitted = com.ralsator.mac.config.SecurityEnforcer.checkGate(2);
        
        if (!smsPermitted) {
            replyField.setPromptText("SMS messaging is locked in Trial Mode (Premium Feature)");
            replyField.setDisable(true);
        } else {
            replyField.setPromptText("Text message");
        }
        replyField.setWrapText(true);
        replyField.setPrefRowCount(1);
        replyField.setMinHeight(36);
        replyField.setMaxHeight(90);
        replyField.getStyleClass().add("msg-composer-field");
        HBox.setHgrow(replyField, Priority.ALWAYS);

        // Send message on Enter (Shift+Enter for newline)
        replyField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Plain Enter is consumed before the TextArea can insert a newline, then sends;
            // Shift+Enter is not consumed and falls through to normal text entry.
            if (event.getCode() == KeyCode.ENTER && !event.isShiftDown()) {
                event.consume();
                sendReply();
            }
        });

        Button sendBtn = new Button();
        sendBtn.getStyleClass().add("btn-google-send");
        SVGPath sendIcon = Icons.make("M2.01 21L23 12L2.01 3L2 10L17 12L2 14L2.01 21Z", 14);
        sendIcon.setStyle("-fx-fill: white;");
        sendBtn.setGraphic(sendIcon);
        sendBtn.setTooltip(new Tooltip(smsPermitted ? "Send message (Enter)" : "SMS Locked - Premium Feature"));
        sendBtn.setOnAction(e -> {
            // The gate is checked again on each click, so a failing gate shows the upgrade prompt
            // instead of sending.
            if (!com.ralsator.mac.config.SecurityEnforcer.checkGate(2)) {
                com.ralsator.mac.config.SecurityEnforcer.promptUpgrade("SMS Messaging Locked", 
                    "Sending and composing SMS text messages from your computer is a premium feature. Upgrade to the Full Version to unlock unlimited two-way texting.");
                return;
            }
            sendReply();
        });

        composerPill.getChildren().addAll(replyField, sendBtn);
        composerRow.getChildren().add(composerPill);

        card.getChildren().addAll(header, messageListView, composerRow);
        return card;
    }

    /**
     * Does nothing when no chat is open. Otherwise it shows the contact's name, label and number
     * if a contact matches, or the bare number twice with a generic avatar if none does.
     */
    private void updateChatHeader() {
        if (selectedConversation == null) return;
        ContactEntry contact = resolveContact(selectedConversation.address);
        String displayName = contact != null ? contact.name : selectedConversation.address;
        chatTitle.setText(displayName);
        
        if (contact != null) {
            chatSubtitle.setText(ContactUi.labelText(contact.label) + " • " + selectedConversation.address);
            chatAvatarHolder.getChildren().setAll(ContactUi.avatar(contact, 40));
        } else {
            chatSubtitle.setText(selectedConversation.address);
            chatAvatarHolder.getChildren().setAll(ContactUi.avatar(
                new ContactEntry(selectedConversation.address, selectedConversation.address, "other", null), 40));
        }
    }

    /**
     * Sends the trimmed text to the phone and shows it at once as a local sent message with id -1.
     * It then bumps the sidebar entry and schedules a refresh so the stored copy replaces the
     * local one.
     */
    private void sendReply() {
        String text = replyField.getText();
        // Nothing is sent without an open chat or with only whitespace, and in that case the field
        // is not cleared either.
        if (selectedConversation == null || text == null || text.isBlank()) return;
        String trimmed = text.trim();
        long now = System.currentTimeMillis();

        // Forward to remote SMS APP/ Phone
        connectionManager.sendText(selectedConversation.address, trimmed);

        // Instant inline display
        SmsMessage sent = new SmsMessage(-1, selectedConversation.threadId, selectedConversation.address, trimmed, now, 2, true);
        // id -1 marks the message as local only; onSmsMessages keeps such items until an incoming
        // sent message with the same trimmed body within 60 seconds takes its place.
        messages.add(sent);
        messageListView.scrollTo(messages.size() - 1);
        replyField.clear();
        
        // Marked read because the user wrote it; this also moves the conversation to the top of
        // the sidebar.
        updateOrAddConversation(selectedConversation.address, trimmed, now, true);
        
        // Reconcile conversations and thread IDs without blocking user input flow
        scheduleDelayedRefresh(500);
    }

    /**
     * Same card layout as the chat view, but the header has only a title and a close button, and
     * the body holds the To row above a spacer that pushes the composer to the bottom.
     */
    private VBox buildNewMsgView() {
        VBox card = new VBox(0);
        card.getStyleClass().add("msg-chat-card");
        VBox.setVgrow(card, Priority.ALWAYS);

        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(14, 20, 14, 20));
        header.getStyleClass().add("msg-divider-bottom");

        Label title = new Label("New conversation");
        title.getStyleClass().add("msg-conv-name");
        title.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button closeBtn = new Button();
        SVGPath closeIcon = Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 14);
        closeIcon.setStyle("-fx-fill: #8b93a5;");
        closeBtn.setGraphic(closeIcon);
        closeBtn.getStyleClass().add("btn-chat-action");
        closeBtn.setOnAction(e -> showEmptyState());

        header.getChildren().addAll(title, spacer, closeBtn);

        VBox body = new VBox(16);
        body.setPadding(new Insets(20));
        VBox.setVgrow(body, Priority.ALWAYS);

        HBox toRow = new HBox(10);
        toRow.setAlignment(Pos.CENTER_LEFT);
        Label toLabel = new Label("To:");
        toLabel.getStyleClass().add("msg-title");
        toLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");

        // toField is created in the constructor and placed here once; showNewMessage clears it
        // each time the card opens.
        HBox.setHgrow(toField, Priority.ALWAYS);
        toRow.getChildren().addAll(toLabel, toField);

        Region midSpacer = new Region();
        VBox.setVgrow(midSpacer, Priority.ALWAYS);

        // Google-style composer row
        HBox composerRow = new HBox(12);
        composerRow.setAlignment(Pos.CENTER);
        composerRow.setPadding(new Insets(14, 0, 0, 0));
        composerRow.getStyleClass().add("msg-divider-top");

        HBox composerPill = new HBox(8);
        composerPill.setAlignment(Pos.CENTER);
        composerPill.getStyleClass().add("msg-composer-pill");
        HBox.setHgrow(composerPill, Priority.ALWAYS);

        // Same gating as the chat composer, read again here for this card's own field and tooltip.
        boolean smsPermitted = com.ralsator.mac.config.SecurityEnforcer.checkGate(2);
            
        if (!smsPermitted) {
            newMsgBodyField.setPromptText("SMS messaging is locked in Trial Mode (Premium Feature)");
            newMsgBodyField.setDisable(true);
        } else {
            newMsgBodyField.setPromptText("Text message");
        }
        newMsgBodyField.setWrapText(true);
        newMsgBodyField.setPrefRowCount(1);
        newMsgBodyField.setMinHeight(36);
        newMsgBodyField.setMaxHeight(90);
        newMsgBodyField.getStyleClass().add("msg-composer-field");
        HBox.setHgrow(newMsgBodyField, Priority.ALWAYS);

        // Send message on Enter (Shift+Enter for newline)
        newMsgBodyField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Enter sends and Shift+Enter inserts a newline, as in the chat composer.
            if (event.getCode() == KeyCode.ENTER && !event.isShiftDown()) {
                event.consume();
                sendNewMessage();
            }
        });

        Button sendBtn = new Button();
        sendBtn.getStyleClass().add("btn-google-send");
        SVGPath sendIcon = Icons.make("M2.01 21L23 12L2.01 3L2 10L17 12L2 14L2.01 21Z", 14);
        sendIcon.setStyle("-fx-fill: white;");
        sendBtn.setGraphic(sendIcon);
        sendBtn.setTooltip(new Tooltip(smsPermitted ? "Send message (Enter)" : "SMS Locked - Premium Feature"));
        sendBtn.setOnAction(e -> {
            if (!com.ralsator.mac.config.SecurityEnforcer.checkGate(2)) {
                com.ralsator.mac.config.SecurityEnforcer.promptUpgrade("SMS Messaging Locked", 
                    "Sending and composing SMS text messages from your computer is a premium feature. Upgrade to the Full Version to unlock unlimited two-way texting.");
                return;
            }
            sendNewMessage();
        });

        composerPill.getChildren().addAll(newMsgBodyField, sendBtn);
        composerRow.getChildren().add(composerPill);

        body.getChildren().addAll(toRow, midSpacer, composerRow);
        card.getChildren().addAll(header, body);
        return card;
    }

    /**
     * Takes the recipient number resolved by toField, sends, then switches to the chat for that
     * number and shows the text as a local sent message.
     */
    private void sendNewMessage() {
        // A blank number or blank body sends nothing and leaves both fields as they are.
        String address = toField.getNumber();
        String text = newMsgBodyField.getText();
        if (address == null || address.isBlank() || text == null || text.isBlank()) return;
        String trimmed = text.trim();
        long now = System.currentTimeMillis();

        connectionManager.sendText(address, trimmed);
        // Both inputs are cleared before switching cards, so reopening the new-message form starts
        // empty.
        newMsgBodyField.clear();
        toField.clear();

        // Push conversation into sidebar if not present
        SmsConversation conv = findConversationByAddress(address);
        // With no matching conversation, a placeholder with thread id -1 is put at the top of the
        // full list and the current search filter is applied again.
        if (conv == null) {
            conv = new SmsConversation(-1, trimmed, now, true, address);
            allConversations.add(0, conv);
            filterConversations(searchField.getText());
        } else {
            updateOrAddConversation(address, trimmed, now, true);
        }
        
        // Open the newly created (or loaded) chat
        showChat(conv);
        // Added after showChat because showChat clears the message list; added before it, the
        // message would vanish at once.
        messages.add(new SmsMessage(-1, conv.threadId, address, trimmed, now, 2, true));
        messageListView.scrollTo(messages.size() - 1);
        
        scheduleDelayedRefresh(500);
    }

    /**
     * A centred card with an icon, a prompt and a button that opens the new-message form.
     */
    private VBox buildEmptyStateView() {
        VBox card = new VBox(16);
        card.getStyleClass().add("msg-chat-card");
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(40));
        VBox.setVgrow(card, Priority.ALWAYS);

        StackPane iconWrap = new StackPane();
        Circle circle = new Circle(32);
        circle.setStyle("-fx-fill: #1a73e8; -fx-opacity: 0.15;");
        SVGPath icon = Icons.make("M20 2H4C2.9 2 2 2.9 2 4V22L6 18H20C21.1 18 22 17.1 22 16V4C22 2.9 21.1 2 20 2Z", 28);
        icon.setStyle("-fx-fill: #1a73e8;");
        iconWrap.getChildren().addAll(circle, icon);

        Label title = new Label("Select a conversation");
        title.getStyleClass().add("msg-title");
        title.setStyle("-fx-font-size: 17px; -fx-font-weight: bold;");

        Label sub = new Label("Choose an existing conversation on the left, or start a new chat.");
        sub.getStyleClass().add("muted-text");
        sub.setStyle("-fx-font-size: 12px; -fx-text-alignment: center;");
        sub.setWrapText(true);

        Button startBtn = new Button("Start chat");
        startBtn.getStyleClass().add("btn-start-chat");
        SVGPath plus = Icons.make("M19 13H13V19H11V13H5V11H11V5H13V11H19V13Z", 13);
        plus.setStyle("-fx-fill: currentColor;");
        startBtn.setGraphic(plus);
        startBtn.setOnAction(e -> showNewMessage());

        card.getChildren().addAll(iconWrap, title, sub, startBtn);
        return card;
    }

    /**
     * Makes conv the open chat, shows the chat card and rebuilds the header. It then empties the
     * stream and asks the phone for that thread's messages, which arrive in onSmsMessages.
     */
    private void showChat(SmsConversation conv) {
        selectedConversation = conv;
        emptyStateView.setVisible(false);
        emptyStateView.setManaged(false);
        newMsgView.setVisible(false);
        newMsgView.setManaged(false);
        chatView.setVisible(true);
        chatView.setManaged(true);

        updateChatHeader();
        // Cleared at once so the previous chat's bubbles never appear under the new header while
        // the request is in flight.
        messages.clear();
        if (connectionManager.isConnected()) {
            // For a placeholder, threadId is -1; onSmsMessages still accepts the reply while the
            // open chat has no positive thread id.
            connectionManager.requestSmsMessages(conv.threadId);
        }
        replyField.requestFocus();
    }

    /**
     * Drops the open chat before showing the form, so incoming messages no longer count as the
     * current thread.
     */
    private void showNewMessage() {
        selectedConversation = null;
        // Clearing the selection fires the sidebar listener with null, which it ignores.
        conversationListView.getSelectionModel().clearSelection();
        emptyStateView.setVisible(false);
        emptyStateView.setManaged(false);
        chatView.setVisible(false);
        chatView.setManaged(false);
        newMsgView.setVisible(true);
        newMsgView.setManaged(true);
        
        toField.clear();
        newMsgBodyField.clear();
        toField.getField().requestFocus();
    }

    /**
     * Same reset as showNewMessage, but it shows the empty card and leaves both composers
     * untouched.
     */
    private void showEmptyState() {
        selectedConversation = null;
        conversationListView.getSelectionModel().clearSelection();
        chatView.setVisible(false);
        chatView.setManaged(false);
        newMsgView.setVisible(false);
        newMsgView.setManaged(false);
        emptyStateView.setVisible(true);
        emptyStateView.setManaged(true);
    }

    /** Pre-fill a phone number and open its chat, or a new message if none exists. */
    public void prefillNumber(String number) {
        // Null or blank input is ignored. A number with a known conversation opens that chat;
        // otherwise the new-message form opens with the number filled in and focus on the body.
        if (number == null || number.isBlank()) return;
        
        SmsConversation existing = findConversationByAddress(number);
        if (existing != null) {
            showChat(existing);
            // showChat runs before select, so when the listener fires it sees the same number and
            // does not reload.
            conversationListView.getSelectionModel().select(existing);
        } else {
            showNewMessage();
            toField.setNumber(number);
            newMsgBodyField.requestFocus();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  ConnectionManager.Listener
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void onSmsConversations(List<SmsConversation> list) {
        // Replaces the full list with the phone's list, applies the current search again, then
        // re-selects the open chat among the visible items so the header and the selection follow
        // the new objects.
        javafx.application.Platform.runLater(() -> {
            // Save current selection before clearing
            Long currentThreadId = selectedConversation != null ? selectedConversation.threadId : null;
            String currentAddress = selectedConversation != null ? selectedConversation.address : null;

            // The thread id and address were copied first because the old objects are dropped
            // here. A null list simply empties the sidebar.
            allConversations.clear();
            if (list != null) {
                allConversations.addAll(list);
            }
            
            // Re-run filter to apply search query
            filterConversations(searchField.getText());
            
            // Re-select the current item to keep focus
            if (currentThreadId != null || currentAddress != null) {
                // Only visible items are searched, so if the search filter hides the open chat,
                // selectedConversation keeps the old object.
                for (SmsConversation conv : conversations) {
                    // A thread id match or a number match is enough; the first match wins.
                    if ((currentThreadId != null && conv.threadId == currentThreadId) ||
                        (currentAddress != null && isSamePhoneNumber(conv.address, currentAddress))) {
                        selectedConversation = conv;
                        conversationListView.getSelectionModel().select(conv);
                        break;
                    }
                }
            }
        });
    }

    /**
     * When accepted, the phone's list becomes the base. Local id -1 items the phone has not yet
     * stored are added, the result is sorted by date and near-duplicates are dropped. A null or
     * empty reply keeps what is shown.
     */
    @Override
    public void onSmsMessages(long threadId, List<SmsMessage> list) {
        // Ignore results for other threads, except while the open chat has no thread ID yet
        // or the phone reports no thread ID.
        if (selectedConversation != null &&
                (selectedConversation.threadId == threadId || threadId == -1L || selectedConversation.threadId <= 0L)) {
            javafx.application.Platform.runLater(() -> {
                // The chat may have been closed or switched between the check above and this
                // runnable running, so the check is repeated here.
                if (selectedConversation == null || !(selectedConversation.threadId == threadId
                        || threadId == -1L || selectedConversation.threadId <= 0L)) return;

                // Update thread ID if we initially had a missing ID from PC
                if (selectedConversation.threadId <= 0 && threadId > 0) {
                    // The open chat takes the phone's thread id by replacing the object, because
                    // fields are only set through the constructor; later replies are then filtered
                    // by this id.
                    selectedConversation = new SmsConversation(
                        threadId,
                        selectedConversation.snippet,
                        selectedConversation.date,
                        selectedConversation.read,
                        selectedConversation.address);
                }
                
                // Local items can only be merged into a non-empty reply; an empty reply leaves
                // local items as they are.
                if (list != null && !list.isEmpty()) {
                    // Merge any local temporary items (id == -1) that are not yet present in the incoming list
                    List<SmsMessage> merged = new ArrayList<>(list);
                    // Only local copies (id -1) are checked; rows with stored ids are replaced
                    // wholesale by the incoming list.
                    for (SmsMessage current : messages) {
                        if (current.id == -1L) {
                            boolean alreadyInList = false;
                            String currentBody = current.body != null ? current.body.trim() : "";
                            for (SmsMessage incoming : list) {
                                String incomingBody = incoming.body != null ? incoming.body.trim() : "";
                                // A local copy counts as stored when type and trimmed body match,
                                // and for sent messages the dates are also within 60 seconds. For
                                // example, a local "hi" at 10:00:00 and an incoming sent "hi" at
                                // 10:00:30 match, so the local one is dropped. A received local
                                // copy matches on body alone.
                                if (incoming.type == current.type &&
                                        incomingBody.equals(currentBody) &&
                                        (current.type == 1 || Math.abs(incoming.date - current.date) < 60000)) {
                                    alreadyInList = true;
                                    break;
                                }
                            }
                            if (!alreadyInList) {
                                merged.add(current);
                            }
                        }
                    }
                    
                    // Sort all messages sequentially by timestamp
                    merged.sort((m1, m2) -> Long.compare(m1.date, m2.date));
                    
                    // Final filter: drop messages with the same id, or the same content within 10 seconds
                    List<SmsMessage> deduplicated = new ArrayList<>();
                    // Each message is compared with those already kept, so the earliest of a
                    // duplicate group survives; this check is quadratic in the thread length.
                    for (SmsMessage m : merged) {
                        boolean isDup = false;
                        String mBody = m.body != null ? m.body.trim() : "";
                        for (SmsMessage existing : deduplicated) {
                            if (m.id > 0 && existing.id > 0 && m.id == existing.id) {
                                isDup = true;
                                break;
                            }
                            String exBody = existing.body != null ? existing.body.trim() : "";
                            // Two messages of the same type and body less than 10 seconds apart
                            // are merged. For example, a local sent "ok" at 12:00:05 and a stored
                            // sent "ok" at 12:00:09 collapse into the earlier one. The same body
                            // 15 seconds apart stays twice.
                            if (m.type == existing.type &&
                                    mBody.equals(exBody) &&
                                    Math.abs(m.date - existing.date) < 10000) {
                                isDup = true;
                                break;
                            }
                        }
                        if (!isDup) {
                            deduplicated.add(m);
                        }
                    }

                    // setAll replaces the whole list in one change, so the ListView redraws once.
                    messages.setAll(deduplicated);
                } else {
                    // If cache is empty, don't clear current messages (especially if they have temp items)
                    if (messages.isEmpty() && list != null) {
                        messages.setAll(list);
                    }
                }
                
                // Keeps the newest message in view after each update.
                if (!messages.isEmpty()) {
                    messageListView.scrollTo(messages.size() - 1);
                }
            });
        }
    }

    /**
     * Called when the phone reports a sent message, including ones sent from this panel. It shows
     * the message in the open chat unless a matching copy is already there, and always refreshes
     * the sidebar entry.
     */
    @Override
    public void onSmsOutbound(String address, String body, long date, long threadId) {
        javafx.application.Platform.runLater(() -> {
            // Verify if current selected chat window matches the address of outbound SMS
            boolean isCurrentThread = selectedConversation != null && 
                isSamePhoneNumber(address, selectedConversation.address);

            if (isCurrentThread) {
                // When the phone supplies a positive thread id and the open chat has none, the
                // chat adopts it, with this message as snippet.
                if (threadId > 0 && selectedConversation.threadId <= 0) {
                    selectedConversation = new SmsConversation(
                        threadId,
                        body,
                        date,
                        true,
                        selectedConversation.address);
                }
                
                // Check if we already echoed this message (sent via this GUI manually)
                boolean exists = false;
                String trimmedBody = body != null ? body.trim() : "";
                for (SmsMessage m : messages) {
                    // An existing sent message with the same trimmed body within 60 seconds counts
                    // as this one. For example, sendReply adds "see you" at 09:15:00, the echo
                    // arrives stamped 09:15:02, and so no second bubble appears.
                    if (m.type == 2 && m.body != null && m.body.trim().equals(trimmedBody)) {
                        // If time span is within 60 seconds, we already echoed it. Avoids duplicates during direct echo
                        if (Math.abs(m.date - date) < 60000) {
                            exists = true;
                            break;
                        }
                    }
                }
                
                if (!exists) {
                    // The new bubble is local (id -1) and uses the phone's thread id when it is
                    // positive, otherwise the open chat's.
                    SmsMessage sent = new SmsMessage(-1, threadId > 0 ? threadId : selectedConversation.threadId, address, body, date, 2, true);
                    messages.add(sent);
                    messageListView.scrollTo(messages.size() - 1);
                }
            }
            
            // Always update the sidebar snippet preview regardless of selected thread
            updateOrAddConversation(address, body, date, true);
        });
    }

    /**
     * Called for a message received from the phone. It adds the message to the open chat unless it
     * duplicates one shown, bumps the sidebar as unread when the chat is not open, and then
     * schedules a refresh.
     */
    @Override
    public void onSmsInbound(String address, String body, long date) {
        javafx.application.Platform.runLater(() -> {
            boolean isCurrentThread = selectedConversation != null && 
                isSamePhoneNumber(address, selectedConversation.address);

            if (isCurrentThread) {
                // Check for duplicates before adding
                String trimmedBody = body != null ? body.trim() : "";
                boolean alreadyPresent = false;
                for (SmsMessage m : messages) {
                    if (m.type == 1 && m.body != null && m.body.trim().equals(trimmedBody)) {
                        // A received message with the same trimmed body is a duplicate if it is
                        // within 120 seconds, or if it is a local id -1 copy at any time. So a
                        // repeated "ok" from an hour ago is skipped when the older copy was added
                        // locally.
                        if (Math.abs(m.date - date) < 120000 || m.id == -1) {
                            alreadyPresent = true;
                            break;
                        }
                    }
                }

                if (!alreadyPresent) {
                    // Uses the open chat's thread id, which may still be -1 for a placeholder
                    // until a refresh supplies one.
                    SmsMessage inbound = new SmsMessage(-1, selectedConversation.threadId, address, body, date, 1, true);
                    messages.add(inbound);
                    messageListView.scrollTo(messages.size() - 1);
                }
            }
            
            // Always push to sidebar, mark unread if it's not currently open
            updateOrAddConversation(address, body, date, isCurrentThread);
            
            // Trigger reconciliation sync to verify OS commit and thread alignment
            scheduleDelayedRefresh(450);
        });
    }

    @Override
    public void onConnected() {
        // Connection events may come from a network thread, so refresh is posted to the JavaFX
        // thread.
        javafx.application.Platform.runLater(this::refresh);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────
    private void updateOrAddConversation(String address, String snippet, long date, boolean read) {
        // Matches by phone number, not thread id, so a message for "+1 555 010 2000" updates the
        // entry stored as "5550102000".
        SmsConversation existing = null;
        for (SmsConversation c : allConversations) {
            if (isSamePhoneNumber(c.address, address)) {
                existing = c;
                break;
            }
        }

        // The known thread ID is kept, or the one the open chat adopted for this number. A new
        // conversation gets -1. The sidebar entry is replaced by a new object, because fields are
        // passed only through the constructor here.
        long threadId = (existing != null) ? existing.threadId : -1L;
        // Covers a sidebar entry still at -1 while the open chat already adopted a real thread id
        // from onSmsMessages or onSmsOutbound.
        if (threadId <= 0 && selectedConversation != null && isSamePhoneNumber(selectedConversation.address, address)) threadId = selectedConversation.threadId;
        SmsConversation updated = new SmsConversation(threadId, snippet, date, read, address);
        if (existing != null) {
            allConversations.remove(existing);
        }
        // Removing and re-inserting at index 0 keeps the most recent activity first in the full
        // list, and so in the filtered view.
        allConversations.add(0, updated); // Bump to top
        
        // Re-filter or update the visible list view
        filterConversations(searchField.getText());
        
        // If it's the open chat, keep it selected
        if (selectedConversation != null && isSamePhoneNumber(selectedConversation.address, address)) {
            // Re-selecting the replacement fires the sidebar listener, but the numbers match so
            // the chat is not reloaded and its messages stay.
            selectedConversation = updated;
            conversationListView.getSelectionModel().select(updated);
        }
    }

    /**
     * Returns the first entry in the full list, not the filtered view, whose number matches by
     * isSamePhoneNumber; a null address gives null.
     */
    private SmsConversation findConversationByAddress(String address) {
        if (address == null) return null;
        for (SmsConversation c : allConversations) {
            if (isSamePhoneNumber(c.address, address)) return c;
        }
        return null;
    }

    /**
     * A linear scan of the store's contacts, run once per conversation on each filter and once per
     * cell update; the first number match wins.
     */
    private ContactEntry resolveContact(String address) {
        if (address == null || contactsStore == null) return null;
        for (ContactEntry c : contactsStore.getContacts()) {
            if (isSamePhoneNumber(c.number, address)) return c;
        }
        return null;
    }

    /**
     * Two numbers are equal when their trailing digits agree, comparing 10 digits or the shorter
     * length if less. Null or digit-free input never matches, even itself.
     */
    private boolean isSamePhoneNumber(String num1, String num2) {
        if (num1 == null || num2 == null) return false;
        String clean1 = num1.replaceAll("[^0-9]", "");
        String clean2 = num2.replaceAll("[^0-9]", "");
        if (clean1.isEmpty() || clean2.isEmpty()) return false;
        
        // Match last 10 digits if both have at least 10 digits, or the shorter number's whole length otherwise
        int len = Math.min(10, Math.min(clean1.length(), clean2.length()));
        // Example: "+1 (555) 010-2000" becomes "15550102000" and "555-010-2000" becomes
        // "5550102000". len is 10, and both suffixes are "5550102000", so they match. With
        // "102000" against "5550102000", len is 6 and both end in "102000", so they also match.
        String suffix1 = clean1.substring(clean1.length() - len);
        String suffix2 = clean2.substring(clean2.length() - len);
        return suffix1.equals(suffix2);
    }
    /**
     * Today shows the time, such as "3:07 PM". Yesterday shows "Yesterday", and the six days
     * before that show the weekday. Older dates show "Mar 4" this year or "03/04/23" before. A
     * zero or negative date gives an empty string.
     */
    private static String formatConvTime(long dateMs) {
        if (dateMs <= 0) return "";
        LocalDate date = Instant.ofEpochMilli(dateMs).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        if (date.equals(today)) {
            return DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(dateMs));
        } else if (date.equals(today.minusDays(1))) {
            return "Yesterday";
        } else if (date.isAfter(today.minusDays(7))) {
            // isAfter(today minus 7) leaves out the date exactly seven days back, which falls to
            // the month-day form; for a Wednesday today, last Wednesday shows as "Mar 4", not
            // "Wed".
            return date.format(DateTimeFormatter.ofPattern("EEE"));
        } else if (date.getYear() == today.getYear()) {
            return date.format(DateTimeFormatter.ofPattern("MMM d"));
        } else {
            return date.format(DateTimeFormatter.ofPattern("MM/dd/yy"));
        }
    }

    /**
     * Labels the date pill: "Today", "Yesterday", "Tue, Mar 4" within the current year, or "Mar 4,
     * 2023" for earlier years, all in the system time zone.
     */
    private static String formatDayHeader(long dateMs) {
        LocalDate date = Instant.ofEpochMilli(dateMs).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        if (date.equals(today)) return "Today";
        if (date.equals(today.minusDays(1))) return "Yesterday";
        if (date.getYear() == today.getYear()) {
            return date.format(DateTimeFormatter.ofPattern("EEE, MMM d"));
        } else {
            return date.format(DateTimeFormatter.ofPattern("MMM d, yyyy"));
        }
    }

    /**
     * Compares calendar days in the system time zone, so 23:59 and 00:01 on the next day count as
     * different days. A null on either side counts as different.
     */
    private static boolean isDifferentDay(SmsMessage m1, SmsMessage m2) {
        if (m1 == null || m2 == null) return true;
        LocalDate d1 = Instant.ofEpochMilli(m1.date).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate d2 = Instant.ofEpochMilli(m2.date).atZone(ZoneId.systemDefault()).toLocalDate();
        return !d1.equals(d2);
    }

    // ── Conversation cell in left sidebar ────────────────────────────────────
    private class ConversationCell extends ListCell<SmsConversation> {
        /**
         * One row node tree per cell, built once in the constructor and refilled by updateItem as
         * the ListView reuses cells for other conversations.
         */
        private final HBox root = new HBox(12);
        private final StackPane avatarHolder = new StackPane();
        private final VBox textContainer = new VBox(3);
        private final HBox topRow = new HBox(6);
        private final Label nameLabel = new Label();
        private final Label timeLabel = new Label();
        private final HBox bottomRow = new HBox(6);
        private final Label snippetLabel = new Label();
        private final Circle unreadDot = new Circle(4);

        /**
         * Lays out avatar, name and time on top, and the snippet with an unread dot below.
         */
        ConversationCell() {
            setPadding(Insets.EMPTY);
            setMaxWidth(Double.MAX_VALUE);
            // Bind width so labels constrain and truncate with ellipses correctly
            this.prefWidthProperty().bind(conversationListView.widthProperty().subtract(12));

            // The row gets its look from CSS; the selected state is added through a separate style
            // class.
            root.setAlignment(Pos.CENTER_LEFT);
            root.getStyleClass().add("msg-conv-item");
            root.setMaxWidth(Double.MAX_VALUE);

            // Avatar fixed 42px size
            avatarHolder.setMinSize(42, 42);
            // Fixed 42 by 42 so every row's text starts at the same x, matching the avatar size
            // requested from ContactUi.
            avatarHolder.setPrefSize(42, 42);
            avatarHolder.setMaxSize(42, 42);

            // Text Container grows horizontally
            textContainer.setMinWidth(0);
            HBox.setHgrow(textContainer, Priority.ALWAYS);

            // Top row: Name + Time
            topRow.setAlignment(Pos.CENTER_LEFT);
            nameLabel.getStyleClass().add("msg-conv-name");
            nameLabel.setMinWidth(0);
            nameLabel.setMaxWidth(Double.MAX_VALUE);
            nameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
            HBox.setHgrow(nameLabel, Priority.ALWAYS);
            
            timeLabel.getStyleClass().add("msg-conv-time");
            // The time label never shrinks below its preferred width, so a long name is cut with
            // an ellipsis instead of the time.
            timeLabel.setMinWidth(Region.USE_PREF_SIZE);
            topRow.getChildren().addAll(nameLabel, timeLabel);

            // Bottom row: Snippet + Unread Dot
            bottomRow.setAlignment(Pos.CENTER_LEFT);
            snippetLabel.getStyleClass().add("msg-conv-snippet");
            snippetLabel.setMinWidth(0);
            snippetLabel.setMaxWidth(Double.MAX_VALUE);
            snippetLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
            HBox.setHgrow(snippetLabel, Priority.ALWAYS);

            unreadDot.getStyleClass().add("msg-unread-dot");
            bottomRow.getChildren().addAll(snippetLabel, unreadDot);

            textContainer.getChildren().addAll(topRow, bottomRow);
            root.getChildren().addAll(avatarHolder, textContainer);

            // Toggle the selected style class with the cell's selection state
            selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                // Cells change selection without getting a new item, so the style class follows
                // this property as well as updateItem.
                if (isSelected) {
                    if (!root.getStyleClass().contains("msg-conv-item-selected")) {
                        root.getStyleClass().add("msg-conv-item-selected");
                    }
                } else {
                    root.getStyleClass().remove("msg-conv-item-selected");
                }
            });
        }

        /**
         * Empty cells drop their graphic. Filled cells show the contact name and avatar if one
         * matches the number, and otherwise the number, or "Unknown" when it is null.
         */
        @Override
        protected void updateItem(SmsConversation item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setGraphic(null);
                return;
            }

            ContactEntry contact = resolveContact(item.address);
            if (contact != null) {
                nameLabel.setText(contact.name);
                avatarHolder.getChildren().setAll(ContactUi.avatar(contact, 42));
            } else {
                nameLabel.setText(item.address != null ? item.address : "Unknown");
                avatarHolder.getChildren().setAll(ContactUi.avatar(
                    new ContactEntry(item.address, item.address, "other", null), 42));
            }

            timeLabel.setText(formatConvTime(item.date));
            // Newlines are turned into spaces so a multi-line snippet stays on the one ellipsized
            // line.
            snippetLabel.setText(item.snippet != null ? item.snippet.replace('\n', ' ') : "");
            // The dot is hidden and unmanaged for read conversations, so the snippet takes the
            // freed space.
            unreadDot.setVisible(!item.read);
            unreadDot.setManaged(!item.read);
            
            // Applies the selection style again for the item now in this reused cell.
            if (isSelected()) {
                if (!root.getStyleClass().contains("msg-conv-item-selected")) {
                    root.getStyleClass().add("msg-conv-item-selected");
                }
            } else {
                root.getStyleClass().remove("msg-conv-item-selected");
            }

            setGraphic(root);
        }
    }

    // ── Chat Bubble cell ─────────────────────────────────────────────────────
    private class MessageCell extends ListCell<SmsMessage> {
        /**
         * A column holding an optional date pill above a row with one bubble; the row's alignment
         * places sent bubbles right and received ones left.
         */
        private final VBox wrapper = new VBox(6);
        private final HBox bubbleRow = new HBox();
        private final VBox bubble = new VBox(3);
        private final Label bodyLabel = new Label();
        private final Label timeLabel = new Label();
        private final Label datePill = new Label();

        MessageCell() {
            setPadding(new Insets(3, 16, 3, 16));
            setMaxWidth(Double.MAX_VALUE);

            wrapper.setAlignment(Pos.CENTER);
            wrapper.setMaxWidth(Double.MAX_VALUE);
            
            datePill.getStyleClass().add("msg-date-pill");
            datePill.setAlignment(Pos.CENTER);

            // Bubbles wrap text at 460 pixels and never stretch to the row width.
            bubble.setMaxWidth(460);
            HBox.setHgrow(bubble, Priority.NEVER);

            bodyLabel.setWrapText(true);
            
            HBox timeRow = new HBox(timeLabel);
            timeRow.setAlignment(Pos.BOTTOM_RIGHT);
            bubble.getChildren().addAll(bodyLabel, timeRow);
            
            bubbleRow.getChildren().add(bubble);
            // Without fillHeight false, the bubble would stretch to the full row height instead of
            // fitting its text.
            bubbleRow.setFillHeight(false);
            
            wrapper.getChildren().addAll(datePill, bubbleRow);
        }

        /**
         * Fills body and time, shows a date pill when the day changes, then resets and applies the
         * sent or received styles, because a reused cell may carry the other style.
         */
        @Override
        protected void updateItem(SmsMessage item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setGraphic(null);
                return;
            }

            bodyLabel.setText(item.body != null ? item.body : "");
            // The time is formatted in the system zone as "h:mm a", for example "9:05 PM".
            timeLabel.setText(DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(item.date)));

            // Show/Hide Date Separator
            int idx = getIndex();
            // The first row always gets a pill; later rows compare their day with the message just
            // above in messages. For example, messages at 23:50 and 00:10 on the next day show a
            // pill over the second.
            boolean showHeader = (idx == 0) || isDifferentDay(messages.get(idx - 1), item);

            if (showHeader) {
                datePill.setText(formatDayHeader(item.date));
                datePill.setVisible(true);
                datePill.setManaged(true);
            } else {
                datePill.setVisible(false);
                datePill.setManaged(false);
            }

            // Clear styles
            bubble.getStyleClass().removeAll("msg-bubble-sent", "msg-bubble-received");
            // Both variants are removed first; a cell that showed a sent message and now shows a
            // received one would otherwise carry both classes.
            bodyLabel.getStyleClass().removeAll("msg-text-sent", "msg-text-received");
            timeLabel.getStyleClass().removeAll("msg-time-sent", "msg-time-received");

            // Type 2 is styled as sent; any other type, including 1, is styled as received.
            if (item.type == 2) {
                // Sent bubble (Right aligned)
                bubbleRow.setAlignment(Pos.CENTER_RIGHT);
                bubble.getStyleClass().add("msg-bubble-sent");
                bodyLabel.getStyleClass().add("msg-text-sent");
                timeLabel.getStyleClass().add("msg-time-sent");
                timeLabel.setAlignment(Pos.CENTER_RIGHT);
            } else {
                // Received bubble (Left aligned)
                bubbleRow.setAlignment(Pos.CENTER_LEFT);
                bubble.getStyleClass().add("msg-bubble-received");
                bodyLabel.getStyleClass().add("msg-text-received");
                timeLabel.getStyleClass().add("msg-time-received");
                timeLabel.setAlignment(Pos.CENTER_LEFT);
            }

            setGraphic(wrapper);
        }
    }
}
