/*
 * Builds and shows the application's dialogs, alerts, file choosers and toast notifications for
 * callers of the DialogHost methods. Every modal dialog goes through showAndWaitDialog, which adds
 * the demo popup hook and decorateDialog's icon and cluster color marker before blocking on
 * showAndWait. showBaseDialog applies the same steps but shows without blocking. A window passed
 * by the caller takes precedence; otherwise the main window given to the constructor becomes the
 * owner. The constructor also subscribes the instance to the event bus, so posted RareDialogEvents
 * become info, warning or exception dialogs on the FX thread.
 */
package com.brabevex.kafkio.gui;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.HeaderLayout;
import com.brabevex.common.javafx.gui.RareDialogEvent;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ControlHelpers;
import com.brabevex.common.javafx.gui.util.FileChooserSpec;
import com.brabevex.common.javafx.gui.util.FxThreadUtil;
import com.brabevex.common.javafx.gui.util.UiScheduler;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.common.util.EventBusUtils;
import com.brabevex.kafkio.gui.cluster.ClosableClusterDialog;
import com.brabevex.kafkio.gui.cluster.topic.actions.RecreateTopicChoiceNode;
import com.brabevex.kafkio.gui.help.OpenHelpTask;
import com.brabevex.kafkio.gui.help.issues.report.IssueCreateDialogView;
import com.brabevex.kafkio.gui.help.issues.report.IssueType;
import com.brabevex.kafkio.gui.util.BaseDialog;
import com.brabevex.kafkio.gui.util.ClusterColors;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.eventbus.Subscribe;
import com.tobiasdiez.easybind.EasyBind;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Shape;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.controlsfx.control.Notifications;
import org.controlsfx.control.TaskProgressView;
import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.dialog.ExceptionDialog;

import ct.css.CssClasses;
import ct.app.DemoDetector;
import ct.help.HelpService;
import ct.logs.ViewLogsTask;
import ct.popup.PopupDialog;
import ct.profile.ProfileContext;
import app.settings.ConfigurationModel;
import ct.styling.SceneStyler;
import ct.tasks.UiTaskRunner;

/**
 * Displays user interaction dialogs.
 */
@Slf4j
public class DialogService implements DialogHost {

    /**
     * How long a toast from showNotification stays visible before hiding: 1500 ms.
     */
    private final static Duration hideDelay = Duration.millis(1500);
    /**
     * Fallback owner for dialogs whose caller passes no window. It is also cast to Stage for the
     * log viewer and help task, so those paths throw ClassCastException unless it is a Stage.
     */
    private final Window owner;
    /**
     * Read only when the View Logs button builds its ViewLogsTask, together with the connection
     * info from environment.
     */
    private final ProfileContext context;
    private final ConfigurationModel environment;

    public DialogService(Window owner, ProfileContext context, ConfigurationModel environment) {
        this.owner = owner;
        this.context = context;
        this.environment = environment;
        // Registers this instance on the shared event bus so that handleRareDialogEvent receives
        // posts. This happens in the constructor, before any caller can use the instance.
        EventBusUtils.register(this);
    }

    /**
     * Returns an unshown alert with a null header, so the message appears only as content text. A
     * null owner is replaced by the main window inside createAlertDialog.
     */
    private AlertDialog buildAlert(Window owner, Alert.AlertType type, String title, String msg) {
        AlertDialog alertDialog = createAlertDialog(owner, type, title);
        alertDialog.setHeaderText(null);
        alertDialog.setContentText(msg);
        return alertDialog;
    }

    private AlertDialog createAlertDialog(Window owner, Alert.AlertType type, String title) {
        AlertDialog res = new AlertDialog(type, title, true);
        // JavaFX requires initOwner before the dialog is shown, so every alert built here leaves
        // with an owner already set.
        res.initOwner(owner == null ? this.owner : owner);
        return res;
    }

    @Override
    public final Optional<String> askText(Window owner, String title, String msg, String defaultValue) {
        // The default value prefills the editor. TextInputDialog's own converter returns the
        // editor text for an OK_DONE button and an empty Optional for cancel or close.
        TextInputDialog inputDialog = new TextInputDialog(defaultValue);
        inputDialog.setTitle(title);
        // The title is reused as the header text, unlike showReadOnlyText, which clears the
        // header.
        inputDialog.setHeaderText(title);
        inputDialog.setContentText(msg);
        if (owner != null) {
            inputDialog.initOwner(owner);
        } else {
            inputDialog.initOwner(this.owner);
        }
        return showAndWaitDialog(inputDialog);
    }

    @Override
    public final Optional<String> showReadOnlyText(Window owner, String title, String msg, String defaultValue) {
        TextInputDialog inputDialog = new TextInputDialog(defaultValue);
        // The editor is locked and skipped by focus traversal, so the text can be selected and
        // copied but not changed.
        inputDialog.getEditor().setEditable( false);
        inputDialog.getEditor().setFocusTraversable( false );
        inputDialog.setHeaderText(null);
        inputDialog.setContentText(msg);
        if (owner != null) {
            inputDialog.initOwner(owner);
        } else {
            inputDialog.initOwner(this.owner);
        }
        // Swapping these style classes makes the pane render like an information alert instead of
        // an input dialog.
        inputDialog.getDialogPane().getStyleClass().remove("text-input-dialog");
        inputDialog.getDialogPane().getStyleClass().addAll("alert","information");
        // The single button keeps OK_DONE data because TextInputDialog's converter returns the
        // text only for that data. With any other data the result would be empty.
        ButtonType okButton = new ButtonType("OK",ButtonBar.ButtonData.OK_DONE);
        inputDialog.getDialogPane().getButtonTypes().setAll(okButton);
        inputDialog.setTitle(title);
        return showAndWaitDialog(inputDialog);
    }

    @Override
    public final void showInfo(Window owner, String title, String msg) {
        Alert alert = buildAlert(owner, Alert.AlertType.INFORMATION, title, msg);
        showAndWaitDialog(alert);
    }

    @Override
    public final void showWarning(Window owner, String title, String msg) {
        Alert alert = buildAlert(owner, Alert.AlertType.WARNING, title, msg);
        showAndWaitDialog(alert);
    }

    @Override
    public final void showError(Window owner, String title, String msg) {
        Alert alert = buildAlert(owner, Alert.AlertType.ERROR, title, msg);
        showAndWaitDialog(alert);
    }

    @Override
    public final void showException(Window owner, String title, Throwable throwable) {
        // The throwable's localized message becomes the visible dialog text.
        showExceptionWithMessage(owner, title, throwable.getLocalizedMessage(), throwable);
    }

    @Override
    public final void showExceptionWithMessage(Window owner, String title, String msg, Throwable throwable) {
        log.error(title, msg, throwable);
        ExceptionDialog alert = createExceptionDialog(owner, title, throwable);
        // The message is shortened with a 500-character limit, while ExceptionDialog keeps the
        // full stack trace in its expandable area.
        alert.setContentText(TextUtils.truncate(msg, 500));
        alert.getDialogPane().setPrefWidth(600);
        alert.getDialogPane().setMinHeight(200);
        showAndWaitDialog(alert);
    }

    @Override
    public final void showExceptionWithContent(Window owner, String title, Node content, Throwable throwable) {
        log.error(title, throwable.getLocalizedMessage(), throwable);
        ExceptionDialog alert = createExceptionDialog(owner, title, throwable);
        // The caller's node replaces the pane content, so no message text is set here.
        alert.getDialogPane().setContent(content);
        showAndWaitDialog(alert);
    }

    /**
     * Shared by both exception paths: it builds a ControlsFX ExceptionDialog with Report and View
     * Logs buttons and ensures it has an owner.
     */
    private ExceptionDialog createExceptionDialog(Window owner, String title, Throwable throwable) {
        ExceptionDialog alert = new ExceptionDialog(throwable);
        alert.getDialogPane().setId("errorDialogPane");
        alert.setHeaderText(title);
        // A caller's window is applied first. If none was given, the check after the buttons falls
        // back to the main window.
        if (owner != null) {
            alert.initOwner(owner);
        }

        // report button
        ButtonType reportButton = new ButtonType(
                Messages.translate("Report"),
                ButtonBar.ButtonData.YES);
        alert.getDialogPane().getButtonTypes().add(reportButton);
        ControlHelpers.setTooltip(
                ControlHelpers.findButton(reportButton, alert.getDialogPane()),
                Messages.translate("If this appears to be a bug, please report it!")
        );
        // Pressing Report sets the result to YES and opens the issue form non-modally through
        // showBaseDialog, prefilled with the throwable's full stack trace.
        ControlHelpers.addButtonHandler(reportButton, alert.getDialogPane(), e -> {
            alert.setResult(ButtonType.YES);
            String stacktrace = ExceptionUtils.getStackTrace(throwable);
            showBaseDialog(new IssueCreateDialogView(IssueType.ERROR, stacktrace, true));
        });

        // opens the logs
        ButtonType viewErrorsButton = new ButtonType(Messages.translate("View Logs"), ButtonBar.ButtonData.NO);
        alert.getDialogPane().getButtonTypes().add(viewErrorsButton);
        ControlHelpers.addButtonHandler(viewErrorsButton, alert.getDialogPane(), e -> {
            // Opens the log viewer for the current profile and connection. It always casts
            // this.owner to Stage, whatever window the dialog itself belongs to.
            new ViewLogsTask((Stage) this.owner, context, environment.getConnectionInfo()).execute();
        });

        if (alert.getOwner() == null) {
            alert.initOwner(this.owner);
        }
        return alert;
    }

    @Override
    public final void showGenericError(Window owner, String msg) {
        Alert alert = buildAlert(
                owner,
                Alert.AlertType.ERROR,
                Messages.translate("Error Occurred"),
                msg
        );
        showAndWaitDialog(alert);
    }

    @Override
    public final boolean confirm(Window owner, String title, String msg) {
        Optional<ButtonType> result = showAndWaitDialog(buildAlert(owner, Alert.AlertType.CONFIRMATION, title, msg));
        // Returns true only when the result is the OK button. A cancel button or an empty result
        // gives false.
        return result.filter(buttonType -> ButtonType.OK == buttonType).isPresent();
    }

    @Override
    public final boolean confirmWithLabels(Window owner, String title, String msg, String yesLabel, String noLabel) {
        Alert alert = buildAlert(owner, Alert.AlertType.CONFIRMATION, title, msg);
        ButtonType yes = new ButtonType(yesLabel, ButtonBar.ButtonData.OK_DONE);
        ButtonType no = new ButtonType(noLabel, ButtonBar.ButtonData.NO);
        // Replaces the alert's default buttons. Only the identity of the yes button counts, so
        // pressing no or closing the window returns false.
        alert.getButtonTypes().setAll(yes, no);
        Optional<ButtonType> result = showAndWaitDialog(alert);
        return result.filter(buttonType -> yes == buttonType).isPresent();
    }

    @Override
    public final Object askWithChoiceNode(Window owner, String title, RecreateTopicChoiceNode choiceNode, String yesLabel, String noLabel, Function<Boolean, Object> bCons) {
        final Alert.AlertType type = Alert.AlertType.CONFIRMATION;
        final AlertDialog alertDialog = createAlertDialog(owner, type, title);
        alertDialog.setHeaderText(null);
        alertDialog.setContent(choiceNode);
        ButtonType yes = new ButtonType(yesLabel, ButtonBar.ButtonData.OK_DONE);
        ButtonType no = new ButtonType(noLabel, ButtonBar.ButtonData.NO);
        alertDialog.getButtonTypes().setAll(yes, no);
        Optional<ButtonType> result = showAndWaitDialog(alertDialog);
        return result.map(res -> bCons.apply(res == yes)).get();
    }

    @Override
    public final Optional<ButtonType> showCustomAlert(Window owner, Alert.AlertType type, String title, String msg, ButtonType... buttons) {
        Alert alert = buildAlert(owner, type, title, msg);
        // The given buttons replace the alert's default ones, and the chosen one is returned.
        alert.getButtonTypes().setAll(buttons);
        return showAndWaitDialog(alert);
    }

    @Override
    public final <R> Optional<R> showDialog(Dialog<R> dialog) {
        // Keeps an owner the caller already set and otherwise falls back to the main window.
        if (dialog.getOwner() == null) {
            dialog.initOwner(owner);
        }
        return showAndWaitDialog(dialog);
    }

    @Override
    public final Optional<String> askPassword(Window owner, String title, String header, String msg) {
        Dialog<String> pwDialog = new Dialog<>();
        pwDialog.setTitle(title);
        pwDialog.setHeaderText(header);
        CustomPasswordField passwordField = new CustomPasswordField();
        HBox contents = new HBox();
        contents.setSpacing(10);
        contents.getChildren().addAll(new Label(msg), passwordField);
        pwDialog.setTitle(title);
        pwDialog.getDialogPane().setContent(contents);
        if (owner != null) {
            pwDialog.initOwner(owner);
        } else {
            pwDialog.initOwner(this.owner);
        }
        pwDialog.getDialogPane().getButtonTypes().addAll(
                ButtonType.CANCEL,
                ButtonType.OK
        );
        // OK yields the typed text. Cancel or closing yields null, which showAndWait turns into an
        // empty Optional.
        pwDialog.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                return passwordField.getText();
            } else
                return null;
        });
        return showAndWaitDialog(pwDialog);
    }

    @Override
    public final Optional showTaskProgress(Window owner, String title, String msg, ClusterStateManager stateManager) {
        TaskProgressView taskProgressView = new TaskProgressView<>();
        // The view's task list mirrors the manager's tasks. With retainTasks false, finished tasks
        // drop out of the view.
        EasyBind.bindContent(taskProgressView.getTasks(), stateManager.getTasks());
        taskProgressView.setRetainTasks(false);
        // The graphic is looked up by task title. An unknown title yields null, and the task shows
        // without a graphic.
        taskProgressView.setGraphicFactory(task -> SceneStyler.taskGraphics.getOrDefault(((Task) task).getTitle(), null));

        final Label label = new Label(msg);

        final VBox vBox = new VBox(taskProgressView, label);
        final DialogPane dialogPane = new DialogPane();
        dialogPane.setContent(vBox);
        // A fresh DialogPane replaces the alert's own, which is why the buttons and minimum height
        // are set after the swap.
        final AlertDialog alertDialog = new AlertDialog(Alert.AlertType.WARNING, title);
        alertDialog.setDialogPane(dialogPane);
        alertDialog.getButtonTypes().setAll(ButtonType.YES, ButtonType.CANCEL);
        alertDialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        alertDialog.setResizable(true);
        if (owner != null) {
            alertDialog.initOwner(owner);
        } else {
            alertDialog.initOwner(this.owner);
        }
        // When the manager reports nothing running, the result is forced to YES before closing.
        // The caller then sees the same answer as if YES had been pressed.
        stateManager.runningProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // no tasks left in execution queue,
                // automatically close the dialog
                alertDialog.setResult(ButtonType.YES);
                alertDialog.close();
            }
        });

        return showAndWaitDialog(alertDialog);
    }

    @Override
    public final void showNotification(String msg) {
        log.info("notify(): {}", msg);
        // The notification is built inside runLater, so this may be called from any thread. The
        // log entry is still written on the calling thread.
        FxThreadUtil.runLater(() -> {
            // When more than five notifications are showing, ControlsFX collapses them into the
            // summary built here. The summary repeats the latest message and opens the help task
            // when clicked.
            Notifications.create()
                    .text(msg)
                    .position(Pos.BOTTOM_RIGHT)
                    .hideAfter(hideDelay)
                    .owner(owner)
                    .threshold(5, Notifications.create()
                            .title(Messages.translate("Last notification"))
                            .text("(" + Messages.translate("Check the event log to see all notifications") + ")\n\n" + msg)
                            .onAction(event ->
                                    new OpenHelpTask((Stage) owner, this, Injector.instantiateModelOrService(HelpService.class)).execute()))
                    .show();

        });
    }

    @Override
    public final Optional<Path> saveFile(FileChooserSpec fileChooserSpec) {
        final FileChooser chooser = createFileChooser(fileChooserSpec);
        // Blocks until the user picks a file or cancels. Cancel returns null, which becomes an
        // empty Optional.
        File file = chooser.showSaveDialog(this.owner);
        // Writes the filter the user ended on back into the spec so the caller can read it
        // afterwards. A null filter leaves the spec unchanged.
        Optional.ofNullable(chooser.getSelectedExtensionFilter()).ifPresent(fileChooserSpec::setSelectedFilter);
        return Optional.ofNullable(file)
                .map(File::toPath);
    }

    @Override
    public final Optional<Path> openFile(FileChooserSpec fileChooserSpec) {
        final FileChooser chooser = createFileChooser(fileChooserSpec);
        File file = chooser.showOpenDialog(this.owner);
        Optional.ofNullable(chooser.getSelectedExtensionFilter()).ifPresent(fileChooserSpec::setSelectedFilter);
        return Optional.ofNullable(file)
                .map(File::toPath);
    }

    /**
     * Copies the filters, default filter and initial directory from the spec. The spec's title
     * becomes the suggested file name, and its description, when non-null, becomes the window
     * title.
     */
    private static FileChooser createFileChooser(FileChooserSpec fileChooserSpec) {
        final FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().addAll(fileChooserSpec.getFilters());
        chooser.setSelectedExtensionFilter(fileChooserSpec.getDefaultFilter());
        chooser.setInitialFileName(fileChooserSpec.getTitle());
        if (fileChooserSpec.getDescription() != null) {
            chooser.setTitle(fileChooserSpec.getDescription());
        }
        // The initial directory is optional. When it is absent, the chooser keeps its default
        // start location.
        fileChooserSpec.getInitialDirectory().map(Path::toFile).ifPresent(chooser::setInitialDirectory);
        return chooser;
    }

    @Override
    public final void showBaseDialog(BaseDialog dlg) {
        if (dlg.getOwner() == null) {
            dlg.initOwner(this.owner);
        }
        if ( DemoDetector.isDemo() ) {
            dlg.setOnShowing(event -> {
                // In demo mode a PopupDialog is attached to the pane one second after showing
                // begins.
                UiScheduler.schedule(() -> new PopupDialog((dlg).getDialogPane()), 1, TimeUnit.SECONDS);
            });
        }
        decorateDialog(dlg);
        dlg.show();
    }

    // we need to go through this "showAndWait" method,
    // so that we can decorate the dialog
    private static <T> Optional<T> showAndWaitDialog(Dialog<T> dialog) {

        if ( DemoDetector.isDemo() ) {
            dialog.setOnShowing(event -> {
                // The delayed job is wrapped in runLater, so the popup is built on the FX thread
                // whichever thread UiTaskRunner runs it on.
                UiTaskRunner.INSTANCE.schedule( () -> FxThreadUtil.runLater(() -> new PopupDialog(dialog.getDialogPane())), 1, TimeUnit.SECONDS );
            });
        }

        // Decoration must precede showAndWait, which blocks the caller until the dialog closes and
        // returns its result.
        decorateDialog(dialog);
        return dialog.showAndWait();
    }

    private static <T> void decorateDialog(Dialog<T> dialog) {
        // Every dialog gets the app icon. Only ClosableClusterDialog instances also receive
        // cluster coloring.
        HeaderLayout.setIcon(dialog, "kafkioIcon16");
        if ( dialog instanceof ClosableClusterDialog) {
            ClusterContext clusterContext = ((ClosableClusterDialog) dialog).getClusterContext();
            if (ClusterColors.hasColor(clusterContext)) {
                // decorate the dialog with the cluster color
                Node content = dialog.getDialogPane().getContent();

                Shape colorMarker = ClusterColors.colorMarker(clusterContext);
                StackPane.setAlignment(colorMarker, Pos.TOP_LEFT);
                colorMarker.setMouseTransparent(false);
                // The original content is stacked under the color marker pinned to the top-left,
                // and the stack becomes the pane's new content.
                StackPane stackPane = new StackPane(content, colorMarker);
                content.getStyleClass().removeAll("content");
                dialog.getDialogPane().setContent(stackPane);
                String color = ClusterColors.colorOf(clusterContext);
                // Exposes the cluster color to stylesheets as a CSS property on the dialog pane.
                CssClasses.setProperty(dialog.getDialogPane(),"-ct-cluster-color", color);
            } else {
                // A cluster without a color gets the property removed from the pane.
                CssClasses.removeProperty(dialog.getDialogPane(),"-ct-cluster-color");
            }
        }
    }

    @Subscribe
    public void handleRareDialogEvent(RareDialogEvent event) {
        // Dialog work moves onto the FX thread because the bus may deliver on the posting thread.
        // Every dialog is owned by the main window, and levels other than ERROR, WARN and INFO are
        // ignored.
        FxThreadUtil.runLater( () -> {
            if ( event.getLevel().equals(RareDialogEvent.Level.ERROR) ) {
                showExceptionWithMessage(owner, event.getTitle(), event.getMessage(), event.getThrowable());
            } else if ( event.getLevel().equals(RareDialogEvent.Level.WARN)) {
                showWarning(owner, event.getTitle(), event.getMessage());
            } else if ( event.getLevel().equals(RareDialogEvent.Level.INFO)) {
                showInfo(owner, event.getTitle(), event.getMessage());
            }
        });
    }
}
