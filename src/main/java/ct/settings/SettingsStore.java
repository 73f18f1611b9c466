/*
 * Holds the application's settings objects and persists each bound property in one java.util.prefs
 * user node. The constructor builds every settings object with its defaults. bind then records
 * each key's default text, loads any stored text into the property, and registers a listener that
 * writes the property's text back on every change. The key map drives the rest: current and
 * default values, reset of all or one key, and reloading after an import. Export and flush act on
 * the preferences node directly.
 */
package ct.settings;

import app.dirs.AppPaths;
import app.settings.ConfigurationModel;
import app.settings.CredentialFields;
import app.settings.GeneralSettings;
import app.settings.LayoutSettings;
import app.settings.ProfileSettings;
import app.settings.ServerEntry;
import app.settings.SidePaneState;

import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.common.javafx.logic.l10n.Language;
import com.brabevex.kafkio.gui.sidepane.SidePaneItem;

import ct.app.AppInfo;
import ct.cache.CacheConfig;
import ct.client.KafkaClient;
import ct.connection.ConnectionInfo;
import ct.demo.DemoDetector;
import ct.net.LoggingConfig;
import ct.pathlist.PathList;
import ct.theme.Theme;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.Observable;
import javafx.beans.property.Property;

import lombok.extern.slf4j.Slf4j;

/**
 * The settings of {@link ConfigurationModel}, kept in the java.util.prefs node /com/brabevex/kafkio:
 * each value is read when the store is created and written back to the node whenever it changes.
 * The key of each value is the name that {@code -d} resets.
 */
@Slf4j
public final class SettingsStore implements ConfigurationModel {

    private static final String NODE = "/com/brabevex/kafkio";

    /** One stored value: its default and current text, and how a text is read into it. */
    private record Setting(String defaultText, Supplier<String> text, Consumer<String> load) { }

    /**
     * User-root node shared by every store instance; its keys are the names given to bind.
     */
    private final Preferences prefs = Preferences.userRoot().node(NODE);
    /**
     * Insertion-ordered, so getEnvironment, getDefaults and reset walk the keys in the order they
     * are bound below.
     */
    private final Map<String, Setting> settings = new LinkedHashMap<>();
    private final AppInfo appInfo;

    private final ServerEntry certificate = new ServerEntry(null, true, null, null, false);
    private final KafkaClient keyBindings = new KafkaClient();
    private final ConnectionInfo connectionInfo = new ConnectionInfo(AppPaths.userHome());
    /**
     * These constructor arguments become the recorded defaults of the keys bound to this object's
     * properties.
     */
    private final LayoutSettings displaySettings =
            new LayoutSettings(30000, 60000, 1000, 10000, 30000, true, false, 10000, 30000, 10000, 30000);
    private final CredentialFields credentials = new CredentialFields("", "", "");
    private final LoggingConfig loggingConfig = new LoggingConfig();
    private final CacheConfig cacheConfig;
    private final GeneralSettings generalSettings =
            new GeneralSettings(Language.ENGLISH, true, 5000, 4, Theme.PRIMER_LIGHT, true, false);
    private final SidePaneState sidePaneState = new SidePaneState(EnumSet.of(SidePaneItem.KAFKA_CLUSTERS),
            new EnumMap<>(Map.of(SidePaneItem.KAFKA_CLUSTERS, 0, SidePaneItem.HEALTH, 1)));
    private final ProfileSettings profileSettings = new ProfileSettings(Double.NaN, Double.NaN, 1280, 800,
            false, false, List.of(), null, PathList.copyOf(List.of()), 250);

    private SettingsStore(AppPaths appPaths, AppInfo appInfo) {
        this.appInfo = appInfo;
        // The cache folder defaults to cache under the data directory, with a limit of 100.
        this.cacheConfig = new CacheConfig(appPaths.dataDir().resolve("cache").toString(), 100);

        // bind stores a null value as empty text, and this maps empty text back to null; any other
        // text goes through DemoDetector.parse.
        bind("skippedVersion", certificate.serverProperty(), s -> s.isEmpty() ? null : DemoDetector.parse(s));
        bind("checkForUpdates", certificate.activeProperty(), Boolean::valueOf);
        bind("memoryStickMode", certificate.autoConnectProperty(), Boolean::valueOf);
        bind("lastDirectory", connectionInfo.lastBrowsedDirectoryProperty(), Path::of);

        // Keys name the stored entries and are used as they stand, whatever property they hold;
        // renaming one would leave the value stored under the old key unread.
        bind("requestTimeout", displaySettings.maxRowsProperty(), Integer::valueOf);
        bind("apiTimeout", displaySettings.maxColumnsProperty(), Integer::valueOf);
        bind("pollTimeout", displaySettings.fontSizeProperty(), Integer::valueOf);
        bind("schemaRegistryConnectTimeout", displaySettings.tabSizeProperty(), Integer::valueOf);
        bind("schemaRegistryReadTimeout", displaySettings.scrollSpeedProperty(), Integer::valueOf);
        bind("autoRegisterSchemas", displaySettings.wrapTextProperty(), Boolean::valueOf);
        bind("tlsEnabled", displaySettings.autoSaveProperty(), Boolean::valueOf);
        bind("kafkaConnectConnectTimeout", displaySettings.retryCountProperty(), Integer::valueOf);
        bind("kafkaConnectReadTimeout", displaySettings.timeoutSecondsProperty(), Integer::valueOf);
        bind("ksqlDbConnectTimeout", displaySettings.pageSizeProperty(), Integer::valueOf);
        bind("ksqlDbReadTimeout", displaySettings.maxHistoryProperty(), Integer::valueOf);

        bind("krb5Conf", credentials.usernameProperty(), Function.identity());
        bind("krb5Realm", credentials.passwordProperty(), Function.identity());
        bind("krb5Kdc", credentials.realmProperty(), Function.identity());

        bind("useProxy", loggingConfig.proxyEnabledProperty(), Boolean::valueOf);
        // Stored text must be a Proxy.Type constant name. Here, as with every parser, a stored
        // text the parser rejects throws out of the constructor.
        bind("proxyType", loggingConfig.proxyTypeProperty(), Proxy.Type::valueOf);
        bind("proxyHost", loggingConfig.proxyHostProperty(), Function.identity());
        bind("proxyPort", loggingConfig.proxyPortProperty(), Function.identity());
        bind("useProxyAuth", loggingConfig.proxyAuthEnabledProperty(), Boolean::valueOf);
        bind("proxyUsername", loggingConfig.proxyUsernameProperty(), Function.identity());
        bind("proxyPassword", loggingConfig.proxyPasswordProperty(), Function.identity());

        bind("cacheDirectory", cacheConfig.directoryProperty(), Function.identity());
        bind("cacheLimit", cacheConfig.limitProperty(), Integer::valueOf);

        bind("language", generalSettings.languageProperty(), Language::valueOf);
        bind("showToolbar", generalSettings.showToolbarProperty(), Boolean::valueOf);
        bind("pollInterval", generalSettings.pollIntervalMsProperty(), Integer::valueOf);
        bind("theme", generalSettings.themeProperty(), Theme::valueOf);
        bind("showInfo", generalSettings.showInfoProperty(), Boolean::valueOf);
        bind("compactTables", generalSettings.getTableSettings().compactTables(), Boolean::valueOf);

        var panes = sidePaneState.getSelected();
        // Stored as comma-joined constant names, for example KAFKA_CLUSTERS,HEALTH. Loading clears
        // the set first and skips empty parts, so empty text gives an empty selection.
        bind("sidePanes", panes, () -> panes.stream().map(Enum::name).collect(Collectors.joining(",")), s -> {
            panes.clear();
            Stream.of(s.split(",")).filter(n -> !n.isEmpty()).map(SidePaneItem::valueOf).forEach(panes::add);
        });

        bind("windowX", profileSettings.xProperty(), Double::valueOf);
        bind("windowY", profileSettings.yProperty(), Double::valueOf);
        bind("windowWidth", profileSettings.widthProperty(), Double::valueOf);
        bind("windowHeight", profileSettings.heightProperty(), Double::valueOf);
        bind("windowMaximized", profileSettings.visibleProperty(), Boolean::valueOf);
        bind("windowFullScreen", profileSettings.enabledProperty(), Boolean::valueOf);
        bind("sidePaneWidth", profileSettings.opacityProperty(), Double::valueOf);
    }

    public static SettingsStore create(AppPaths appPaths, AppInfo appInfo) {
        return new SettingsStore(appPaths, appInfo);
    }

    private <T> void bind(String key, Property<T> property, Function<String, ? extends T> parse) {
        // Null values are written as empty text, so the parser of a nullable property has to
        // accept that.
        bind(key, property, () -> Objects.toString(property.getValue(), ""), s -> property.setValue(parse.apply(s)));
    }

    /** Reads the stored text (if any) into the value, then writes every change back. */
    private void bind(String key, Observable value, Supplier<String> text, Consumer<String> load) {
        // The default is captured from the property before anything stored is loaded, so it is the
        // constructor's value.
        settings.put(key, new Setting(text.get(), text, load));
        String stored = prefs.get(key, null);
        if (stored != null) {
            // Loading happens before the listener is added, so reading the stored text does not
            // write it back.
            load.accept(stored);
        }
        // Each invalidation puts the property's current text into the node; the backing store is
        // written later or on flush.
        value.addListener(o -> prefs.put(key, text.get()));
    }

    @Override
    public ServerEntry getCertificate() { return certificate; }

    @Override
    public KafkaClient getClusterConfig() { return keyBindings; }

    @Override
    public ConnectionInfo getConnectionInfo() { return connectionInfo; }

    @Override
    public LayoutSettings getDisplaySettings() { return displaySettings; }

    @Override
    public CredentialFields getCredentials() { return credentials; }

    @Override
    public LoggingConfig getLoggingConfig() { return loggingConfig; }

    @Override
    public CacheConfig getCacheConfig() { return cacheConfig; }

    @Override
    public GeneralSettings getGeneralSettings() { return generalSettings; }

    @Override
    public SidePaneState getSidePaneState() { return sidePaneState; }

    @Override
    public ProfileSettings getProfileSettings() { return profileSettings; }

    /** The current value of each key, as stored. */
    @Override
    public Map<String, Object> getEnvironment() {
        Map<String, Object> values = new LinkedHashMap<>();
        // Texts are read from the properties at call time, not from the node.
        settings.forEach((key, s) -> values.put(key, s.text().get()));
        return values;
    }

    @Override
    public Map<String, Object> getDefaults() {
        Map<String, Object> values = new LinkedHashMap<>();
        settings.forEach((key, s) -> values.put(key, s.defaultText()));
        return values;
    }

    /** True when any value differs from its default. */
    @Override
    public boolean isModified() {
        // Compares texts, so a value set back to its default text counts as unmodified.
        return settings.values().stream().anyMatch(s -> !s.text().get().equals(s.defaultText()));
    }

    /** The newest file of the log folder (the folder itself when it holds none). */
    @Override
    public Path getLogFile() {
        Path dir = AppPaths.logDir(appInfo);
        try (Stream<Path> files = Files.list(dir)) {
            // Only names ending in .log count, and the newest by modification time wins; a folder
            // with none, or one that cannot be listed, yields the folder path.
            return files.filter(f -> f.getFileName().toString().endsWith(".log"))
                    .max(Comparator.comparingLong(f -> f.toFile().lastModified())).orElse(dir);
        } catch (IOException e) {
            log.warn("Could not list the log folder {}", dir, e);
            return dir;
        }
    }

    @Override
    public void importFile(Path file) throws CtFxException {
        try (InputStream in = Files.newInputStream(file)) {
            // Imports into whichever preference nodes the file describes, not only into this node.
            Preferences.importPreferences(in);
        } catch (IOException | InvalidPreferencesFormatException e) {
            throw new CtFxException("Could not import the preferences from " + file, e);
        }
        // Pushes the imported text into each property, or the default text for keys the file
        // lacks.
        settings.forEach((key, s) -> s.load().accept(prefs.get(key, s.defaultText())));
    }

    @Override
    public void exportFile(Path file) throws CtFxException {
        try (OutputStream out = Files.newOutputStream(file)) {
            // Writes this node and its child nodes in the preferences XML format.
            prefs.exportSubtree(out);
        } catch (IOException | BackingStoreException e) {
            throw new CtFxException("Could not export the preferences to " + file, e);
        }
    }

    /** Writes the stored values to the backing store now. */
    @Override
    public void flush() {
        try {
            // Failures are only logged here, whereas flushPreferences throws them.
            prefs.flush();
        } catch (BackingStoreException e) {
            log.error("Could not write the preferences", e);
        }
    }

    /** Sets every value back to its default and writes that to the backing store. */
    @Override
    public void flushPreferences() throws BackingStoreException {
        // Reset leaves every key removed from the node, so the flush persists their absence, and
        // the next start uses the constructor defaults.
        reset();
        prefs.flush();
    }

    /** Sets the value of one key back to its default. */
    @Override
    public void selectProfile(String key) throws IllegalArgumentException {
        Setting setting = settings.get(key);
        if (setting == null) {
            throw new IllegalArgumentException("Unknown preference key " + key);
        }
        // Loading the default may fire the listener, which puts the default text; removing the key
        // afterwards is what leaves it unstored, so the order matters.
        setting.load().accept(setting.defaultText());
        prefs.remove(key);
    }

    @Override
    public void reset() {
        // Every bound key is loaded with its default and removed from the node.
        settings.keySet().forEach(this::selectProfile);
    }
}
