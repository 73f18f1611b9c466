/*
 * Defines the settings model that the GUI works with, on top of BaseModel. Its getters hand out
 * grouped settings objects: CredentialFields, LayoutSettings, GeneralSettings, SidePaneState,
 * ProfileSettings and ServerEntry from this package, plus cache, logging, connection and cluster
 * objects. The other methods import or export a file, flush to the java.util.prefs backing store,
 * reset, and select a profile by id.
 */
package app.settings;

import com.brabevex.common.javafx.gui.BaseModel;
import com.brabevex.common.javafx.logic.exception.CtFxException;

import java.nio.file.Path;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import ct.cache.CacheConfig;
import ct.client.KafkaClient;
import ct.connection.ConnectionInfo;
import ct.net.LoggingConfig;

public interface ConfigurationModel extends BaseModel
{
    public ServerEntry getCertificate();

    public KafkaClient getClusterConfig();

    public ConnectionInfo getConnectionInfo();

    public Map<String,Object> getEnvironment();

    public Map<String,Object> getDefaults();

    public void importFile(Path file)
            throws CtFxException;

    public void exportFile(Path file)
            throws CtFxException;

    /**
     * Unlike flush, this declares the checked BackingStoreException, so the caller must handle a
     * failing backing store.
     */
    public void flushPreferences()
            throws BackingStoreException;

    public void selectProfile(String topicId)
            throws IllegalArgumentException;

    public void reset();

    public LayoutSettings getDisplaySettings();

    public CredentialFields getCredentials();

    public LoggingConfig getLoggingConfig();

    public CacheConfig getCacheConfig();

    public GeneralSettings getGeneralSettings();

    public SidePaneState getSidePaneState();

    public ProfileSettings getProfileSettings();

    public boolean isModified();

    /** Writes the stored values to the backing store now. */
    public void flush();

    public Path getLogFile();
}
