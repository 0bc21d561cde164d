/*
 * Shows a JavaFX panel that lists a connected phone's folders, requests downloads of checked
 * files, sends local files to the phone and tracks every transfer in a list. Folder listings
 * follow a request–response loop: navigation calls requestFileTree on the ConnectionManager, and
 * onFileTreeResponse later replaces the table contents and the current path. Each send runs on its
 * own thread through FileTransferChannel. Each receive arrives as onMeta, then onData chunks, then
 * onEnd or onCancel, all keyed by transfer id in the shared incoming and activeById maps. Progress
 * rows are repainted by a 300 ms timeline, and registered TransferListeners are told of starts,
 * progress, completions and failures.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.config.SecurityEnforcer;
import com.ralsator.mac.network.ConnectionManager;
import com.ralsator.mac.network.FileTransferChannel;
import com.ralsator.mac.ui.Icons;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Browse the phone's storage and download selected files, drop or choose
 * files to send them to the phone, and follow all transfers in a list.
 */
public class FileTransferPanel extends VBox implements ConnectionManager.Listener {

    /**
     * Folder where received files other than PDFs are saved, resolved once when the class loads.
     */
    private static final Path RECEIVE_DIR = com.ralsator.mac.network.PlatformDirs.receiveDir();

    private final FileTransferChannel fileChannel;
    private final ConnectionManager connectionManager;
    /**
     * Rows shown in the transfer list, newest first because every insert goes to index 0; finished
     * rows stay until clearTransfers removes them.
     */
    private final ObservableList<TransferItem> transfers = FXCollections.observableArrayList();
    private final ListView<TransferItem> transferList = new ListView<>(transfers);
    /**
     * Transfers still running, keyed by transfer id; send threads, channel callbacks and the UI
     * all touch it, hence the concurrent map, and each entry is removed when its transfer ends,
     * fails or is cancelled.
     */
    private final Map<String, TransferItem> activeById = new ConcurrentHashMap<>();

    // Receiving state: transferId → open stream + digest
    private final Map<String, Incoming> incoming = new ConcurrentHashMap<>();

    /**
     * Repaints the transfer list on a timer, because progress is written into TransferItem fields
     * rather than through list change events.
     */
    private final Timeline refreshTimeline;

    /**
     * Entries of the folder currently shown; each listing response clears and refills it, which
     * also drops any checkbox selections.
     */
    private final ObservableList<DeviceFileItem> fileTreeItems = FXCollections.observableArrayList();
    private final TableView<DeviceFileItem> fileTableView = new TableView<>(fileTreeItems);
    private final TextField pathField = new TextField("/storage/emulated/0");
    /**
     * Its text and disabled state are rewritten by updateDownloadButtonState to show how many
     * files are checked.
     */
    private final Button downloadSelectedBtn = new Button("Download Selected (0)");
    /**
     * Overwritten both by navigation and by the path echoed back in each listing response, so it
     * ends up holding the path the device last answered for.
     */
    private String currentDevicePath = "/storage/emulated/0";

    /**
     * Per-receive state created in onMeta: the open output file, its final path, and a SHA-256
     * digest fed with the same bytes that are written, so onEnd can compare it with the sender's
     * hash.
     */
    private static class Incoming {
        final FileOutputStream stream;
        final Path path;
        final MessageDigest digest;

        Incoming(FileOutputStream stream, Path path, MessageDigest digest) {
            this.stream = stream;
            this.path = path;
            this.digest = digest;
        }
    }

    public FileTransferPanel(FileTransferChannel fileChannel,
                             ConnectionManager connectionManager) {
        this.fileChannel = fileChannel;
        this.connectionManager = connectionManager;
        // Registered before the layout is built; the connection callbacks either read only
        // currentDevicePath, which is already set, or defer their work through Platform.runLater.
        this.connectionManager.addListener(this);

        setSpacing(16);
        setPadding(new Insets(10, 0, 0, 0));
        setFillWidth(true);

        // ── Header Row ───────────────────────────────────────────────────
        Label title = new Label("File Management");
        title.getStyleClass().add("phone-name");

        Label subtitle = new Label("Browse Android storage, multi-select files to download, or drop files to send.");
        subtitle.getStyleClass().add("muted-text");

        VBox headerText = new VBox(4, title, subtitle);
        HBox header = new HBox(12, headerText);
        header.setAlignment(Pos.CENTER_LEFT);

        // ── 1. COMPACT DROP ZONE & UPLOAD BUTTON ─────────────────────────
        HBox dropZone = buildCompactDropZone();

        // ── 2. MAIN LEFT: FILE MANAGER ───────────────────────────────────
        VBox explorerCard = buildDeviceExplorerCard();
        // The explorer card takes all spare width, while the right column stays between 330 and
        // 440 pixels wide.
        HBox.setHgrow(explorerCard, Priority.ALWAYS);


        // ── 3. RIGHT SIDE: TRANSFERS LIST ────────────────────────────────
        VBox transfersCard = buildTransfersCard();
        VBox.setVgrow(transfersCard, Priority.ALWAYS); // Transfers logs stack beneath Drop Zone

        VBox rightColumn = new VBox(14, dropZone, transfersCard);
        rightColumn.setPrefWidth(380);
        rightColumn.setMinWidth(330);
        rightColumn.setMaxWidth(440);
        VBox.setVgrow(transfersCard, Priority.ALWAYS);

        // Assembly layout
        HBox columnsLayout = new HBox(16, explorerCard, rightColumn);
        HBox.setHgrow(explorerCard, Priority.ALWAYS);
        VBox.setVgrow(columnsLayout, Priority.ALWAYS);

        getChildren().addAll(header, columnsLayout);

        // Channel handlers are attached only after the transfer list and table exist, because
        // onMeta and onData write into both.
        registerIncomingHandlers(fileChannel);

        // The list is refreshed every 300 ms for the panel's whole life; each refresh calls
        // updateItem on the visible cells, which recomputes the rates and progress bars.
        refreshTimeline = new Timeline(new KeyFrame(Duration.millis(300), e -> transferList.refresh()));
        refreshTimeline.setCycleCount(Timeline.INDEFINITE);
        refreshTimeline.play();

        // The first listing request is deferred until after the constructor returns and runs on
        // the FX thread.
        javafx.application.Platform.runLater(() -> connectionManager.requestFileTree(currentDevicePath));
    }

    /**
     * Builds the right-side Transfers card with a header, clear button, and scrollable list.
     */
    private VBox buildTransfersCard() {
        Label transfersTitle = new Label("Transfers");
        transfersTitle.getStyleClass().add("section-title-sm");

        SVGPath transferIcon = Icons.make("M17.65 6.35C16.2 4.9 14.21 4 12 4C7.58 4 4.01 7.58 4.01 12C4.01 16.42 7.58 20 12 20C15.73 20 18.84 17.45 19.73 14H17.65C16.83 16.33 14.61 18 12 18C8.69 18 6 15.31 6 12C6 8.69 8.69 6 12 6C13.66 6 15.14 6.69 16.22 7.78L13 11H20V4L17.65 6.35Z", 14);
        transferIcon.getStyleClass().add("icon-fill");
        transferIcon.setStyle("-fx-fill: -fx-accent-blue;");
        transfersTitle.setGraphic(transferIcon);
        transfersTitle.setGraphicTextGap(8);

        Label countBadge = new Label();
        countBadge.getStyleClass().add("badge");
        countBadge.setStyle("-fx-font-size: 11px; -fx-padding: 2 7;");
        // The badge counts every row, finished ones included; it becomes invisible and unmanaged
        // when the list is empty, so the header closes the gap.
        countBadge.textProperty().bind(Bindings.createStringBinding(() -> String.valueOf(transfers.size()), transfers));
        countBadge.visibleProperty().bind(Bindings.isNotEmpty(transfers));
        countBadge.managedProperty().bind(countBadge.visibleProperty());

        Button clearBtn = new Button("Clear");
        SVGPath clearIcon = Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 10);
        clearIcon.getStyleClass().add("icon-fill");
        clearBtn.setGraphic(clearIcon);
        clearBtn.getStyleClass().add("button-outlined-sm");
        clearBtn.setTooltip(new Tooltip("Clear finished transfers"));
        // Clear is disabled only when the list is empty, not when every row is still running.
        clearBtn.disableProperty().bind(Bindings.isEmpty(transfers));
        clearBtn.setOnAction(e -> clearTransfers());

        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);

        HBox transfersHeader = new HBox(8, transfersTitle, countBadge, headerSpacer, clearBtn);
        transfersHeader.setAlignment(Pos.CENTER_LEFT);

        Label placeholder = new Label("No transfers yet");
        placeholder.getStyleClass().add("muted-text");
        transferList.setPlaceholder(placeholder);
        // Each cell receives the channel so that its Cancel button can send a cancel message for
        // the row it currently shows.
        transferList.setCellFactory(lv -> new TransferCell(fileChannel));
        transferList.setPrefHeight(420);
        transferList.setMinHeight(250);
        VBox.setVgrow(transferList, Priority.ALWAYS); // Grow to use extra vertical space on taller windows

        VBox card = new VBox(12, transfersHeader, transferList);
        card.getStyleClass().addAll("card", "m3-file-card");
        card.setPadding(new Insets(16));
        VBox.setVgrow(card, Priority.ALWAYS);
        return card;
    }

    /**
     * Removes completed / cancelled transfers from the list. In-flight
     * transfers are left alone.
     */
    public void clearTransfers() {
        // With a running row present, only the finished rows and their ids are removed. Otherwise
        // the list is emptied, but activeById keeps any IN_PROGRESS entry: a receive is put there
        // in onMeta before its row reaches the list through runLater, so such a transfer is not
        // forgotten.
        boolean hasActive = transfers.stream().anyMatch(t -> t.status == TransferItem.Status.IN_PROGRESS);
        if (hasActive) {
            // Only remove non-running items.
            transfers.removeIf(t -> {
                if (t.status != TransferItem.Status.IN_PROGRESS) {
                    activeById.remove(t.transferId);
                    return true;
                }
                return false;
            });
        } else {
            transfers.clear();
            // Removing through the key set view removes the whole mapping; get may return null if
            // another thread removed the id in the meantime, and such ids are dropped.
            activeById.keySet().removeIf(id -> {
                TransferItem t = activeById.get(id);
                return t == null || t.status != TransferItem.Status.IN_PROGRESS;
            });
        }
    }

    // ── Compact Drop Zone & Toolbar ──
    private HBox buildCompactDropZone() {
        // Drop content: icon, title and choose button in one row
        SVGPath uploadIcon = Icons.make("M12 4L6 10L7.41 11.41L11 7.83V16H13V7.83L16.59 11.41L18 10L12 4ZM5 18V20H19V18H5Z", 16);
        uploadIcon.getStyleClass().add("icon-fill");
        uploadIcon.setStyle("-fx-fill: -fx-accent-blue;");

        Label dropTitle = new Label("Drop files to send");
        dropTitle.getStyleClass().add("subtle-text");
        dropTitle.setStyle("-fx-font-weight: 600; -fx-font-size: 13px;");

        Button chooseButton = new Button("Choose Files");
        SVGPath fileIcon = Icons.make("M14 2H6C4.9 2 4.01 2.9 4.01 4L4 20C4 21.1 4.89 22 5.99 22H18C19.1 22 20 21.1 20 20V8L14 2ZM16 18H8V16H16V18ZM16 14H8V12H16V14ZM13 9V3.5L18.5 9H13Z", 13);
        fileIcon.getStyleClass().add("icon-fill");
        chooseButton.setGraphic(fileIcon);
        chooseButton.getStyleClass().add("file-btn-choose");

        chooseButton.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Send files to phone");
            // With no scene yet the dialog is opened without an owner window.
            Window w = chooseButton.getScene() != null ? chooseButton.getScene().getWindow() : null;
            List<File> files = chooser.showOpenMultipleDialog(w);
            // The chooser returns null when the dialog is dismissed, so nothing is sent.
            if (files != null) {
                for (File f : files) {
                    sendFile(fileChannel, f);
                }
            }
        });

        // Spacer to push the Choose Files button to the right
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox dropContent = new HBox(10, uploadIcon, dropTitle, spacer, chooseButton);
        dropContent.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(dropContent, Priority.ALWAYS);

        HBox dropZone = new HBox(dropContent);
        dropZone.getStyleClass().addAll("card", "file-dropzone");
        dropZone.setAlignment(Pos.CENTER_LEFT);
        dropZone.setPadding(new Insets(12, 14, 12, 14));
        HBox.setHgrow(dropZone, Priority.ALWAYS);

        // Drag and drop handlers
        dropZone.setOnDragOver(e -> {
            // Only file drags coming from outside the zone are accepted; the contains check stops
            // the highlight class from being added again on every drag-over event.
            if (e.getGestureSource() != dropZone && e.getDragboard().hasFiles()) {
                e.acceptTransferModes(TransferMode.ANY);
                if (!dropZone.getStyleClass().contains("file-dropzone-dragover")) {
                    dropZone.getStyleClass().add("file-dropzone-dragover");
                }
            }
            e.consume();
        });
        dropZone.setOnDragExited(e -> dropZone.getStyleClass().remove("file-dropzone-dragover"));
        dropZone.setOnDragDropped(e -> {
            dropZone.getStyleClass().remove("file-dropzone-dragover");
            boolean success = false;
            if (e.getDragboard().hasFiles()) {
                // Directories and other non-regular files in the drop are skipped silently, yet
                // the drop is still reported as completed whenever the dragboard held files.
                for (File f : e.getDragboard().getFiles()) {
                    if (f.isFile()) {
                        sendFile(fileChannel, f);
                    }
                }
                success = true;
            }
            e.setDropCompleted(success);
            e.consume();
        });

        return dropZone;
    }

    // ── Device Explorer Card ──
    private VBox buildDeviceExplorerCard() {
        Label explorerTitle = new Label("Android Storage Explorer");
        explorerTitle.getStyleClass().add("section-title-sm");
        SVGPath folderIcon = Icons.make("M10 4H4C2.9 4 2.01 4.9 2.01 6L2 18C2 19.1 2.9 20 4 20H20C21.1 20 22 19.1 22 18V8C22 6.9 21.1 6 20 6H12L10 4Z", 18);
        folderIcon.setStyle("-fx-fill: -fx-accent-blue;");
        explorerTitle.setGraphic(folderIcon);
        explorerTitle.setGraphicTextGap(10);

        downloadSelectedBtn.getStyleClass().add("file-download-btn");
        SVGPath dlIcon = Icons.make("M19 9H15V3H9V9H5L12 16L19 9ZM5 18V20H19V18H5Z", 14);
        dlIcon.setStyle("-fx-fill: white;");
        downloadSelectedBtn.setGraphic(dlIcon);
        // Starts disabled because nothing is checked yet; checkbox changes and listing responses
        // re-enable it through updateDownloadButtonState.
        downloadSelectedBtn.setDisable(true);
        downloadSelectedBtn.setOnAction(e -> triggerDownloadSelected());

        HBox topBar = new HBox(12, explorerTitle, downloadSelectedBtn);
        topBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(explorerTitle, Priority.ALWAYS);

        HBox bookmarksBar = buildBookmarksBar();

        Button upBtn = new Button("Up");
        SVGPath upIcon = Icons.make("M12 4L6 10L7.41 11.41L11 7.83V16H13V7.83L16.59 11.41L18 10L12 4ZM5 18V20H19V18H5Z", 13);
        upIcon.getStyleClass().add("icon-fill");
        upBtn.setGraphic(upIcon);
        upBtn.getStyleClass().add("file-nav-btn");
        upBtn.setTooltip(new Tooltip("Parent Folder"));
        upBtn.setOnAction(e -> navigateUp());

        pathField.setEditable(true);
        pathField.getStyleClass().add("file-path-field");
        HBox.setHgrow(pathField, Priority.ALWAYS);
        // Enter navigates to the trimmed text as typed; whatever path the device answers with then
        // replaces the field text.
        pathField.setOnAction(e -> navigateTo(pathField.getText().trim()));

        Button refreshBtn = new Button();
        SVGPath refreshIcon = Icons.make("M17.65 6.35C16.2 4.9 14.21 4 12 4C7.58 4 4.01 7.58 4.01 12C4.01 16.42 7.58 20 12 20C15.73 20 18.84 17.45 19.73 14H17.65C16.83 16.33 14.61 18 12 18C8.69 18 6 15.31 6 12C6 8.69 8.69 6 12 6C13.66 6 15.14 6.69 16.22 7.78L13 11H20V4L17.65 6.35Z", 13);
        refreshIcon.getStyleClass().add("icon-fill");
        refreshBtn.setGraphic(refreshIcon);
        refreshBtn.getStyleClass().add("file-nav-btn");
        refreshBtn.setTooltip(new Tooltip("Refresh Folder"));
        // Re-requests the current folder without changing the path.
        refreshBtn.setOnAction(e -> connectionManager.requestFileTree(currentDevicePath));

        HBox pathBar = new HBox(8, upBtn, pathField, refreshBtn);
        pathBar.setAlignment(Pos.CENTER_LEFT);

        setupFileTableView();

        VBox card = new VBox(14, topBar, bookmarksBar, pathBar, fileTableView);
        card.getStyleClass().addAll("card", "m3-file-card");
        card.setPadding(new Insets(18));
        VBox.setVgrow(fileTableView, Priority.ALWAYS);
        return card;
    }

    /**
     * Each chip jumps to a fixed absolute folder under /storage/emulated/0 through navigateTo.
     */
    private HBox buildBookmarksBar() {
        Button bDownload = createBookmarkChip("Downloads", "M19 9H15V3H9V9H5L12 16L19 9ZM5 18V20H19V18H5Z",
                () -> navigateTo("/storage/emulated/0/Download"));
        Button bPhotos = createBookmarkChip("DCIM / Photos", "M21 19V5C21 3.9 20.1 3 19 3H5C3.9 3 3 3.9 3 5V19C3 20.1 3.9 21 5 21H19C20.1 21 21 20.1 21 19ZM8.5 13.5L11 16.51L14.5 12L19 18H5L8.5 13.5Z",
                () -> navigateTo("/storage/emulated/0/DCIM"));
        Button bDocs = createBookmarkChip("Documents", "M14 2H6C4.9 2 4.01 2.9 4.01 4L4 20C4 21.1 4.89 22 5.99 22H18C19.1 22 20 21.1 20 20V8L14 2ZM16 18H8V16H16V18ZM16 14H8V12H16V14ZM13 9V3.5L18.5 9H13Z",
                () -> navigateTo("/storage/emulated/0/Documents"));
        Button bMusic = createBookmarkChip("Music", "M12 3V13.55C11.41 13.21 10.73 13 10 13C7.79 13 6 14.79 6 17C6 19.21 7.79 21 10 21C12.21 21 14 19.21 14 17V7H18V3H12Z",
                () -> navigateTo("/storage/emulated/0/Music"));

        HBox bar = new HBox(8, bDownload, bPhotos, bDocs, bMusic);
        bar.setAlignment(Pos.CENTER_LEFT);
        return bar;
    }

    private Button createBookmarkChip(String title, String iconPath, Runnable action) {
        Button btn = new Button(title);
        SVGPath icon = Icons.make(iconPath, 13);
        icon.getStyleClass().add("icon-fill");
        btn.setGraphic(icon);
        btn.getStyleClass().add("file-chip-btn");
        btn.setOnAction(e -> action.run());
        return btn;
    }

    private void setupFileTableView() {
        // The table must be editable for the CheckBoxTableCell checkboxes to accept clicks.
        fileTableView.setEditable(true);
        fileTableView.setPrefHeight(480);
        fileTableView.setMinHeight(300);
        fileTableView.setPlaceholder(new Label("No files found or device disconnected"));

        TableColumn<DeviceFileItem, Boolean> checkCol = new TableColumn<>("");
        checkCol.setPrefWidth(40);
        checkCol.setMinWidth(40);
        checkCol.setMaxWidth(40);
        checkCol.setResizable(false);
        // A new property is built from item.isSelected() on each call, and its listener writes
        // changes back to the item and recounts. Selection changes made directly on items
        // therefore only appear after a table refresh, which is why triggerDownloadSelected calls
        // refresh.
        checkCol.setCellValueFactory(param -> {
            DeviceFileItem item = param.getValue();
            SimpleBooleanProperty prop = new SimpleBooleanProperty(item.isSelected());
            prop.addListener((obs, wasSelected, isSelected) -> {
                item.setSelected(isSelected);
                updateDownloadButtonState();
            });
            return prop;
        });
        checkCol.setCellFactory(CheckBoxTableCell.forTableColumn(checkCol));

        TableColumn<DeviceFileItem, String> nameCol = new TableColumn<>("Name");
        nameCol.setMinWidth(180);
        nameCol.setPrefWidth(260);
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String name, boolean empty) {
                super.updateItem(name, empty);
                if (empty || name == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // The row's item is looked up by index so that the icon can depend on isDir
                    // while the column value is only the name.
                    DeviceFileItem item = getTableView().getItems().get(getIndex());
                    setText(name);
                    SVGPath icon = Icons.make(item.isDir()
                            ? "M10 4H4C2.9 4 2.01 4.9 2.01 6L2 18C2 19.1 2.9 20 4 20H20C21.1 20 22 19.1 22 18V8C22 6.9 21.1 6 20 6H12L10 4Z"
                            : "M14 2H6C4.9 2 4.01 2.9 4.01 4L4 20C4 21.1 4.89 22 5.99 22H18C19.1 22 20 21.1 20 20V8L14 2ZM16 18H8V16H16V18ZM16 14H8V12H16V14ZM13 9V3.5L18.5 9H13Z", 16);
                    icon.getStyleClass().add("icon-fill");
                    setGraphic(icon);
                }
            }
        });

        TableColumn<DeviceFileItem, String> sizeCol = new TableColumn<>("Size");
        sizeCol.setPrefWidth(90);
        sizeCol.setMinWidth(70);
        sizeCol.setCellValueFactory(param -> {
            DeviceFileItem item = param.getValue();
            // Folders show a dash instead of a size.
            return new SimpleStringProperty(item.isDir() ? "—" : formatBytes(item.getSize()));
        });

        TableColumn<DeviceFileItem, String> dateCol = new TableColumn<>("Modified");
        dateCol.setPrefWidth(140);
        dateCol.setMinWidth(120);
        dateCol.setCellValueFactory(param -> {
            DeviceFileItem item = param.getValue();
            // A lastModified of zero or below, which is also what optLong gives for a missing key,
            // shows a dash; other values are read as epoch milliseconds and formatted in the
            // default locale.
            String dateStr = item.getLastModified() > 0
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(item.getLastModified()))
                    : "—";
            return new SimpleStringProperty(dateStr);
        });

        fileTableView.getColumns().setAll(checkCol, nameCol, sizeCol, dateCol);

        // Bind name column pref width to table width minus the fixed columns and a margin
        nameCol.prefWidthProperty().bind(
                Bindings.max(180, fileTableView.widthProperty().subtract(checkCol.widthProperty().add(sizeCol.widthProperty()).add(dateCol.widthProperty()).add(22)))
        );

        fileTableView.setRowFactory(tv -> {
            TableRow<DeviceFileItem> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // A double-click on a filled row opens folders only; double-clicking a file does
                // nothing.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    DeviceFileItem item = row.getItem();
                    if (item.isDir()) {
                        navigateTo(item.getPath());
                    }
                }
            });
            return row;
        });
    }

    /**
     * Path field and current path change at once, before any answer; the table keeps the old
     * listing until onFileTreeResponse arrives.
     */
    private void navigateTo(String path) {
        currentDevicePath = path;
        pathField.setText(currentDevicePath);
        connectionManager.requestFileTree(currentDevicePath);
    }

    /**
     * Null, empty or "/" stays put. Otherwise java.io.File computes the parent, e.g.
     * "/storage/emulated/0" becomes "/storage/emulated"; a path with no parent does nothing.
     */
    private void navigateUp() {
        if (currentDevicePath == null || currentDevicePath.equals("/") || currentDevicePath.isEmpty()) return;
        File f = new File(currentDevicePath);
        String parent = f.getParent();
        if (parent != null) {
            navigateTo(parent);
        }
    }

    private void updateDownloadButtonState() {
        // Only checked files are counted; checked folders are ignored here and by the download.
        long count = fileTreeItems.stream().filter(DeviceFileItem::isSelected).filter(i -> !i.isDir()).count();
        downloadSelectedBtn.setText("Download Selected (" + count + ")");
        downloadSelectedBtn.setDisable(count == 0);
    }

    private void triggerDownloadSelected() {
        List<String> pathsToDownload = new ArrayList<>();
        // A false result from checkGate(8) switches on the per-file limit of 1,048,576 bytes,
        // shown to the user as 1 MB.
        boolean restricted = !SecurityEnforcer.checkGate(8);
        for (DeviceFileItem item : fileTreeItems) {
            if (item.isSelected() && !item.isDir()) {
                // The check is all-or-nothing: if any checked file is over the limit, the prompt
                // is shown and no paths at all are requested. Example: checking a 500 KB file and
                // a 2 MB file requests neither.
                if (restricted && item.getSize() > 1024 * 1024) {
                    SecurityEnforcer.promptUpgrade(
                            "Download File Limit Exceeded (1 MB)",
                            "File downloading is limited to 1 MB per file in Trial Mode. " +
                            "Selected file \"" + item.getName() + "\" (" + formatBytes(item.getSize()) + ") exceeds this limit. " +
                            "Upgrade to the Full Version for unrestricted downloads."
                    );
                    return;
                }
                pathsToDownload.add(item.getPath());
            }
        }

        if (!pathsToDownload.isEmpty()) {
            // After a request, every checkbox is cleared and the count is reset to zero; the files
            // themselves arrive later through the channel's onMeta and onData.
            connectionManager.requestFileDownload(pathsToDownload);
            // Clear selections
            fileTreeItems.forEach(i -> i.setSelected(false));
            fileTableView.refresh();
            updateDownloadButtonState();
        }
    }

    @Override
    public void onFileTreeResponse(String path, JSONArray files) {
        // Listing callbacks are handed to the FX thread because they change the table and path
        // field.
        Platform.runLater(() -> {
            currentDevicePath = path;
            pathField.setText(path);
            fileTreeItems.clear();
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.optJSONObject(i);
                    if (f != null) {
                        // Missing keys fall back to the org.json opt defaults: empty strings,
                        // false for isDir and zero for size and date; array elements that are not
                        // objects are skipped.
                        fileTreeItems.add(new DeviceFileItem(
                                f.optString("name"),
                                f.optString("path"),
                                f.optBoolean("isDir"),
                                f.optLong("size"),
                                f.optLong("lastModified")
                        ));
                    }
                }
            }
            updateDownloadButtonState();
        });
    }

    @Override
    public void onConnected() {
        // Reconnecting reloads whichever folder was last shown.
        Platform.runLater(() -> connectionManager.requestFileTree(currentDevicePath));
    }

    /**
     * Public entry points skip nulls and anything that is not a regular file before the private
     * send runs.
     */
    public void sendFiles(List<File> files) {
        if (files == null) return;
        for (File f : files) {
            if (f != null && f.isFile()) {
                sendFile(fileChannel, f);
            }
        }
    }

    public void sendFile(File file) {
        if (file != null && file.isFile()) {
            sendFile(fileChannel, file);
        }
    }

    /**
     * Uses 1024-based units with one decimal, or two for GB, formatted in the default locale.
     * Examples: 1023 gives "1023 B", 1536 gives "1.5 KB", 1,048,576 gives "1.0 MB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format("%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format("%.1f MB", mb);
        return String.format("%.2f GB", mb / 1024.0);
    }

    // ── Transfer event listeners ────────────────────────────────────────

    public interface TransferListener {
        default void onTransferStarted(TransferItem item) {}
        default void onTransferProgress(TransferItem item) {}
        default void onTransferCompleted(TransferItem item) {}
        default void onTransferFailed(TransferItem item) {}
    }

    /**
     * Copy-on-write list, so listeners can be added or removed while a dispatch is iterating.
     */
    private final List<TransferListener> transferListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void addTransferListener(TransferListener listener) { transferListeners.add(listener); }
    public void removeTransferListener(TransferListener listener) { transferListeners.remove(listener); }

    private void dispatchTransferStarted(TransferItem item) {
        // Exceptions from a listener are swallowed, so one listener cannot stop the others or
        // break the transfer that raised the event.
        for (TransferListener l : transferListeners) { try { l.onTransferStarted(item); } catch (Exception ignored) {} }
    }

    private void dispatchTransferProgress(TransferItem item) {
        for (TransferListener l : transferListeners) { try { l.onTransferProgress(item); } catch (Exception ignored) {} }
    }

    private void dispatchTransferCompleted(TransferItem item) {
        for (TransferListener l : transferListeners) { try { l.onTransferCompleted(item); } catch (Exception ignored) {} }
    }

    private void dispatchTransferFailed(TransferItem item) {
        for (TransferListener l : transferListeners) { try { l.onTransferFailed(item); } catch (Exception ignored) {} }
    }

    // ── Sending ─────────────────────────────────────────────────────────

    private void sendFile(FileTransferChannel fileChannel, File file) {
        // Enforce file size limit in Trial mode
        if (!SecurityEnforcer.checkGate(8)) {
            // Blocks files over 1,048,576 bytes when the gate check fails; a file of exactly
            // 1,048,576 bytes is still sent. The prompt is posted to the FX thread and no row is
            // created.
            if (file.length() > 1024L * 1024L) {
                Platform.runLater(() -> SecurityEnforcer.promptUpgrade(
                        "File Size Limit Exceeded (1 MB)",
                        "File transfer upload is limited to 1 MB in Trial Mode. " +
                        "The selected file \"" + file.getName() + "\" (" + formatBytes(file.length()) + ") exceeds this limit. " +
                        "Upgrade to the Full Version for unlimited high-speed file transfers."
                ));
                return;
            }
        }

        // A fresh random id ties the metadata, chunks and any cancel for this send together.
        String id = UUID.randomUUID().toString();
        TransferItem item = new TransferItem(id, file.getName(), file.length(),
                TransferItem.Direction.SEND);
        activeById.put(id, item);
        // The row and the start event are created on the calling thread, before the worker thread
        // starts.
        transfers.add(0, item);
        dispatchTransferStarted(item);

        // One thread per file: metadata first, then the stream read with a buffer of one channel
        // chunk. The progress callback overwrites bytesDone, and the cancel supplier polls the
        // flag set by the row's Cancel button.
        new Thread(() -> {
            try {
                fileChannel.sendMeta(id, file.getName(), file.length());
                try (InputStream in = new BufferedInputStream(new FileInputStream(file),
                        FileTransferChannel.CHUNK_SIZE)) {
                    String sha = fileChannel.streamFile(id, in,
                            bytesDone -> {
                                item.bytesDone.set(bytesDone);
                                dispatchTransferProgress(item);
                            },
                            () -> item.cancelRequested);
                    // A null hash from streamFile is taken as a cancelled send and is reported to
                    // listeners through onTransferFailed.
                    if (sha != null) {
                        item.status = TransferItem.Status.COMPLETED;
                        dispatchTransferCompleted(item);
                    } else {
                        item.status = TransferItem.Status.CANCELLED;
                        dispatchTransferFailed(item);
                    }
                }
            } catch (Exception e) {
                item.status = TransferItem.Status.FAILED;
                dispatchTransferFailed(item);
            } finally {
                // The id leaves activeById on every outcome, while the row stays in the list until
                // it is cleared.
                activeById.remove(id);
            }
        }, "file-send-" + id).start();
    }

    // ── Receiving ───────────────────────────────────────────────────────

    private void registerIncomingHandlers(FileTransferChannel fileChannel) {
        fileChannel.addListener(new FileTransferChannel.Listener() {
            @Override
            public void onMeta(String transferId, String name, long size) {
                // Preview files are not saved to disk
                if (name != null && name.startsWith(".pc_preview_")) return;

                boolean isPdf = name != null && name.toLowerCase().endsWith(".pdf");
                // PDFs go to the desktop folder and everything else goes to RECEIVE_DIR.
                Path saveDir = isPdf ? com.ralsator.mac.network.PlatformDirs.desktopDir() : RECEIVE_DIR;
                // Keep only the last name element so the file stays inside saveDir
                Path baseName = name != null ? Path.of(name).getFileName() : null;
                // An existing file is never overwritten; uniquePath picks a numbered free name
                // instead.
                Path target = uniquePath(saveDir.resolve(baseName != null ? baseName.toString() : name));
                try {
                    Files.createDirectories(saveDir);
                    FileOutputStream stream = new FileOutputStream(target.toFile());
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // The Incoming entry is stored before the item goes into activeById; onData
                    // needs both and drops chunks until both are present.
                    incoming.put(transferId, new Incoming(stream, target, digest));

                    long effectiveSize = size;
                    // When the sender reports no size, the first listed entry with the same name
                    // and a positive size supplies it. Example: size 0 for "a.jpg" with a listed
                    // "a.jpg" of 2048 bytes gives a total of 2048.
                    if (effectiveSize <= 0) {
                        // Match name from fileTreeItems list to retrieve missing file size
                        for (DeviceFileItem fi : fileTreeItems) {
                            if (name.equals(fi.getName()) && fi.getSize() > 0) {
                                effectiveSize = fi.getSize();
                                break;
                            }
                        }
                    }

                    TransferItem item = new TransferItem(transferId, name, effectiveSize,
                            TransferItem.Direction.RECEIVE);
                    item.filePath = target;
                    activeById.put(transferId, item);
                    // activeById is updated at once, so chunks count even before the row is added
                    // to the list on the FX thread.
                    Platform.runLater(() -> transfers.add(0, item));
                    dispatchTransferStarted(item);
                } catch (Exception e) {
                    // If the folder, file or digest cannot be set up, the sender is asked to
                    // cancel and no row or listener event is created.
                    try {
                        fileChannel.sendCancel(transferId);
                    } catch (IOException ioException) {
                        throw new RuntimeException(ioException);
                    }
                }
            }

            @Override
            public void onData(String transferId, byte[] chunk, int len) {
                Incoming inc = incoming.get(transferId);
                TransferItem item = activeById.get(transferId);
                // Chunks for unknown or already finished ids are ignored.
                if (inc == null || item == null) return;

                // Enforce file download limit in Trial mode by byte counting
                if (!SecurityEnforcer.checkGate(8) &&
                    (item.bytesDone.get() + len > 1024L * 1024L)) {
                    // Block download, cancel transfer, and clean up
                    closeAndCleanup(transferId, inc, true);
                    try {
                        fileChannel.sendCancel(transferId);
                    } catch (IOException ignored) {}
                    item.status = TransferItem.Status.FAILED;
                    dispatchTransferFailed(item);
                    Platform.runLater(() -> SecurityEnforcer.promptUpgrade(
                            "Download Size Limit Exceeded (1 MB)",
                            "File download size is capped at 1 MB in Trial Mode. " +
                            "Upgrade to the Full Version to receive large files without limits."
                    ));
                    return;
                }

                try {
                    // Write, hash and count happen in this order, so the digest and bytesDone
                    // cover exactly the bytes written to disk.
                    inc.stream.write(chunk, 0, len);
                    inc.digest.update(chunk, 0, len);
                    item.bytesDone.addAndGet(len);
                    dispatchTransferProgress(item);
                } catch (IOException e) {
                    // On a write error the partial file is deleted, the transfer is forgotten (so
                    // later chunks and its end find nothing) and the sender is told to cancel.
                    closeAndCleanup(transferId, inc, true);
                    try {
                        fileChannel.sendCancel(transferId);
                    } catch (IOException ioException) {
                        throw new RuntimeException(ioException);
                    }
                    item.status = TransferItem.Status.FAILED;
                    dispatchTransferFailed(item);
                }
            }

            @Override
            public void onEnd(String transferId, String sha256Hex) {
                // Both entries are removed first, so a repeated end or a late cancel for the same
                // id finds nothing.
                Incoming inc = incoming.remove(transferId);
                TransferItem item = activeById.remove(transferId);
                if (inc == null || item == null) return;

                try {
                    // The stream is closed before the hash check so that a mismatched file can be
                    // deleted.
                    inc.stream.flush();
                    inc.stream.close();
                    // The hash is checked only when the sender supplied a non-empty one; the
                    // comparison ignores case and surrounding spaces, and a mismatch deletes the
                    // file and marks the row FAILED.
                    if (sha256Hex != null && !sha256Hex.isEmpty()
                            && !hex(inc.digest.digest()).equalsIgnoreCase(sha256Hex.trim())) {
                        Files.deleteIfExists(inc.path);
                        item.status = TransferItem.Status.FAILED;
                        dispatchTransferFailed(item);
                        return;
                    }
                    // When no total was ever known, the row takes the size of the saved file, so
                    // its progress reads complete.
                    if (item.totalBytes <= 0 && Files.exists(inc.path)) {
                        item.setTotalBytes(Files.size(inc.path));
                    }
                    item.status = TransferItem.Status.COMPLETED;
                    dispatchTransferCompleted(item);

                    // Completed PDFs are opened automatically on the FX thread.
                    if (item.fileName != null && item.fileName.toLowerCase().endsWith(".pdf") && item.filePath != null) {
                        Platform.runLater(() -> com.ralsator.mac.util.DesktopUrlOpener.openFile(item.filePath));
                    }
                } catch (IOException e) {
                    item.status = TransferItem.Status.FAILED;
                    dispatchTransferFailed(item);
                }
            }

            @Override
            public void onCancel(String transferId) {
                // The partial file is deleted, and listeners hear of the cancellation through
                // onTransferFailed with status CANCELLED.
                Incoming inc = incoming.remove(transferId);
                TransferItem item = activeById.remove(transferId);
                if (inc != null) closeAndCleanup(transferId, inc, true);
                if (item != null) {
                    item.status = TransferItem.Status.CANCELLED;
                    dispatchTransferFailed(item);
                }
            }
        });
    }

    private void closeAndCleanup(String transferId, Incoming inc, boolean deleteFile) {
        // The transfer is forgotten, so later chunks and its end find nothing and return early.
        incoming.remove(transferId);
        activeById.remove(transferId);
        try { inc.stream.close(); } catch (IOException ignored) {}
        if (deleteFile) {
            try { Files.deleteIfExists(inc.path); } catch (IOException ignored) {}
        }
    }

    /**
     * Returns the target unchanged if it is free; otherwise it inserts " (n)" before the last dot.
     * Examples: "report.pdf" becomes "report (1).pdf", then "report (2).pdf". With dot > 0,
     * ".bashrc" has no extension and becomes ".bashrc (1)".
     */
    private static Path uniquePath(Path target) {
        if (!Files.exists(target)) return target;
        String filename = target.getFileName().toString();
        String name = filename;
        String ext = "";
        int dot = filename.lastIndexOf('.');
        if (dot > 0) {
            name = filename.substring(0, dot);
            ext = filename.substring(dot);
        }
        int i = 1;
        while (true) {
            Path candidate = target.getParent().resolve(name + " (" + i + ")" + ext);
            if (!Files.exists(candidate)) return candidate;
            i++;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Two lowercase hex digits per byte, so a 32-byte SHA-256 gives 64 characters for the
        // comparison in onEnd.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ── Cell renderer ───────────────────────────────────────────────────

    private static class TransferCell extends ListCell<TransferItem> {
        private final FileTransferChannel fileChannel;
        private final StackPane dirIconContainer = new StackPane();
        private final Label nameLabel = new Label();
        private final Label statusLabel = new Label();
        private final ProgressBar progressBar = new ProgressBar();
        private final Button cancelButton = new Button("Cancel");
        private final Button openButton = new Button();
        private final Button locateButton = new Button();
        private final HBox actionsBox;
        private final HBox root;

        TransferCell(FileTransferChannel fileChannel) {
            this.fileChannel = fileChannel;
            
            dirIconContainer.setMinSize(24, 24);
            dirIconContainer.setPrefSize(24, 24);
            dirIconContainer.setAlignment(Pos.CENTER);
            nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 12px;");
            statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #888888;");
            
            progressBar.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(progressBar, Priority.ALWAYS);

            cancelButton.getStyleClass().add("file-cell-btn-danger");
            cancelButton.setTooltip(new Tooltip("Cancel Transfer"));
            SVGPath cancelIcon = Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 10);
            cancelIcon.getStyleClass().add("icon-fill");
            cancelButton.setGraphic(cancelIcon);

            openButton.getStyleClass().add("file-cell-btn");
            openButton.setText("Open");
            openButton.setTooltip(new Tooltip("Open File"));
            String locateTooltipStr;
            switch (com.ralsator.mac.network.PlatformDirs.detect()) {
                case MAC -> locateTooltipStr = "Show in Finder";
                case WINDOWS -> locateTooltipStr = "Show in Explorer";
                default -> locateTooltipStr = "Show in File Manager";
            }
            locateButton.getStyleClass().add("file-cell-btn");
            // The button reads "Finder" on macOS and "Reveal" elsewhere, while the tooltip names
            // the platform's file manager.
            locateButton.setText(com.ralsator.mac.network.PlatformDirs.detect() == com.ralsator.mac.network.PlatformDirs.Os.MAC ? "Finder" : "Reveal");
            locateButton.setTooltip(new Tooltip(locateTooltipStr));
            SVGPath openIcon = Icons.make("M14 2H6C4.9 2 4.01 2.9 4.01 4L4 20C4 21.1 4.89 22 5.99 22H18C19.1 22 20 21.1 20 20V8L14 2ZM16 18H8V16H16V18ZM16 14H8V12H16V14ZM13 9V3.5L18.5 9H13Z", 12);
            openIcon.getStyleClass().add("icon-fill");
            openButton.setGraphic(openIcon);
            SVGPath locateIcon = Icons.make("M10 4H4C2.9 4 2.01 4.9 2.01 6L2 18C2 19.1 2.9 20 4 20H20C21.1 20 22 19.1 22 18V8C22 6.9 21.1 6 20 6H12L10 4Z", 12);
            locateIcon.getStyleClass().add("icon-fill");
            locateButton.setGraphic(locateIcon);

            actionsBox = new HBox(4, openButton, locateButton, cancelButton);
            actionsBox.setAlignment(Pos.CENTER_RIGHT);
            
            nameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
            
            VBox info = new VBox(2, nameLabel, progressBar, statusLabel);
            HBox.setHgrow(info, Priority.ALWAYS);
            info.setMinWidth(90);
            // Capping the name label just below the info column's width lets long names end in an
            // ellipsis instead of pushing the buttons out.
            nameLabel.maxWidthProperty().bind(info.widthProperty().subtract(6));

            root = new HBox(8, dirIconContainer, info, actionsBox);
            root.setAlignment(Pos.CENTER_LEFT);
            root.setPadding(new Insets(6, 8, 6, 8));
        }

        @Override
        protected void updateItem(TransferItem item, boolean empty) {
            super.updateItem(item, empty);
            // Empty or recycled cells drop their graphic, so stale rows do not linger.
            if (empty || item == null) { setGraphic(null); return; }
            // The rate is recomputed on every update, which the 300 ms timeline triggers even when
            // nothing else changes.
            item.recomputeRate();
            nameLabel.setText(item.fileName);
            progressBar.setProgress(item.progress());

            dirIconContainer.getChildren().clear();
            if (item.direction == TransferItem.Direction.SEND) {
                SVGPath up = Icons.make("M12 4L6 10L7.41 11.41L11 7.83V16H13V7.83L16.59 11.41L18 10L12 4ZM5 18V20H19V18H5Z", 16);
                up.getStyleClass().add("icon-fill");
                up.setStyle("-fx-fill: -fx-accent-blue;");
                dirIconContainer.getChildren().add(up);
            } else {
                SVGPath down = Icons.make("M12 20L18 14L16.59 12.59L13 16.17V8H11V16.17L7.41 12.59L6 14L12 20ZM5 4V6H19V4H5Z", 16);
                down.getStyleClass().add("icon-fill");
                down.setStyle("-fx-fill: -fx-accent-green;");
                dirIconContainer.getChildren().add(down);
            }

            // Running rows show the byte counts and speed, e.g. "512.0 KB / 2.0 MB • 2.5 MB/s" for
            // 2,621,440 bytes per second; an unknown total shows only the bytes done.
            if (item.status == TransferItem.Status.IN_PROGRESS) {
                double mbPerSec = item.bytesPerSecond / (1024.0 * 1024.0);
                String sizeText = item.totalBytes > 0
                        ? formatBytes(item.bytesDone.get()) + " / " + formatBytes(item.totalBytes)
                        : formatBytes(item.bytesDone.get());
                statusLabel.setText(sizeText + String.format(" • %.1f MB/s", mbPerSec));
                cancelButton.setVisible(true);
                cancelButton.setManaged(true);
                // Cancel sets the flag polled by a send thread and also sends a cancel message, so
                // it applies to both directions.
                cancelButton.setOnAction(e -> {
                    item.cancelRequested = true;
                    try { fileChannel.sendCancel(item.transferId); } catch (IOException ex) { throw new RuntimeException(ex); }
                });
                openButton.setVisible(false);
                openButton.setManaged(false);
                locateButton.setVisible(false);
                locateButton.setManaged(false);
            } else if (item.status == TransferItem.Status.COMPLETED && item.filePath != null) {
                statusLabel.setText("Completed");
                cancelButton.setVisible(false);
                cancelButton.setManaged(false);
                openButton.setVisible(true);
                openButton.setManaged(true);
                openButton.setOnAction(e -> com.ralsator.mac.util.DesktopUrlOpener.openFile(item.filePath));
                locateButton.setVisible(true);
                locateButton.setManaged(true);
                locateButton.setOnAction(e -> com.ralsator.mac.util.DesktopUrlOpener.revealFile(item.filePath));
            } else {
                // Every other case shows the enum name, such as FAILED or CANCELLED, with no
                // action buttons.
                statusLabel.setText(item.status.toString());
                cancelButton.setVisible(false);
                cancelButton.setManaged(false);
                openButton.setVisible(false);
                openButton.setManaged(false);
                locateButton.setVisible(false);
                locateButton.setManaged(false);
            }
            setGraphic(root);
        }

        /**
         * Same thresholds and output as the outer formatBytes.
         */
        private static String formatBytes(long bytes) {
            if (bytes < 1024) return bytes + " B";
            double kb = bytes / 1024.0;
            if (kb < 1024) return String.format("%.1f KB", kb);
            double mb = kb / 1024.0;
            if (mb < 1024) return String.format("%.1f MB", mb);
            return String.format("%.2f GB", mb / 1024.0);
        }
    }
}
