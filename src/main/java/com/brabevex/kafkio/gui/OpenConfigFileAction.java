/*
 * Opens the cluster configuration file with the profile context, showing an error dialog when that
 * fails.
 */
package com.brabevex.kafkio.gui;

import com.brabevex.common.javafx.logic.l10n.Messages;

import ct.action.ActionBase;

import java.io.IOException;
import java.nio.file.Path;

import javafx.scene.Node;

/**
 * Opens the cluster file (of the memory-stick folder in memory-stick mode) in the text editor.
 */
public final class OpenConfigFileAction extends ActionBase<OpenConfigFileAction> {

    private final KafkIoServices context;

    public OpenConfigFileAction(Node owner, KafkIoServices context) {
        super(owner);
        this.context = context;
    }

    /**
     * Shared by the folder and terminal actions, so all three act on the same file; the
     * certificate settings' isAutoConnect flag is passed to resolveConfigPath.
     */
    static Path configFile(KafkIoServices context) {
        return context.getClusterConfigService().resolveConfigPath(context.getPreferencesService().getCertificate().isAutoConnect());
    }

    @Override
    public void execute() {
        try {
            context.getProfileContext().openFile(configFile(context));
        } catch (IOException e) {
            // An IOException is reported in a dialog over the owner's window, not rethrown.
            context.getDialogHost().showError(getOwnerWindow(), Messages.get("Show Config"), Messages.get("Could not open the config file."), e);
        }
    }
}
