/*
 * Implements the AppPaths desktop actions by starting external programs: java.awt.Desktop or cmd
 * on Windows, and open (macOS) or xdg-open elsewhere. writeFile reduces a file to its folder and
 * hands it to deleteFile, which opens it. Launched processes are started but not waited for, so
 * only a failure to start surfaces as an IOException.
 */
package ct.platform;

import app.dirs.AppPaths;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.logic.l10n.Messages;

import ct.app.AppInfo;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The desktop side of {@link AppPaths}: hands addresses, folders and files to the programs of the
 * desktop (xdg-open on Linux, open on macOS, the Desktop API on Windows).
 */
final class DesktopAppPaths extends AppPaths {

    DesktopAppPaths(AppInfo appInfo) {
        super(appInfo);
    }

    /** Opens the web address in the browser. */
    @Override
    public void writeText(String url) throws IOException {
        if (HostnameLogger.IS_WINDOWS) {
            Desktop.getDesktop().browse(URI.create(url));
        } else {
            open(url);
        }
    }

    /** Shows the folder (for a file: its folder) in the file browser. */
    @Override
    public void writeFile(Path path) throws IOException {
        // A file path becomes its parent, so /data/a.log opens /data; a folder is passed
        // unchanged.
        deleteFile(Files.isDirectory(path) ? path : path.getParent());
    }

    /** Opens the file or folder with the program the desktop assigns to it. */
    @Override
    public void deleteFile(Path path) throws IOException {
        if (HostnameLogger.IS_WINDOWS) {
            Desktop.getDesktop().open(path.toFile());
        } else {
            open(path.toString());
        }
    }

    /** Opens a terminal in the folder; tells the user when none starts. */
    @Override
    public void exportFile(String folder, DialogHost host) {
        // Only the macOS command gets the folder as an argument; the Windows and Linux terminals
        // start in the folder through the working directory set below.
        String[] command = HostnameLogger.IS_WINDOWS ? new String[]{"cmd", "/c", "start", "cmd"}
                : HostnameLogger.IS_MAC ? new String[]{"open", "-a", "Terminal", folder}
                : new String[]{"x-terminal-emulator"};
        try {
            // A missing folder or terminal program fails here as an IOException, which is shown in
            // a dialog instead of being thrown.
            new ProcessBuilder(command).directory(Path.of(folder).toFile()).start();
        } catch (IOException e) {
            host.showError(null, Messages.translate("Terminal"), Messages.translate("Could not open a terminal: %0", e.getMessage()));
        }
    }

    private static void open(String target) throws IOException {
        // Returns once the opener starts; its exit status is not read, so only a failure to start
        // raises IOException.
        new ProcessBuilder(HostnameLogger.IS_MAC ? "open" : "xdg-open", target).start();
    }
}
