/*
 * Builds the application's main menu bar and points the user back to it when every side pane has
 * been closed. The constructor stores its collaborators, calls initMenus to fill five menus, then
 * registers a listener on the side-pane list held by the state manager. initMenus creates each
 * entry through a ButtonFactory keyed by MenuAction values and wires it to an action object built
 * from the shared services context. The viewMenu field bridges the two steps, because the listener
 * finds the View button by comparing its text with that menu's label.
 */
package com.brabevex.kafkio.gui;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.model.util.FileUpdateMonitor;
import com.brabevex.common.javafx.gui.controls.HintBubble;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.sidepane.SidePane;
import com.brabevex.kafkio.gui.sidepane.SidePaneItem;
import com.brabevex.kafkio.gui.preferences.PreferencesAction;
import com.brabevex.kafkio.gui.jksconverter.JksConverterDialog;
import com.brabevex.kafkio.gui.networktool.ConnectionTestTask;
import com.brabevex.kafkio.gui.cluster.properties.general.docker.DockerSetupTask;
import com.brabevex.kafkio.gui.help.OpenHelpPageAction;
import com.brabevex.kafkio.gui.help.CheckUpdatesAction;
import com.brabevex.kafkio.gui.help.FeatureOrBugAction;
import com.brabevex.kafkio.gui.help.ErrorConsoleAction;
import com.brabevex.kafkio.gui.help.SplashScreenAction;
import com.brabevex.kafkio.gui.help.AboutAction;
import com.sun.javafx.scene.control.MenuBarButton;

import ct.action.OpenTerminalLogsAction;
import ct.action.OpenLogFileAction;
import ct.action.OpenLogFolderAction;
import ct.action.ToggleCompactTablesAction;
import app.cluster.ClusterConfigEditAction;
import app.cluster.ClusterConnectAction;
import app.cluster.ClusterDeleteAction;
import app.cluster.ClusterDuplicateAction;
import app.docs.DocPage;
import app.menu.ButtonFactory;
import app.menu.MenuAction;
import ct.app.AppInfo;
import ct.app.DemoDetector;
import ct.debug.AdhocConsumerGroups;
import ct.debug.AdhocSchemas;
import ct.debug.GarbageCollect;
import ct.debug.HeapStats;
import ct.debug.StateDump;
import ct.web.OpenUrlAction;
import ct.clusters.ClusterConfigStore;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.skin.MenuBarSkin;
import javafx.scene.layout.HBox;

/**
 * A JavaFX MenuBar whose whole content is built once, during construction.
 */
public class MainMenu extends MenuBar {

  private final KafkIoFrame frame;
  private final SidePane sidePane;
  private final FileUpdateMonitor fileUpdateMonitor;
  private final KafkIoServices context;
  /**
   * Not final because initMenus assigns it rather than the constructor body; kept as a field so
   * the side-pane listener can read its label later.
   */
  private Menu viewMenu;

  public MainMenu(KafkIoFrame frame, SidePane sidePane, KafkIoServices context, FileUpdateMonitor fileUpdateMonitor) {
    this.frame = frame;
    this.sidePane = sidePane;
    this.context = context;
    this.fileUpdateMonitor = fileUpdateMonitor;
    // Runs before the listener is added, so viewMenu is already set whenever the listener reads
    // its text.
    initMenus();

    // when the last side pane is closed, point the user at the view menu
    context.getStateManager().getSidePanes().addListener((ListChangeListener) change -> {
      // The listener fires on every change to the side-pane list but acts only once the list is
      // empty.
      if (change.getList().isEmpty()) {
        // Depends on the skin's first child being an HBox of MenuBarButton nodes, one per menu, so
        // a different skin layout would break the casts below.
        MenuBarSkin skin = (MenuBarSkin) this.getSkin();
        // The hint text goes through Messages.translate like every menu label. The View button is
        // then matched by its translated text, so both sides use the same language; findFirst
        // shows the bubble at most once, and nothing is shown if no button matches.
        HintBubble hint = HintBubble.of(Messages.translate("You can get them back here!"));
        ((HBox) skin.getChildren().get(0)).getChildren().stream()
            .filter(m -> ((MenuBarButton) m).getText().equals(viewMenu.getText()))
            .findFirst().ifPresent(hint::show);
      }
    });
  }

  private void initMenus() {
    // One factory builds every item: an optional string id comes first, then the MenuAction, the
    // handler, and for toggle items a binding as the last argument.
    final ButtonFactory buttons = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

    final Menu fileMenu = new Menu(Messages.translate("File"));
    final Menu clusterMenu = new Menu(Messages.translate("Cluster"));
    viewMenu = new Menu(Messages.translate("View"));
    final Menu toolsMenu = new Menu(Messages.translate("Tools"));
    final Menu helpMenu = new Menu(Messages.translate("Help"));

    // File menu: new cluster, preferences and quit. The new-cluster action is the same class as
    // the Cluster menu's edit item, but it is built without the trailing true argument.
    fileMenu.getItems().addAll(//
        buttons.createItem(MenuAction.NEW_KAFKA_CLUSTER, //
            new ClusterConfigEditAction( //
                this, context,
                Injector.instantiateModelOrService(ClusterConfigStore.class) //
            )
        ),
        buttons.createItem(MenuAction.SHOW_PREFS, new PreferencesAction(this, frame, context.getTaskExecutor())),
        new SeparatorMenuItem(),
        buttons.createItem(MenuAction.QUIT, new KafkIoFrame.CloseWindowCommand(this, frame))
    );

    // Connect and disconnect share ClusterConnectAction and differ only in the boolean passed.
    // Each cluster action gets its store from its own Injector.instantiateModelOrService call, and
    // each item carries an "mm...Btn" id.
    clusterMenu.getItems().addAll(//
        buttons.createItem("mmConnectClusterBtn", MenuAction.CLUSTER_CONNECT, new ClusterConnectAction(this, context, true)), //
        buttons.createItem("mmDisconnectClusterBtn", MenuAction.CLUSTER_DISCONNECT, new ClusterConnectAction(this, context, false)), //
        new SeparatorMenuItem(), //
        buttons.createItem("mmEditClusterBtn", MenuAction.EDIT_KAFKA_CLUSTER, //
            new ClusterConfigEditAction( //
                this, context,
                Injector.instantiateModelOrService(ClusterConfigStore.class), // config store
                true) //
        ), //
        buttons.createItem("mmDuplicateClusterBtn", MenuAction.DUPLICATE_KAFKA_CLUSTER, //
            new ClusterDuplicateAction( //
                this, context,
                Injector.instantiateModelOrService(ClusterConfigStore.class) //
            ) //
        ), //
        buttons.createItem("mmDeleteClusterBtn", MenuAction.DELETE_KAFKA_CLUSTER, //
            new ClusterDeleteAction( //
                this, context,
                Injector.instantiateModelOrService(ClusterConfigStore.class) //
            ) //
        )//
    );

    // The config and logs submenus reuse the same three MenuActions (console, folder, text file),
    // so only their ids, such as "mmOpenTerminalConfig" versus "mmOpenTerminalLogs", tell the six
    // items apart. The log-file action receives the dialog service and the log file path from
    // preferences rather than the whole context.
    toolsMenu.getItems().addAll(//
        buttons.createSubmenu(
            MenuAction.SHOW_CONFIG_IN_MENU, //
            buttons.createItem("mmOpenTerminalConfig", MenuAction.OPEN_CONSOLE, new OpenTerminalConfigAction(this, context)), //
            buttons.createItem("mmOpenConfigFolderConfig", MenuAction.OPEN_FOLDER, new OpenConfigFolderAction(this, context)), //
            buttons.createItem("mmOpenConfigFileConfig", MenuAction.OPEN_TEXT_FILE, new OpenConfigFileAction(this, context)) //
        ),
        buttons.createSubmenu(
            MenuAction.SHOW_LOGS_IN_MENU, //
            buttons.createItem("mmOpenTerminalLogs", MenuAction.OPEN_CONSOLE, new OpenTerminalLogsAction(this, context)), //
            buttons.createItem("mmOpenConfigFolderLogs", MenuAction.OPEN_FOLDER, new OpenLogFolderAction(this, context)), //
            buttons.createItem("mmOpenConfigFileLogs", MenuAction.OPEN_TEXT_FILE, //
                new OpenLogFileAction( //
                    this, context.getDialogService(),
                    context.getPreferencesService().getLogFile() //
                ) //
            ) //
        ), //
        buttons.createItem("mmOpenJksConverter", MenuAction.OPEN_JKS_CONVERTER, //
            new JksConverterDialog(this, context).createAction(this) //
        ), //
        buttons.createItem("mmOpenNetworkTool", MenuAction.OPEN_NETWORK_TOOL, //
            new ConnectionTestTask(this, context).createAction(this) //
        ),

        new SeparatorMenuItem(), //
        buttons.createItem("mmOpenSampleDockerCompose", MenuAction.OPEN_SAMPLE_DOCKER_COMPOSE, //
            new DockerSetupTask(this, context).createAction(this) //
        )

    );

    // Both side-pane entries are declared here because each is used three times below: for its
    // toggle action, its toggle command and its visibility binding.
    var healthItem = SidePaneItem.HEALTH;
    var clustersItem = SidePaneItem.KAFKA_CLUSTERS;


    // The third argument binds each side-pane item to that pane's visibility, so the item tracks
    // panes opened or closed elsewhere. The compact-tables item passes the same preference
    // property to its action and as its binding, so toggling it and reflecting it use one value.
    viewMenu.getItems().addAll(//
        buttons.createItem(healthItem.getToggleAction(),
            sidePane.getToggleCommandFor(healthItem),
            sidePane.paneVisibleBinding(healthItem)
        ),
        buttons.createItem(clustersItem.getToggleAction(),
            sidePane.getToggleCommandFor(clustersItem),
            sidePane.paneVisibleBinding(clustersItem)
        ),
        new SeparatorMenuItem(),
        buttons.createItem(MenuAction.TOGGLE_COMPACT_TABLES,
            new ToggleCompactTablesAction(this,
                context.getPreferencesService().getGeneralSettings().getTableSettings().compactTables()
            ),
            context.getPreferencesService().getGeneralSettings().getTableSettings().compactTables()
        )
    );

    // Most link targets come from build info fields. The release-notes entry is first passed
    // through AppInfo's urlResolver, while the others are handed to OpenUrlAction as they are.
    helpMenu.getItems().addAll(//
        buttons.createItem(MenuAction.HELP, new OpenHelpPageAction(this, DocPage.CONTENTS, context)),
        buttons.createItem(MenuAction.COMMERCIAL_SUPPORT,
            new OpenUrlAction(this, context.getBuildInfo().commercialSupport, context)
        ),
        new SeparatorMenuItem(),
        buttons.createItem(MenuAction.DONATE, new OpenUrlAction(this, context.getBuildInfo().donateUrl, context)),
        buttons.createItem(MenuAction.SEARCH_FOR_UPDATES, new CheckUpdatesAction(this, Injector.instantiateModelOrService(AppInfo.class), context)),
        buttons.createItem(MenuAction.FEATURE_OR_BUG, new FeatureOrBugAction(this, context)),
        buttons.createSubmenu(
            MenuAction.WEB_MENU, //
            buttons.createItem(MenuAction.OPEN_WEBPAGE, new OpenUrlAction(this, context.getBuildInfo().homepageUrl, context)), //
            buttons.createItem(MenuAction.OPEN_TWITTER, new OpenUrlAction(this, context.getBuildInfo().twitter, context)), //
            new SeparatorMenuItem(), //
            buttons.createItem(MenuAction.OPEN_RELEASE_NOTES,
                new OpenUrlAction(this, //
                    Injector.instantiateModelOrService(AppInfo.class).urlResolver.resolve(context.getBuildInfo().releaseNotes),
                    context
                ) //
            ) //
        ),
        new SeparatorMenuItem(),
        buttons.createItem(MenuAction.ERROR_CONSOLE, new ErrorConsoleAction(this, context.getBuildInfo(), context.getObjectFactory())),
        new SeparatorMenuItem(),
        buttons.createItem(MenuAction.SPASH_SCREEN, new SplashScreenAction(this, context)),
        buttons.createItem(MenuAction.ABOUT, new AboutAction(this, context))
    );

    // Demo-only diagnostic items are appended after About, with one separator added before the
    // first of them; outside demo mode the Help menu ends at About.
    if (DemoDetector.isDemo()) {
      helpMenu.getItems().addAll( //
          new SeparatorMenuItem(),
          buttons.createItem(MenuAction.DEV_PRINT_MEM, new HeapStats(this, context))
      );
      helpMenu.getItems().addAll(buttons.createItem(MenuAction.DEV_PRINT_STATE, new StateDump(this, context)));
      helpMenu.getItems().addAll(buttons.createItem(MenuAction.DEV_DO_GC, new GarbageCollect(this, context)));
      helpMenu.getItems().addAll(buttons.createItem(MenuAction.DEV_CREATE_SCHEMAS, new AdhocSchemas(this, context)));
      helpMenu.getItems().addAll(buttons.createItem(MenuAction.DEV_CREATE_CONSUMER_GROUPS, new AdhocConsumerGroups(this, context)));
    }

    // The "mainMenu" style class lets stylesheets target this bar.
    this.getStyleClass().add("mainMenu");
    // Menus appear in this order (File, Cluster, Tools, View, Help), which differs from their
    // creation order. The side-pane listener finds View by its text, so reordering here does not
    // affect it.
    this.getMenus().addAll(fileMenu, clusterMenu, toolsMenu, viewMenu, helpMenu);
    // Asks JavaFX to place the menus in the platform's system menu bar where one is supported, and
    // otherwise to keep them in the window.
    setUseSystemMenuBar(true);
  }

}
