/*
 * Stores cluster contexts as a JSON config file for either the running profile or the normal one,
 * and builds each cluster's runtime clients. Loading resolves the path, rewrites older layouts (a
 * bare JSON array, or the "schemaRegistryUrl" key) and reads the rewritten file back. It then
 * gives each cluster Schema Registry, Connect and ksqlDB clients plus a favourites service. Save
 * and delete reload the file without that setup, then replace or drop the cluster with the same
 * id. They rewrite the whole file through writeClusters, which stamps the app version. Load, save,
 * delete and write are synchronized on this instance, so their file reads and rewrites don't
 * interleave.
 */
package ct.clusters;

import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.cluster.topic.favourites.TopicFavouritesService;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClustersConfig;
import com.brabevex.kafkio.model.cluster.Security;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import app.dirs.AppPaths;
import app.settings.LayoutSettings;
import app.settings.ServerEntry;

import ct.profile.ProfileContext;
import ct.io.ConfigFileWriter;
import ct.net.LoggingConfig;
import ct.cache.CacheConfig;
import ct.app.AppInfo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.openapitools.jackson.nullable.JsonNullableModule;

@Slf4j
public class ClusterConfigStore {

    private final ObjectMapper mapper;
    /**
     * Used both to read the file and to open the ConfigFileWriter, so reads and writes always
     * agree on the encoding.
     */
    private final Charset charset = StandardCharsets.UTF_8;
    /**
     * Supplies the topic nodes for favourites services and the observed clusters that
     * loadDefaultClusters writes.
     */
    private final ClusterStateManager gui;
    /**
     * Decides where the config file lives (program folder or profile config directory); see
     * resolveConfigPath.
     */
    private final ProfileContext pathProvider;
    private final ServerEntry settings;
    private final LayoutSettings pollingFactory;
    private final LoggingConfig registryFactory;
    /**
     * Its version is stamped into every file written by writeClusters.
     */
    private final AppInfo appVersion;
    private final CacheConfig ksqlFactory;

    public ClusterConfigStore(AppInfo appInfo,
                              ClusterStateManager gui,
                              ProfileContext pathProvider,
                              ServerEntry settings,
                              CacheConfig ksqlFactory,
                              LayoutSettings pollingFactory,
                              LoggingConfig factory
    ) {
        this.gui = gui;
        this.pathProvider = pathProvider;
        this.settings = settings;

        this.pollingFactory = pollingFactory;
        this.registryFactory = factory;
        this.ksqlFactory = ksqlFactory;
        this.appVersion = appInfo;

        // jsonFactory is static, so it is ready before this constructor runs. Unknown properties
        // are ignored, so a file with fields the model lacks still loads instead of falling back
        // to an empty list.
        this.mapper = new ObjectMapper(jsonFactory)
            .registerModule(new JavaTimeModule())
            .registerModule(new JsonNullableModule())
            .configure(SerializationFeature.INDENT_OUTPUT, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Never throws. When the file is missing, an empty list is returned and an empty config is
     * written. When any read or parse step fails, an empty list is returned and the file is kept.
     */
    public final synchronized List<ClusterContext> loadClusters(boolean isRunningProfile) {
        // The public path always builds clients and favourites for the loaded clusters.
        return loadClusters(isRunningProfile, true);
    }

    /** With init false, the clusters come back without clients or favourites. */
    private synchronized List<ClusterContext> loadClusters(boolean isRunningProfile, boolean init) {
        try {
            // This may first copy a legacy clusters.yml into place, so the path can point at
            // either file.
            Path path = resolveConfigPath(isRunningProfile);

            if (Files.exists(path)) {
                final String migratedJson;
                final Path filePath = path;
                final String json = Files.readString(filePath, charset);
                // A bare array is the oldest layout; it is parsed as a list rather than as a
                // ClustersConfig object.
                final boolean rawClusterListFormat = json.trim().startsWith("[");
                final boolean conversionNeeded;

                // The rename is a text replacement over the whole trimmed JSON, so every
                // occurrence of the quoted token is changed, wherever it sits.
                boolean attRenamed = json.trim().contains("\"schemaRegistryUrl\"");
                String replacedJsonV = attRenamed
                                           ? json.trim().replaceAll("\"schemaRegistryUrl\"", "\"url\"")
                                           : json.trim();

                // Example: "[{...}]" takes the list branch below, while
                // {"clusters":[{"schemaRegistryUrl":...}]} takes the object branch. A current file
                // skips migration and is parsed from the untrimmed text.
                if (attRenamed || json.trim().startsWith("[")) {
                    conversionNeeded = true;
                    migratedJson = replacedJsonV;
                } else {
                    conversionNeeded = false;
                    migratedJson = json;
                }

                if (conversionNeeded) {
                    log.warn("Migrating cluster config JSON (array list) to newer format");

                    if (rawClusterListFormat) {
                        // The list is written back wrapped in a versioned ClustersConfig, with
                        // skipInit true so no clients are built during the rewrite.
                        final List<ClusterContext> clusterConfig = mapper.readValue(migratedJson, new TypeReference<>() {
                        });
                        writeClusters(clusterConfig, true, isRunningProfile);
                    } else {
                        log.warn("Migrating config.");

                        final ClustersConfig clusterConfig = mapper.readValue(migratedJson, new TypeReference<>() {
                        });
                        writeClusters(clusterConfig.getClusters(), true, isRunningProfile);
                    }
                    // The just-written file is read again so migrated and current files end up
                    // parsed the same way.
                    final String readJson = Files.readString(filePath, charset);
                    log.warn("Done migrating cluster config JSON");

                    final ClustersConfig clusterConfig = mapper.readValue(readJson, new TypeReference<>() {
                    });
                    return (init ? initClusters(clusterConfig) : clusterConfig).getClusters();
                }

                final ClustersConfig clusterConfig = mapper.readValue(json, new TypeReference<>() {
                });
                return (init ? initClusters(clusterConfig) : clusterConfig).getClusters();
            }
        } catch (Exception e) {
            log.error("Could not read cluster config file, defaulting to empty. Overwrite with new config to fix the problem.", e);
            return Collections.emptyList();
        }

        // Reached on first run, when there is no file.
        log.warn("Error or first time run, creating empty cluster config file");

        // Writing the empty list creates the folder and a versioned file; initClusters has nothing
        // to do on an empty list.
        final List<ClusterContext> empty = Collections.emptyList();
        try {
            // A failed write is only logged, and the caller still gets the empty list.
            writeClusters(empty, false, isRunningProfile);
        } catch (CtFxException e) {
            log.error("Could not save empty cluster config file.", e);
        }
        return empty;
    }

    /**
     * Mutates and returns the same object. A cluster that throws is logged and skipped, so the
     * others still get set up. If initClients throws, that cluster gets no favourites service
     * either, since both calls share one try.
     */
    private ClustersConfig initClusters(ClustersConfig clustersCfg) {
        clustersCfg.getClusters().forEach(clusterConfig -> {
            try {
                initClients(clusterConfig);
                attachFavourites(clusterConfig);
            } catch (Exception e) {
                log.error("Couldn't process configuration for {}", clusterConfig.getClusterProperties().getName(), e);
            }
        });

        return clustersCfg;
    }

    /**
     * Replaces any existing favourites service with one built from the cluster's saved favourite
     * topics and the GUI's topic nodes for it, handing this store to the service.
     */
    public final void attachFavourites(ClusterContext clusterConfig) {
        clusterConfig.setTopicFavouriteService(
            new TopicFavouritesService(clusterConfig,
                gui.getTopicNodes(clusterConfig),
                clusterConfig.getClusterProperties().getFavourites().getTopics(),
                this));
    }

    public final void initClients(ClusterContext clusterConfig) {
        final String clusterName = clusterConfig.getClusterProperties().getName();

        // On failure null is still set, which clears any registry client from an earlier init.
        RegistryClient registryClient = null;
        try {
            registryClient = ClientFactory.createRegistryClient(clusterConfig.getClusterProperties(), registryFactory, pollingFactory, 1);
        } catch (Exception e) {
            log.warn("Skipping the Schema Registry configuration of cluster {}, it's invalid: {}", clusterName, e.getMessage(), e);
        }
        clusterConfig.setSchemaRegistryClient(registryClient);

        // Connect and ksqlDB clients are keyed by the name of each security entry; a failing entry
        // is left out and the others are kept.
        clusterConfig.setConnectClients(buildClientMap(clusterName, "Kafka Connect",
            ClientFactory.connectSecurities(clusterConfig.getClusterProperties()),
            (connCfg) -> ClientFactory.createConnectClient(registryFactory, pollingFactory, connCfg)));

        clusterConfig.setKsqldbClients(buildClientMap(clusterName, "ksqlDB",
            ClientFactory.ksqlSecurities(clusterConfig.getClusterProperties()),
            (ksqlDbCfg) -> ClientFactory.createKsqlClient(ksqlFactory, registryFactory, pollingFactory, ksqlDbCfg)));
    }

    /**
     * Empty configs give an empty map. Entries sharing a name keep only the last successful
     * client, since put overwrites. LinkedHashMap keeps the configuration order.
     */
    private static <C> Map<String, C> buildClientMap(String clusterName, String kind,
            List<Security> configs,
            java.util.function.Function<Security, C> create) {
        final Map<String, C> clients = new LinkedHashMap<>();
        for (final Security cfg : configs) {
            try {
                clients.put(cfg.getName(), create.apply(cfg));
            } catch (Exception e) {
                log.warn("Skipping {} configuration '{}' of cluster {}, it's invalid: {}",
                    kind, cfg.getName(), clusterName, e.getMessage(), e);
            }
        }
        return clients;
    }

    public final synchronized ClustersConfig saveCluster(boolean isRunningProfile, ClusterContext clusterConfig)
        throws CtFxException {

        return updateCluster(isRunningProfile, clusterConfig, Operation.SAVE);
    }

    public final synchronized ClustersConfig deleteCluster(boolean isRunningProfile, ClusterContext clusterConfig)
        throws CtFxException {

        return updateCluster(isRunningProfile, clusterConfig, Operation.DELETE);
    }

    /**
     * Starts from the file's current content rather than memory, and clusters are matched by id
     * only. Only a saved cluster gets (new) clients.
     */
    private synchronized ClustersConfig updateCluster(boolean isRunningProfile, ClusterContext clusterConfig, Operation op)
        throws CtFxException {

        log.info("Saving cluster config {} to configuration; operation: {}", clusterConfig.getIdName(), op);

        // Reloaded with init false, so the clusters only read to be rewritten get no clients
        // built.
        final List<ClusterContext> savedClusters = loadClusters(isRunningProfile, false);
        // A lambda can't assign a local variable, so the flag lives in an AtomicBoolean.
        final AtomicBoolean existingClusterReplaced = new AtomicBoolean(false);

        final List<ClusterContext> updatedClusters;

        if (op.equals(Operation.SAVE)) {
            // Example: saved ids [a, b]. Saving b replaces it in place, giving [a, b']. Saving c
            // matches nothing and appends, giving [a, b, c]. Every entry with the matching id is
            // replaced.
            updatedClusters = savedClusters.stream()
                .map((savedClusterConfig) -> {
                    if (savedClusterConfig.getId().equals(clusterConfig.getId())) {
                        existingClusterReplaced.set(true);
                        return clusterConfig;
                    }
                    return savedClusterConfig;
                }).collect(Collectors.toList());

            if (!existingClusterReplaced.get()) {
                updatedClusters.add(clusterConfig);
            }
        } else {
            // Drops every entry with the id. An unknown id leaves the list unchanged, but the file
            // is still rewritten.
            updatedClusters =
                savedClusters.stream()
                    .filter((savedClusterConfig) -> !savedClusterConfig.getId().equals(clusterConfig.getId()))
                    .toList();
        }

        // Written with skipInit true, so none of the stored clusters are re-initialized here.
        final ClustersConfig written = writeClusters(updatedClusters, true, isRunningProfile);
        // Runs only after a successful write, since a write failure throws first. Clients are
        // rebuilt from the saved config, while an existing favourites service is kept.
        if (op.equals(Operation.SAVE)) {
            initClients(clusterConfig);
            if (clusterConfig.getTopicFavouriteService() == null) {
                attachFavourites(clusterConfig);
            }
        }
        return written;
    }

    public final ClusterContext copyCluster(ClusterContext cluster) throws JsonProcessingException {
        // A JSON round trip into the argument's runtime class. The copy holds only what the mapper
        // writes and reads back.
        String json = mapper.writeValueAsString(cluster);
        return mapper.readValue(json, cluster.getClass());
    }

    public final synchronized ClustersConfig writeClusters(List<ClusterContext> clusterContexts, boolean skipInit, boolean isRunningProfile)
        throws CtFxException {

        // This call may copy a legacy clusters.yml first.
        Path filePath = resolveConfigPath(isRunningProfile);
        log.info("Saving configuration to {}", filePath);
        try {
            // Creating the folder is needed on first run, before the writer opens the file.
            Files.createDirectories(filePath.getParent());
        } catch (IOException e) {
            throw new CtFxException("Problems creating config folder: " + e, e);
        }

        ClustersConfig clustersConfig = new ClustersConfig();
        // Every written file carries the running app's version, including migrated ones.
        clustersConfig.setVersion(appVersion.version.getVersion());
        clustersConfig.setClusters(clusterContexts);

        // Try-with-resources closes the writer even when serializing fails.
        // JsonProcessingException is an IOException and is reported by the IOException handler
        // below.
        try (ConfigFileWriter fileWriter = new ConfigFileWriter(filePath, charset)) {
            String serialized = mapper.writeValueAsString(clustersConfig);
            new ConfigWriter(fileWriter).write(serialized);

            // Initialization runs only when asked, after the text has been written; per-cluster
            // failures are logged inside initClusters.
            if (!skipInit) {
                clustersConfig = initClusters(clustersConfig);
            }
        } catch (UnsupportedCharsetException e) {
            throw new CtFxException(
                Messages.translate("Character encoding '%0' is not supported.",
                    charset.displayName()), e);
        } catch (IOException e) {
            throw new CtFxException("Problems saving config file: " + e, e);
        }

        return clustersConfig;
    }

    /**
     * The running profile (memory-stick mode) resolves in the program's folder. Other
     * profiles use the profile's config directory. A legacy clusters.yml is copied to
     * clusters.json only while clusters.json is missing, and the old file stays in place.
     */
    public final Path resolveConfigPath(boolean isRunningProfile) {
        final Path oldFile;
        // The running profile looks next to the executable; the others look in the profile's
        // config directory.
        if (isRunningProfile) {
            pathProvider.getProfile();
            oldFile = pathProvider.getCurrentProfile().executableLocation.resolve("clusters.yml");
        } else {
            oldFile = pathProvider.getProfile().configDir().resolve("clusters.yml");
        }

        final Path configFile;
        if (isRunningProfile) {
            pathProvider.getProfile();
            configFile = pathProvider.getCurrentProfile().executableLocation.resolve("clusters.json");
        } else {
            configFile = pathProvider.getProfile().configDir().resolve("clusters.json");
        }

        // Example: with clusters.yml present and clusters.json absent, the yml is copied and
        // clusters.json is used. With both present, the json is used and the yml is ignored.
        if (Files.exists(oldFile) && !Files.exists(configFile)) {
            log.info("Migrating old cluster config file from {} to {}", oldFile, configFile);
            try {
                Files.copy(oldFile, configFile);
                return configFile;
            } catch (IOException e) {
                log.error("Could not copy old cluster config file: {}", oldFile, e);
                // keep using the old file when it can't be copied
                return oldFile;
            }
        }

        return configFile;
    }

    /**
     * Writes the clusters the GUI currently observes, with no reload from disk and no client
     * setup; the profile flag comes from settings.isAutoConnect().
     */
    public final synchronized ClustersConfig loadDefaultClusters() throws CtFxException {
        return writeClusters(gui.getObservedClusters(), true, settings.isAutoConnect());
    }

    /**
     * Chooses between replace-or-append and remove in updateCluster.
     */
    enum Operation {
        SAVE,
        DELETE
    }

    /**
     * Jackson parse errors then include the source content in their reported location, which ends
     * up in the logged exception.
     */
    private static final JsonFactory jsonFactory = JsonFactory.builder()
        .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
        .build();
}
