/*
 * Asks the ProfileContext to open the log file; an IOException becomes an error dialog over the
 * owner's window.
 */
package ct.action;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.logic.l10n.Messages;

import ct.profile.ProfileContext;

import java.io.IOException;
import java.nio.file.Path;

import javafx.scene.Node;

/**
 * Opens the log file in the desktop's text editor.
 */
public final class OpenLogFileAction extends ActionBase<OpenLogFileAction> {

    private final DialogHost dialogHost;
    private final Path logFile;

    public OpenLogFileAction(Node owner, DialogHost dialogHost, Path logFile) {
        super(owner);
        this.dialogHost = dialogHost;
        this.logFile = logFile;
    }

    @Override
    public void execute() {
        try {
            // Looks the ProfileContext up through the afterburner Injector on every run instead of
            // holding it.
            Injector.instantiateModelOrService(ProfileContext.class).openFile(logFile);
        } catch (IOException e) {
            // The path is passed as the argument for %0; only IOException is caught.
            dialogHost.showError(getOwnerWindow(), Messages.get("Show Logs"), Messages.get("Could not open %0", logFile), e);
        }
    }
}
