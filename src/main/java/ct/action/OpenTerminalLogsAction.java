/*
 * Hands the log folder, as a path string, to AppPaths.exportFile along with the dialog host; an
 * IOException becomes an error dialog.
 */
package ct.action;

import app.dirs.AppPaths;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;

import java.io.IOException;

import javafx.scene.Node;

/**
 * Opens a terminal in the log folder.
 */
public final class OpenTerminalLogsAction extends ActionBase<OpenTerminalLogsAction> {

    private final KafkIoServices context;

    public OpenTerminalLogsAction(Node owner, KafkIoServices context) {
        super(owner);
        this.context = context;
    }

    @Override
    public void execute() {
        try {
            // The folder comes from the build info on each run and is passed in its string form.
            context.getAppPaths().exportFile(AppPaths.logDir(context.getBuildInfo()).toString(), context.getDialogHost());
        } catch (IOException e) {
            // Only IOException is caught here.
            context.getDialogHost().showError(getOwnerWindow(), Messages.get("Show Logs"), Messages.get("Could not open a terminal."), e);
        }
    }
}
