/*
 * Shows the phone's call state and sends call controls back to it through a ConnectionManager. The
 * constructor builds the layout, wires the buttons and registers a listener. That listener turns
 * each onCallEvent state into visibility changes for the call bar and its rows, the pill text,
 * whether dialing is allowed, whether call audio plays and the ringtone. Outgoing calls go through
 * placeCall; Answer, Decline and End Call go through sendCallAction as CALL_ACTION messages.
 * Dialing is also governed by SecurityEnforcer.checkGate(4), which is checked at construction, on
 * every call attempt and on every state change.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.config.SecurityEnforcer;
import com.ralsator.mac.network.CallAudioClient;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.ContactsStore;
import com.ralsator.mac.network.Message;
import com.ralsator.mac.notify.NotificationCenter;
import com.ralsator.mac.notify.SilentModeController;
import com.ralsator.mac.ui.AppIcons;
import com.ralsator.mac.ui.Icons;

import java.net.URL;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

import org.json.JSONObject;

/**
 * Call dialer: shows the current call reported by {@link ConnectionManager} with
 * Answer/Decline and End Call controls, plus a dialpad and quick-dial field that
 * place calls through the phone.
 */
public class CallDialerPanel extends VBox {

    private final Circle avatar = new Circle(28);
    private final Label avatarInitial = new Label("?");
    private final StackPane avatarStack = new StackPane(avatar, avatarInitial);

    private final Label statePill = new Label("No active call");
    private final Label callerLabel = new Label("");

    private final Button answerButton = new Button("Answer");
    private final Button declineButton = new Button("Decline");
    private final HBox actionRow = new HBox(10, answerButton, declineButton);

    private final Button endCallButton = new Button("End Call");
    private final HBox activeCallRow = new HBox(12, endCallButton);

    private final SmartContactField dialField;
    private final Button callButton = new Button("Call");
    private final Button backspaceButton = new Button();
    private final GridPane dialpad = new GridPane();
    private final HBox dialActionsRow;

    /**
     * Created once per panel and shared by the ACTIVE, ENDED and IDLE cases and by incoming audio
     * chunks.
     */
    private final CallAudioClient audioClient;
    private final SilentModeController silentMode;
    /**
     * Loaded lazily by ringtonePlayer(). The flag makes sure loading is tried only once, even when
     * it produced no player.
     */
    private MediaPlayer ringtonePlayer;
    private boolean ringtoneLoadAttempted = false;

    public CallDialerPanel(ConnectionManager connectionManager, ContactsStore contactsStore,
                           SilentModeController silentMode) {
        this.audioClient = new CallAudioClient(connectionManager);
        this.silentMode = silentMode;
        setSpacing(14);
        setPadding(new Insets(16));
        setAlignment(Pos.TOP_LEFT);
        getStyleClass().addAll("card", "call-panel");

        Label title = new Label("Call Dialer");
        title.getStyleClass().add("section-title");
        title.setGraphic(AppIcons.make("/icons/phone-call.png", 19));
        title.setGraphicTextGap(8);

        // --- incoming-call summary: ringing avatar + state pill ---
        avatar.getStyleClass().add("call-avatar-ring");
        avatarInitial.getStyleClass().add("call-avatar-initial");
        avatarStack.setMaxSize(56, 56);
        avatarStack.setMinSize(56, 56);
        callerLabel.getStyleClass().add("phone-name");
        statePill.getStyleClass().addAll("status-pill", "status-pill-idle");
        VBox textCol = new VBox(4, callerLabel, statePill);
        HBox headerRow = new HBox(14, avatarStack, textCol);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        // --- incoming-call actions ---
        answerButton.getStyleClass().addAll("call-action-button", "call-answer-button");
        declineButton.getStyleClass().addAll("call-action-button", "call-decline-button");
        actionRow.setAlignment(Pos.CENTER_LEFT);
        setRowVisible(actionRow, false);

        // --- active-call action (End Call) ---
        endCallButton.getStyleClass().addAll("call-action-button", "call-decline-button");
        endCallButton.setOnAction(e -> sendCallAction(connectionManager, "HANGUP"));
        activeCallRow.setAlignment(Pos.CENTER_LEFT);
        setRowVisible(activeCallRow, false);

        // --- quick dial ---
        dialField = new SmartContactField(contactsStore, "Enter a name or number…");
        HBox.setHgrow(dialField, Priority.ALWAYS);

        // The gate result decides only the initial locked look. placeCall checks again each time,
        // so a change in the gate after construction takes effect when the user next places a
        // call.
        boolean dialerPermitted = SecurityEnforcer.checkGate(4);

        Runnable placeCall = () -> {
            if (!SecurityEnforcer.checkGate(4)) {
                SecurityEnforcer.promptUpgrade(
                        "Phone Call Dialer Locked",
                        "Outbound calling and phone dialer controls are exclusive to the Full Version. Upgrade to place and manage calls directly from your Mac."
                );
                return;
            }
            String number = dialField.getNumber();
            // A blank number is ignored. The field is cleared only after the call request has been
            // handed to the connection manager.
            if (number.isBlank()) return;
            connectionManager.placeCall(number);
            dialField.clear();
        };
        dialField.getField().setOnAction(e -> placeCall.run());

        // --- DIALPAD ---
        buildDialpad();

        // --- CALL BUTTON ---
        callButton.setGraphic(Icons.make("M6.62 10.79C8.06 13.62 10.38 15.93 13.21 17.38L15.41 15.18C15.68 14.91 16.08 14.82 16.43 14.94C17.55 15.31 18.75 15.51 20 15.51C20.55 15.51 21 15.96 21 16.51V20C21 20.55 20.55 21 20 21C10.61 21 3 13.39 3 4C3 3.45 3.45 3 4 3H7.5C8.05 3 8.5 3.45 8.5 4C8.5 5.25 8.7 6.45 9.07 7.57C9.18 7.92 9.1 8.31 8.82 8.59L6.62 10.79Z", 17));
        callButton.getGraphic().getStyleClass().add("dial-call-icon");
        callButton.getStyleClass().addAll("call-action-button", "call-answer-button", "dial-call-button");
        HBox.setHgrow(callButton, Priority.ALWAYS);
        callButton.setMaxWidth(Double.MAX_VALUE);
        callButton.setOnAction(e -> placeCall.run());
        // The field and dialpad are disabled here, while the Call button stays clickable, so the
        // user can reach the upgrade prompt inside placeCall.
        if (!dialerPermitted) {
            callButton.setTooltip(new Tooltip("Call Dialer Locked - Premium Feature"));
            dialField.setDisable(true);
            dialpad.setDisable(true);
        }

        // --- BACKSPACE BUTTON ---
        // Styled icon; press to remove the last character, hold ~half a second to clear the whole field
        SVGPath backspaceIcon = Icons.make("M22 3H7C6.31 3 5.77 3.35 5.41 3.88L0 12L5.41 20.11C5.77 20.64 6.31 21 7 21H22C23.1 21 24 20.1 24 19V5C24 3.9 23.1 3 22 3ZM19 15.59L17.59 17L14 13.41L10.41 17L9 15.59L12.59 12L9 8.41L10.41 7L14 10.59L17.59 7L19 8.41L15.41 12L19 15.59Z", 17);
        backspaceIcon.getStyleClass().add("icon-fill");
        backspaceButton.setGraphic(backspaceIcon);
        backspaceButton.getStyleClass().add("dial-backspace-button");
        backspaceButton.setOnAction(e -> backspaceDialField());
        // A press starts a 550 ms timer that clears the field, and a release stops it. On a long
        // hold the field is cleared first, and the click that follows the release finds the text
        // empty, so backspaceDialField returns without doing anything.
        PauseTransition holdTimer = new PauseTransition(Duration.millis(550));
        holdTimer.setOnFinished(e -> dialField.clear());
        backspaceButton.setOnMousePressed(e -> holdTimer.playFromStart());
        backspaceButton.setOnMouseReleased(e -> holdTimer.stop());
        dialActionsRow = new HBox(10, callButton, backspaceButton);

        answerButton.setOnAction(e -> sendCallAction(connectionManager, "ANSWER"));
        declineButton.setOnAction(e -> sendCallAction(connectionManager, "REJECT"));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The bar starts hidden and is shown only by RINGING, ACTIVE or DIALING/OUTGOING events.
        // The spacer pushes the action rows to the right edge.
        HBox callBar = new HBox(16, headerRow, spacer, actionRow, activeCallRow);
        callBar.setAlignment(Pos.CENTER_LEFT);
        setRowVisible(callBar, false);

        Region titleSpacer = new Region();
        HBox.setHgrow(titleSpacer, Priority.ALWAYS);
        Button keypadToggle = new Button("Keypad");
        SVGPath keypadIcon = Icons.make("M4 4H10V10H4V4ZM14 4H20V10H14V4ZM4 14H10V20H4V14ZM14 14H20V20H14V14Z", 14);
        keypadIcon.getStyleClass().add("icon-fill");
        keypadToggle.setGraphic(keypadIcon);
        keypadToggle.getStyleClass().add("clear-all-button");
        keypadToggle.setTooltip(new Tooltip("Toggle Keypad"));
        // Visibility and managed state are flipped together, so a hidden keypad also gives up its
        // layout space.
        keypadToggle.setOnAction(e -> {
            boolean visible = !dialpad.isVisible();
            dialpad.setVisible(visible);
            dialpad.setManaged(visible);
        });

        HBox titleRow = new HBox(8, title, titleSpacer, keypadToggle);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        getChildren().addAll(titleRow, callBar, dialField, dialpad, dialActionsRow);

        if (this.silentMode != null) {
            // Only the change to desktop-silent matters here: it stops a ringing tone. Leaving
            // silent mode does not restart the ringtone.
            this.silentMode.addListener((desktopSilent, phoneSilent) -> {
                if (desktopSilent) {
                    Platform.runLater(this::stopRingtone);
                }
            });
        }

        // --- call state updates from the phone ---
        connectionManager.addListener(new ConnectionManager.Listener() {
            @Override
            public void onCallEvent(String state, String callerName, String callerNumber) {
                // The listener can be called off the FX thread, so every UI change for a call
                // event is moved onto it.
                Platform.runLater(() -> {
                    // The name is preferred, then the number, then a fixed fallback, so
                    // displayName is never blank. For example, a blank name with number "123"
                    // shows "123" with initial "1".
                    String displayName = (callerName != null && !callerName.isBlank())
                            ? callerName
                            : (callerNumber != null && !callerNumber.isBlank() ? callerNumber : "Unknown caller");
                    avatarInitial.setText(initialFor(displayName));
                    switch (state) {
                        case "RINGING":
                            setRowVisible(callBar, true);
                            callerLabel.setText(displayName);
                            setPill("Incoming call", "status-pill-ringing");
                            setRowVisible(actionRow, true);
                            setRowVisible(activeCallRow, false);
                            setDialEnabled(false);
                            // The number is shown as a subtitle only when a name is also present.
                            // When only the number is known, it already appears as the display
                            // name, and repeating it would be redundant.
                            String subtitle = (callerName != null && !callerName.isBlank() && callerNumber != null && !callerNumber.isBlank()) ? callerNumber : null;
                            NotificationCenter.notify("Incoming Call", subtitle, displayName, null);
                            startRingtone();
                            break;
                        // The caller label is not touched here, so it keeps the name set by the
                        // RINGING or DIALING event before it.
                        case "ACTIVE":
                            setRowVisible(callBar, true);
                            setPill("Call in progress", "status-pill-active");
                            setRowVisible(actionRow, false);
                            setRowVisible(activeCallRow, true);
                            setDialEnabled(false);
                            // Audio playback starts only when the call becomes ACTIVE, and stops
                            // on ENDED or IDLE.
                            audioClient.startListening();
                            stopRingtone();
                            break;
                        case "DIALING":
                        case "OUTGOING":
                            setRowVisible(callBar, true);
                            callerLabel.setText(displayName);
                            setPill("Calling...", "status-pill-active");
                            setRowVisible(actionRow, false);
                            setRowVisible(activeCallRow, true);
                            setDialEnabled(false);
                            stopRingtone();
                            break;
                        case "ENDED":
                            setPill("No active call", "status-pill-idle");
                            callerLabel.setText("");
                            setRowVisible(actionRow, false);
                            setRowVisible(activeCallRow, false);
                            setRowVisible(callBar, false);
                            setDialEnabled(true);
                            audioClient.stopListening();
                            stopRingtone();
                            break;
                        // Unknown states are shown raw in the pill; only IDLE (any case) also
                        // hides the call bar, stops the call audio and ringtone, and re-enables
                        // dialing.
                        default:
                            // The raw state text, such as "HOLDING", is shown in the pill while
                            // the bar and rows stay as they are.
                            setPill(state, "status-pill-idle");
                            if ("IDLE".equalsIgnoreCase(state)) {
                                setRowVisible(callBar, false);
                                setDialEnabled(true);
                                audioClient.stopListening();
                                stopRingtone();
                            }
                            break;
                    }
                });
            }

            @Override
            public void onCallAudioChunk(String base64Data) {
                // Not wrapped in runLater: chunks go straight to the audio client on whichever
                // thread delivers them.
                audioClient.onChunkReceived(base64Data);
            }
        });
    }

    /** Populates the dial field with an externally supplied number. */
    public void setNumber(String number) {
        dialField.setNumber(number);
        dialField.requestFieldFocus();
    }

    private String initialFor(String name) {
        if (name == null || name.isBlank()) return "?";
        // Surrounding spaces are trimmed before the first character is taken, so "  ann" gives
        // "A".
        return name.trim().substring(0, 1).toUpperCase();
    }

    private void setPill(String text, String styleClass) {
        statePill.setText(text);
        // All three state classes are removed first, so exactly one pill style applies after each
        // call.
        statePill.getStyleClass().removeAll("status-pill-idle", "status-pill-ringing", "status-pill-active");
        statePill.getStyleClass().add(styleClass);
    }

    /** Keeps a call-control row registered in the layout only while it applies, so it never leaves a blank gap. */
    private void setRowVisible(HBox row, boolean visible) {
        row.setVisible(visible);
        row.setManaged(visible);
    }

    /** Locks or unlocks the dialer's interactive controls based on both call state and paid tier. */
    private void setDialEnabled(boolean enabled) {
        // Re-enabling after a call ends still respects the gate, so a locked dialer stays locked
        // even when a state change asks for it to be enabled.
        boolean permitted = SecurityEnforcer.checkGate(4);
        boolean actual = enabled && permitted;
        dialField.setDisable(!actual);
        callButton.setDisable(!actual);
        backspaceButton.setDisable(!actual);
        dialpad.setDisable(!actual);
    }

    private void buildDialpad() {
        String[][] keys = {
                {"1", ""}, {"2", "ABC"}, {"3", "DEF"},
                {"4", "GHI"}, {"5", "JKL"}, {"6", "MNO"},
                {"7", "PQRS"}, {"8", "TUV"}, {"9", "WXYZ"},
                {"*", ""}, {"0", "+"}, {"#", ""}
        };
        dialpad.setHgap(10);
        dialpad.setVgap(10);
        dialpad.getStyleClass().add("dialpad");
        // Keys are laid out row by row, three per row. For example, index 10 ("0") gives column 10
        // % 3 = 1 and row 10 / 3 = 3, which puts it in the middle of the bottom row.
        for (int i = 0; i < keys.length; i++) {
            Button key = dialKeyButton(keys[i][0], keys[i][1]);
            int col = i % 3;
            int row = i / 3;
            GridPane.setHgrow(key, Priority.ALWAYS);
            key.setMaxWidth(Double.MAX_VALUE);
            dialpad.add(key, col, row);
        }
        for (int c = 0; c < 3; c++) {
            ColumnConstraints cc = new ColumnConstraints();
            // Each of the three columns gets a third of the width, so the keys stay the same size
            // whatever their label length.
            cc.setPercentWidth(100.0 / 3);
            dialpad.getColumnConstraints().add(cc);
        }
    }

    private Button dialKeyButton(String digit, String letters) {
        Label digitLabel = new Label(digit);
        digitLabel.getStyleClass().add("dialpad-digit");
        VBox content;
        // Keys with no letters get a single-label box, so their digit is centred with no gap below
        // it.
        if (letters.isBlank()) {
            content = new VBox(digitLabel);
        } else {
            Label lettersLabel = new Label(letters);
            lettersLabel.getStyleClass().add("dialpad-letters");
            content = new VBox(2, digitLabel, lettersLabel);
        }
        content.setAlignment(Pos.CENTER);

        Button button = new Button();
        button.setGraphic(content);
        button.getStyleClass().add("dialpad-button");
        // Pressing a key appends its digit character, not its letters, and then gives focus back
        // to the field so typing can carry on from the keyboard.
        button.setOnAction(e -> {
            dialField.getField().appendText(digit);
            dialField.requestFieldFocus();
        });
        return button;
    }

    /** Removes the last character of the raw number being typed, one press at a time. */
    private void backspaceDialField() {
        TextField field = dialField.getField();
        String text = field.getText();
        if (text == null || text.isEmpty()) {
            return;
        }
        // Deletes only the final character, whatever the caret position. For example, "1234"
        // becomes "123".
        field.deleteText(text.length() - 1, text.length());
        dialField.requestFieldFocus();
    }

    private void startRingtone() {
        // When the desktop is silent the ringtone is skipped, while the call bar and the
        // notification still appear.
        if (silentMode != null && silentMode.isDesktopSilent()) {
            return;
        }
        MediaPlayer player = ringtonePlayer();
        if (player == null) return;
        // Stopping before playing restarts the tone from the beginning if a second RINGING event
        // arrives while it is already sounding.
        player.stop();
        player.play();
    }

    private void stopRingtone() {
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
        }
    }

    private MediaPlayer ringtonePlayer() {
        if (ringtoneLoadAttempted) return ringtonePlayer;
        ringtoneLoadAttempted = true;
        try {
            URL resource = getClass().getResource("/sounds/ringtone.mp3");
            if (resource == null) return null;
            MediaPlayer player = new MediaPlayer(new Media(resource.toExternalForm()));
            // The tone loops without end until stopRingtone is called on ANSWER/REJECT/HANGUP or
            // by the ACTIVE, DIALING, ENDED or IDLE cases.
            player.setCycleCount(MediaPlayer.INDEFINITE);
            ringtonePlayer = player;
        } catch (RuntimeException unsupportedOrMissingCodec) {
            ringtonePlayer = null;
        }
        return ringtonePlayer;
    }

    private void sendCallAction(ConnectionManager connectionManager, String action) {
        JSONObject payload = new JSONObject();
        payload.put("action", action);
        connectionManager.send(new Message("CALL_ACTION", payload));
        // Only the Answer/Decline row is hidden right away. The End Call row and the rest of the
        // state wait for the phone's next call event.
        setRowVisible(actionRow, false);
        stopRingtone();
    }
}
