/*
 * Hands the folder of the cluster configuration file to the app paths service, reporting an
 * IOException in an error dialog.
 */
package com.brabevex.kafkio.gui;

import com.brabevex.common.javafx.logic.l10n.Messages;

import ct.action.ActionBase;

import java.io.IOException;

import javafx.scene.Node;

/**
 * Opens a terminal in the folder of the cluster file.
 */
public final class OpenTerminalConfigAction extends ActionBase<OpenTerminalConfigAction> {

    private final KafkIoServices context;

    public OpenTerminalConfigAction(Node owner, KafkIoServices context) {
        super(owner);
        this.context = context;
    }

    @Override
    public void execute() {
        try {
            // Unlike the folder action, this passes the parent directory as a string, together
            // with the dialog host.
            context.getAppPaths().exportFile(OpenConfigFileAction.configFile(context).getParent().toString(), context.getDialogHost());
        } catch (IOException e) {
            context.getDialogHost().showError(getOwnerWindow(), Messages.get("Show Config"), Messages.get("Could not open a terminal."), e);
        }
    }
}
