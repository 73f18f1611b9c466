/*
 * Returns a lasting per-user installation id, and makes and saves a random UUID the first time it
 * is asked for.
 */
package app.prefs;

import java.util.UUID;
import java.util.prefs.Preferences;

/**
 * A random id for this installation, made on first use and kept under the key in the user
 * preferences node given.
 */
public final class InstallId {

    private final Preferences node;
    private final String key;

    public InstallId(String nodePath, String key) {
        this.node = Preferences.userRoot().node(nodePath);
        this.key = key;
    }

    /**
     * Synchronized so that two threads on one instance cannot both find no id and store different
     * ones.
     */
    public synchronized String getInstallUuid() {
        String uuid = node.get(key, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            node.put(key, uuid);
        }
        return uuid;
    }
}
