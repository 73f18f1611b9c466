/*
 * Opens the folder of the cluster configuration file, reporting an IOException in an error dialog.
 */
package com.brabevex.kafkio.gui;

import com.brabevex.common.javafx.logic.l10n.Messages;

import ct.action.ActionBase;

import java.io.IOException;

import javafx.scene.Node;

/**
 * Shows the folder of the cluster file in the file browser.
 */
public final class OpenConfigFolderAction extends ActionBase<OpenConfigFolderAction> {

    private final KafkIoServices context;

    public OpenConfigFolderAction(Node owner, KafkIoServices context) {
        super(owner);
        this.context = context;
    }

    @Override
    public void execute() {
        try {
            // Passes the file path itself; openFolder gets the same path that OpenConfigFileAction
            // opens.
            context.getProfileContext().openFolder(OpenConfigFileAction.configFile(context));
        } catch (IOException e) {
            // Same dialog title as the other config actions, with its own message.
            context.getDialogHost().showError(getOwnerWindow(), Messages.get("Show Config"), Messages.get("Could not open the config folder."), e);
        }
    }
}
