/*
 * Bundles the running installation's AppInfo and AppPaths and routes opening requests to the
 * AppPaths: web addresses to writeText, folders to writeFile and files to deleteFile. The overload
 * taking a DialogHost turns a failed browser start into a clipboard copy plus an error dialog, so
 * the user still has the address.
 */
package ct.profile;

import app.dirs.AppPaths;

import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.logic.l10n.Messages;

import ct.app.AppInfo;

import java.io.IOException;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

/**
 * The running installation's info and folders, and opening of web addresses, folders and files
 * with the desktop's programs.
 */
@Slf4j
public final class ProfileContext {

    private final AppInfo appInfo;
    private final AppPaths paths;
    private final ClipboardService clipboard;

    public ProfileContext(AppInfo appInfo, AppPaths paths, ClipboardService clipboard) {
        this.appInfo = appInfo;
        this.paths = paths;
        this.clipboard = clipboard;
    }

    public AppPaths getProfile() {
        return paths;
    }

    public AppInfo getCurrentProfile() {
        return appInfo;
    }

    public void openUrl(String url) throws IOException {
        log.info("Opening {}", url);
        paths.writeText(url);
    }

    /** When no browser opens, the address goes to the clipboard and the user is told. */
    public void openUrl(String url, DialogHost host) {
        try {
            openUrl(url);
        } catch (IOException e) {
            // Only IOException triggers the fallback; the warning keeps the cause in the log,
            // since the dialog shows only the address.
            log.warn("Could not open {}", url, e);
            clipboard.copyToClipboard(url);
            host.showError(null, Messages.translate("Open in Browser"),
                    Messages.translate("No browser could be opened. The address was copied to the clipboard:\n%0", url));
        }
    }

    /**
     * Failures are thrown; callers that want a dialog must catch them themselves.
     */
    public void openFolder(Path folder) throws IOException {
        paths.writeFile(folder);
    }

    public void openFile(Path file) throws IOException {
        paths.deleteFile(file);
    }
}
