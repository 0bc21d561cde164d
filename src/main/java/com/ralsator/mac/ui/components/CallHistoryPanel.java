/*
 * Shows the phone's recent calls as a searchable, filterable list grouped under day headers, with
 * call, message and copy actions on each row. A call list pushed through the ConnectionManager
 * listener replaces masterCalls on the FX thread. applyFilterAndGroup then rebuilds displayItems
 * from masterCalls, currentFilter and currentSearch, and the filter chips and search box also
 * change those two values. displayItems mixes HistoryItem headers and entries, and
 * GoogleHistoryCell builds each row's nodes from scratch, reading expandedEntry to decide whether
 * to add the detail drawer. Names, labels and photos come from the optional ContactsStore when it
 * is present, and call and message requests leave through the two callbacks as phone number
 * strings.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.network.CallHistoryEntry;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.ContactEntry;
import com.ralsator.mac.network.ContactsStore;
import com.ralsator.mac.ui.Icons;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

/**
 * The panel stacks the title and search section, the chip bar and the list; the list's placeholder
 * carries the empty-state view.
 */
public class CallHistoryPanel extends VBox {
    private final ConnectionManager connectionManager;
    private final ContactsStore contactsStore;
    private final java.util.function.Consumer<String> onCallSelected;
    private final java.util.function.Consumer<String> onMessageSelected;

    /**
     * Chip order follows the declaration order here, and so does the EnumMap iteration in
     * updateChipStyles. label is both the chip text and the suffix shown in the subtitle.
     */
    public enum FilterType {
        ALL("All"), MISSED("Missed"), INCOMING("Incoming"), OUTGOING("Outgoing");
        public final String label;
        FilterType(String label) { this.label = label; }
    }

    /**
     * Rows of the flat list shown by historyListView: a Header starts one day group and an Entry
     * wraps one call. The cell tells them apart by their runtime type.
     */
    public static abstract class HistoryItem {
        public static class Header extends HistoryItem {
            public final String title;
            public Header(String title) { this.title = title; }
        }
        public static class Entry extends HistoryItem {
            public final CallHistoryEntry entry;
            public Entry(CallHistoryEntry entry) { this.entry = entry; }
        }
    }

    /**
     * Last complete call list from the phone, unfiltered and in received order. It is cleared and
     * refilled on each push, and is touched only on the FX thread through Platform.runLater.
     */
    private final List<CallHistoryEntry> masterCalls = new ArrayList<>();
    /**
     * Derived view of masterCalls; only applyFilterAndGroup writes it, replacing all of its
     * contents at once.
     */
    private final ObservableList<HistoryItem> displayItems = FXCollections.observableArrayList();
    private final ListView<HistoryItem> historyListView = new ListView<>(displayItems);

    private FilterType currentFilter = FilterType.ALL;
    /**
     * Kept trimmed and lower-cased with Locale.ROOT by the search field listener, so matching
     * compares lower-case text on both sides; empty means no search.
     */
    private String currentSearch = "";
    /**
     * The single call whose detail drawer is open, or null. It is compared by reference, so the
     * drawer stays open only while that same object is in the list.
     */
    private CallHistoryEntry expandedEntry = null;

    private final Label titleLabel = new Label("Recent Calls");
    private final Label subtitleLabel = new Label("Syncing calls from phone…");
    private final TextField searchField = new TextField();
    private final Button clearSearchBtn = new Button();
    private final Button refreshBtn = new Button();
    private final HBox filterChipsBar = new HBox(8);
    /**
     * Lets updateChipStyles reach every chip by its filter to move the active style.
     */
    private final Map<FilterType, Button> chipButtons = new EnumMap<>(FilterType.class);
    private final VBox emptyStateBox = new VBox(12);
    private final Label emptyStateTitle = new Label();
    private final Label emptyStateSubtitle = new Label();

    /**
     * With no ContactsStore, rows show only entry.displayName() with no contact label or photo,
     * and with no message callback the message buttons do nothing.
     */
    public CallHistoryPanel(ConnectionManager connectionManager, java.util.function.Consumer<String> onCallSelected) {
        this(connectionManager, null, onCallSelected, null);
    }

    public CallHistoryPanel(ConnectionManager connectionManager,
                            ContactsStore contactsStore,
                            java.util.function.Consumer<String> onCallSelected,
                            java.util.function.Consumer<String> onMessageSelected) {
        this.connectionManager = connectionManager;
        this.contactsStore = contactsStore;
        // After this, neither callback is null; a missing one becomes a lambda that ignores its
        // argument, so the button handlers call them without checks.
        this.onCallSelected = onCallSelected != null ? onCallSelected : s -> {};
        this.onMessageSelected = onMessageSelected != null ? onMessageSelected : s -> {};

        setSpacing(16);
        setPadding(new Insets(16, 20, 20, 20));
        setFillWidth(true);
        VBox.setVgrow(this, Priority.ALWAYS);
        getStyleClass().addAll("google-calls-container", "call-history-panel");

        // These builders must run before getChildren().addAll, which places the filterChipsBar and
        // historyListView they fill; buildTopSection runs inside that call.
        buildSearchAndFilters();
        buildListView();
        buildEmptyState();

        getChildren().addAll(buildTopSection(), filterChipsBar, historyListView);

        // Listener callbacks may arrive off the FX thread, so each one defers its work with
        // Platform.runLater. A null list empties the panel, and a reconnect asks for fresh
        // history.
        connectionManager.addListener(new ConnectionManager.Listener() {
            @Override public void onCallHistory(List<CallHistoryEntry> calls) {
                Platform.runLater(() -> {
                    masterCalls.clear();
                    if (calls != null) {
                        masterCalls.addAll(calls);
                    }
                    applyFilterAndGroup();
                });
            }

            @Override public void onConnected() {
                Platform.runLater(() -> refresh());
            }
        });

        if (contactsStore != null) {
            // A contacts change re-runs the filter, so resolved names, labels and name matches in
            // the search follow the new contacts.
            contactsStore.addListener(contacts -> Platform.runLater(this::applyFilterAndGroup));
        }
        // The request is made after the listener is registered, so a reply delivered through
        // onCallHistory has a listener to reach.
        refresh();
    }

    /**
     * Asks the phone for its history and spins the refresh icon. The list itself changes only
     * later, when onCallHistory delivers the result.
     */
    public void refresh() {
        if (connectionManager != null) {
            connectionManager.requestCallHistoryRefresh();
        }
        animateRefresh();
    }

    /**
     * setByAngle is relative, so each 600 ms spin adds one full turn to whatever rotation the icon
     * already has. Without a graphic, nothing animates.
     */
    private void animateRefresh() {
        if (refreshBtn.getGraphic() != null) {
            RotateTransition rt = new RotateTransition(Duration.millis(600), refreshBtn.getGraphic());
            rt.setByAngle(360);
            rt.setCycleCount(1);
            rt.play();
        }
    }

    private VBox buildTopSection() {
        titleLabel.getStyleClass().add("google-calls-title");
        subtitleLabel.getStyleClass().add("google-calls-subtitle");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        SVGPath refreshIcon = Icons.make("M17.65 6.35C16.2 4.9 14.21 4 12 4C7.58 4 4.01 7.58 4.01 12C4.01 16.42 7.58 20 12 20C15.73 20 18.84 17.45 19.73 14H17.65C16.83 16.33 14.61 18 12 18C8.69 18 6 15.31 6 12C6 8.69 8.69 6 12 6C13.66 6 15.14 6.69 16.22 7.78L13 11H20V4L17.65 6.35Z", 15);
        refreshIcon.getStyleClass().add("icon-fill");
        refreshBtn.setGraphic(refreshIcon);
        refreshBtn.getStyleClass().add("google-icon-btn");
        refreshBtn.setTooltip(new Tooltip("Refresh recent calls from phone"));
        refreshBtn.setOnAction(e -> refresh());

        HBox titleRow = new HBox(12, new VBox(2, titleLabel, subtitleLabel), spacer, refreshBtn);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        // The search bar sits under the title row in the same section.
        return new VBox(12, titleRow, buildSearchBar());
    }

    private HBox buildSearchBar() {
        HBox searchPill = new HBox(8);
        searchPill.setAlignment(Pos.CENTER_LEFT);
        searchPill.getStyleClass().add("google-search-pill");
        HBox.setHgrow(searchPill, Priority.ALWAYS);

        SVGPath searchIcon = Icons.make("M15.5 14H14.71L14.43 13.73C15.41 12.59 16 11.11 16 9.5C16 5.91 13.09 3 9.5 3C5.91 3 3 5.91 3 9.5C3 13.09 5.91 16 9.5 16C11.11 16 12.59 15.41 13.73 14.43L14 14.71V15.5L19 20.49L20.49 19L15.5 14ZM9.5 14C7.01 14 5 11.99 5 9.5C5 7.01 7.01 5 9.5 5C11.99 5 14 7.01 14 9.5C14 11.99 11.99 14 9.5 14Z", 15);
        searchIcon.getStyleClass().add("google-search-icon");

        searchField.setPromptText("Search calls & contacts");
        searchField.getStyleClass().add("google-search-input");
        HBox.setHgrow(searchField, Priority.ALWAYS);
        // Each change normalizes the text, shows the clear button only when there is a query, and
        // reruns the filter. Setting managed to false also removes the button's layout space.
        // Example: "  Ann " becomes "ann".
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            currentSearch = newVal != null ? newVal.trim().toLowerCase(Locale.ROOT) : "";
            clearSearchBtn.setVisible(!currentSearch.isEmpty());
            clearSearchBtn.setManaged(!currentSearch.isEmpty());
            applyFilterAndGroup();
        });

        SVGPath closeIcon = Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 12);
        closeIcon.getStyleClass().add("icon-fill");
        clearSearchBtn.setGraphic(closeIcon);
        clearSearchBtn.getStyleClass().add("google-clear-btn");
        clearSearchBtn.setVisible(false);
        clearSearchBtn.setManaged(false);
        // Clearing the field fires the text listener above, which hides this button and restores
        // the unfiltered list.
        clearSearchBtn.setOnAction(e -> searchField.clear());

        searchPill.getChildren().addAll(searchIcon, searchField, clearSearchBtn);
        return searchPill;
    }

    private void buildSearchAndFilters() {
        filterChipsBar.setAlignment(Pos.CENTER_LEFT);
        filterChipsBar.setPadding(new Insets(2, 0, 4, 0));

        for (FilterType type : FilterType.values()) {
            Button chip = new Button(type.label);
            chip.getStyleClass().add("google-filter-chip");
            if (type == FilterType.MISSED) {
                chip.getStyleClass().add("google-filter-chip-missed");
            }
            // Each chip's handler captures its own enum constant for setFilter.
            chip.setOnAction(e -> setFilter(type));
            chipButtons.put(type, chip);
            filterChipsBar.getChildren().add(chip);
        }
        // Marks the ALL chip active at start, matching the initial currentFilter.
        updateChipStyles();
    }

    private void setFilter(FilterType filter) {
        // Clicking the chip that is already active does nothing; there is no toggle back to ALL.
        if (currentFilter != filter) {
            currentFilter = filter;
            updateChipStyles();
            applyFilterAndGroup();
        }
    }

    private void updateChipStyles() {
        for (Map.Entry<FilterType, Button> entry : chipButtons.entrySet()) {
            Button btn = entry.getValue();
            boolean active = (entry.getKey() == currentFilter);
            // Removing first keeps the active class from being added twice, because a style class
            // list accepts duplicates.
            btn.getStyleClass().remove("google-filter-chip-active");
            if (active) {
                btn.getStyleClass().add("google-filter-chip-active");
            }
        }
    }

    private void buildListView() {
        // The ListView creates and reuses cells from this factory, so one cell may show a header
        // and later a call.
        historyListView.setCellFactory(lv -> new GoogleHistoryCell());
        historyListView.getStyleClass().add("google-calls-list-view");
        historyListView.setFocusTraversable(false);
        VBox.setVgrow(historyListView, Priority.ALWAYS);
    }

    private void buildEmptyState() {
        emptyStateBox.setAlignment(Pos.CENTER);
        emptyStateBox.setPadding(new Insets(48, 20, 48, 20));

        SVGPath emptyIcon = Icons.make(
            "M6.62 10.79C8.06 13.62 10.38 15.93 13.21 17.38L15.41 15.18C15.68 14.91 16.08 14.82 16.43 14.94C17.55 15.31 18.75 15.51 20 15.51C20.55 15.51 21 15.96 21 16.51V20C21 20.55 20.55 21 20 21C10.61 21 3 13.39 3 4C3 3.45 3.45 3 4 3H7.5C8.05 3 8.5 3.45 8.5 4C8.5 5.25 8.7 6.45 9.07 7.57C9.18 7.92 9.1 8.31 8.82 8.59L6.62 10.79Z", 40);
        emptyIcon.getStyleClass().add("google-empty-icon");

        emptyStateTitle.getStyleClass().add("google-empty-title");
        emptyStateSubtitle.getStyleClass().add("google-empty-subtitle");
        emptyStateSubtitle.setWrapText(true);
        emptyStateSubtitle.setTextAlignment(TextAlignment.CENTER);

        Button emptyRefreshBtn = new Button("Refresh Calls");
        SVGPath refIcon = Icons.make("M17.65 6.35C16.2 4.9 14.21 4 12 4C7.58 4 4.01 7.58 4.01 12C4.01 16.42 7.58 20 12 20C15.73 20 18.84 17.45 19.73 14H17.65C16.83 16.33 14.61 18 12 18C8.69 18 6 15.31 6 12C6 8.69 8.69 6 12 6C13.66 6 15.14 6.69 16.22 7.78L13 11H20V4L17.65 6.35Z", 13);
        refIcon.getStyleClass().add("icon-fill");
        emptyRefreshBtn.setGraphic(refIcon);
        emptyRefreshBtn.getStyleClass().add("google-pill-action-btn");
        emptyRefreshBtn.setOnAction(e -> refresh());

        emptyStateBox.getChildren().addAll(emptyIcon, emptyStateTitle, emptyStateSubtitle, emptyRefreshBtn);
        // The ListView shows this placeholder whenever displayItems is empty. Its title and
        // subtitle texts are set on each applyFilterAndGroup run to fit the current search and
        // filter.
        historyListView.setPlaceholder(emptyStateBox);
    }

    /**
     * Rebuilds displayItems in three passes: keep calls from the last 10 days that pass the filter
     * and the search, update the subtitle, then group by local date into header and entry rows. It
     * must run on the FX thread because it writes labels and the observable list.
     */
    private void applyFilterAndGroup() {
        // The window is 864,000,000 ms back from now, not from midnight, so the oldest day shown
        // may be only partly covered.
        long tenDaysAgo = System.currentTimeMillis() - (10L * 24 * 60 * 60 * 1000);
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);

        List<CallHistoryEntry> filtered = new ArrayList<>();
        for (CallHistoryEntry entry : masterCalls) {
            if (entry.timestamp < tenDaysAgo) continue;

            // At most one of these checks applies, and ALL skips all three.
            if (currentFilter == FilterType.MISSED && !entry.isMissed()) continue;
            if (currentFilter == FilterType.INCOMING && !entry.isIncoming()) continue;
            if (currentFilter == FilterType.OUTGOING && !entry.isOutgoing()) continue;

            // A call matches if the query is a substring of its name, its number or its contact's
            // name, all lower-cased. The number is compared as stored, so "5551" does not match
            // "555-1234".
            if (!currentSearch.isEmpty()) {
                String name = entry.name != null ? entry.name.toLowerCase(Locale.ROOT) : "";
                String number = entry.number != null ? entry.number.toLowerCase(Locale.ROOT) : "";
                
                ContactEntry contact = resolveContact(entry.number);
                String contactName = contact != null && contact.name != null ? contact.name.toLowerCase(Locale.ROOT) : "";

                if (!name.contains(currentSearch) && !number.contains(currentSearch) && !contactName.contains(currentSearch)) {
                    continue;
                }
            }
            filtered.add(entry);
        }

        int total = masterCalls.size();
        // The zero case looks at masterCalls, not at the window, so a list of old calls shows "0
        // calls" instead. Example: the MISSED filter with 4 matches gives "4 calls · Missed (last
        // 10 days)"; the search text never appears here.
        if (total == 0) {
            subtitleLabel.setText("No calls synced from phone");
        } else {
            String filterLabel = currentFilter == FilterType.ALL ? "" : " · " + currentFilter.label;
            subtitleLabel.setText(filtered.size() + " calls" + filterLabel + " (last 10 days)");
        }

        // LinkedHashMap keeps dates in the order their first call appears in masterCalls, and no
        // sorting is done. Example: calls at today 9:00, yesterday 18:00 and today 8:00 give Today
        // (9:00, 8:00) followed by Yesterday.
        Map<LocalDate, List<CallHistoryEntry>> grouped = new LinkedHashMap<>();
        for (CallHistoryEntry entry : filtered) {
            LocalDate date = Instant.ofEpochMilli(entry.timestamp).atZone(zone).toLocalDate();
            grouped.computeIfAbsent(date, k -> new ArrayList<>()).add(entry);
        }

        List<HistoryItem> items = new ArrayList<>();
        for (Map.Entry<LocalDate, List<CallHistoryEntry>> grp : grouped.entrySet()) {
            items.add(new HistoryItem.Header(formatHeaderDate(grp.getKey(), today)));
            for (CallHistoryEntry e : grp.getValue()) {
                items.add(new HistoryItem.Entry(e));
            }
        }

        // setAll replaces the whole list in one change, so the ListView updates once per rebuild.
        displayItems.setAll(items);

        // Search text takes priority over the filter, and an empty INCOMING or OUTGOING result
        // falls through to the generic message.
        if (!currentSearch.isEmpty()) {
            emptyStateTitle.setText("No matching calls");
            emptyStateSubtitle.setText("No calls found matching \"" + currentSearch + "\".");
        } else if (currentFilter == FilterType.MISSED) {
            emptyStateTitle.setText("No missed calls");
            emptyStateSubtitle.setText("You're all caught up! No missed calls in the last 10 days.");
        } else {
            emptyStateTitle.setText("No recent calls");
            emptyStateSubtitle.setText("Calls you make and receive on your phone will appear here.");
        }
    }

    /**
     * Example relative to today: the day before gives Yesterday, and 2 to 6 days back give
     * weekday, short month and day. From 7 days back, which the 10-day window still admits, the
     * full month and the year are added. Month and weekday names use the default locale.
     */
    private static String formatHeaderDate(LocalDate date, LocalDate today) {
        if (date.equals(today)) {
            return "Today";
        } else if (date.equals(today.minusDays(1))) {
            return "Yesterday";
        } else if (date.isAfter(today.minusDays(7))) {
            return date.format(DateTimeFormatter.ofPattern("EEEE, MMM d"));
        } else {
            return date.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy"));
        }
    }

    /**
     * Returns null without a store, or with a null or blank number; otherwise it returns whatever
     * the store finds. It runs for each call during a search and on every cell update.
     */
    private ContactEntry resolveContact(String number) {
        if (contactsStore != null && number != null && !number.isBlank()) {
            return contactsStore.findContactByNumber(number);
        }
        return null;
    }

    /**
     * Non-positive timestamps give empty text instead of an epoch-based time. The 12-hour pattern
     * uses the system zone, like the grouping.
     */
    private static String formatTime(long epochMillis) {
        if (epochMillis <= 0) return "";
        return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("h:mm a"));
    }

    /**
     * Same zone and empty-text rule as formatTime, but with weekday, date, year and seconds for
     * the detail drawer.
     */
    private static String formatFullDateTime(long epochMillis) {
        if (epochMillis <= 0) return "";
        return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("EEEE, MMM d, yyyy 'at' h:mm:ss a"));
    }

    /**
     * Copies non-blank text to the system clipboard and flashes a check icon on the button that
     * triggered the copy. Null or blank text changes nothing, not even the icon.
     */
    private void copyToClipboard(String text, Button sourceBtn) {
        if (text == null || text.isBlank()) return;
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);

        SVGPath checkIcon = Icons.make("M9 16.17L4.83 12L3.41 13.41L9 19L21 7L19.59 5.59L9 16.17Z", 13);
        checkIcon.setStyle("-fx-fill: #34a853;");
        sourceBtn.setGraphic(checkIcon);

        // Restore the copy icon after a short delay
        Platform.runLater(() -> {
            // The delay runs on a daemon java.util.Timer thread that ends after this one task, so
            // the icon swap is posted back to the FX thread. The restored graphic is always the
            // copy icon.
            java.util.Timer timer = new java.util.Timer(true);
            timer.schedule(new java.util.TimerTask() {
                @Override public void run() {
                    timer.cancel();
                    Platform.runLater(() -> {
                        SVGPath copyIcon = Icons.make("M16 1H4C2.9 1 2 1.9 2 3V17H4V3H16V1ZM19 5H8C6.9 5 6 5.9 6 7V21C6 22.1 6.9 23 8 23H19C20.1 23 21 22.1 21 21V7C21 5.9 20.1 5 19 5ZM19 21H8V7H19V21Z", 13);
                        copyIcon.getStyleClass().add("icon-fill");
                        sourceBtn.setGraphic(copyIcon);
                    });
                }
            }, 1500);
        });
    }

    /**
     * One cell type serves both row kinds. Every updateItem call builds fresh nodes, so nothing
     * from a previous item survives when the ListView reuses the cell.
     */
    private class GoogleHistoryCell extends ListCell<HistoryItem> {
        GoogleHistoryCell() {
            getStyleClass().add("google-call-cell");
        }

        @Override
        protected void updateItem(HistoryItem item, boolean empty) {
            super.updateItem(item, empty);
            // Empty rows must clear both text and graphic, or a reused cell would keep showing its
            // previous row.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                return;
            }

            // The header title is upper-cased with Locale.ROOT, so the result does not depend on
            // the system locale.
            if (item instanceof HistoryItem.Header headerItem) {
                Label headerLabel = new Label(headerItem.title.toUpperCase(Locale.ROOT));
                headerLabel.getStyleClass().add("google-section-header-text");

                Region divider = new Region();
                divider.getStyleClass().add("google-section-divider");
                HBox.setHgrow(divider, Priority.ALWAYS);

                HBox headerBox = new HBox(12, headerLabel, divider);
                headerBox.setAlignment(Pos.CENTER_LEFT);
                headerBox.getStyleClass().add("google-section-header");
                headerBox.setPadding(new Insets(12, 4, 6, 4));

                setText(null);
                setGraphic(headerBox);
                // A disabled header cell does not take mouse input like a call row.
                setDisable(true);
                setMaxWidth(Double.MAX_VALUE);

            } else if (item instanceof HistoryItem.Entry entryItem) {
                // Cells are reused across headers and entries, so the disabled flag a header set
                // has to be cleared here.
                setDisable(false);
                CallHistoryEntry entry = entryItem.entry;
                boolean isExpanded = (expandedEntry == entry);

                VBox cardContainer = new VBox(0);
                cardContainer.getStyleClass().add("google-call-card");
                if (isExpanded) {
                    cardContainer.getStyleClass().add("google-call-card-expanded");
                }

                ContactEntry contact = resolveContact(entry.number);
                // A non-blank contact name takes priority over the call's own display name.
                String resolvedName = contact != null && contact.name != null && !contact.name.isBlank()
                        ? contact.name
                        : entry.displayName();
                String photoBase64 = contact != null ? contact.photoBase64 : null;

                // --- Main Row ---
                HBox mainRow = new HBox(14);
                mainRow.setAlignment(Pos.CENTER_LEFT);
                mainRow.setPadding(new Insets(10, 14, 10, 14));
                mainRow.getStyleClass().add("google-call-main-row");

                StackPane avatar = ContactUi.avatar(photoBase64, resolvedName, 42);
                
                // Missed calls get a small badge pinned to the avatar's top-right corner, in
                // addition to the missed style on the name.
                if (entry.isMissed()) {
                    Circle badge = new Circle(4.0);
                    badge.setStyle("-fx-fill: #ea4335; -fx-stroke: #181b22; -fx-stroke-width: 1.5;");
                    StackPane.setAlignment(badge, Pos.TOP_RIGHT);
                    avatar.getChildren().add(badge);
                }

                VBox textCol = new VBox(3);
                textCol.setAlignment(Pos.CENTER_LEFT);
                HBox.setHgrow(textCol, Priority.ALWAYS);

                Label nameLabel = new Label(resolvedName);
                nameLabel.getStyleClass().add("google-call-name");
                if (entry.isMissed()) {
                    nameLabel.getStyleClass().add("google-call-name-missed");
                }

                HBox metaRow = new HBox(5);
                metaRow.setAlignment(Pos.CENTER_LEFT);

                SVGPath directionIcon = buildDirectionIcon(entry);
                Label directionLabel = new Label(callTypeTitle(entry));
                directionLabel.getStyleClass().add(directionStyleClass(entry));

                Label dot1 = new Label("•");
                dot1.getStyleClass().add("google-meta-dot");

                // Show the contact's label instead of the raw number when one is set
                String numberOrLabel = (contact != null && contact.label != null && !contact.label.isBlank())
                        ? ContactUi.labelText(contact.label)
                        : (entry.number != null ? entry.number : "");
                
                Label numberLabel = new Label(numberOrLabel);
                numberLabel.getStyleClass().add("google-meta-text");

                Label dot2 = new Label("•");
                dot2.getStyleClass().add("google-meta-dot");

                Label timeLabel = new Label(formatTime(entry.timestamp));
                timeLabel.getStyleClass().add("google-meta-time");

                metaRow.getChildren().addAll(directionIcon, directionLabel, dot1, numberLabel, dot2, timeLabel);

                // The duration part is added only for positive durations, so a row without one
                // ends at the time.
                if (entry.duration > 0) {
                    Label dot3 = new Label("•");
                    dot3.getStyleClass().add("google-meta-dot");
                    Label durLabel = new Label(entry.formattedDuration());
                    durLabel.getStyleClass().add("google-meta-duration");
                    metaRow.getChildren().addAll(dot3, durLabel);
                }

                textCol.getChildren().addAll(nameLabel, metaRow);

                // Quick Actions row (visible always, functional even if collapsed)
                HBox quickActions = new HBox(8);
                quickActions.setAlignment(Pos.CENTER_RIGHT);

                // Each quick action passes the raw number only when it is non-blank, so rows
                // without a number have buttons that do nothing.
                Button callBtn = createIconButton("M6.62 10.79C8.06 13.62 10.38 15.93 13.21 17.38L15.41 15.18C15.68 14.91 16.08 14.82 16.43 14.94C17.55 15.31 18.75 15.51 20 15.51C20.55 15.51 21 15.96 21 16.51V20C21 20.55 20.55 21 20 21C10.61 21 3 13.39 3 4C3 3.45 3.45 3 4 3H7.5C8.05 3 8.5 3.45 8.5 4C8.5 5.25 8.7 6.45 9.07 7.57C9.18 7.92 9.1 8.31 8.82 8.59L6.62 10.79Z", 14, "google-quick-call-btn", "Call " + entry.number, e -> {
                    e.consume();
                    if (entry.number != null && !entry.number.isBlank()) {
                        onCallSelected.accept(entry.number);
                    }
                });

                Button msgBtn = createIconButton("M20 2H4C2.9 2 2 2.9 2 4V22L6 18H20C21.1 18 22 17.1 22 16V4C22 2.9 21.1 2 20 2Z", 14, "google-quick-msg-btn", "Send SMS to " + entry.number, e -> {
                    e.consume();
                    if (entry.number != null && !entry.number.isBlank()) {
                        onMessageSelected.accept(entry.number);
                    }
                });

                Button copyBtn = createIconButton("M16 1H4C2.9 1 2 1.9 2 3V17H4V3H16V1ZM19 5H8C6.9 5 6 5.9 6 7V21C6 22.1 6.9 23 8 23H19C20.1 23 21 22.1 21 21V7C21 5.9 20.1 5 19 5ZM19 21H8V7H19V21Z", 14, "google-quick-copy-btn", "Copy number", e -> {
                    e.consume();
                    // The event source is this same button, so the check icon flashes on it.
                    copyToClipboard(entry.number, (Button) e.getSource());
                });

                quickActions.getChildren().addAll(callBtn, msgBtn, copyBtn);

                mainRow.getChildren().addAll(avatar, textCol, quickActions);

                // Click handler for expanding details drawer
                mainRow.setOnMouseClicked(e -> {
                    // Clicking the open card closes it, and clicking another card makes that call
                    // the only expanded entry. The cell then rebuilds its own contents at once
                    // through updateItem.
                    expandedEntry = (expandedEntry == entry) ? null : entry;
                    updateItem(item, false); // Redraw cell
                });

                cardContainer.getChildren().add(mainRow);

                // --- Expanded Details Drawer ---
                if (isExpanded) {
                    VBox detailDrawer = buildDetailDrawer(entry, resolvedName, contact);
                    cardContainer.getChildren().add(detailDrawer);
                }

                setText(null);
                setGraphic(cardContainer);
                setMaxWidth(Double.MAX_VALUE);
            }
        }

        /**
         * Missed is tested first, so a call that reports several kinds shows the missed icon. A
         * call that is neither missed, incoming nor outgoing gets the last icon.
         */
        private SVGPath buildDirectionIcon(CallHistoryEntry entry) {
            SVGPath icon;
            if (entry.isMissed()) {
                icon = Icons.make("M19.59 7L12 14.59 6.41 9H11V7H3v8h2v-4.59l7 7 9-9z", 14);
                icon.setStyle("-fx-fill: #ea4335;");
            } else if (entry.isIncoming()) {
                icon = Icons.make("M20 5.41L18.59 4 7 15.59V9H5v10h10v-2H8.41L20 5.41z", 14);
                icon.setStyle("-fx-fill: #34a853;");
            } else if (entry.isOutgoing()) {
                icon = Icons.make("M9 5v2h6.59L4 18.59 5.41 20 17 8.41V15h2V5H9z", 14);
                icon.setStyle("-fx-fill: #8ab4f8;");
            } else {
                icon = Icons.make("M12 2C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2zm0 18c-4.42 0-8-3.58-8-8 0-1.85.63-3.55 1.69-4.9L16.9 18.31C15.55 19.37 13.85 20 12 20zm6.31-3.1L7.1 5.69C8.45 4.630 10.15 4 12 4c4.42 0 8 3.58 8 8 0 1.85-.63 3.55-1.69 4.9z".replace("4.630", "4.63"), 14);
                icon.setStyle("-fx-fill: #f2994a;");
            }
            return icon;
        }

        /**
         * The checks run in the same order as buildDirectionIcon. Any call that is none of the
         * four kinds is titled "Call".
         */
        private String callTypeTitle(CallHistoryEntry entry) {
            if (entry.isMissed()) return "Missed";
            if (entry.isIncoming()) return "Incoming";
            if (entry.isOutgoing()) return "Outgoing";
            if (entry.isDeclined()) return "Declined";
            return "Call";
        }

        /**
         * Declined has its own title but shares this fallback style class with any unmatched kind.
         */
        private String directionStyleClass(CallHistoryEntry entry) {
            if (entry.isMissed()) return "google-meta-missed";
            if (entry.isIncoming()) return "google-meta-incoming";
            if (entry.isOutgoing()) return "google-meta-outgoing";
            return "google-meta-declined";
        }

        /**
         * Builds an icon-only button with the shared icon style and the given class. A null
         * tooltip text leaves the button without a tooltip.
         */
        private Button createIconButton(String iconSvg, double size, String cssClass, String tooltipText, EventHandler<javafx.event.ActionEvent> handler) {
            Button btn = new Button();
            SVGPath path = Icons.make(iconSvg, size);
            path.getStyleClass().add("icon-fill");
            btn.setGraphic(path);
            btn.getStyleClass().addAll("google-icon-btn", cssClass);
            if (tooltipText != null) {
                btn.setTooltip(new Tooltip(tooltipText));
            }
            btn.setOnAction(handler);
            return btn;
        }

        /**
         * Extra details shown under the main row of the expanded card, with labelled versions of
         * the three quick actions.
         */
        private VBox buildDetailDrawer(CallHistoryEntry entry, String resolvedName, ContactEntry contact) {
            VBox drawer = new VBox(10.0);
            drawer.getStyleClass().add("google-call-drawer");
            drawer.setPadding(new Insets(12, 16, 14, 16));

            Label fullDate = new Label(formatFullDateTime(entry.timestamp));
            fullDate.getStyleClass().add("google-drawer-datetime");

            // A positive duration takes priority over the call kind. Example: an outgoing call
            // with duration 0 that is neither missed nor declined shows "Connected".
            String durationText = entry.duration > 0 
                    ? "Duration: " + entry.formattedDuration() 
                    : (entry.isMissed() ? "Missed call (Did not connect)" : (entry.isDeclined() ? "Declined / rejected" : "Connected"));
            Label dur = new Label(durationText);
            dur.getStyleClass().add("google-drawer-duration");

            // A blank number shows "Unknown number" here, while the buttons below still receive
            // the raw value and ignore it.
            String fullNumber = entry.number != null && !entry.number.isBlank() ? entry.number : "Unknown number";
            Label num = new Label("Phone: " + fullNumber);
            num.getStyleClass().add("google-drawer-number");

            HBox actionsBox = new HBox(12);
            actionsBox.setAlignment(Pos.CENTER_LEFT);
            actionsBox.setPadding(new Insets(4, 0, 0, 0));

            Button bigCallBtn = new Button("Call Back");
            SVGPath phIcon = Icons.make("M6.62 10.79C8.06 13.62 10.38 15.93 13.21 17.38L15.41 15.18C15.68 14.91 16.08 14.82 16.43 14.94C17.55 15.31 18.75 15.51 20 15.51C20.55 15.51 21 15.96 21 16.51V20C21 20.55 20.55 21 20 21C10.61 21 3 13.39 3 4C3 3.45 3.45 3 4 3H7.5C8.05 3 8.5 3.45 8.5 4C8.5 5.25 8.7 6.45 9.07 7.57C9.18 7.92 9.1 8.31 8.82 8.59L6.62 10.79Z", 14);
            phIcon.setStyle("-fx-fill: white;");
            bigCallBtn.setGraphic(phIcon);
            bigCallBtn.getStyleClass().addAll("google-drawer-btn", "google-drawer-btn-primary");
            bigCallBtn.setOnAction(e -> {
                if (entry.number != null && !entry.number.isBlank()) {
                    onCallSelected.accept(entry.number);
                }
            });

            Button bigMsgBtn = new Button("Send Message");
            SVGPath smIcon = Icons.make("M20 2H4C2.9 2 2 2.9 2 4V22L6 18H20C21.1 18 22 17.1 22 16V4C22 2.9 21.1 2 20 2Z", 14);
            smIcon.getStyleClass().add("icon-fill");
            bigMsgBtn.setGraphic(smIcon);
            bigMsgBtn.getStyleClass().addAll("google-drawer-btn", "google-drawer-btn-subtle");
            bigMsgBtn.setOnAction(e -> {
                if (entry.number != null && !entry.number.isBlank()) {
                    onMessageSelected.accept(entry.number);
                }
            });

            Button bigCopyBtn = new Button("Copy Number");
            SVGPath cpIcon = Icons.make("M16 1H4C2.9 1 2 1.9 2 3V17H4V3H16V1ZM19 5H8C6.9 5 6 5.9 6 7V21C6 22.1 6.9 23 8 23H19C20.1 23 21 22.1 21 21V7C21 5.9 20.1 5 19 5ZM19 21H8V7H19V21Z", 14);
            cpIcon.getStyleClass().add("icon-fill");
            bigCopyBtn.setGraphic(cpIcon);
            bigCopyBtn.getStyleClass().addAll("google-drawer-btn", "google-drawer-btn-subtle");
            // The handler refers to bigCopyBtn itself, so copyToClipboard flashes the check icon
            // on this drawer button.
            bigCopyBtn.setOnAction(e -> copyToClipboard(entry.number, bigCopyBtn));

            actionsBox.getChildren().addAll(bigCallBtn, bigMsgBtn, bigCopyBtn);
            drawer.getChildren().addAll(fullDate, dur, num, actionsBox);

            return drawer;
        }
    }
}
