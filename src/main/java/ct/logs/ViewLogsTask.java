/*
 * Opens the current profile's log folder through ProfileContext. If that fails, the failure is
 * logged and an error alert owned by the stage is shown; show() does not wait for the user to
 * close it.
 */
package ct.logs;

import app.dirs.AppPaths;

import com.brabevex.common.javafx.logic.l10n.Messages;

import ct.connection.ConnectionInfo;
import ct.profile.ProfileContext;

import java.io.IOException;
import java.nio.file.Path;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

/**
 * "View Logs" of the error dialog: shows the log folder in the file browser.
 */
@Slf4j
public final class ViewLogsTask {

    private final Stage owner;
    private final ProfileContext profileContext;

    public ViewLogsTask(Stage owner, ProfileContext profileContext, ConnectionInfo connectionInfo) {
        this.owner = owner;
        this.profileContext = profileContext;
    }

    public void execute() {
        Path logDir = AppPaths.logDir(profileContext.getCurrentProfile());
        try {
            profileContext.openFolder(logDir);
        } catch (IOException e) {
            log.warn("Could not open {}", logDir, e);
            Alert alert = new Alert(Alert.AlertType.ERROR, Messages.get("Could not open the log folder %0", logDir));
            alert.initOwner(owner);
            alert.show();
        }
    }
}
