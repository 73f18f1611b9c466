/*
 * Declares the dialogs, prompts, notifications and file choosers the GUI asks for. An
 * implementation provides the abstract methods. The default methods map other names and argument
 * lists onto those methods, so callers using any spelling reach the same dialog.
 */
package com.brabevex.common.javafx.gui;

import com.brabevex.common.javafx.gui.util.FileChooserSpec;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.cluster.topic.actions.RecreateTopicChoiceNode;
import com.brabevex.kafkio.gui.util.BaseDialog;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

/**
 * User interaction dialogs, notifications and file choosers.
 */
public interface DialogHost {
    Optional<String> askText(Window owner, String title, String msg, String defaultValue);
    Optional<String> showReadOnlyText(Window owner, String title, String msg, String defaultValue);
    void showInfo(Window owner, String title, String msg);
    void showWarning(Window owner, String title, String msg);
    void showError(Window owner, String title, String msg);
    void showException(Window owner, String title, Throwable throwable);
    void showExceptionWithMessage(Window owner, String title, String msg, Throwable throwable);
    void showExceptionWithContent(Window owner, String title, Node content, Throwable throwable);
    void showGenericError(Window owner, String msg);
    boolean confirm(Window owner, String title, String msg);
    boolean confirmWithLabels(Window owner, String title, String msg, String yesLabel, String noLabel);
    Object askWithChoiceNode(Window owner, String title, RecreateTopicChoiceNode choiceNode, String yesLabel, String noLabel, Function<Boolean, Object> bCons);
    Optional<ButtonType> showCustomAlert(Window owner, Alert.AlertType type, String title, String msg, ButtonType... buttons);
    <R> Optional<R> showDialog(Dialog<R> dialog);
    Optional<String> askPassword(Window owner, String title, String header, String msg);
    Optional showTaskProgress(Window owner, String title, String msg, ClusterStateManager stateManager);
    void showNotification(String msg);
    Optional<Path> saveFile(FileChooserSpec fileChooserSpec);
    Optional<Path> openFile(FileChooserSpec fileChooserSpec);
    void showBaseDialog(BaseDialog dlg);

    // Other spellings that many callers use.
    default void showError(Window owner, String title, Throwable throwable) {
        showException(owner, title, throwable);
    }

    /**
     * With both a message and a Throwable, this forwards to showExceptionWithMessage.
     */
    default void showError(Window owner, String title, String msg, Throwable throwable) {
        showExceptionWithMessage(owner, title, msg, throwable);
    }

    /**
     * The five-argument confirm forwards to confirmWithLabels with the caller's yes and no labels.
     */
    default boolean confirm(Window owner, String title, String msg, String yesLabel, String noLabel) {
        return confirmWithLabels(owner, title, msg, yesLabel, noLabel);
    }

    /**
     * showInfo with only a message shows a notification, not the info dialog that takes an owner
     * and a title.
     */
    default void showInfo(String msg) {
        showNotification(msg);
    }

    /**
     * The same notification as showInfo(String); only the name differs.
     */
    default void showMessage(String msg) {
        showNotification(msg);
    }

    /**
     * The same notification as showInfo(String) and showMessage.
     */
    default void showStatus(String msg) {
        showNotification(msg);
    }
}
