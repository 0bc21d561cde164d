/*
 * Places a text field above a confirmation label that starts hidden. Every edit the user makes
 * clears any matched contact and filters the ContactsStore entries into a popup list just below
 * the field. Choosing an entry, by click or by Enter, writes its number into the field while
 * settingProgrammatically is true. This stops the text listener from treating the change as a user
 * edit and erasing the match. The code then shows the contact's name and calls onContactResolved.
 * setNumber resolves exact number matches in the same guarded way but fires no callback.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.network.ContactEntry;
import com.ralsator.mac.network.ContactsStore;
import com.ralsator.mac.ui.Icons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.Popup;

/**
 * A reusable phone-number field with real-time contact autocomplete. Typing part of a
 * name OR part of a phone number pops a suggestion list of matching contacts (filtered
 * client-side in real time from {@link ContactsStore}); picking one inserts the contact's
 * number, and the field shows a "✓ Name" confirmation. The Down arrow moves into the
 * suggestions; Enter selects; Escape closes.
 *
 * <p>The suggestion list renders in a {@link Popup} so it can freely overlay any layout below
 * without reflowing it.
 */
public class SmartContactField extends VBox {

    /**
     * The scan stops at the sixth match, so later contacts in store order are never offered even
     * if they match.
     */
    private static final int MAX_SUGGESTIONS = 6;

    private final TextField field = new TextField();
    private final Label resolvedLabel = new Label();
    private final ListView<ContactEntry> suggestionsList = new ListView<>();
    private final Popup popup = new Popup();
    private final ContactsStore contactsStore;

    /**
     * Non-null only after selectContact, or after setNumber finds an exact number match. Any user
     * edit resets it to null.
     */
    private ContactEntry resolvedContact;
    private java.util.function.Consumer<ContactEntry> onContactResolved;
    /**
     * True only while selectContact or setNumber calls field.setText. During that time the text
     * listener returns early, so a programmatic value neither clears the match nor opens
     * suggestions.
     */
    private boolean settingProgrammatically = false;

    public SmartContactField(ContactsStore contactsStore, String promptText) {
        this.contactsStore = contactsStore;
        setSpacing(4);

        field.setPromptText(promptText);
        field.getStyleClass().add("reply-field");
        HBox.setHgrow(field, Priority.ALWAYS);
        VBox.setVgrow(field, Priority.NEVER);
        setFillWidth(true);

        // "Matched Contact" confirmation badge.
        SVGPath checkIcon = Icons.make("M12 2C6.48 2 2 6.48 2 12C2 17.52 6.48 22 12 22C17.52 22 22 17.52 22 12C22 6.48 17.52 2 12 2ZM10 17L5 12L6.41 10.59L10 14.17L17.59 6.58L19 8L10 17Z", 15);
        checkIcon.getStyleClass().add("icon-fill");
        resolvedLabel.setGraphic(checkIcon);
        resolvedLabel.setGraphicTextGap(5);
        resolvedLabel.getStyleClass().addAll("muted-text", "smart-field-resolved");
        resolvedLabel.setVisible(false);
        // Hiding the label and marking it unmanaged together means the hidden badge takes no space
        // in this VBox.
        resolvedLabel.setManaged(false);

        // Suggestion popup contents.
        suggestionsList.setCellFactory(lv -> new SuggestionCell());
        suggestionsList.getStyleClass().add("contacts-list-view");
        suggestionsList.setFocusTraversable(false);
        suggestionsList.setPrefWidth(320);
        VBox popupBox = new VBox(suggestionsList);
        popupBox.getStyleClass().add("smart-field-popup");
        popup.getContent().add(popupBox);
        // With autoHide, a click outside the popup closes it. autoFix keeps the popup on screen
        // when the field is near a screen edge.
        popup.setAutoHide(true);
        popup.setAutoFix(true);
        popup.setHideOnEscape(true);

        // Real-time filtering as the user types.
        field.textProperty().addListener((obs, old, text) -> {
            if (settingProgrammatically) return;
            // Every real edit drops the previous match first, so changing even one digit of a
            // chosen number hides the name badge.
            resolvedContact = null;
            updateResolvedLabel();
            refreshSuggestions(text);
        });

        field.focusedProperty().addListener((obs, was, isFocused) -> {
            if (!isFocused) popup.hide();
        });

        // Keyboard navigation in the field.
        field.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (!popup.isShowing()) return;
            switch (e.getCode()) {
                case DOWN -> {
                    suggestionsList.requestFocus();
                    // Selects the first row when nothing is selected yet, so a following Enter
                    // always has a contact to pick.
                    if (suggestionsList.getSelectionModel().getSelectedIndex() < 0) {
                        suggestionsList.getSelectionModel().select(0);
                    }
                    e.consume();
                }
                case ESCAPE -> {
                    popup.hide();
                    e.consume();
                }
                default -> { }
            }
        });

        // A click on a row selects that row first, so this reads the clicked contact. A click with
        // no selection does nothing.
        suggestionsList.setOnMouseClicked(e -> {
            ContactEntry sel = suggestionsList.getSelectionModel().getSelectedItem();
            if (sel != null) selectContact(sel);
        });
        suggestionsList.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                ContactEntry sel = suggestionsList.getSelectionModel().getSelectedItem();
                if (sel != null) selectContact(sel);
                e.consume();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                popup.hide();
                // Escape inside the list also returns focus to the field, so the user can keep
                // typing.
                field.requestFocus();
                e.consume();
            }
        });

        getChildren().addAll(field, resolvedLabel);
    }

    // ── Filtering ─────────────────────────────────────────────────────────────

    private void refreshSuggestions(String text) {
        // A null query is treated as empty. The query is trimmed and lowercased with Locale.ROOT,
        // so a blank or whitespace-only entry just closes the popup.
        String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            popup.hide();
            return;
        }
        List<ContactEntry> all = contactsStore.getContacts();
        List<ContactEntry> matches = new ArrayList<>();
        for (ContactEntry c : all) {
            boolean nameMatch = c.name != null && c.name.toLowerCase(Locale.ROOT).contains(q);
            // Only spaces are removed, on both sides, so a query of "555 12" becomes "55512" and
            // matches a stored "+1 555 1234" (which becomes "+15551234"). Dashes and brackets must
            // still match exactly.
            boolean numberMatch = c.number != null
                    && c.number.toLowerCase(Locale.ROOT).replace(" ", "").contains(q.replace(" ", ""));
            if (nameMatch || numberMatch) {
                matches.add(c);
                if (matches.size() >= MAX_SUGGESTIONS) break;
            }
        }
        // A field that is not yet in a scene cannot be positioned on screen, so the popup stays
        // hidden even when matches exist.
        if (matches.isEmpty() || field.getScene() == null) {
            popup.hide();
            return;
        }
        suggestionsList.getItems().setAll(matches);
        // Allows 48 pixels per row plus 10 pixels of slack. For example, 3 matches give a
        // preferred height of 154.
        suggestionsList.setPrefHeight(matches.size() * 48 + 10);
        // Position is set only when the popup first opens. While it is already showing, only its
        // items change and it stays where it is.
        if (!popup.isShowing()) {
            javafx.geometry.Bounds b = field.localToScreen(field.getBoundsInLocal());
            // The popup opens in screen coordinates at the field's left edge, 4 pixels below its
            // bottom edge. If the bounds are null, it is not shown.
            if (b != null) popup.show(field, b.getMinX(), b.getMaxY() + 4);
        }
    }

    /**
     * resolvedContact is set before the text changes, and the flag stops the listener from
     * clearing it. The callback runs last, after the label is updated and the popup is closed.
     */
    private void selectContact(ContactEntry contact) {
        resolvedContact = contact;
        settingProgrammatically = true;
        field.setText(contact.number);
        settingProgrammatically = false;
        // Moves the caret to the end of the inserted number. A null text is treated as length 0.
        field.positionCaret(field.getText() == null ? 0 : field.getText().length());
        updateResolvedLabel();
        popup.hide();
        field.requestFocus();
        if (onContactResolved != null) onContactResolved.accept(contact);
    }

    private void updateResolvedLabel() {
        if (resolvedContact != null) {
            resolvedLabel.setText(resolvedContact.name);
            resolvedLabel.setVisible(true);
            resolvedLabel.setManaged(true);
        } else {
            resolvedLabel.setVisible(false);
            resolvedLabel.setManaged(false);
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** Sets the field's value programmatically, resolving a contact if the number matches a saved one. */
    public void setNumber(String number) {
        // Matches only by exact string equality with a stored number, with none of the space
        // removal or case folding used for suggestions. A null number leaves the field empty.
        resolvedContact = null;
        if (number != null) {
            for (ContactEntry c : contactsStore.getContacts()) {
                if (number.equals(c.number)) { resolvedContact = c; break; }
            }
        }
        settingProgrammatically = true;
        field.setText(number == null ? "" : number);
        settingProgrammatically = false;
        updateResolvedLabel();
        // Closes any open popup, because a programmatic value is never meant to show suggestions.
        popup.hide();
    }

    /** The typed/selected phone number (trimmed). */
    public String getNumber() {
        String text = field.getText();
        // Never returns null. The text is trimmed, so surrounding spaces the user typed are
        // dropped.
        return text == null ? "" : text.trim();
    }

    public TextField getField() { return field; }

    /**
     * Clearing goes through setNumber, so the listener does not refilter and any badge or open
     * popup is hidden.
     */
    public void clear() { setNumber(""); }

    /** Focuses the underlying field and places the caret at the end. */
    public void requestFieldFocus() {
        field.requestFocus();
        field.end();
    }

    /**
     * Called only when the user picks a suggestion, not when setNumber resolves a contact.
     */
    public void setOnContactResolved(java.util.function.Consumer<ContactEntry> onContactResolved) {
        this.onContactResolved = onContactResolved;
    }

    // ── Suggestion cell ───────────────────────────────────────────────────────

    private static class SuggestionCell extends ListCell<ContactEntry> {
        SuggestionCell() { getStyleClass().add("contact-list-cell"); }

        @Override
        protected void updateItem(ContactEntry item, boolean empty) {
            // Cells are reused, so empty or null items must clear both text and graphic, or an old
            // contact would still be shown.
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                return;
            }
            javafx.scene.layout.StackPane avatar = ContactUi.avatar(item, 30);

            Label name = new Label(item.name);
            name.getStyleClass().add("call-history-name");

            // The second line shows the display text for the contact's label, a middle dot, then
            // the number.
            Label sub = new Label(ContactUi.labelText(item.label) + " · " + item.number);
            sub.getStyleClass().add("muted-text");

            VBox col = new VBox(1, name, sub);
            HBox.setHgrow(col, Priority.ALWAYS);

            HBox row = new HBox(10, avatar, col);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("contact-row");
            row.setPadding(new Insets(2, 2, 2, 2));
            setText(null);
            setGraphic(row);
            // The 4-pixel bottom padding separates rows, and it is part of the 48-pixel height
            // allowed per row.
            setPadding(new Insets(0, 0, 4, 0));
        }
    }
}
