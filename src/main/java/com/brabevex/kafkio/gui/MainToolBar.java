/*
 * Builds the application's main toolbar and wires its parts to shared services. It holds four
 * cluster management buttons and connect and disconnect buttons on the left, a fixed spacer and a
 * growing spacer, a donate and homepage area whose hint label appears on a timer, and a background
 * task indicator at the far right. The indicator's progress and tooltip follow the state manager's
 * progress and running properties. Clicking the indicator toggles a pop-over that lists the state
 * manager's tasks. The pop-over and its list subscription live in fields, so a second click can
 * hide the pop-over and release the subscription.
 */
package com.brabevex.kafkio.gui;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.gui.controls.helpers.Animations;
import com.brabevex.common.javafx.gui.controls.table.OverlayLabels;
import com.brabevex.common.javafx.gui.util.UiScheduler;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.common.javafx.model.util.FileUpdateMonitor;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.tobiasdiez.easybind.EasyBind;
import com.tobiasdiez.easybind.Subscription;

import app.menu.ButtonFactory;
import app.menu.MenuAction;
import app.cluster.ClusterConfigEditAction;
import app.cluster.ClusterConnectAction;
import app.cluster.ClusterDeleteAction;
import app.cluster.ClusterDuplicateAction;
import ct.clusters.ClusterConfigStore;
import ct.styling.SceneStyler;
import ct.web.OpenUrlAction;

import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.TaskProgressView;

public class MainToolBar extends ToolBar {

    private final KafkIoFrame frame;

    private final FileUpdateMonitor fileMonitor;

    private final KafkIoServices context;

    private PopOver donatePopOver;
    /**
     * Created on the first click that opens the task list and reused afterwards; stays null until
     * then.
     */
    private PopOver taskPopOver;
    /**
     * Content binding from the state manager's task list into the currently shown progress view;
     * replaced each time the pop-over opens and unsubscribed when a click closes it.
     */
    private Subscription taskSubscription;

    /**
     * The fields must be assigned before buildLayout runs, because the layout code reads context.
     */
    public MainToolBar(KafkIoFrame frame, KafkIoServices context, FileUpdateMonitor fileMonitor) {
        setId("mainToolBar");
        this.frame = frame;
        this.context = context;
        this.fileMonitor = fileMonitor;

        buildLayout();
    }

    private void buildLayout() {
        // One factory creates every toolbar button, using the cached settings it is given.
        ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

        Region leftSpacer = new Region();
        Region rightSpacer = new Region();

        Label donateLabel = new Label("Please donate");
        donateLabel.setStyle("-fx-font-weight: bold;");
        donateLabel.setGraphic(IconType.RIGHT.getGraphicNode());
        donateLabel.setContentDisplay(ContentDisplay.RIGHT);

        // Both labels are stacked into one control and kept hidden until the timed prompt below
        // shows them.
        OverlayLabels overlayLabels = new OverlayLabels(new Label("Find KafkIO useful?"), donateLabel);
        overlayLabels.hide();

        // Show the donation hint a minute after start and hide it again an hour later
        if (context.getAppUsageTrackerService().shouldPrompt("Donate")) {
            // markPrompted runs only inside the delayed task, so closing the application before
            // the minute passes leaves the prompt unmarked and eligible again.
            UiScheduler.schedule(() -> {
                overlayLabels.show();
                Animations.highlight(overlayLabels, Duration.seconds(2), Duration.seconds(3));
                context.getAppUsageTrackerService().markPrompted("Donate");

                UiScheduler.schedule(overlayLabels::hide, 60, TimeUnit.MINUTES);
            }, 60, TimeUnit.SECONDS);
        }

        VBox donateLabelBox = new VBox();
        donateLabelBox.setAlignment(Pos.CENTER);
        donateLabelBox.getChildren().add(overlayLabels);

        // The donate and homepage buttons each open a URL taken from the build info.
        HBox donateBox = new HBox(5,
            donateLabelBox,
            buttonFactory.createButton(MenuAction.DONATE, new OpenUrlAction(this, context.getBuildInfo().donateUrl, context)),
            buttonFactory.createButton(MenuAction.OPEN_WEBPAGE, new OpenUrlAction(this, context.getBuildInfo().homepageUrl, context))
        );
        donateBox.setId("donateHomeToolbar");

        HBox taskBox = new HBox(createTaskIndicator());
        taskBox.setId("taskIndicatorToolbar");

        // Each cluster action gets its own ClusterConfigStore from the injector. The edit action
        // differs from the new action only by its extra true argument and by being wrapped with
        // createButton instead of being converted with toHandler. Connect and disconnect share one
        // action class that is switched by its boolean.
        HBox mainBar = new HBox(5,
                buttonFactory.createHandlerButton(MenuAction.NEW_KAFKA_CLUSTER,
                        new ClusterConfigEditAction(this,
                                context,
                                Injector.instantiateModelOrService(ClusterConfigStore.class)).toHandler(this)),
                buttonFactory.createButton("mtbEditClusterBtn", MenuAction.EDIT_KAFKA_CLUSTER,
                        new ClusterConfigEditAction(this,
                                context,
                                Injector.instantiateModelOrService(ClusterConfigStore.class),
                                true
                        )),
                buttonFactory.createButton("mtbDuplicateClusterBtn", MenuAction.DUPLICATE_KAFKA_CLUSTER,
                        new ClusterDuplicateAction(this,
                                context,
                                Injector.instantiateModelOrService(ClusterConfigStore.class))),
                buttonFactory.createButton("mtbDeleteClusterBtn", MenuAction.DELETE_KAFKA_CLUSTER,
                        new ClusterDeleteAction(this,
                                context,
                                Injector.instantiateModelOrService(ClusterConfigStore.class))
                ),
                new Separator(Orientation.VERTICAL),
                buttonFactory.createButton("mtbConnectClusterBtn", MenuAction.CLUSTER_CONNECT, new ClusterConnectAction(this, context, true)),
                buttonFactory.createButton("mtbDisconnectClusterBtn", MenuAction.CLUSTER_DISCONNECT, new ClusterConnectAction(this, context, false))
        );
        mainBar.setAlignment(Pos.CENTER_LEFT);
        mainBar.setId("mainToolBarHbox");

        // The order matters: mainBar stays on the left, the fixed leftSpacer keeps a gap, and the
        // growing rightSpacer pushes the donate and task boxes to the right end.
        getItems().addAll(
                mainBar,
                leftSpacer,
                rightSpacer,
                donateBox,
                new Separator(Orientation.VERTICAL),
                taskBox
        );

        // Setting the min and max width to the preferred size pins this spacer at exactly 50
        // pixels.
        leftSpacer.setPrefWidth(50);
        leftSpacer.setMinWidth(Region.USE_PREF_SIZE);
        leftSpacer.setMaxWidth(Region.USE_PREF_SIZE);
        // SOMETIMES lets this spacer absorb the free width left over when no sibling has a higher
        // grow priority.
        HBox.setHgrow(rightSpacer, Priority.SOMETIMES);

        getStyleClass().add("mainToolbar");
    }

    /**
     * Returns a new icon-only button with a translated tooltip; setAll replaces the button's
     * default style classes with "icon-button" alone.
     */
    Button createImportButton() {
        Button importButton = new Button();
        importButton.setGraphic(IconCatalog.Icon.IMPORT.getGraphicNode());
        importButton.getStyleClass().setAll("icon-button");
        importButton.setFocusTraversable(false);

        // no action attached yet
        importButton.setOnMouseClicked(event -> {
        });

        importButton.setTooltip(new Tooltip(Messages.translate("Import by ID")));

        return importButton;
    }

    Group createTaskIndicator() {

        final ProgressIndicator painTime = new ProgressIndicator();
        painTime.getStyleClass().add("progress-indicatorToolbar");
        painTime.progressProperty().bind(context.getStateManager().progressProperty());

        Tooltip taskTooltip = new Tooltip(Messages.translate("Background tasks are running"));
        Tooltip emptyTooltip = new Tooltip(Messages.translate("No background tasks running"));

        // The listener below fires only on changes, so this tooltip remains until the running
        // property first changes.
        painTime.setTooltip(emptyTooltip);

        context.getStateManager().runningProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                painTime.setTooltip(taskTooltip);
            } else {
                painTime.setTooltip(emptyTooltip);
            }
        });

        // While the indicator is determinate, its preferred width follows its actual width. The
        // clip keeps it square, for example a width of 24 gives a 24 by 24 clip. A zero width is
        // skipped, because a zero-sized clip would hide the indicator.
        painTime.widthProperty().addListener((observable, oldValue, newValue) -> {
            if (!painTime.isIndeterminate()) {
                painTime.setPrefWidth(newValue.doubleValue());
            }

            if (newValue.doubleValue() > 0) {
                painTime.setClip(new Rectangle(newValue.doubleValue(), newValue.doubleValue()));
            }
        });

        // A click toggles the list: when the pop-over is showing, it is hidden and its
        // subscription released; otherwise a fresh view is bound to the state manager's tasks and
        // shown.
        painTime.setOnMouseClicked(event -> {
            if (taskPopOver != null && taskPopOver.isShowing()) {
                taskPopOver.hide();
                taskSubscription.unsubscribe();
                return;
            }

            TaskProgressView<Task<?>> taskProgressView = new TaskProgressView<>();
            taskSubscription = EasyBind.bindContent(
                    taskProgressView.getTasks(),
                    context.getStateManager().getTasks());

            // Tasks that finish drop out of the view instead of being kept.
            taskProgressView.setRetainTasks(false);
            // The graphic is looked up by task title; a title with no entry gets no graphic.
            taskProgressView.setGraphicFactory(t -> {
                return SceneStyler.taskGraphics.getOrDefault(t.getTitle(), null);
            });
            // The pop-over is built once, then has its content swapped each time for the newly
            // bound view.
            if (taskPopOver == null) {
                taskPopOver = new PopOver(taskProgressView);
                taskPopOver.setTitle(Messages.translate("Background Tasks"));
                taskPopOver.setArrowLocation(PopOver.ArrowLocation.RIGHT_TOP);
            }
            taskPopOver.setContentNode(taskProgressView);
            taskPopOver.show(painTime);
        });

        // The Group gives the indicator its preferred size and does not stretch it to the
        // toolbar's height.
        Group taskMeter = new Group(painTime);

        return taskMeter;
    }
}
