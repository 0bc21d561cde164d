/*
 * Shows incoming phone notifications in a JavaFX card and sends the user's dismissals and replies
 * back through the connection manager. Notifications from the connection listener are put at the
 * top of the list and also raised as an OS banner unless desktop silence is on. The two toggles
 * write their state to the silent-mode controller, and controller changes are mirrored back into
 * the toggles under a guard flag. Each cell rebuilds its row from a NotificationItem, which holds
 * the reply draft so text survives rebuilds. Row icons come from the phone's image, else a brand
 * badge, else a bell.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.network.Message;
import com.ralsator.mac.notify.NotificationCenter;
import com.ralsator.mac.notify.SilentModeController;
import com.ralsator.mac.ui.AppIcons;
import com.ralsator.mac.ui.BrandIcons;
import com.ralsator.mac.ui.Icons;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import org.json.JSONObject;

public class NotificationsPanel extends VBox {

    /**
     * Immutable apart from replyDraft, which the reply field writes and reads; the dismiss and
     * reply handlers address the phone by the id field.
     */
    public static class NotificationItem {
        public final String id;
        public final String appName;
        public final String title;
        public final String text;
        public final String iconBase64;
        public final boolean canReply;
        /** Reply typed but not sent yet; kept here so rebuilding the row keeps it. */
        String replyDraft = "";

        NotificationItem(String id, String appName, String title, String text,
                         String iconBase64, boolean canReply) {
            this.id = id;
            this.appName = appName;
            this.title = title;
            this.text = text;
            this.iconBase64 = iconBase64;
            this.canReply = canReply;
        }
    }

    private final ListView<NotificationItem> listView = new ListView<>();
    private final com.ralsator.mac.network.ConnectionManager connectionManager;
    private final SilentModeController silentMode;
    private final ToggleButton silentDesktopBtn;
    private final ToggleButton silentPhoneBtn;
    /**
     * Set to true only inside the controller listener's runLater block, while the toggles are
     * being set from controller state; the toggle action handlers return early while it is true,
     * so the mirrored state is not written back to the controller.
     */
    private boolean updatingButtonsFromController = false;

    public NotificationsPanel(com.ralsator.mac.network.ConnectionManager connectionManager,
                              com.ralsator.mac.notify.SilentModeController silentMode) {
        this.connectionManager = connectionManager;
        this.silentMode = silentMode;
        setSpacing(14);
        setPadding(new Insets(16));
        getStyleClass().addAll("card", "notifications-panel");

        // Header
        ImageView headerIcon = AppIcons.make("/icons/notification-bell.png", 19);

        Label header = new Label("Notifications");
        header.getStyleClass().add("section-title");
        header.setGraphic(headerIcon);
        header.setGraphicTextGap(8);

        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);

        // Trash can icon, 16px
        javafx.scene.shape.SVGPath trashCan = Icons.make("M6 19C6 20.1 6.9 21 8 21H16C17.1 21 18 20.1 18 19V7H6V19ZM19 4H15.5L14.5 3H9.5L8.5 4H5V6H19V4Z", 16);
        trashCan.getStyleClass().add("icon-fill");
        Button clearAll = new Button("Clear all");
        clearAll.setGraphic(trashCan);
        clearAll.getStyleClass().add("clear-all-button");
        // Sends one NOTIFICATION_DISMISS per listed item before clearing, so the ids are read
        // while the items still exist; on an empty list nothing is sent and the clear does
        // nothing.
        clearAll.setOnAction(e -> {
            for (NotificationItem item : listView.getItems()) {
                JSONObject payload = new JSONObject();
                payload.put("id", item.id);
                connectionManager.send(new Message("NOTIFICATION_DISMISS", payload));
            }
            listView.getItems().clear();
        });

        HBox headerRow = new HBox(8, header, headerSpacer, clearAll);
        headerRow.getStyleClass().add("notifications-header");

        // ── Silence toggles ──────────────────────────────────────────
        silentDesktopBtn = buildSilenceToggle("Desktop", "/icons/silence-desktop.png");
        silentPhoneBtn = buildSilenceToggle("Phone", "/icons/silence-phone.png");

        // The toggle's new selected state is the silence value written to the controller; the
        // phone toggle works the same way.
        silentDesktopBtn.setOnAction(e -> {
            if (updatingButtonsFromController) return;
            silentMode.setDesktopSilent(silentDesktopBtn.isSelected());
        });
        silentPhoneBtn.setOnAction(e -> {
            if (updatingButtonsFromController) return;
            silentMode.setPhoneSilent(silentPhoneBtn.isSelected());
        });

        Label silenceLabel = new Label("Do Not Disturb (DND)");
        silenceLabel.getStyleClass().add("silence-label");

        HBox toggleGroup = new HBox(2, silentDesktopBtn, silentPhoneBtn);
        toggleGroup.setAlignment(Pos.CENTER_LEFT);
        toggleGroup.getStyleClass().add("segmented-control");

        HBox silenceRow = new HBox(10, silenceLabel, toggleGroup);
        silenceRow.setAlignment(Pos.CENTER_LEFT);
        silenceRow.getStyleClass().add("silence-row");

        listView.setPlaceholder(new Label("No notifications yet"));
        listView.setPrefHeight(500);
        listView.setMinHeight(360);
        listView.setMaxWidth(Double.MAX_VALUE);
        listView.getStyleClass().add("notification-list");
        // Each cell gets the same connection manager so its dismiss and reply controls can send
        // messages without reaching back into the panel.
        listView.setCellFactory(lv -> new NotificationCell(connectionManager));

        VBox.setVgrow(listView, Priority.ALWAYS);
        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(Double.MAX_VALUE);

        getChildren().addAll(headerRow, silenceRow, listView);

        // Sync toggle buttons with controller state without re-triggering their actions
        silentMode.addListener((desktopSilent, phoneSilent) ->
            Platform.runLater(() -> {
                // The flag stays set only for the two setSelected calls; both steps run on the FX
                // thread through runLater, so the action handlers see it in order.
                updatingButtonsFromController = true;
                silentDesktopBtn.setSelected(desktopSilent);
                silentPhoneBtn.setSelected(phoneSilent);
                updatingButtonsFromController = false;
            }));

        // Incoming notifications → prepend to list + OS banner (unless Desktop silenced)
        connectionManager.addListener(new com.ralsator.mac.network.ConnectionManager.Listener() {
            @Override
            public void onNotification(String appName, String title, String text,
                                       String id, String iconBase64, boolean canReply) {
                Platform.runLater(() -> {
                    // Index 0 keeps the newest notification first; refresh makes visible cells run
                    // updateItem again for the shifted items.
                    listView.getItems().add(0,
                        new NotificationItem(id, appName, title, text, iconBase64, canReply));
                    listView.refresh();

                    if (!silentMode.isDesktopSilent()) {
                        // A blank or null title falls back to the app name, e.g. title "" and
                        // appName "Chat" give an OS banner titled "Chat".
                        String osTitle = (title != null && !title.isBlank()) ? title : appName;
                        NotificationCenter.notify(osTitle, appName, text, iconBase64);
                    }
                });
            }

            @Override
            public void onNotificationRemoved(String id) {
                // A null or blank id is ignored before anything is scheduled, so removeIf never
                // compares against it.
                if (id == null || id.isBlank()) return;
                Platform.runLater(() -> {
                    // removeIf drops every item with a matching id, so duplicate ids are all
                    // removed in one pass.
                    listView.getItems().removeIf(n -> id.equals(n.id));
                    listView.refresh();
                });
            }
        });
    }

    /**
     * Builds one segmented toggle with a 17px icon from the given resource.
     */
    private ToggleButton buildSilenceToggle(String label, String iconResource) {
        ImageView icon = AppIcons.make(iconResource, 17);
        ToggleButton btn = new ToggleButton(label);
        btn.setGraphic(icon);
        btn.getStyleClass().add("silence-toggle-button");
        // The icon follows the selected state: selecting shows the declined-call image and
        // deselecting restores the resource passed in.
        btn.selectedProperty().addListener((obs, old, sel) ->
            icon.setImage(AppIcons.image(sel ? "/icons/declined-call.png" : iconResource)));
        return btn;
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    static Image decodeIcon(String iconBase64) {
        // Returns null for null or blank input, for text the Base64 decoder rejects
        // (IllegalArgumentException), and for bytes that fail to load as an image, so callers only
        // need a null check.
        if (iconBase64 == null || iconBase64.isBlank()) return null;
        try {
            byte[] bytes = Base64.getDecoder().decode(iconBase64);
            Image img = new Image(new ByteArrayInputStream(bytes));
            // An Image built from a stream loads synchronously, so isError is already final here.
            return img.isError() ? null : img;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Resolution order for the per-row app icon:
     *   1. Real icon PNG sent by the phone (with rounded corners)
     *   2. Brand badge for known apps
     *   3. Generic bell glyph on a rounded square
     */
    static StackPane buildIconNode(String appName, String iconBase64) {
        // All three icon variants are pinned to 32 by 32 with equal pref, min and max sizes, so
        // rows line up whatever the icon source.
        final double SIZE = 32;

        Image phoneIcon = decodeIcon(iconBase64);
        if (phoneIcon != null) {
            StackPane wrapper = new StackPane();
            wrapper.setPrefSize(SIZE, SIZE);
            wrapper.setMinSize(SIZE, SIZE);
            wrapper.setMaxSize(SIZE, SIZE);

            ImageView iv = new ImageView(phoneIcon);
            iv.setFitWidth(SIZE);
            iv.setFitHeight(SIZE);
            // Preserving the ratio means a non-square phone icon is scaled so its longer side is
            // 32 and it may not fill the square.
            iv.setPreserveRatio(true);
            iv.setSmooth(true);

            // The 10-unit arcs round the corners of the clip, which bounds the icon image to the
            // 32 by 32 square.
            Rectangle clip = new Rectangle(SIZE, SIZE);
            clip.setArcWidth(10);
            clip.setArcHeight(10);
            iv.setClip(clip);

            wrapper.getChildren().add(iv);
            return wrapper;
        }

        // Brand fallback: colored badge for known apps
        BrandIcons.Brand brand = BrandIcons.detect(appName);
        // Used only when the phone sent no usable image; a null brand falls through to the bell.
        if (brand != null) {
            return BrandIcons.badge(brand, SIZE);
        }

        // Last resort: generic bell on a rounded square
        StackPane wrapper = new StackPane();
        wrapper.setPrefSize(SIZE, SIZE);
        wrapper.setMinSize(SIZE, SIZE);
        wrapper.setMaxSize(SIZE, SIZE);

        Rectangle bg = new Rectangle(SIZE, SIZE);
        // The corner arc scales with the size: 32 × 0.28 = 8.96.
        bg.setArcWidth(SIZE * 0.28);
        bg.setArcHeight(SIZE * 0.28);
        bg.getStyleClass().add("notif-icon-fallback-bg");

        javafx.scene.shape.SVGPath bell = Icons.make("M12 2C10.9 2 10 2.9 10 4V4.29C7.44 5.14 5.6 7.6 5.6 10.5V15L4 17V18H20V17L18.4 15V10.5C18.4 7.6 16.56 5.14 14 4.29V4C14 2.9 13.1 2 12 2ZM12 21C13.1 21 14 20.1 14 19H10C10 20.1 10.9 21 12 21Z", 17);
        bell.getStyleClass().add("notif-icon-fallback-glyph");

        wrapper.getChildren().addAll(bg, bell);
        return wrapper;
    }

    // ── Cell factory ──────────────────────────────────────────────────────

    private static class NotificationCell extends ListCell<NotificationItem> {

        /**
         * Shared with the panel; used by the dismiss button and the reply row.
         */
        private final com.ralsator.mac.network.ConnectionManager connectionManager;

        NotificationCell(com.ralsator.mac.network.ConnectionManager connectionManager) {
            this.connectionManager = connectionManager;
            getStyleClass().add("notification-cell");
            setMaxWidth(Double.MAX_VALUE);
        }

        @Override
        protected void updateItem(NotificationItem item, boolean empty) {
            // Cells are reused while scrolling, so every call rebuilds the whole row graph rather
            // than patching an old one.
            super.updateItem(item, empty);

            // Clearing text and graphic stops a reused cell from still showing the row of an item
            // it no longer holds.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                return;
            }

            // Icon
            StackPane iconWrapper = NotificationsPanel.buildIconNode(item.appName, item.iconBase64);

            // App-name badge — extra brand style class when the app is recognized
            Label appBadge = new Label(item.appName != null && !item.appName.isBlank()
                    ? item.appName.toUpperCase(java.util.Locale.ROOT) : "App");
            // The badge shows the app name upper-cased with the root locale, or "App" when the
            // name is null or blank.
            appBadge.getStyleClass().add("app-badge");
            BrandIcons.Brand brand = BrandIcons.detect(item.appName);
            if (brand != null) {
                // The extra class is "app-badge-" plus brand.name() lowercased with the root
                // locale, so stylesheet rules can key on it.
                appBadge.getStyleClass().add("app-badge-" + brand.name().toLowerCase(java.util.Locale.ROOT));
            }

            // Title
            Label title = new Label(item.title != null && !item.title.isBlank() ? item.title : "(no title)");
            title.getStyleClass().add("notif-title");
            title.setWrapText(true);
            title.setMaxWidth(Double.MAX_VALUE);
            title.setMinWidth(0);

            // Body text
            Label body = new Label(item.text == null ? "" : item.text);
            body.getStyleClass().add("notif-body");
            body.setWrapText(true);
            body.setMaxWidth(Double.MAX_VALUE);
            body.setMinWidth(0);

            // Vertical stack — explicitly allowed to shrink so wrapping labels work
            VBox textBlock = new VBox(5, appBadge, title, body);
            // A minimum width of zero lets the block shrink below its text's natural width so
            // wrapping can start.
            textBlock.setMinWidth(0);
            HBox.setHgrow(textBlock, Priority.ALWAYS);

            // Only replyable notifications get the input row.
            if (item.canReply) {
                textBlock.getChildren().add(buildReplyRow(item));
            }

            // Dismiss button
            javafx.scene.shape.SVGPath dismissCircleIcon = Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 15);
            dismissCircleIcon.getStyleClass().add("icon-fill");
            Button dismissButton = new Button();
            dismissButton.setGraphic(dismissCircleIcon);
            dismissButton.getStyleClass().add("dismiss-button");
            // Sends the dismiss first and then removes this exact item; NotificationItem does not
            // override equals, so remove matches by identity and leaves other items with the same
            // id in place.
            dismissButton.setOnAction(e -> {
                JSONObject payload = new JSONObject();
                payload.put("id", item.id);
                connectionManager.send(new Message("NOTIFICATION_DISMISS", payload));
                getListView().getItems().remove(item);
                getListView().refresh();
            });

            HBox row = new HBox(12, iconWrapper, textBlock, dismissButton);
            row.setAlignment(Pos.TOP_LEFT);
            row.getStyleClass().add("notification-row");
            row.setMinWidth(0);

            // Hard-cap the row width so it cannot exceed the ListView's visible width.
            // Without this, a long title/body expands the row beyond the panel's right edge.
            javafx.beans.binding.DoubleBinding safeMaxWidth = Bindings.createDoubleBinding(
                () -> Math.max(100, getListView() != null ? getListView().getWidth() - 20 : 200),
                getListView() != null ? getListView().widthProperty() : new javafx.beans.property.SimpleDoubleProperty(200)
            );
            // Max and preferred widths follow the list width minus 20 with a floor of 100, e.g.
            // 400 gives 380 and 90 gives 100; if the cell has no list view yet, the binding is on
            // a fixed 200 property and stays 200.
            row.maxWidthProperty().bind(safeMaxWidth);
            row.prefWidthProperty().bind(safeMaxWidth);

            setText(null);
            setGraphic(row);
            // The bottom padding of 8 spaces rows apart inside the cell.
            setPadding(new Insets(0, 0, 8, 0));
        }

        /**
         * Builds the text field and send button for one replyable item; both send through one
         * shared action.
         */
        private HBox buildReplyRow(NotificationItem item) {
            TextField replyField = new TextField();
            replyField.setPromptText("Reply…");
            replyField.getStyleClass().add("reply-field");
            // Restoring the draft from the item and writing each edit back keeps typed text when
            // refresh rebuilds the row.
            replyField.setText(item.replyDraft);
            replyField.textProperty().addListener((obs, old, text) -> item.replyDraft = text);
            replyField.setMinWidth(0);
            HBox.setHgrow(replyField, Priority.ALWAYS);

            javafx.scene.shape.SVGPath sendIconSvg = Icons.make("M20 2H4C2.9 2 2 2.9 2 4V22L6 18H20C21.1 18 22 17.1 22 16V4C22 2.9 21.1 2 20 2Z", 15);
            sendIconSvg.getStyleClass().add("icon-fill");
            Button sendButton = new Button();
            sendButton.setGraphic(sendIconSvg);
            sendButton.getStyleClass().add("reply-send-button");

            // Blank or null text is ignored. After sending, clearing the field also resets
            // replyDraft to empty through the listener, and the prompt reads "Sent" until the row
            // is rebuilt.
            Runnable sendReply = () -> {
                String replyText = replyField.getText();
                if (replyText == null || replyText.isBlank()) return;
                JSONObject payload = new JSONObject();
                payload.put("id", item.id);
                payload.put("text", replyText);
                connectionManager.send(new Message("NOTIFICATION_REPLY", payload));
                replyField.clear();
                replyField.setPromptText("Sent");
            };
            // Pressing Enter in the field and clicking the button both run sendReply, so the two
            // paths cannot drift apart.
            replyField.setOnAction(e -> sendReply.run());
            sendButton.setOnAction(e -> sendReply.run());

            HBox row = new HBox(6, replyField, sendButton);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("reply-row");
            return row;
        }
    }
}
