/*
 * Builds and runs the main application window. A header bar holds the menus and toolbar, a split
 * pane holds an optional side pane next to a stack of cluster tabs over a placeholder, and a
 * status bar shows JVM memory and the connection state of the selected cluster. init must be
 * called once after construction: it creates the tab pane and center stack that buildLayout
 * places, then links the tab list, tab selection and stage title to the state manager. Changes to
 * the state manager's cluster list drive tab opening and closing. Event-bus listeners and nested
 * command classes route menu and notification actions back into the same tab-handling methods.
 */
package com.brabevex.kafkio.gui;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.TooltipText;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.gui.util.ColorUtils;
import com.brabevex.common.javafx.gui.util.FxThreadUtil;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.javafx.model.util.FileUpdateMonitor;
import com.brabevex.common.util.EventBusUtils;
import com.brabevex.common.util.ByteSizeFormatter;
import com.brabevex.kafkio.gui.help.OpenHelpPageAction;
import com.brabevex.kafkio.gui.icon.IconCatalog.Icon;
import com.brabevex.kafkio.gui.sidepane.SidePane;
import com.brabevex.kafkio.gui.util.ClusterCleanup;
import com.brabevex.kafkio.gui.util.ClusterColors;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.eventbus.Subscribe;
import com.tobiasdiez.easybind.EasyBind;
import com.tobiasdiez.easybind.EasyObservableList;
import com.tobiasdiez.easybind.Subscription;

import ct.action.ActionBase;
import ct.client.KafkaClient;
import app.cluster.ClusterConnectAction;
import ct.clusters.ClusterConfigStore;
import app.docs.DocPage;
import app.endpoint.AlternateEndpoint;
import app.endpoint.DefaultEndpoint;
import app.notify.ClusterTabNotificationEvent;
import app.notify.ClusterTabRequest;
import ct.platform.HostnameLogger;
import app.menu.ButtonFactory;
import app.menu.MenuAction;
import ct.menu.TabBindings;
import ct.undo.UndoManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HeaderBar;
import javafx.scene.layout.HeaderDragType;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.StatusBar;

/**
 * Root node of the main stage: the frame is a BorderPane whose top, center and bottom are filled
 * by buildLayout, and it acts as the ClusterTabHost that tabs and commands call back into.
 */
@Slf4j
public class KafkIoFrame extends BorderPane implements ClusterTabHost {
  /**
   * Base text of the stage title; the title binding in init prefixes a cluster name and may append
   * a mode suffix.
   */
  public static final String FRAME_TITLE = "KafkIO";
  /**
   * Holds the center stack, with the side pane inserted at index 0 only while the side pane has
   * items (see updateSidePane).
   */
  private final SplitPane splitPane = new SplitPane();

  private final KafkIoServices appContext;
  @Getter
  private final DialogHost dialogService;
  private final FileUpdateMonitor fileMonitor;
  private final ClusterConfigStore configLoader;
  private final Stage stage;
  /**
   * Text of the clickable memory button in the status bar; it keeps this initial value until the
   * first non-null memory stats arrive.
   */
  private final StringProperty memoryText = new SimpleStringProperty(
      "Mem Used: 0 | Max: 0");
  /**
   * Live view of the tab list mapped to each tab's ClusterContext; every tab is cast to
   * ClusterTab, so any other Tab type in the pane would fail with ClassCastException when the view
   * is read.
   */
  private EasyObservableList<ClusterContext> clusterContexts;
  private SidePane sidePane;
  private TabPane tabPane;
  /**
   * Width-tracking subscription created by restoreDividerPosition and unsubscribed by
   * updateSidePane when the side pane empties.
   */
  private Subscription widthSubscription;
  /**
   * Created in init before buildLayout runs, because buildLayout adds it to the split pane.
   */
  private StackPane centerStack;

  public KafkIoFrame(final Stage stage,
                     final KafkIoServices appContext,
                     final ClusterConfigStore configLoader
  ) {
    // The listeners are inner classes, so their handlers reach this frame's tabs directly; they
    // are registered before init has created the tab pane.
    EventBusUtils.register(new TabRequestListener());
    EventBusUtils.register(new NotificationEventListener());
    this.appContext = appContext;
    this.stage = stage;
    this.dialogService = appContext.getDialogHost();
    // The file monitor comes from the static holder rather than from appContext; it is handed to
    // the side pane, toolbar and menu in buildLayout.
    this.fileMonitor = LegacyServiceHolder.getFileMonitor();
    this.configLoader = configLoader;

  }


  /**
   * Adds a capture-phase filter, so each key press reaching the frame is looked up in the settings
   * cache's bindings before child nodes see it.
   */
  private void installKeyFilter() {
    addEventFilter(
        KeyEvent.KEY_PRESSED,
        e -> LegacyServiceHolder.getSettingsCache().findBinding(e).isPresent()
    );
  }

  // --- Window/menu handlers --------------------------------------------------

  public void openAction(final String file) {
    Path.of(file);
  }

  /**
   * Opens the help window on the contents page.
   */
  public void about() {
    new OpenHelpPageAction(this, DocPage.CONTENTS, appContext).execute();
  }

  /**
   * Returns false to veto quitting. When background tasks are busy, a progress dialog asks the
   * user, and only an explicit YES continues. A dismissed dialog (empty answer) counts as a
   * refusal.
   */
  public boolean close() {
    if (appContext.getStateManager().busyProperty().getValue()) {
      final Optional<ButtonType> answer = dialogService.showTaskProgress(
          stage,
          Messages.get("Please wait..."),
          Messages.get(
              "Waiting for background tasks to finish. Quit anyway?"),
          appContext.getStateManager()
      );
      if (answer.isEmpty() || answer.get() != ButtonType.YES) {
        return false;
      }
    }

    new ArrayList<>();

    // Geometry is saved only once quitting has been approved.
    saveWindowState();
    return true;
  }

  /**
   * Copies the stage position and size into the profile settings. The maximized flag goes to
   * setVisible and the full-screen flag goes to setEnabled, exactly as written below.
   */
  public void saveWindowState() {
    final var settings = appContext.getPreferencesService()
        .getProfileSettings();
    settings.setX(stage.getX());
    settings.setY(stage.getY());
    settings.setWidth(stage.getWidth());
    settings.setHeight(stage.getHeight());
    settings.setVisible(stage.isMaximized());
    settings.setEnabled(stage.isFullScreen());
    logWindowState(stage);
  }

  /**
   * The multi-line dump is built only when debug logging is on, so no string building happens
   * otherwise.
   */
  private void logWindowState(final Stage mainStage) {
    if (log.isDebugEnabled()) {
      final StringBuilder buf = new StringBuilder();
      buf.append("SCREEN DATA:")
          .append("mainStage.WINDOW_MAXIMISED: ")
          .append(mainStage.isMaximized())
          .append("\n")
          .append("mainStage.POS_X: ")
          .append(mainStage.getX())
          .append("\n")
          .append("mainStage.POS_Y: ")
          .append(mainStage.getY())
          .append("\n")
          .append("mainStage.SIZE_X: ")
          .append(mainStage.getWidth())
          .append("\n")
          .append("mainStages.SIZE_Y: ")
          .append(mainStage.getHeight())
          .append("\n");
      log.debug(buf.toString());
    }
  }

  // =============================================================================
  // PANE LAYOUT
  // =============================================================================

  private void buildLayout() {
    // Precondition: called from init after tabPane and centerStack exist. The IDs let stylesheets
    // and lookups find the frame and its split pane.
    setId("frame");
    splitPane.setId("frameSplitPane");

    // A single side pane instance is shared with the main menu below, so menu actions and the
    // split pane work on the same object.
    sidePane = new SidePane(appContext, fileMonitor);
    sidePane.setId("sidePane");


    final MainToolBar toolBar = new MainToolBar(this, appContext,
        fileMonitor);

    final MainMenu menus = new MainMenu(this, sidePane, appContext,
        fileMonitor);

    appContext.getMaskerService().initialize();

    final HBox header = new HBox();
    header.getProperties()
        .put("HeaderBarUtil_SelfSetDragType", "true");

    // The spring grows to take the free width between the menus and the window edge. It is marked
    // draggable so that empty header area can move the window.
    final Region spring = new Region();
    HeaderBar.setDragType(spring,
        HeaderDragType.DRAGGABLE_SUBTREE);
    HBox.setHgrow(spring, Priority.ALWAYS);

    header.getChildren().addAll(menus, spring);

    // The header bar wraps the HBox of menus plus spring; the toolbar is stacked beneath it in the
    // top VBox.
    final HeaderBar headerBar = com.brabevex.common.javafx.gui.HeaderLayout.create(
        stage,
        "kafkioIcon16",
        new SimpleObjectProperty<>(header));

    final VBox vb = new VBox(headerBar, toolBar);
    vb.setSpacing(0);
    this.setTop(vb);

    // Only the center stack is added here; the side pane is inserted in front of it by
    // updateSidePane when it has items.
    splitPane.getItems().addAll(centerStack);

    // The side pane keeps its width when the window is resized, so extra space goes to the center.
    SplitPane.setResizableWithParent(sidePane, Boolean.FALSE);

    // Whenever the side pane's items change, this re-checks whether it belongs in the split pane;
    // the direct call handles the starting state.
    sidePane.getItems()
        .addListener((InvalidationListener) observable -> updateSidePane());
    updateSidePane();
    // The divider is restored once, on first showing, because restoreDividerPosition needs a real
    // split pane width. runLater lets the first layout pass finish, and the listener removes
    // itself so later hide and show cycles do not reset the divider.
    stage.showingProperty().addListener(new InvalidationListener() {
      @Override
      public void invalidated(final Observable observable) {
        if (stage.isShowing()) {
          Platform.runLater(() -> {
            restoreDividerPosition();
            observable.removeListener(this);
          });
        }
      }
    });
    setCenter(splitPane);

    // Written by the connection subscription further down and shown as the status bar's main text.
    final StringProperty statusBarText = new SimpleStringProperty();
    final StatusBar statusBar = new StatusBar();
    statusBar.textProperty().bind(statusBarText);
    statusBar.setId("bottomStatusBar");

    final VBox vbCenter = new VBox();
    vbCenter.setAlignment(Pos.CENTER);
    final HBox hbCenter = new HBox(4); // 4px horizontal spacing
    vbCenter.getChildren().add(hbCenter);

    // Memory label - make it look clickable
    final Button memoryLabel = new Button();
    // A Button is used instead of a Label so the memory text can be clicked; the style class makes
    // it look like status text.
    memoryLabel.getStyleClass().addAll("status-label");
    memoryLabel.textProperty().bind(memoryText);
    vbCenter.getChildren().add(memoryLabel);

    // Set action handler for the memory label
    memoryLabel.setOnAction(e -> {
      final var statsProperty = appContext.getStateManager()
          .memoryStatsProperty();
      var stats = statsProperty.get();
      if (stats != null) {
        final var gridPane = new GridPane();
        gridPane.setHgap(15);
        gridPane.setVgap(4);
        gridPane.setPadding(new Insets(10));

        // Every row post-increments rowIndex. The extra rowIndex++ before each section header
        // leaves one empty row as a gap between sections.
        int rowIndex = 0;

        // --- MEMORY SECTION ---
        var memoryHeader = new Label("MEMORY");
        memoryHeader.getStyleClass().add("bold");
        // Section headers span both columns, so they sit above the label and value pairs.
        GridPane.setColumnSpan(memoryHeader, 2);
        gridPane.add(memoryHeader, 0, rowIndex++);

        gridPane.add(new Label("Heap Used:"), 0, rowIndex);
        gridPane.add(new Label(
            ByteSizeFormatter.format(stats.getHeapUsed(), 2)), 1,
            rowIndex++);

        gridPane.add(new Label("Heap Committed:"), 0, rowIndex);
        gridPane.add(new Label(
            ByteSizeFormatter.format(
                stats.getHeapCommitted(), 2)), 1,
            rowIndex++);

        gridPane.add(new Label("Heap Max:"), 0, rowIndex);
        gridPane.add(new Label(
            ByteSizeFormatter.format(stats.getHeapMax(), 2)), 1,
            rowIndex++);

        gridPane.add(new Label("Non-Heap Used:"), 0, rowIndex);
        gridPane.add(new Label(
                ByteSizeFormatter.format(stats.getNonHeapUsed(), 2)), 1,
            rowIndex++);

        gridPane.add(new Label("Non-Heap Committed:"), 0, rowIndex);
        gridPane.add(new Label(
                ByteSizeFormatter.format(stats.getNonHeapCommitted(), 2)), 1,
            rowIndex++);

        // --- GARBAGE COLLECTION SECTION ---
        rowIndex++;
        // The rowIndex++ just above leaves a blank row before this header, and the same happens
        // for each later section.
        var gcHeader = new Label("GARBAGE COLLECTION");
        gcHeader.getStyleClass().add("bold");
        GridPane.setColumnSpan(gcHeader, 2);
        gridPane.add(gcHeader, 0, rowIndex++);

        gridPane.add(new Label("Total GC Time:"), 0, rowIndex);
        gridPane.add(
            new Label(stats.getGcTime() + " ms"), 1,
            rowIndex++);

        gridPane.add(new Label("Total GC Count:"), 0, rowIndex);
        gridPane.add(
            new Label(String.valueOf(stats.getGcCount())), 1,
            rowIndex++);

        // --- THREADING SECTION ---
        rowIndex++;
        var threadHeader = new Label("THREADING");
        threadHeader.getStyleClass().add("bold");
        GridPane.setColumnSpan(threadHeader, 2);
        gridPane.add(threadHeader, 0, rowIndex++);

        gridPane.add(new Label("Thread Count:"), 0, rowIndex);
        gridPane.add(new Label(
                String.valueOf(stats.getThreadCount())),
            1, rowIndex++);

        gridPane.add(new Label("Peak Thread Count:"), 0, rowIndex);
        gridPane.add(new Label(
                String.valueOf(stats.getPeakThreadCount())),
            1, rowIndex++);

        gridPane.add(new Label("Daemon Thread Count:"), 0, rowIndex);
        gridPane.add(new Label(
                String.valueOf(stats.getDaemonThreadCount())),
            1, rowIndex++);

        gridPane.add(new Label("Total Started Threads:"), 0, rowIndex);
        gridPane.add(new Label(
                String.valueOf(stats.getTotalStartedThreads())),
            1, rowIndex++);

        // --- CLASS LOADING SECTION ---
        rowIndex++;
        var classHeader = new Label("CLASS LOADING");
        classHeader.getStyleClass().add("bold");
        GridPane.setColumnSpan(classHeader, 2);
        gridPane.add(classHeader, 0, rowIndex++);

        gridPane.add(new Label("Loaded Classes:"), 0, rowIndex);
        gridPane.add(new Label(
                String.valueOf(stats.getLoadedClasses())), 1,
            rowIndex++);

        gridPane.add(new Label("Total Loaded Classes:"), 0, rowIndex);
        gridPane.add(new Label(
                String.valueOf(stats.getTotalLoadedClasses())), 1,
            rowIndex++);

        gridPane.add(new Label("Unloaded Classes:"), 0, rowIndex);
        gridPane.add(new Label(
                String.valueOf(stats.getUnloadedClasses())), 1,
            rowIndex++);

        // --- COMPILATION SECTION ---
        rowIndex++;
        var compHeader = new Label("COMPILATION");
        compHeader.getStyleClass().add("bold");
        GridPane.setColumnSpan(compHeader, 2);
        gridPane.add(compHeader, 0, rowIndex++);

        gridPane.add(new Label("Total Compilation Time:"), 0,
            rowIndex);
        // A negative compilation time is shown as N/A rather than as a negative number of
        // milliseconds.
        String compText =
            stats.getCompilationTime() >= 0
                ? stats.getCompilationTime() + " ms"
                : "N/A";
        gridPane.add(new Label(compText), 1, rowIndex++);

        // --- SYSTEM SECTION ---
        rowIndex++;
        var sysHeader = new Label("SYSTEM");
        sysHeader.getStyleClass().add("bold");
        GridPane.setColumnSpan(sysHeader, 2);
        gridPane.add(sysHeader, 0, rowIndex++);

        gridPane.add(new Label("Uptime:"), 0, rowIndex);
        // Uptime arrives in milliseconds and is split into h:m:s. For example, 3,725,000 ms gives
        // 3725 s, which is 1 h, (125)/60 = 2 min and 5 s, shown as 01:02:05. Hours do not wrap at
        // 24, so 90,000 s shows as 25:00:00.
        long uptime = stats.getUptime() / 1000;
        long hours = uptime / 3600;
        long mins = (uptime % 3600) / 60;
        long secs = uptime % 60;
        gridPane.add(new Label(
                String.format("%02d:%02d:%02d", hours, mins, secs)), 1,
            rowIndex++);

        gridPane.add(new Label("Process CPU Load:"), 0, rowIndex);
        // A negative load is shown as N/A. Otherwise the value is printed as it is with two
        // decimals and a literal percent sign, for example 12.3456 becomes "12.35%".
        String cpuText = stats.getProcessCpuLoad() >= 0
            ? String.format(
            "%.2f%%",
            stats.getProcessCpuLoad()) : "N/A";
        gridPane.add(new Label(cpuText), 1, rowIndex++);

        gridPane.add(new Label("System Load Average:"), 0, rowIndex);
        // The same rule applies to the load average: negative means N/A, otherwise two decimals
        // with no unit.
        String loadText = stats.getSystemLoadAverage() >= 0
            ? String.format(
            "%.2f",
            stats.getSystemLoadAverage()) : "N/A";
        gridPane.add(new Label(loadText), 1, rowIndex++);

        gridPane.add(new Label("Available Processors:"), 0,
            rowIndex);
        gridPane.add(new Label(String.valueOf(
                stats.getAvailableProcessors())),
            1, rowIndex++);

        // At this point rowIndex is the total row count, including the blank separator rows.
        log.debug("GridPane created with {} rows", rowIndex);

        // Create and show tooltip manually
        TooltipText.show(
            "JVM Stats",
            memoryLabel,
            gridPane
        );
      }
    });

    // COLUMN 3: Connection status with icon
    final VBox column3 = new VBox();
    column3.setAlignment(Pos.CENTER);

    hbCenter.getChildren().add(column3);

    // The memory column and the icon column sit together on the right side of the status bar.
    final HBox statusBarRight = new HBox(8); // 8px spacing
    statusBarRight.getChildren().addAll(vbCenter, column3);
    statusBar.getRightItems().add(statusBarRight);

    this.setBottom(statusBar);

    // subscribe also runs once at once with the current value. Null stats are skipped, which keeps
    // the previous text.
    appContext.getStateManager().memoryStatsProperty()
        .subscribe((var stats) -> {
          if (stats != null) {
            memoryText.setValue(
                "Mem Used: " + ByteSizeFormatter.format(
                    stats.getHeapUsed(), 2) +
                    " | Max: " + ByteSizeFormatter.format(
                    stats.getHeapMax(), 2));
          }
        });

// Add connection listener to update when cluster connects/disconnects
    final AtomicReference<javafx.util.Subscription> connectSubscription = new AtomicReference<>();
    appContext.getStateManager().selectedClusterProperty()
        .addListener((value, oldValue, newValue) -> {
          // A null or empty selection does nothing here, and the previous subscription stays in
          // place.
          if (newValue != null && newValue.isPresent()) {
            final ClusterContext cluster = newValue.get();

            // Clean up old subscription
            if (connectSubscription.get() != null) {
              connectSubscription.get().unsubscribe();
              connectSubscription.set(null);
            }

            // Create new subscription
            connectSubscription.set(
                cluster.successfulConnectProperty()
                    .subscribe(isConnected -> {
                      // The name and state text are read from the cluster selected at callback
                      // time, while the icon colour below uses the cluster captured when the
                      // subscription was made.
                      final ClusterContext contextToUse
                          = appContext.getStateManager()
                          .selectedClusterProperty()
                          .get()
                          .orElse(null);

                      if (contextToUse != null) {
                        statusBarText.setValue(
                            contextToUse.getClusterProperties()
                                .getName() + ": " +
                                (contextToUse.successfulConnectProperty()
                                    .get() ? "connected" : "not connected")
                        );

                        // Tints the Kafka icon with the cluster's colour so the status bar matches
                        // the tab.
                        final var kafkaGraphic
                            = Icon.APACHE_KAFKA.withColor(
                            ClusterColors.colorOf(cluster));

                        statusBar.setGraphic(
                            kafkaGraphic.getGraphicNode());

                        // A connected cluster shows the signal icon with the "connected" style
                        // class; otherwise the signal-off icon with "disconnected"; either way it
                        // replaces column3's contents.
                        if (contextToUse.successfulConnectProperty()
                            .get()) {
                          final Node connectedGraphic
                              = Icon.SIGNAL.getGraphicNode();

                          connectedGraphic.getStyleClass()
                              .add("connected");
                          column3.getChildren().setAll(
                              connectedGraphic);
                        } else {
                          final Node disconnectedGraphic
                              = Icon.SIGNAL_OFF.getGraphicNode();

                          disconnectedGraphic.getStyleClass()
                              .add("disconnected");
                          column3.getChildren().setAll(
                              disconnectedGraphic);
                        }
                      } else {
                        // With no selected cluster the text, icon column and graphic are all
                        // cleared.
                        statusBarText.setValue("");
                        column3.getChildren().clear();
                        statusBar.setGraphic(null);
                      }
                    })
            );
          }
        });
  }

  /**
   * An empty side pane stops its width tracking and is taken out of the split pane. A non-empty
   * side pane that is not yet present goes back in at index 0 and gets its saved divider.
   * Unsubscribing first keeps later width changes of the detached pane out of the settings.
   */
  private void updateSidePane() {
    if (sidePane.getItems().isEmpty()) {
      if (widthSubscription != null) {
        widthSubscription.unsubscribe();
      }
      splitPane.getItems().remove(sidePane);
    } else if (!splitPane.getItems().contains(sidePane)) {
      splitPane.getItems().add(0, sidePane);
      restoreDividerPosition();
    }
  }

  /**
   * Turns the stored side-pane width in pixels into a divider fraction. For example, 300 px in a
   * 1200 px split pane gives 0.25. It returns early before the stage is shown, when the width
   * would still be zero, and when the side pane is empty.
   */
  private void restoreDividerPosition() {
    if (!stage.isShowing() || sidePane.getItems().isEmpty()) {
      return;
    }
    splitPane.setDividerPositions(
        appContext.getPreferencesService().getProfileSettings()
            .getOpacity() / splitPane.getWidth());
    // An extra layout pass, run only when the static flag is set, so the new divider takes effect
    // at once.
    if (HostnameLogger.forceLayout) {
      splitPane.layout();
    }
    // From now on every side-pane width change is written back into the same setting that was read
    // above, so the next restore uses the latest width.
    widthSubscription = EasyBind.subscribe(sidePane.widthProperty(),
        v -> appContext.getPreferencesService()
            .getProfileSettings().setOpacity(
                v.doubleValue()));
  }

// =============================================================================
// TAB HANDLING
// =============================================================================

  public ClusterTab getClusterTabAt(final int i) {
    // Indexes the raw tab list, not the filtered ClusterTab list, and casts the tab found.
    return (ClusterTab) tabPane.getTabs().get(i);
  }

  /**
   * Returns a new list holding only ClusterTab instances, in tab order.
   */
  public List<ClusterTab> getClusterTabs() {
    return tabPane.getTabs().stream()
        .filter(ClusterTab.class::isInstance)
        .map(ClusterTab.class::cast)
        .collect(Collectors.toList());
  }

  public void showLibraryTab(final ClusterTab clusterTab) {
    tabPane.getSelectionModel().select(clusterTab);
  }

  public void showLibraryTabAt(final int i) {
    tabPane.getSelectionModel().select(i);
  }

  // =============================================================================
  // INIT
  // =============================================================================
  public void init() {
    // Runs in a fixed order: the tab pane and center stack are created first because buildLayout
    // places centerStack, and the bindings below need tabPane.
    tabPane = new TabPane();
    tabPane.setTabDragPolicy(TabPane.TabDragPolicy.REORDER);
    tabPane.setId("mainPanelTabbedPane");

    final KafkIoNoTabsPlaceholder noTabsPlaceholder =
        new KafkIoNoTabsPlaceholder();
    // The placeholder is first in the stack, so the tab pane is drawn above it.
    centerStack = new StackPane(noTabsPlaceholder, tabPane);

    // Show only the placeholder when there are no tabs
    noTabsPlaceholder.visibleProperty()
        .bind(Bindings.isEmpty(tabPane.getTabs()));

    buildLayout();

    installKeyFilter();

    // The state manager's open-cluster list is bound to mirror the contexts of the open tabs in
    // tab order, including reordering by drag.
    clusterContexts = EasyBind.map(
        tabPane.getTabs(),
        t -> ((ClusterTab) t).getClusterContext());

    EasyBind.bindContent(
        appContext.getStateManager().openClustersList(),
        clusterContexts);

    // Deferred with runLater, so stage.getScene() is read later rather than during init. A null
    // focus owner becomes Optional.empty().
    Platform.runLater(() -> appContext.getStateManager()
        .focusedNodeProperty()
        .bind(EasyBind.map(
            stage.getScene().focusOwnerProperty(),
            Optional::ofNullable)));

    EasyBind.listen(
        appContext.getStateManager().focusedTabProperty(),
        new InvalidationListener() {
          @Override
          public void invalidated(final Observable observable) {
          }
        });

    // Listen for cluster, connection-state, and removed-cluster changes in clusterContextsList
    appContext.getStateManager().clusterContextsList()
        .addListener((ListChangeListener<ClusterContext>) c -> {
          c.next();
          if (c.wasUpdated() || c.wasRemoved()) {
            // For an update, the changed element is the one at getFrom. For a removal, it is the
            // first removed element.
            final ClusterContext cluster = c.wasUpdated()
                ? c.getList().get(c.getFrom())
                : c.getRemoved().get(0);
            // A removed cluster closes its tabs when no remaining list entry shares its parent's
            // id. An updated cluster closes its tabs when it is no longer connected. An updated,
            // connected cluster opens a tab instead.
            if (c.wasRemoved()
                ? c.getList().stream()
                .noneMatch(context -> cluster.getParent().hasSameId(context))
                : !cluster.successfulConnectProperty()
                .get()) {
              final List<ClusterTab> tabs =
                  getClusterTabs(cluster);

              if (tabs != null) {
                // Tabs are closed without confirmation, and the cluster's parent id is then passed
                // to the cleanup helper.
                tabs.forEach(t -> closeTab(t, false));
              }
              ClusterCleanup.remove(
                  cluster.getParent().getId());
            } else if (c.wasUpdated()) {
              // a connect: the tab opens on the view the cluster tree picked for it
              Platform.runLater(() -> openTab(cluster));
            }
          }
          // After any change, including additions, every tab whose parent matches no context left
          // in the list is closed without confirmation.
          getClusterTabs().forEach(tab -> {
            final Optional<? extends ClusterContext> maybeContext =
                c.getList()
                    .stream()
                    .filter(context -> {
                      return tab.getClusterContext()
                          .getParent()
                          .hasSameId(context);
                    })
                    .findFirst();

            if (maybeContext.orElse(null) == null) {
              closeTab(tab, false);
            }
          });
        });

    // Tab selection drives the selected cluster. A null selection clears it, and a selected tab
    // that is not a ClusterTab leaves it unchanged.
    EasyBind.subscribe(tabPane.getSelectionModel().selectedItemProperty(), tab -> {
      if (tab instanceof ClusterTab ct) {
        appContext.getStateManager().setSelectedCluster(ct.getClusterContext());
      } else if (tab == null) {
        appContext.getStateManager().setSelectedCluster(null);
      }
    });

    // Re-posts the undo/redo state of the newly selected tab so undo controls reflect that tab.
    EasyBind.subscribe(tabPane.getSelectionModel().selectedItemProperty(), tab -> {
      if (tab instanceof ClusterTab ct) {
        ct.getTypeInfo().postUndoRedoEvent();
      }
    });

    // Bind the stage title to app settings
    final StringBinding titleBinding = Bindings.createStringBinding(
        () -> {
          AtomicReference<String> tailStr = new AtomicReference<>(FRAME_TITLE);
          if (appContext.getPreferencesService().getCertificate().autoConnectProperty().get()) {
            tailStr.set(tailStr.get() + " – memory-stick mode");
          }
          appContext.getStateManager().selectedClusterProperty().get()
                  .ifPresent(clusterContext -> tailStr.set(clusterContext.getClusterProperties().getName() + " – " + tailStr));
          return tailStr.get();
        },
        appContext.getStateManager().selectedClusterProperty(),
        appContext.getPreferencesService().getCertificate()
            .autoConnectProperty());

    stage.titleProperty().bind(titleBinding);
  }

  // -----------------------------------------------------------------------
  // Base Panel (tab)
  // -----------------------------------------------------------------------

  public int getBasePanelCount() {
    // Counts every tab in the pane, not only ClusterTabs.
    return tabPane.getTabs().size();
  }

  @Deprecated
  public TabPane getTabbedPane() {
    return tabPane;
  }

  public void setupAllTables() {
    tabPane.getTabs().forEach(tab -> {
    });
  }

  // =============================================================================
  // TABBED PANE & TAB HANDLING
  // =============================================================================

  private ContextMenu buildTabMenu(final ClusterTab clusterTab,
                                   final KafkaClient activeProfile) {

    // The menu offers disconnect, close-this-duplicate (for clones only), close all duplicates,
    // close other duplicates, and duplicate, with separators between the groups.
    final ContextMenu menu = new ContextMenu();
    final ButtonFactory b = new ButtonFactory(activeProfile);

    final List<MenuItem> items = new ArrayList<>();

    items.add(b.createItem(
        MenuAction.CLUSTER_DISCONNECT,
        new ClusterConnectAction(this, appContext, clusterTab.getClusterContext())));

    items.add(new SeparatorMenuItem());

    // Only a clone tab can close itself through this entry; the original tab's close goes through
    // the disconnect path in addTab.
    if (clusterTab.getClusterContext().isClone()) {
         items.add(b.createItem(
            MenuAction.CLOSE_CLUSTER_DUPLICATE,
            new CloseDuplicateTabCommand(this, this, clusterTab)));
    }
    items.add(b.createItem(
        MenuAction.CLOSE_DUPLICATED_CLUSTER_TABS,
        new CloseDuplicatedTabsCommand(this, clusterTab)));
    items.add(b.createItem(
        MenuAction.CLOSE_OTHER_DUPLICATED_CLUSTER_TABS,
        new CloseOtherDuplicatedTabsCommand(this, clusterTab)));

    items.add(new SeparatorMenuItem());

    items.add(b.createItem(
        MenuAction.DUPLICATE_CLUSTER_TAB,
        new DuplicateTabCommand(this, clusterTab)));

    menu.getItems().addAll(items);

    return menu;
  }

  // -----------------------------------------------------------------------
  // Create, remove Tabs
  // -----------------------------------------------------------------------

  public void openTab(final ClusterContext context) {
    // Opens with no specific pane class.
    openTab(context, null);
  }

  public void openTab(final ClusterContext context, final Class<? extends Pane> c) {
    log.debug("Opening tab for: {}", context.getIdName());
    ClusterTab clusterTab = null;
    // An existing tab with the same id and the same clone flag is selected instead of creating a
    // second one. The first such match wins.
    for (int i = 0; i < getClusterTabs().size(); i++) {
      final ClusterTab tab = getClusterTabAt(i);
      if (tab.getClusterContext().getId().equals(context.getId()) && tab.getClusterContext().isClone() == context.isClone()) {
        clusterTab = tab;
        break;
      }
    }
    if (clusterTab == null) {
      log.debug("Opening new tab for: {}", context.getIdName());
      // Colour is applied only when getClusterTabs finds more than one tab for the same parent id
      // after create, and only if the cluster has a colour.
      final ClusterTab ct = ClusterTab.create(context, this, appContext, c);
      // Set the color only if there are 2 or more tabs for the same instance, 1 of the tabs is just opening
      final List<ClusterTab> sameClusterTabs = getClusterTabs(context);
      if (sameClusterTabs.size() > 1) {
        final String colorName = getTabColorName(context);
        if (colorName != null) {
          ct.setIconColor(colorName);
        }
      }
    } else {
      log.debug("Showing tab for: {}", context.getIdName());
      showLibraryTab(clusterTab);
    }
  }

  @SuppressWarnings("rawtypes")
  public void addTab(final ClusterTab clusterTab, final boolean select) {
    log.debug("Adding tab to tabbedPane for: {}", clusterTab.getClusterContext().getIdName());
    // Adds the tab, and if select is true, selects it and moves focus to the tab pane.
    tabPane.getTabs().add(clusterTab);
    if (select) {
      tabPane.getSelectionModel().select(clusterTab);
      tabPane.requestFocus();
    }
    // The close request is always consumed, so the TabPane never removes the tab by itself. An
    // original tab runs the connect action for its parent, while a clone closes through closeTab
    // with confirmation.
    clusterTab.setOnCloseRequest(e -> {
      if (!clusterTab.getClusterContext().isClone()) {
        final ClusterConnectAction action =
            new ClusterConnectAction(this, appContext,
                clusterTab.getClusterContext().getParent());
        action.execute();
      } else {
        closeTab(clusterTab, true);
      }
      e.consume();
    });
    clusterTab.setContextMenu(buildTabMenu(clusterTab, LegacyServiceHolder.getSettingsCache()));
    // Each tab's type info gets its own endpoint listener.
    clusterTab.getTypeInfo().registerListener(new ConfigEventListener());
  }

  /**
   * Close and dispose of tabs matching the predicate
   *
   * @param askToSave      whether the user should be asked to confirm closing
   * @param shouldBeClosed which of the tabs should be closed
   * @return whether any tab was closed
   */
  public boolean closeTabPredicate(final boolean askToSave,
                                   final Predicate<ClusterTab> shouldBeClosed) {
    // Parents of closed tabs are collected in a set, so each cluster is re-checked once even if
    // several of its tabs close.
    final Set<ClusterContext> markedForCleanup = new HashSet<>();

    // removeIf removes all matching tabs in one pass. Each tab is cleaned up before it leaves the
    // list, and tabs that are not ClusterTabs are never removed.
    final boolean closed = tabPane.getTabs()
        .removeIf(tab -> {
          if (tab instanceof ClusterTab clusterTab) {
            if (shouldBeClosed.test(clusterTab)) {
              // When askToSave is true, the user can veto each tab separately, and a vetoed tab
              // stays open.
              if (!askToSave || confirmTabClose(clusterTab)) {
                log.debug("Closing tab for: {}", clusterTab.getClusterContext().getIdName());
                markedForCleanup.add(clusterTab.getClusterContext().getParent());
                clusterTab.cleanup();
                return true;
              }
            }
          }
          return false;
        });

    // If exactly one non-clone tab remains for a parent, its label is refreshed. For example,
    // closing the only clone of a cluster leaves the original tab, which then gets refreshed.
    for (final ClusterContext context : markedForCleanup) {
      final List<ClusterTab> remainingTabs = getClusterTabs(context);
      if (remainingTabs.size() == 1
          && !remainingTabs.getFirst().getClusterContext().isClone()) {
        remainingTabs.getFirst().refreshLabel();
      }
    }

    return closed;
  }

  @Override
  public boolean closeTab(final ClusterTab clusterTab, final boolean askToSave) {
    // Matches by identity, so at most this one tab closes. A null tab matches nothing and the
    // method returns false.
    return closeTabPredicate(askToSave, c -> c == clusterTab);
  }

  /**
   * Closes without confirmation or label refresh. Cleanup and removal are queued through the FX
   * thread helper, and a null tab is ignored.
   */
  private void closeTabAndDispose(final ClusterTab clusterTab) {
    if (clusterTab != null) {
      log.debug("Closing tab for: {}", clusterTab.getClusterContext().getIdName());
      FxThreadUtil.runLater(
          () -> {
            clusterTab.cleanup();
            tabPane.getTabs().remove(clusterTab);
          });
    }
  }

  /**
   * Closes the current tab without asking for confirmation.
   */
  public boolean closeCurrentTab() {
    // With no tab selected, getCurrentClusterTab gives null, nothing is closed, and false is
    // returned.
    return closeTab(getCurrentClusterTab(), false);
  }

  private boolean confirmTabClose(final ClusterTab tab) {
    final ButtonType buttonTypeClose =
        new ButtonType(Messages.get("Close"), ButtonBar.ButtonData.NO);
    final ButtonType buttonTypeCancel =
        new ButtonType(Messages.get("Cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

    // Brings the tab to the front first, so the user sees which cluster the question is about.
    openTab(tab.getClusterContext());

    final Optional<ButtonType> answer = dialogService.showCustomAlert(stage,
        Alert.AlertType.CONFIRMATION,
        Messages.get("Are you sure?"),
        Messages.get("Any retrieved data will be lost."),
        buttonTypeClose, buttonTypeCancel);

    // A dialog closed without a button gives an empty answer, which counts as consent to close.
    // Cancel vetoes the close.
    if (answer.isEmpty()) {
      return true;
    }

    if (answer.get().equals(buttonTypeCancel)) {
      return false;
    }

    return answer.get().equals(buttonTypeClose);
  }

  // =============================================================================
  // GENERIC METHODS
  // =============================================================================

  /**
   * Returns the tabs of the given cluster, or null if the tab pane has not been created yet
   **/
  public List<ClusterTab> getClusterTabs(
      final ClusterContext clusterContext
  ) {

    // Returns null before init has created the tab pane, so callers must handle null.
    if (tabPane == null) return null;

    // Matches on the parent context's id, so the original tab and all its clones are returned
    // together.
    return getClusterTabs().stream()
        .filter(c -> c.getClusterContext().getParent().getId()
            .equals(clusterContext.getParent().getId()))
        .toList();
  }

  /**
   * Return currently open tab
   **/
  public ClusterTab getCurrentClusterTab() {
    // Returns null before init or when nothing is selected; otherwise the selected tab is cast to
    // ClusterTab.
    if (tabPane == null || tabPane.getSelectionModel()
        .getSelectedItem() == null) return null;
    return (ClusterTab) tabPane.getSelectionModel().getSelectedItem();
  }

  public UndoManager getUndoManager() {
    return appContext.getUndoManager();
  }

  public Stage getMainStage() {
    return stage;
  }

  // =============================================================================
  // GENERIC HANDLERS
  // =============================================================================

  /*
   *  Load the cluster configuration in the background
   */
  public void openClusterConfig() {
    // Loads clusters on the task executor, passing the auto-connect flag. On success the state
    // manager's cluster list is replaced, which triggers the list listener set up in init.
    // Failures are only logged.
    final var task = BackgroundTask
        .of(() -> configLoader.loadClusters(appContext.getPreferencesService().getCertificate().isAutoConnect()))
        .onStart(this::reserved)
        .onSuccess(this::applyClusterContexts)
        .onError(this::logConfigError);
    appContext.getTaskExecutor().submit(task);
  }

  private void logConfigError(Exception e) {
    log.error("Error loading cluster config", e);
  }

  private void applyClusterContexts(List<ClusterContext> result) {
    appContext.getStateManager().clusterContextsList().setAll(result);
  }

  private void reserved() {

  }

  /**
   * Returns the cluster colour as a hex string, or null when the cluster has no colour; callers
   * then skip colouring.
   */
  private String getTabColorName(ClusterContext clusterContext) {
    Color color = ClusterColors.colorFor(clusterContext);
    if (color == null) {
      return null;
    }
    return ColorUtils.toHex(color);
  }


  // =============================================================================
  // GENERIC COMMANDS
  // =============================================================================

  protected final static class CloseWindowCommand extends ActionBase<CloseWindowCommand> {
    /**
     * Holds the frame whose close() decides whether the stage may actually close.
     */
    private final KafkIoFrame frame;

    public CloseWindowCommand(final MainMenu mainMenu, final KafkIoFrame frame) {
      super(mainMenu);
      this.frame = frame;
    }

    @Override
    public final void execute() {
      // The stage closes only when close() approves, meaning no busy tasks or the user confirmed.
      if (frame.close()) {
        frame.stage.close();
      }
    }
  }

  protected final static class CloseDuplicateTabCommand extends ActionBase<CloseDuplicateTabCommand> {
    private final KafkIoFrame frame;
    private final ClusterTab tab;

    /**
     * The first frame is handed to the base action, while the second is the one whose closeTab is
     * called.
     */
    public CloseDuplicateTabCommand(final KafkIoFrame frame, final KafkIoFrame kafkioFrame, final ClusterTab tab) {
      super(frame);
      this.frame = kafkioFrame;
      this.tab = tab;
    }

    @Override
    public final void execute() {
      this.frame.closeTab(this.tab, true);
    }
  }

  /**
   * An inner class so the enablement binding can reach this frame's tabPane.
   */
  private final class CloseDuplicatedTabsCommand extends ActionBase<CloseDuplicatedTabsCommand> {
    private final ClusterTab tab;

    public CloseDuplicatedTabsCommand(final KafkIoFrame frame, final ClusterTab tab) {
      super(frame);
      this.tab = tab;
      // The command is enabled only while the binding reports duplicated tabs for this tab.
      this.executable.bind(TabBindings.duplicatedTabsEnabled(tabPane, tab));
    }

    @Override
    public final void execute() {
      // Closes every clone tab that shares this tab's parent id, asking per tab, and leaves the
      // original open.
      KafkIoFrame.this.closeTabPredicate(true, t -> {
        return tab.getClusterContext().getParent().getId().equals(t.getClusterContext().getParent().getId())
            && t.getClusterContext().isClone();
      });
    }
  }

  /**
   * Also an inner class; its enablement is bound to whether other duplicated tabs exist.
   */
  private final class CloseOtherDuplicatedTabsCommand extends ActionBase<CloseOtherDuplicatedTabsCommand> {
    private final ClusterTab tab;

    public CloseOtherDuplicatedTabsCommand(final KafkIoFrame frame, final ClusterTab tab) {
      super(frame);
      this.tab = tab;
      this.executable.bind(TabBindings.otherDuplicatedTabsEnabled(tabPane, tab));
    }

    @Override
    public final void execute() {
      // Same as closing all duplicates, but the tab the menu belongs to is excluded even if it is
      // a clone.
      KafkIoFrame.this.closeTabPredicate(true, t -> {
        return tab != t
            && tab.getClusterContext().getParent().getId().equals(t.getClusterContext().getParent().getId())
            && t.getClusterContext().isClone();
      });
    }
  }

  private final static class DuplicateTabCommand extends ActionBase<DuplicateTabCommand> {
    private final ClusterTab tab;

    public DuplicateTabCommand(final KafkIoFrame frame, final ClusterTab tab) {
      super(frame);
      this.tab = tab;
      // Duplicating is always enabled.
      this.executable.set(true);
    }

    @Override
    public final void execute() {
      // Instead of opening the tab directly, it posts a request on the event bus, which
      // TabRequestListener handles. The request carries the parent context and this tab's pane
      // class, so the copy opens on the same view.
      EventBusUtils.post(new ClusterTabRequest(
          ClusterTabRequest.ClusterTabActionType.OPEN_TAB,
          tab.getClusterContext().getParent(), tab.getPaneClass()));
    }
  }

  /**
   * Registered on each tab's type info in addTab; both endpoint handlers are empty.
   */
  private static final class ConfigEventListener {
    @Subscribe
    public final void listen(final DefaultEndpoint event) {

    }

    @Subscribe
    public final void listen(final AlternateEndpoint event) {

    }
  }

  private final class TabRequestListener {
    @Subscribe
    public final void listen(final ClusterTabRequest event) {
      // When exactly one tab exists for the cluster, it is coloured now because a second one is
      // about to open; openTab colours the new tab.
      final ClusterContext c = event.getContext();
      List<ClusterTab> tabs = getClusterTabs(c);
      if (tabs.size() == 1) {
        String colorName = getTabColorName(c);
        if (colorName != null) {
          tabs.getFirst().setIconColor(colorName);
        }
      }
      // The tab is opened for a new context built from the parent, with the requested pane class.
      openTab(new ClusterContext(c.getParent()), event.getPaneClass());
    }
  }

  private final class NotificationEventListener {
    @Subscribe
    public final void listen(final ClusterTabNotificationEvent event) {
      // Notifications go only to the currently selected tab and are dropped when no tab is
      // selected.
      final ClusterTab tab = getCurrentClusterTab();
      if (tab != null) {
        final ClusterTab.ClusterNotificationPane np = tab.getNotificationPane();
        // runLater makes the pane update happen on the FX thread, whatever thread posted the
        // event.
        Platform.runLater(
            () -> np.notify(event.getGraphic(),
                event.getText(), event.getActions(),
                event.getDuration()));
      }
    }
  }
}
