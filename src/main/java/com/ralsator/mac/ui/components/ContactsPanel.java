/*
 * Shows the synced contacts as a searchable list next to a detail card for whichever contact is
 * selected. ContactsStore pushes full contact lists through its listener; the panel keeps the
 * latest list in allContacts and posts the subtitle and list updates to the FX thread. Each search
 * keystroke runs applyFilter over that list, so the visible items are always derived from the
 * newest snapshot plus the current query. Selecting a row fills and reveals the detail card, and
 * clearing the selection hides it again. Row buttons and card buttons both hand a contact's number
 * to the call, message or chat actions.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.config.AppConfig;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.ContactEntry;
import com.ralsator.mac.network.ContactsStore;
import com.ralsator.mac.ui.Icons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

/**
 * Full-screen contacts view - fed by ContactsStore. Search filter, edge-to-edge
 * rows, and a detail / call card that opens when a contact is selected.
 */
public class ContactsPanel extends VBox {

    private final ListView<ContactEntry> listView = new ListView<>();
    private final Label placeholder = new Label("No contacts synced yet");
    private final TextField searchField = new TextField();
    private final ConnectionManager connectionManager;
    private final ContactsStore contactsStore;
    private final AppConfig config;
    /**
     * Receives the selected contact's number after the call has been passed to
     * ConnectionManager.placeCall.
     */
    private final Consumer<String> onCallRequested;
    /**
     * Receives the contact's number as given, with no digit stripping, from both the row button
     * and the card button.
     */
    private final Consumer<String> onMessageRequested;
    /**
     * Unfiltered snapshot from the store. The store listener replaces it as a whole rather than
     * editing it, and applyFilter only reads it to build the visible items.
     */
    private List<ContactEntry> allContacts = new ArrayList<>();

    // Detail card (right side) - hidden until a contact is selected.
    private final VBox detailCard = new VBox(18);
    /**
     * Holds a single avatar node, which showDetail swaps in each time the selection changes.
     */
    private final StackPane detailAvatarHolder = new StackPane();
    private final Label detailName = new Label();
    private final Label detailLabelChip = new Label();
    private final Label detailPhone = new Label();

    public ContactsPanel(ConnectionManager connectionManager, ContactsStore contactsStore,
                         AppConfig config, Consumer<String> onCallRequested,
                         Consumer<String> onMessageRequested) {
        this.connectionManager = connectionManager;
        this.contactsStore = contactsStore;
        this.config = config;
        this.onCallRequested = onCallRequested;
        this.onMessageRequested = onMessageRequested;

        setSpacing(20);
        setPadding(new Insets(10, 0, 0, 0));
        setFillWidth(true);

        Label title = new Label("Contacts");
        title.getStyleClass().add("phone-name");

        // Falls back to "phone" when there is no config or the name is null or blank. The result
        // is reused in the subtitle, both here and in every later store update.
        String deviceName = config != null && config.deviceName != null && !config.deviceName.isBlank()
                ? config.deviceName : "phone";
        // Shows zero until the first store callback sets the real count.
        Label subtitle = new Label("0 contacts synced from " + deviceName + ".");
        subtitle.getStyleClass().add("muted-text");

        javafx.scene.layout.Region headerSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);

        Button refreshButton = new Button("Refresh");
        refreshButton.setGraphic(Icons.make("M17.65 6.35C16.2 4.9 14.21 4 12 4C7.58 4 4.01 7.58 4.01 12C4.01 16.42 7.58 20 12 20C15.73 20 18.84 17.45 19.73 14H17.65C16.83 16.33 14.61 18 12 18C8.69 18 6 15.31 6 12C6 8.69 8.69 6 12 6C13.66 6 15.14 6.69 16.22 7.78L13 11H20V4L17.65 6.35Z", 14));
        refreshButton.getStyleClass().add("button-flat-sm");
        // Only asks the store for a refresh. New data comes back through the listener registered
        // at the end of the constructor, not through this handler.
        refreshButton.setOnAction(e -> contactsStore.requestRefresh());

        HBox headerRow = new HBox(8, new VBox(2, title, subtitle), headerSpacer, refreshButton);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        // M3 search bar: leading search glyph + transparent field + clear button,
        // packaged in a tonal pill so the whole row reads as one search bar.
        searchField.setPromptText("Search contacts by name or number");
        searchField.getStyleClass().add("contacts-search-field");
        HBox.setHgrow(searchField, Priority.ALWAYS);
        SVGPath searchIcon = Icons.make("M15.5 14H14.71L14.43 13.73C15.41 12.59 16 11.11 16 9.5C16 5.91 13.09 3 9.5 3C5.91 3 3 5.91 3 9.5C3 13.09 5.91 16 9.5 16C11.11 16 12.59 15.41 13.73 14.43L14 14.71V15.5L19 20.49L20.49 19L15.5 14ZM9.5 14C7.01 14 5 11.99 5 9.5C5 7.01 7.01 5 9.5 5C11.99 5 14 7.01 14 9.5C14 11.99 11.99 14 9.5 14Z", 18);
        searchIcon.getStyleClass().add("contacts-search-icon");
        Button clearSearchBtn = new Button();
        clearSearchBtn.setGraphic(Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 14));
        clearSearchBtn.getStyleClass().add("no-ui");
        clearSearchBtn.setTooltip(new Tooltip("Clear search"));
        // The clear button is shown only while the field has text.
        clearSearchBtn.visibleProperty().bind(searchField.textProperty().isNotEmpty());
        // Binding managed to visible means the hidden button takes no layout space, so the field
        // can grow into that width.
        clearSearchBtn.managedProperty().bind(clearSearchBtn.visibleProperty());
        clearSearchBtn.setOnAction(e -> searchField.clear());

        HBox searchWrap = new HBox(12, searchIcon, searchField, clearSearchBtn);
        searchWrap.setAlignment(Pos.CENTER_LEFT);
        searchWrap.getStyleClass().add("m3-search-bar");

        // Filters again on every text change, including the change that clearSearchBtn makes,
        // which restores the full list.
        searchField.textProperty().addListener((obs, old, val) -> applyFilter(val));

        listView.setPlaceholder(placeholder);
        // Cells are reused, so each ContactCell rebuilds its row in updateItem for whichever
        // contact it is currently given.
        listView.setCellFactory(lv -> new ContactCell());
        listView.getStyleClass().add("contacts-list-view");
        listView.setStyle("-fx-background-color: transparent; -fx-background-insets: 0; -fx-padding: 0;");
        listView.setFocusTraversable(false);
        VBox.setVgrow(listView, Priority.ALWAYS);

        // A null selection hides the detail card, and any contact shows it. The close button uses
        // this to hide the card.
        listView.getSelectionModel().selectedItemProperty().addListener((obs, old, val) ->
            showDetail(val));

        // M3 surface-container card that houses the entire contacts experience.
        VBox listCard = new VBox(16, headerRow, searchWrap, listView);
        listCard.getStyleClass().addAll("card", "m3-file-card");
        listCard.setPadding(new Insets(24));
        VBox.setVgrow(listCard, Priority.ALWAYS);
        HBox.setHgrow(listCard, Priority.ALWAYS);

        buildDetailCard();
        // detailCard sits to the right of listCard. Only listCard grows horizontally; the card is
        // limited to a width between 300 and 380.
        HBox contentRow = new HBox(20, listCard, detailCard);
        VBox.setVgrow(contentRow, Priority.ALWAYS);

        getChildren().add(contentRow);

        // React to store updates.
        contactsStore.addListener(contacts -> {
            // A null list from the store is treated as empty, so the count and the filter never
            // see null.
            allContacts = contacts != null ? contacts : new ArrayList<>();
            Platform.runLater(() -> {
                // Uses the new total, not the filtered count. For example, 120 synced contacts
                // read as "120 contacts synced from phone." even while a search shows 3.
                subtitle.setText(allContacts.size() + " contacts synced from " + deviceName + ".");
                // Applies the current query to the new data, so an active search stays in effect
                // when contacts are refreshed.
                applyFilter(searchField.getText());
            });
        });
    }

    private void buildDetailCard() {
        // setAll replaces any default style classes rather than adding to them.
        detailCard.getStyleClass().setAll("card", "contact-detail-card");
        detailCard.setPadding(new Insets(24));
        detailCard.setAlignment(Pos.TOP_CENTER);
        detailCard.setPrefWidth(340);
        detailCard.setMinWidth(300);
        detailCard.setMaxWidth(380);
        detailCard.setVisible(false);
        // The card starts both invisible and unmanaged, so it takes no width until a contact is
        // selected.
        detailCard.setManaged(false);

        // Header strip holding the close button. Right-aligned via a leading
        // spacer so the avatar block below stays centered.
        javafx.scene.layout.Region closeSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(closeSpacer, Priority.ALWAYS);

        Button closeButton = new Button();
        closeButton.setGraphic(Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 16));
        closeButton.getStyleClass().add("card-expand-button");
        closeButton.setTooltip(new Tooltip("Close"));
        // Closing does not touch the card directly. Clearing the selection fires the listener,
        // which calls showDetail(null) and hides the card.
        closeButton.setOnAction(e -> listView.getSelectionModel().clearSelection());
        HBox closeRow = new HBox(closeSpacer, closeButton);
        closeRow.setAlignment(Pos.CENTER_RIGHT);
        // Force the close row to span the card width so the button lands at the
        // very top-right with the same 24px padding as the rest of the card.
        HBox.setHgrow(closeRow, Priority.NEVER);
        // An unbounded max width lets the row fill the column, so the right-aligned button lands
        // at the card's top-right corner.
        closeRow.setMaxWidth(Double.MAX_VALUE);

        detailAvatarHolder.setMinSize(96, 96);
        detailAvatarHolder.setPrefSize(96, 96);
        // Min, pref and max are all 96, which pins the holder to the same size as the avatar that
        // showDetail builds.
        detailAvatarHolder.setMaxSize(96, 96);

        detailName.getStyleClass().add("contact-detail-name");
        detailName.setWrapText(true);
        detailName.setAlignment(Pos.CENTER);
        detailName.setStyle("-fx-text-alignment: center;");

        detailLabelChip.getStyleClass().add("contact-detail-label-chip");

        VBox phoneBlock = new VBox(4);
        phoneBlock.setAlignment(Pos.CENTER);
        detailPhone.getStyleClass().add("contact-detail-phone");
        detailPhone.setWrapText(true);
        Label phoneCaption = new Label("Phone number");
        phoneCaption.getStyleClass().add("muted-text");
        phoneBlock.getChildren().addAll(detailPhone, phoneCaption);

        Button callBtn = new Button("Call");
        javafx.scene.shape.SVGPath callBtnIcon = Icons.make("M6.62 10.79C8.06 13.62 10.38 15.93 13.21 17.38L15.41 15.18C15.68 14.91 16.08 14.82 16.43 14.94C17.55 15.31 18.75 15.51 20 15.51C20.55 15.51 21 15.96 21 16.51V20C21 20.55 20.55 21 20 21C10.61 21 3 13.39 3 4C3 3.45 3.45 3 4 3H7.5C8.05 3 8.5 3.45 8.5 4C8.5 5.25 8.7 6.45 9.07 7.57C9.18 7.92 9.1 8.31 8.82 8.59L6.62 10.79Z", 16);
        callBtnIcon.setStyle("-fx-fill: white;");
        callBtn.setGraphic(callBtnIcon);
        callBtn.setGraphicTextGap(10);
        callBtn.getStyleClass().add("contact-detail-call-btn");
        callBtn.setMaxWidth(Double.MAX_VALUE);

        Button messageBtn = new Button("Message");
        javafx.scene.shape.SVGPath messageBtnIcon = Icons.make("M20 2H4C2.9 2 2 2.9 2 4V22L6 18H20C21.1 18 22 17.1 22 16V4C22 2.9 21.1 2 20 2Z", 16);
        messageBtnIcon.getStyleClass().add("icon-fill");
        messageBtn.setGraphic(messageBtnIcon);
        messageBtn.setGraphicTextGap(10);
        messageBtn.getStyleClass().add("m3-action-tonal-btn");
        messageBtn.setMaxWidth(Double.MAX_VALUE);

        Button whatsappBtn = new Button("WhatsApp");
        javafx.scene.shape.SVGPath whatsappBtnIcon = Icons.make("M12.04 2C6.58 2 2.13 6.45 2.13 11.91C2.13 13.66 2.59 15.36 3.47 16.86L2 22L7.25 20.62C8.69 21.41 10.32 21.83 12.04 21.83C17.5 21.83 21.95 17.38 21.95 11.92C21.95 9.27 20.92 6.78 19.05 4.91C17.18 3.03 14.69 2 12.04 2ZM17.7 15.53C17.46 15.67 16.26 15.08 16.04 15C15.82 14.92 15.65 14.87 15.48 15.11C15.31 15.35 14.86 15.89 14.73 16.05C14.59 16.2 14.46 16.22 14.22 16.09C13.98 15.96 13.2 15.71 12.27 14.88C11.55 14.24 11.07 13.45 10.93 13.21C10.79 12.97 10.92 12.84 11.04 12.72C11.15 12.61 11.28 12.44 11.4 12.3C11.53 12.16 11.57 12.05 11.65 11.91C11.73 11.76 11.69 11.63 11.63 11.51C11.57 11.39 11.08 10.18 10.87 9.68C10.67 9.19 10.46 9.25 10.31 9.25C10.17 9.25 10 9.25 9.84 9.25C9.67 9.25 9.41 9.31 9.18 9.55C8.96 9.79 8.35 10.37 8.35 11.52C8.35 12.67 9.18 13.78 9.3 13.94C9.41 14.1 10.96 16.48 13.34 17.51C13.9 17.75 14.34 17.9 14.68 18.01C15.25 18.19 15.76 18.16 16.17 18.1C16.62 18.03 17.56 17.54 17.76 16.99C17.96 16.45 17.96 15.99 17.9 15.89C17.84 15.79 17.68 15.75 17.44 15.61L17.7 15.53Z", 16);
        whatsappBtnIcon.setStyle("-fx-fill: #25D366;");
        whatsappBtn.setGraphic(whatsappBtnIcon);
        whatsappBtn.setGraphicTextGap(10);
        whatsappBtn.getStyleClass().add("m3-action-tonal-btn");
        whatsappBtn.setMaxWidth(Double.MAX_VALUE);

        VBox actions = new VBox(10, callBtn, messageBtn, whatsappBtn);
        actions.setFillWidth(true);
        actions.setMaxWidth(Double.MAX_VALUE);

        // Center the avatar / name / chip stack as a single unit so it reads
        // as the card's focal point.
        VBox body = new VBox(12, detailAvatarHolder, detailName, detailLabelChip);
        body.setAlignment(Pos.CENTER);

        VBox contentColumn = new VBox(20, closeRow, body, phoneBlock, actions);
        contentColumn.setAlignment(Pos.TOP_CENTER);
        contentColumn.setFillWidth(true);
        VBox.setVgrow(contentColumn, Priority.NEVER);
        // The whole layout lives in a single column child, which keeps the card at the top with no
        // vertical stretch.
        detailCard.getChildren().setAll(contentColumn);

        // The card buttons read the current selection when clicked, not when the card was filled,
        // so one set of handlers serves every contact.
        messageBtn.setOnAction(e -> {
            ContactEntry c = listView.getSelectionModel().getSelectedItem();
            if (c != null) onMessageRequested.accept(c.number);
        });

        whatsappBtn.setOnAction(e -> {
            ContactEntry c = listView.getSelectionModel().getSelectedItem();
            if (c != null) {
                // Strip everything but digits for the wa.me link.
                String cleanNumber = c.number.replaceAll("[^0-9]", "");
                // The replaceAll above keeps only digits, so a number like "+1 (555) 010-2000" is
                // sent as 15550102000.
                com.ralsator.mac.util.DesktopUrlOpener.openUrl("https://wa.me/" + cleanNumber);
            }
        });

        callBtn.setOnAction(e -> {
            ContactEntry c = listView.getSelectionModel().getSelectedItem();
            if (c != null) {
                // The call is placed on the connection first, and only then is the owner told
                // about it. The row call button follows the same order.
                connectionManager.placeCall(c.number);
                onCallRequested.accept(c.number);
            }
        });
    }

    private void showDetail(ContactEntry contact) {
        if (contact == null) {
            detailCard.setVisible(false);
            detailCard.setManaged(false);
            return;
        }
        // Builds a new 96px avatar for the contact, replacing the previous one rather than adding
        // to it.
        detailAvatarHolder.getChildren().setAll(ContactUi.avatar(contact, 96));
        detailName.setText(contact.name);
        // ContactUi converts the raw label field to the text shown on the chip.
        detailLabelChip.setText(ContactUi.labelText(contact.label));
        detailPhone.setText(contact.number);
        detailCard.setVisible(true);
        // Managed is set together with visible so the card claims layout width only while it is
        // shown.
        detailCard.setManaged(true);
    }

    private void applyFilter(String query) {
        // Trimmed and lowercased with Locale.ROOT so matching does not depend on the user's
        // locale. A null query counts as empty.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            placeholder.setText("No contacts synced yet");
            // With an empty query the list shows every contact in store order, and the placeholder
            // only needs the not-synced wording.
            listView.getItems().setAll(allContacts);
            return;
        }
        List<ContactEntry> filtered = new ArrayList<>();
        for (ContactEntry c : allContacts) {
            // Name matching keeps the query's inner spaces, so "ann lee" matches "Ann Lee" but
            // "annlee" does not.
            boolean nameMatch = c.name != null && c.name.toLowerCase(Locale.ROOT).contains(q);
            boolean numberMatch = c.number != null
                    && c.number.toLowerCase(Locale.ROOT).replace(" ", "").contains(q.replace(" ", ""));
            if (nameMatch || numberMatch) filtered.add(c);
        }
        // The placeholder tells apart "nothing synced" from "nothing matched", because an empty
        // result can come from either cause.
        placeholder.setText(allContacts.isEmpty() ? "No contacts synced yet" : "No contacts match your search");
        // Items are replaced as a whole with a fresh list, so allContacts is never modified by
        // filtering.
        listView.getItems().setAll(filtered);
    }

    /**
     * Inner class, so each row's buttons reach the panel's connectionManager and its two callbacks
     * directly.
     */
    private class ContactCell extends ListCell<ContactEntry> {
        ContactCell() {
            getStyleClass().add("contact-list-cell");
        }
        @Override
        protected void updateItem(ContactEntry contact, boolean empty) {
            super.updateItem(contact, empty);
            // A reused cell that becomes empty must drop its old row, or it would keep showing a
            // previous contact.
            if (empty || contact == null) {
                setText(null);
                setGraphic(null);
                return;
            }

            StackPane avatar = ContactUi.avatar(contact, 40);

            Label nameLabel = new Label(contact.name);
            nameLabel.getStyleClass().add("call-history-name");

            // Shows the converted label and the number, joined by a middle dot.
            Label subLabel = new Label(ContactUi.labelText(contact.label) + " \u00b7 " + contact.number);
            subLabel.getStyleClass().add("muted-text");

            VBox textCol = new VBox(2, nameLabel, subLabel);
            textCol.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(textCol, Priority.ALWAYS);

            Button messageButton = new Button();
            SVGPath messageIcon = Icons.make("M20 2H4C2.9 2 2 2.9 2 4V22L6 18H20C21.1 18 22 17.1 22 16V4C22 2.9 21.1 2 20 2Z", 16);
            messageIcon.setStyle("-fx-fill: -fx-accent-blue;");
            messageButton.setGraphic(messageIcon);
            messageButton.getStyleClass().add("contact-m3-btn");
            messageButton.setTooltip(new Tooltip("Message " + contact.name));
            // Each handler captures this update's contact, so a reused cell's new buttons act on
            // the contact it now shows.
            messageButton.setOnAction(e -> onMessageRequested.accept(contact.number));

            Button whatsappButton = new Button();
            SVGPath whatsappIcon = Icons.make("M12.04 2C6.58 2 2.13 6.45 2.13 11.91C2.13 13.66 2.59 15.36 3.47 16.86L2 22L7.25 20.62C8.69 21.41 10.32 21.83 12.04 21.83C17.5 21.83 21.95 17.38 21.95 11.92C21.95 9.27 20.92 6.78 19.05 4.91C17.18 3.03 14.69 2 12.04 2ZM17.7 15.53C17.46 15.67 16.26 15.08 16.04 15C15.82 14.92 15.65 14.87 15.48 15.11C15.31 15.35 14.86 15.89 14.73 16.05C14.59 16.2 14.46 16.22 14.22 16.09C13.98 15.96 13.2 15.71 12.27 14.88C11.55 14.24 11.07 13.45 10.93 13.21C10.79 12.97 10.92 12.84 11.04 12.72C11.15 12.61 11.28 12.44 11.4 12.3C11.53 12.16 11.57 12.05 11.65 11.91C11.73 11.76 11.69 11.63 11.63 11.51C11.57 11.39 11.08 10.18 10.87 9.68C10.67 9.19 10.46 9.25 10.31 9.25C10.17 9.25 10 9.25 9.84 9.25C9.67 9.25 9.41 9.31 9.18 9.55C8.96 9.79 8.35 10.37 8.35 11.52C8.35 12.67 9.18 13.78 9.3 13.94C9.41 14.1 10.96 16.48 13.34 17.51C13.9 17.75 14.34 17.9 14.68 18.01C15.25 18.19 15.76 18.16 16.17 18.1C16.62 18.03 17.56 17.54 17.76 16.99C17.96 16.45 17.96 15.99 17.9 15.89C17.84 15.79 17.68 15.75 17.44 15.61L17.7 15.53Z", 16);
            whatsappIcon.setStyle("-fx-fill: #25D366;");
            whatsappButton.setGraphic(whatsappIcon);
            whatsappButton.getStyleClass().add("contact-m3-btn");
            whatsappButton.setTooltip(new Tooltip("WhatsApp " + contact.name));
            whatsappButton.setOnAction(e -> {
                // Same digits-only conversion as the detail card's chat button.
                String cleanNumber = contact.number.replaceAll("[^0-9]", "");
                com.ralsator.mac.util.DesktopUrlOpener.openUrl("https://wa.me/" + cleanNumber);
            });

            Button callButton = new Button();
            SVGPath callIcon = Icons.make("M6.62 10.79C8.06 13.62 10.38 15.93 13.21 17.38L15.41 15.18C15.68 14.91 16.08 14.82 16.43 14.94C17.55 15.31 18.75 15.51 20 15.51C20.55 15.51 21 15.96 21 16.51V20C21 20.55 20.55 21 20 21C10.61 21 3 13.39 3 4C3 3.45 3.45 3 4 3H7.5C8.05 3 8.5 3.45 8.5 4C8.5 5.25 8.7 6.45 9.07 7.57C9.18 7.92 9.1 8.31 8.82 8.59L6.62 10.79Z", 16);
            callIcon.setStyle("-fx-fill: white;");
            callButton.setGraphic(callIcon);
            callButton.getStyleClass().add("contact-call-btn");
            callButton.setTooltip(new Tooltip("Call " + contact.name));
            callButton.setOnAction(e -> {
                connectionManager.placeCall(contact.number);
                onCallRequested.accept(contact.number);
            });

            // Button order in the row is chat, message, call, with the call button last on the
            // right.
            HBox actions = new HBox(8, whatsappButton, messageButton, callButton);
            actions.setAlignment(Pos.CENTER_LEFT);

            HBox row = new HBox(14, avatar, textCol, actions);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("contact-row-flat");
            row.setMaxWidth(Double.MAX_VALUE);

            setText(null);
            setGraphic(row);
            // Clears the cell's default padding so the row's own style sets its spacing.
            setPadding(Insets.EMPTY);
        }
    }
}
