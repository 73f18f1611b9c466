/*
 * Shows one cluster in a JavaFX tab: a notification pane wraps a border pane, and the center of
 * that pane holds the view for a tree group. Non-clone tabs listen weakly to the state manager's
 * selected tree node and swap the center when a node of the same cluster context is chosen. The
 * object factory builds each view once per group type, and the view is then cached. Clone tabs fix
 * their view from the given view class or from the current selection, and show a duplicated label.
 * cleanup releases the views, the listener and the cluster data when the tab closes.
 */
package com.brabevex.kafkio.gui;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;
import com.brabevex.kafkio.gui.cluster.acl.AclView;
import com.brabevex.kafkio.gui.cluster.broker.BrokersView;
import com.brabevex.kafkio.gui.cluster.connect.ConnectView;
import com.brabevex.kafkio.gui.cluster.consumer.ConsumersView;
import com.brabevex.kafkio.gui.cluster.ksqldb.KsqlDbView;
import com.brabevex.kafkio.gui.cluster.overview.OverviewView;
import com.brabevex.kafkio.gui.cluster.schemaregistry.SchemaRegistryView;
import com.brabevex.kafkio.gui.cluster.topic.TopicsView;
import com.brabevex.kafkio.gui.common.CleanableView;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.gui.util.ClusterColors;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;
import com.brabevex.kafkio.model.cluster.ClusterGroupTreeNode;

import app.notify.ClusterTabAction;
import app.settings.ConfigurationModel;
import ct.undo.UndoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import lombok.Getter;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterTab extends Tab {

  private final KafkIoFrame frame;

  /**
   * State manager from services; it supplies the selected tree node and the active cluster, and it
   * clears cluster data on cleanup.
   */
  private final ClusterStateManager treeHandler;

  private final BooleanProperty loading = new SimpleBooleanProperty(false);

  private final BooleanProperty busy = new SimpleBooleanProperty(false);

  private final DialogHost dialogHost;

  private final ConfigurationModel configurationModel;

  private final ClusterContext clusterContext;

  /**
   * Undo manager taken from services and handed out by getTypeInfo.
   */
  private final UndoManager typeInfo;

  private BorderPane layout;

  private ClusterNotificationPane notificationPane;

  private final KafkIoServices services;

  /**
   * Graphic of the tab label; setTabLabel replaces it and setIconColor restyles it.
   */
  private Node iconNode;

  /**
   * Class of the pane in the center; null until a view is shown, and null again when a type has no
   * view.
   */
  @Getter
  private Class<? extends Pane> paneClass = null;

  private final RefreshScheduler refreshScheduler;

  private Pane currentView;

  /**
   * One pane per group type, filled lazily by switchView; a type without a view gets no entry,
   * because computeIfAbsent stores nothing when the function returns null.
   */
  private final Map<ClusterGroupHierarchyType, Pane> viewCache = new HashMap<>();

  /**
   * Strong reference that keeps the weak listener registered with the state manager reachable for
   * as long as this tab holds it.
   */
  private ChangeListener<ClusterGroupTreeNode> groupListener = null;

  private WeakChangeListener<ClusterGroupTreeNode> weakGroupListener = null;

  /**
   * Appends a rule to the icon's existing style instead of replacing it; does nothing before
   * setTabLabel has created an icon.
   */
  public final void setIconColor(final String htmlColor) {
    if (iconNode != null) {
      iconNode.setStyle(iconNode.getStyle() + "-fx-icon-color: " + htmlColor + ";");
    }
  }

  /**
   * Builds a new label and a new Kafka icon on each call, so a colour set on an earlier icon is
   * dropped; only the cluster's own colour, if it has one, is applied again here.
   */
  private void setTabLabel(final String labelText) {

    final Label label = new Label(labelText);
    iconNode = IconCatalog.Icon.APACHE_KAFKA.getGraphicNode();
    label.setContentDisplay(ContentDisplay.LEFT);
    label.setGraphic(iconNode);

    if (ClusterColors.hasColor(clusterContext)) {
      final String colorValue = clusterContext.getClusterProperties().getColor();
      setIconColor(colorValue);
    }

    this.graphicProperty().setValue(label);

  }

  public static class ClusterNotificationPane extends NotificationPane {

    /**
     * One timer per pane; each notify reuses it, so only the latest duration counts.
     */
    private final PauseTransition hideTimer = new PauseTransition();

    public ClusterNotificationPane(Node content) {
      super(content);
    }

    /**
     * Shows the message and icon with the given actions, wrapping each handler so that it hides
     * the pane afterwards when autoHide is set. A null or zero duration stops any running timer
     * and leaves the pane shown until it is clicked or closed. Exceptions are logged, not thrown.
     */
    public void notify(Node iconNode, String message, List<ClusterTabAction> actions, Duration duration) {
      try {

        this.setGraphic(iconNode);
        this.setText(message);

        final List<Action> caActions = new ArrayList<>();

        for (final ClusterTabAction cta : actions) {

          final Consumer eventHandler = cta.getEventHandler();
          if (eventHandler != null) {
            final Consumer clusterTabEventHandler = event -> {
              eventHandler.accept(event);
              if (cta.autoHide) {
                hide(); // Hide Notification after action is clicked, if autoHide is set
              }
            };

            caActions.add(new Action(cta.getText(), clusterTabEventHandler));
          }

          // Actions without an event handler are added as they are
          else {
            assert false;
            caActions.add(cta);
          }
        }
        this.getActions().setAll(caActions);

        // A click anywhere on the pane hides it, not only a click on the close button.
        this.setOnMouseClicked(a -> this.hide());

        this.show();

        // The lookup runs after show; if no close button is found, no id is set.
        final Node close = this.lookup(".close-button");
        if (close != null) {
          close.setId("clusterNotificationCloseBtn");
        }

        // Hide automatically after the given duration
        if (duration != null && !duration.equals(Duration.ZERO)) {

          // Stopping first cancels a timer left from an earlier notification before the new
          // duration is applied.
          hideTimer.stop();
          hideTimer.setDuration(duration);
          hideTimer.setOnFinished(evt -> hide());
          hideTimer.playFromStart();
        } else {
          hideTimer.stop();
        }

      } catch (final Exception ex) {
        logger.error("Error showing notification", ex);
      }
    }

  }

  /**
   * Private; callers use create. Frame, cluster, preferences service and state manager must be
   * non-null. The steps run in order: register the listener, build the label, add the tab to the
   * frame, then activate the cluster and show the initial view.
   */
  private ClusterTab(final ClusterContext cluster, final KafkIoFrame frame, final KafkIoServices services,
      final Class<? extends Pane> viewClass) {

    this.frame = Objects.requireNonNull(frame);
    this.clusterContext = Objects.requireNonNull(cluster);
    this.services = services;
    this.typeInfo = services.getUndoManager();
    this.dialogHost = services.getDialogHost();
    this.configurationModel = Objects.requireNonNull(services.getPreferencesService());
    this.treeHandler = Objects.requireNonNull(services.getStateManager());
    this.refreshScheduler = services.getTaskExecutor();

    // The id comes from the cluster's id name; for example, an id name of orders gives
    // clusterTab-orders.
    this.setId("clusterTab-" + cluster.getIdName());

    if (cluster.isClone()) {
      this.getStyleClass().add("cluster-tab-duplicate");
    } else {
      this.getStyleClass().add("cluster-tab");
    }

    this.layout = new BorderPane();
    this.layout.setId("clusterTabBorderPane");

    // Switch the view when a tree node of this cluster is selected
    if (!this.clusterContext.isClone()) {

      // In a newly built object this field is still null, so this branch runs for every non-clone
      // tab.
      if (groupListener == null) {

        this.groupListener = (observable, oldValue, newValue) -> {

          // Only a non-null node whose group's cluster context id equals this tab's id triggers a
          // switch, so selections in other clusters are ignored.
          if (newValue != null) {

            // But we only update the view for non-clone contexts
            if (!this.clusterContext.isClone()) {

              // Matching on cluster context id
              if (newValue.getGroup().getClusterContext().getId().equals(this.clusterContext.getId())) {

                this.switchView(newValue.getGroup().getType());
              }
            }
          }
        };

        // Registered weakly so the state manager does not keep the tab alive; groupListener keeps
        // the listener reachable until cleanup.
        this.weakGroupListener = new WeakChangeListener<>(this.groupListener);
        services.getStateManager().selectedTreeProperty().addListener(this.weakGroupListener);
      }
    }

    this.notificationPane = new ClusterNotificationPane(this.layout);
    this.setContent(this.notificationPane);

    final Class<? extends Pane> initialView = viewClass;

    final StringBuilder tabBuilder = new StringBuilder();
    final StringBuilder tooltipBuilder = new StringBuilder();

    String label = cluster.getClusterProperties().getName();

    // A clone label puts the view name in brackets: the hierarchy title of the given view class,
    // or else the selected group's name. For example, a cluster named prod with a group named
    // Brokers gives prod (Brokers).
    if (cluster.isClone()) {

      String viewName;
      if (initialView != null) {
        viewName = ClusterGroupHierarchyType.lookupFromClass(initialView).getTitle();
      } else {
        // Without a view class, a tree node must already be selected here.
        viewName = this.treeHandler.selectedTreeProperty().get().getGroup().getName();
      }
      label += " (" + viewName + ")";
    }

    tabBuilder.append(label);

    tooltipBuilder.append(label);

    if (cluster.isClone()) {

      // Duplicate Cluster View
      final DuplicatedClusterTabLabel dclLabel = new DuplicatedClusterTabLabel(tabBuilder.toString(),
          ClusterColors.colorFor(cluster.getParent()));
      this.graphicProperty().setValue(dclLabel);

      this.setTooltip(new Tooltip(
          "This is a view duplicated from a main view; use duplicated views to easily perform & switch between concurrent"
              + " activities on a cluster."));

    } else {

      // Regular Cluster View
      setTabLabel(tabBuilder.toString());

      this.setTooltip(new Tooltip(tooltipBuilder.toString()));
    }

    // Added to the frame before activation and view setup, because the check below reads
    // getTabPane, which is null for a tab not in a TabPane.
    frame.addTab(this, true);

    // Activate this cluster if its tab is the selected one
    if (this.getTabPane() != null && this.getTabPane().getSelectionModel().selectedItemProperty().get().equals(this)) {
      this.treeHandler.setActiveCluster(cluster);
    }

    // Initial View element
    if (viewClass == null) {

      // With no view class, the view for the selected group's type is shown, through the same
      // cache that later selections use.
      switchView(this.treeHandler.selectedTreeProperty().get().getGroup().getType());

    } else {

      // Lookup custom view and start that when this tab is loaded

      final Class<? extends Pane> viewC = viewClass;

      // A view built from a given class is created directly and is not put in viewCache.
      this.currentView = this.services.getObjectFactory().create(viewC, this.clusterContext);
      paneClass = viewC;
      this.layout.setCenter(this.currentView);
    }
  }

  /**
   * Puts the view for the given type in the center, creating and caching it on first use. A
   * cluster root type leaves the current view as it is. A type without a view logs a warning and
   * empties the center, leaving paneClass null.
   */
  private void switchView(final ClusterGroupHierarchyType hierarchyType) {

    if (hierarchyType.isClusterRoot()) {
      return;
    }

    logger.debug("ClusterTab detecting context switch listener: {}", hierarchyType);

    // Views are created lazily and cached per type
    this.currentView = viewCache.computeIfAbsent(hierarchyType, k -> {

      // Look up which view we are handling & display it
      if (hierarchyType.equals(ClusterGroupHierarchyType.TOPICS)) {
        return this.services.getObjectFactory().create(TopicsView.class, this.clusterContext);
      }

      if (hierarchyType.equals(ClusterGroupHierarchyType.BROKERS)) {
        return this.services.getObjectFactory().create(BrokersView.class, this.clusterContext);
      }

      if (hierarchyType.equals(ClusterGroupHierarchyType.OVERVIEW)) {
        return this.services.getObjectFactory().create(OverviewView.class, this.clusterContext);
      }

      if (hierarchyType.equals(ClusterGroupHierarchyType.CONSUMERS)) {
        return this.services.getObjectFactory().create(ConsumersView.class, this.clusterContext);
      }

      if (hierarchyType.equals(ClusterGroupHierarchyType.SCHEMA_REGISTRY)) {
        return this.services.getObjectFactory().create(SchemaRegistryView.class, this.clusterContext);
      }

      if (hierarchyType.equals(ClusterGroupHierarchyType.KAFKA_CONNECT)) {
        return this.services.getObjectFactory().create(ConnectView.class, this.clusterContext);
      }
      if (hierarchyType.equals(ClusterGroupHierarchyType.KSQLDB)) {
        return this.services.getObjectFactory().create(KsqlDbView.class, this.clusterContext);
      }

      if (hierarchyType.equals(ClusterGroupHierarchyType.ACL)) {
        return this.services.getObjectFactory().create(AclView.class, this.clusterContext);
      }

      logger.warn("No view available for type: {}", hierarchyType);
      return null;
    });

    paneClass = (currentView != null) ? currentView.getClass() : null;

    this.layout.setCenter(this.currentView);
  }

  /**
   * The view currently shown and every other cached view receive cleanupToClose before the cache is
   * cleared. The listener is removed before the cluster data is cleared, so no selection
   * event reaches a half-cleared tab.
   */
  public final void cleanup() {

    logger.info("Cleaning up data for cluster: {}", this.clusterContext.getClusterProperties().getName());

    // The current view is cleaned first and skipped in the loop, so a view held in both places is
    // cleaned only once.
    if (currentView != null && currentView instanceof CleanableView) {
      ((CleanableView) this.currentView).cleanupToClose();
    }
    for (final Pane view : viewCache.values()) {
      if (view != currentView && view instanceof CleanableView) {
        ((CleanableView) view).cleanupToClose();
      }
    }
    this.currentView = null;

    // The layout is detached from the notification pane before the tab drops its content.
    if (this.notificationPane != null) {
      this.notificationPane.setContent(null);
      this.notificationPane = null;
    }
    this.setContent(null);
    viewCache.clear();

    this.setContextMenu(null);

    this.layout.setCenter(null);
    this.layout.setTop(null);
    this.layout.setBottom(null);
    this.layout.setLeft(null);
    this.layout.setRight(null);
    this.layout.getChildren().clear();

    if (weakGroupListener != null) {
      this.services.getStateManager().selectedTreeProperty().removeListener(weakGroupListener);
    }
    // Clear listener ref for gc
    this.groupListener = null;
    this.weakGroupListener = null;

    this.treeHandler.clearClusterData(this.clusterContext);
    clusterContext.cleanup();
  }

  public final ClusterContext getClusterContext() {
    return clusterContext;
  }

  public final UndoManager getTypeInfo() {
    return typeInfo;
  }

  /**
   * The only way to build a tab; the new tab adds itself to the frame during construction, so
   * callers do not add it.
   */
  public static ClusterTab create(final ClusterContext cluster, final KafkIoFrame frame, final KafkIoServices services,
      final Class<? extends Pane> viewClass) {
    return new ClusterTab(cluster, frame, services, viewClass);
  }

  /**
   * Rebuilds the label only for clusters without their own colour; a coloured cluster keeps its
   * current label, including its old name.
   */
  public final void refreshLabel() {

    if (!ClusterColors.hasColor(clusterContext)) {
      setTabLabel(clusterContext.getClusterProperties().getName());
    }
  }

  public final ClusterNotificationPane getNotificationPane() {
    return notificationPane;
  }

  /**
   * Also used by the nested notification pane, which logs its errors through it.
   */
  private static final Logger logger = LoggerFactory.getLogger(ClusterTab.class);
}
