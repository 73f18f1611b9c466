/*
 * Derives the log folder from the build info and hands it to the profile context for opening; an
 * IOException becomes an error dialog.
 */
package ct.action;

import app.dirs.AppPaths;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;

import java.io.IOException;

import javafx.scene.Node;

/**
 * Shows the log folder in the file browser.
 */
public final class OpenLogFolderAction extends ActionBase<OpenLogFolderAction> {

    private final KafkIoServices context;

    public OpenLogFolderAction(Node owner, KafkIoServices context) {
        super(owner);
        this.context = context;
    }

    @Override
    public void execute() {
        try {
            // The folder is computed on each run, not cached.
            context.getProfileContext().openFolder(AppPaths.logDir(context.getBuildInfo()));
        } catch (IOException e) {
            // Only IOException is caught; other failures propagate.
            context.getDialogHost().showError(getOwnerWindow(), Messages.get("Show Logs"), Messages.get("Could not open the log folder."), e);
        }
    }
}
