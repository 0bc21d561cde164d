/*
 * Builds a dashboard card: a header row with a grip handle, title, spacer and expand button sits
 * above the given content, which is wrapped in a vertical scroll pane. Drags start only from the
 * grip and carry the card's id as a string. The card highlights itself while a string payload not
 * started from its own grip is over it, and clears the highlight on exit or drop. The owner
 * supplies the drop and expand reactions later through setOnCardDropped and setOnExpandRequested,
 * and setExpanded switches the button between its expand and collapse look.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.ui.Icons;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

/**
 * A dashboard card with a drag handle, a title, an expand button and scrollable content.
 */
public class DashboardCard extends VBox {

  /**
   * Sent as the drag payload and compared on drop, so that a card dropped on itself is rejected.
   */
  private final String cardId;
  private final String title;
  private final Node content;
  private final javafx.scene.control.ScrollPane scrollPane;
  private final javafx.scene.control.Button expandButton;

  public DashboardCard(String cardId, String title, Node content) {
    this(cardId, title, null, content);
  }

  public DashboardCard(String cardId, String title, Node titleIcon, Node content) {
    this.cardId = cardId;
    this.title = title;
    this.content = content;

    getStyleClass().add("dashboard-card");
    // Make the card fill its grid cell
    setFillWidth(true);
    setMaxWidth(Double.MAX_VALUE);
    setMaxHeight(Double.MAX_VALUE);
    // Zero minimums let the grid shrink the card below its content's preferred size; the scroll
    // pane then takes up the overflow.
    setMinWidth(0);
    setMinHeight(0);

    // Drag handle icon
    SVGPath gripIcon = Icons.make("M9 6C9 7.1 8.1 8 7 8C5.9 8 5 7.1 5 6C5 4.9 5.9 4 7 4C8.1 4 9 4.9 9 6ZM9 12C9 13.1 8.1 14 7 14C5.9 14 5 13.1 5 12C5 10.9 5.9 10 7 10C8.1 10 9 10.9 9 12ZM7 20C8.1 20 9 19.1 9 18C9 16.9 8.1 16 7 16C5.9 16 5 16.9 5 18C5 19.1 5.9 20 7 20ZM19 6C19 7.1 18.1 8 17 8C15.9 8 15 7.1 15 6C15 4.9 15.9 4 17 4C18.1 4 19 4.9 19 6ZM17 14C18.1 14 19 13.1 19 12C19 10.9 18.1 10 17 10C15.9 10 15 10.9 15 12C15 13.1 15.9 14 17 14ZM19 18C19 19.1 18.1 20 17 20C15.9 20 15 19.1 15 18C15 16.9 15.9 16 17 16C18.1 16 19 16.9 19 18Z", 18.0);
    gripIcon.getStyleClass().add("icon-fill");

    Label gripHandle = new Label();
    gripHandle.setGraphic(gripIcon);
    gripHandle.getStyleClass().add("card-drag-handle");

    // Title label with optional graphic
    Label titleLabel = new Label(title);
    titleLabel.getStyleClass().add("dashboard-card-title");
    if (titleIcon != null) {
      titleLabel.setGraphic(titleIcon);
      titleLabel.setGraphicTextGap(8);
    }

    javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
    // The growing spacer pushes the expand button to the right edge of the header.
    javafx.scene.layout.HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);

    SVGPath expandIcon = Icons.make("M7 14H5V19H10V17H7V14ZM5 10H7V7H10V5H5V10ZM17 17H14V19H19V14H17V17ZM14 5V7H17V10H19V5H14Z", 17.0);
    expandIcon.getStyleClass().add("icon-fill");

    expandButton = new javafx.scene.control.Button();
    expandButton.setGraphic(expandIcon);
    expandButton.getStyleClass().add("card-expand-button");
    // Keeps keyboard focus traversal from stopping on the button.
    expandButton.setFocusTraversable(false);

    HBox header = new HBox(10, gripHandle, titleLabel, spacer, expandButton);
    header.getStyleClass().add("dashboard-card-header");
    header.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

    // Remove the internal .card class from the content
    content.getStyleClass().remove("card");
    // Wrap content in a scroll pane
    scrollPane = new javafx.scene.control.ScrollPane(content);
    // Fitting the width but not the height means content only scrolls vertically; taller content
    // overflows instead of being squeezed.
    scrollPane.setFitToWidth(true);
    scrollPane.setFitToHeight(false);
    scrollPane.getStyleClass().addAll("scroll-pane", "card-body-scroll");
    // Gives the scroll pane all the height left under the header.
    javafx.scene.layout.VBox.setVgrow(scrollPane, javafx.scene.layout.Priority.ALWAYS);

    getChildren().addAll(header, scrollPane);

    // Drag mechanics — start from the grip handle
    gripHandle.setOnDragDetected(e -> {
      Dragboard db = gripHandle.startDragAndDrop(TransferMode.MOVE);
      ClipboardContent cc = new ClipboardContent();
      // The target card's drop handler reads this id to know which card was dragged onto it.
      cc.putString(cardId);
      db.setContent(cc);
      e.consume();
    });

    // Drop target mechanics — drop onto the whole card
    setOnDragOver(e -> {
      // A card never accepts a drop of itself (its drags start on its grip), and any drag without
      // a string payload is ignored, so no highlight appears for it.
      if (e.getGestureSource() != gripHandle && e.getDragboard().hasString()) {
        e.acceptTransferModes(TransferMode.MOVE);
        // Drag-over fires repeatedly during a drag, so the check keeps the style class from piling
        // up duplicate entries.
        if (!getStyleClass().contains("dashboard-card-drag-over")) {
          getStyleClass().add("dashboard-card-drag-over");
        }
      }
      e.consume();
    });

    setOnDragExited(e -> {
      getStyleClass().remove("dashboard-card-drag-over");
    });
  }

  /**
   * Installs the card's only drop handler, replacing any earlier one; until it is called, drops
   * are not handled. The consumer receives the source card's id, and only when it differs from
   * this card's id.
   */
  public void setOnCardDropped(java.util.function.Consumer<String> onDroppedSourceId) {
    setOnDragDropped(e -> {
      getStyleClass().remove("dashboard-card-drag-over");
      Dragboard db = e.getDragboard();
      boolean success = false;
      if (db.hasString() && !db.getString().equals(cardId)) {
        onDroppedSourceId.accept(db.getString());
        success = true;
      }
      // Reports the outcome back to the drag source: true only when the consumer was called.
      e.setDropCompleted(success);
      e.consume();
    });
  }

  /**
   * Each call replaces the button's previous action.
   */
  public void setOnExpandRequested(Runnable action) {
    expandButton.setOnAction(e -> action.run());
  }

  /**
   * Reuses the expand button as a close button while expanded. The contains checks keep repeated
   * calls from duplicating classes, so a single remove clears each class. A fresh icon and tooltip
   * are built on every call.
   */
  public void setExpanded(boolean expanded) {
    if (expanded) {
      if (!getStyleClass().contains("dashboard-card-expanded")) {
        getStyleClass().add("dashboard-card-expanded");
      }
      if (!expandButton.getStyleClass().contains("dashboard-overlay-close-button")) {
        expandButton.getStyleClass().add("dashboard-overlay-close-button");
      }
      SVGPath closeIcon = Icons.make("M18.3 5.71L12 12L5.71 5.71L4.29 7.13L10.59 13.41L4.29 19.71L5.71 21.13L12 14.83L18.3 21.13L19.71 19.71L13.41 13.41L19.71 7.13L18.3 5.71Z", 17.0);
      closeIcon.getStyleClass().add("icon-fill");
      expandButton.setGraphic(closeIcon);
      expandButton.setTooltip(new javafx.scene.control.Tooltip("Collapse"));
    } else {
      getStyleClass().remove("dashboard-card-expanded");
      expandButton.getStyleClass().remove("dashboard-overlay-close-button");
      SVGPath expandIcon = Icons.make("M7 14H5V19H10V17H7V14ZM5 10H7V7H10V5H5V10ZM17 17H14V19H19V14H17V17ZM14 5V7H17V10H19V5H14Z", 17.0);
      expandIcon.getStyleClass().add("icon-fill");
      expandButton.setGraphic(expandIcon);
      expandButton.setTooltip(new javafx.scene.control.Tooltip("Expand"));
    }
  }

  public String getCardId() {
    return cardId;
  }

  public String getTitle() {
    return title;
  }
}
