/*
 * Answers Afterburner's dependency requests by matching the requested class against a chain of
 * exact-Class checks and returning an instance that is built on first use and kept in a static
 * field; a type with no branch is built by reflection instead. Constructing the factory installs
 * resolveInstance as the Injector's instance supplier, so that must happen before injection
 * starts. Each builder asks for its own constructor arguments through
 * Injector.instantiateModelOrService, so one request can pull in a whole chain, for example
 * MetricsService, then ConfigurationModel (the SettingsStore), then AppPaths, then AppInfo. The
 * KafkaClient and FileUpdateMonitor come from LegacyServiceHolder, and presenters are left to
 * Afterburner itself.
 */
package com.brabevex.kafkio.gui;

import com.airhacks.afterburner.injection.Injector;
import com.airhacks.afterburner.injection.PresenterFactory;
import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.ViewRefresher;
import com.brabevex.common.javafx.gui.util.GuiExecutor;
import com.brabevex.common.javafx.gui.util.UiScheduler;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;
import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.common.javafx.model.util.FileUpdateMonitor;

import ct.app.AppInfo;
import ct.app.DemoDetector;
import ct.kafka.mapping.BrokerLogDirMapper;
import ct.client.KafkaClient;
import ct.clusters.ClusterConfigStore;
import ct.events.EventBus;
import app.admin.AclService;
import app.admin.ClusterFacade;
import app.admin.ConnectorService;
import app.admin.KsqlConnectorService;
import app.admin.SchemaService;
import app.prefs.InstallId;
import app.prefs.LaunchTracker;
import app.ksql.KsqlApiClient;
import app.dirs.AppPaths;
import ct.popup.PopupHost;
import ct.platform.HostnameLogger;
import ct.profile.ProfileContext;
import app.acl.AclClient;
import ct.registry.ClustersStatisticsScheduler;
import app.registry.BrokerDiskService;
import ct.service.BrokerService;
import app.registry.MetricsStore;
import app.registry.ConfigService;
import app.registry.ConsumerGroupService;
import ct.registry.FeatureService;
import app.registry.MetricsService;
import app.registry.OffsetService;
import app.registry.RecordService;
import ct.registry.DeserializationService;
import app.registry.SchemaRegistryService;
import app.registry.KafkaConnectClient;
import app.registry.TopicService;
import app.settings.ConfigurationModel;
import ct.settings.SettingsStore;
import app.sound.SoundPlayer;
import ct.styling.SceneStyler;
import ct.factory.ObjectFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.scene.Parent;
import javafx.scene.control.Dialog;

import lombok.extern.slf4j.Slf4j;

import static com.airhacks.afterburner.injection.Injector.instantiateModelOrService;

/**
 * Central service locator for the application's dependencies.
 * Registered with Afterburner's {@link Injector} via
 * {@link Injector#setInstanceSupplier}.
 *
 * <p>Shared instances are created lazily and cached as {@code static} fields.
 */
@Slf4j
public class AppDependencyFactory implements PresenterFactory {

    /**
     * Like every static field below, null means "not built yet"; the matching branch or create
     * method assigns it once and then returns the same object on every later request.
     */
    private static ClusterStateManager clusterStateManager;

    private static AppInfo appInfo;

    /**
     * Holds the object handed out for RefreshScheduler requests, so the same GuiExecutor serves
     * both the ViewRefresher and the KafkIoServices builder.
     */
    private static GuiExecutor guiExecutor;

    private static ClusterConfigStore clusterConfigStore;
    private static SettingsStore settingsStore;
    private static ProfileContext profileContext;
    private static ClipboardService clipboardService;
    private static EventBus eventBus;
    private static KafkIoServices appContext;
    private static SceneStyler sceneStyler;
    private static ObjectFactory viewFactory;
    private static KafkaClient kafkaClient;
    private static ViewRefresher viewRefresher;
    private static AppPaths appPaths;
    private static BrokerService brokerService;
    private static MetricsService metricsService;
    private static MetricsStore metricsStore;
    private static BrokerLogDirMapper brokerLogDirMapper;
    private static ConfigService configService;

    private static FeatureService featureService;
    private static ClusterFacade clusterFacade;
    /**
     * Written fully qualified because its type shares the simple name BrokerService with the
     * ct.service type in brokerService above; the two are separate objects built from different
     * arguments.
     */
    private static app.admin.BrokerService adminBrokerService;
    private static SchemaService schemaService;
    private static AclService aclService;
    private static ConnectorService connectorService;
    private static KsqlConnectorService ksqlConnectorService;
    private static TopicService topicService;
    private static RecordService recordService;
    private static OffsetService offsetService;
    private static AclClient aclClient;
    private static DeserializationService deserializationService;
    private static ConsumerGroupService consumerGroupService;
    private static SchemaRegistryService schemaRegistryService;
    private static KafkaConnectClient kafkaConnectClient;
    /**
     * One shared player for the single beep resource, handed to KsqlConnectorService and to the
     * KafkIoServices builder.
     */
    private static SoundPlayer beepPlayer;
    private static ClustersStatisticsScheduler clustersStatisticsScheduler;
    private static BrokerDiskService brokerDiskService;
    private static LaunchTracker launchTracker;
    /**
     * Built with the same first constructor argument as launchTracker, plus one extra string key.
     */
    private static InstallId installIdStore;

    /**
     * Registers this factory as the Afterburner instance supplier.
     */
    public AppDependencyFactory() {
        // resolveInstance reads and writes only static fields, so creating several factories
        // replaces the supplier but keeps one shared cache.
        Injector.setInstanceSupplier(AppDependencyFactory::resolveInstance);
    }

    /**
     * Resolves the requested dependency type; known types are created lazily and cached.
     */
    private static Object resolveInstance(Class<?> type) {
        // Matching uses ==, so only the exact Class object hits a branch; a subtype or supertype
        // of a listed type falls through to reflection. A RefreshScheduler request is answered
        // with the cached GuiExecutor.
        if (type == RefreshScheduler.class) {
            return createGuiExecutor();
        }
        // The ClusterConfigStore needs AppInfo, ClusterStateManager, ProfileContext and four
        // settings objects, so its first request builds all of them if they do not exist yet.
        if (type == ClusterConfigStore.class) {
            return createMainController();
        }
        // The ConfigurationModel is the shared SettingsStore. Many constructors below take one of its
        // settings objects (getCertificate(), getCacheConfig(), getDisplaySettings(), ...) at creation time.
        if (type == ConfigurationModel.class) {
            return createSettingsStore();
        }
        if (type == AppInfo.class) {
            return createResourceLoader();
        }
        if (type == KafkaClient.class) {
            // KafkaClient is cached twice: in LegacyServiceHolder and again in this field. Both
            // end up holding ConfigurationModel.getClusterConfig().
            if (kafkaClient == null)
                kafkaClient = LegacyServiceHolder.getSettingsCache();
            return kafkaClient;
        }
        if (type == ProfileContext.class) {
            return createConnectionManager();
        }
        if (type == KafkIoServices.class) {
            return createAppContext();
        }
        if (type == ClusterStateManager.class) {
            return createBaseModule();
        }
        if (type == SceneStyler.class) {
            return createFileWatcher();
        }
        if (type == ViewRefresher.class) {
            return createDialogService();
        }
        // Not cached here. LegacyServiceHolder keeps the single FileUpdateMonitor and registers it
        // with UiTaskRunner.
        if (type == FileUpdateMonitor.class) {
            return LegacyServiceHolder.getFileMonitor();
        }
        if (type == ClipboardService.class) {
            return createDialogManager();
        }
        if (type == ObjectFactory.class) {
            return createViewFactory();
        }
        if (type == EventBus.class) {
            return createEventBus();
        }
        if (type == AppPaths.class) {
            // HostnameLogger.initialize() runs only here, right before the first AppPaths is
            // built. If building AppInfo throws, appPaths stays null and the next request runs
            // initialize() again.
            if (appPaths == null) {
                HostnameLogger.initialize();
                appPaths = HostnameLogger.createAppPaths(instantiateModelOrService(AppInfo.class));
            }
            return appPaths;
        }
        if (type == MetricsService.class) {
            if (metricsService == null) {
                // The display settings are read from the ConfigurationModel when this object is
                // built, so the first MetricsService request also builds the SettingsStore,
                // AppPaths and AppInfo.
                metricsService = new MetricsService(instantiateModelOrService(ConfigurationModel.class).getDisplaySettings());
            }
            return metricsService;
        }
        if (type == MetricsStore.class) {
            if (metricsStore == null) {
                metricsStore = new MetricsStore();
            }
            return metricsStore;
        }
        if (type == BrokerLogDirMapper.class) {
            if (brokerLogDirMapper == null) {
                brokerLogDirMapper = new BrokerLogDirMapper();
            }
            return brokerLogDirMapper;
        }
        if (type == BrokerService.class) {
            if (brokerService == null) {
                // The three arguments are resolved left to right, so MetricsStore exists before
                // MetricsService, and BrokerLogDirMapper is built last.
                brokerService = new BrokerService(instantiateModelOrService(MetricsStore.class),
                        instantiateModelOrService(MetricsService.class),
                        instantiateModelOrService(BrokerLogDirMapper.class));
            }
            return brokerService;
        }
        if (type == ConfigService.class) {
            if (configService == null) {
                // ConfigService has a dependency list with no path back to itself, and
                // BrokerDiskService, ClustersStatisticsScheduler, ClusterFacade and the admin
                // BrokerService all ask for this same instance.
                configService = new ConfigService(instantiateModelOrService(MetricsService.class),
                        instantiateModelOrService(FeatureService.class),
                        instantiateModelOrService(MetricsStore.class));
            }
            return configService;
        }
        if (type == FeatureService.class) {
            if (featureService == null) {
                featureService = new FeatureService();
            }
            return featureService;
        }
        if (type == AclClient.class) {
            if (aclClient == null) {
                aclClient = new AclClient(instantiateModelOrService(MetricsService.class));
            }
            return aclClient;
        }
        if (type == ClusterFacade.class) {
            if (clusterFacade == null) {
                // This request pulls in the deepest part of the graph. Its eleven arguments are
                // resolved in order, and each one builds its own dependencies first. For example,
                // BrokerDiskService first builds MetricsStore and then ConfigService.
                clusterFacade = new ClusterFacade(instantiateModelOrService(BrokerDiskService.class),
                        instantiateModelOrService(BrokerService.class),
                        instantiateModelOrService(TopicService.class),
                        instantiateModelOrService(RecordService.class),
                        instantiateModelOrService(ConsumerGroupService.class),
                        instantiateModelOrService(OffsetService.class),
                        instantiateModelOrService(SchemaRegistryService.class),
                        instantiateModelOrService(ConfigService.class),
                        instantiateModelOrService(MetricsService.class),
                        instantiateModelOrService(ClusterStateManager.class),
                        instantiateModelOrService(ConfigurationModel.class));
            }
            return clusterFacade;
        }
        if (type == app.admin.BrokerService.class) {
            if (adminBrokerService == null) {
                // This builds the app.admin BrokerService from BrokerDiskService and
                // ConfigService. It does not use the ct.service BrokerService cached in
                // brokerService.
                adminBrokerService = new app.admin.BrokerService(instantiateModelOrService(BrokerDiskService.class),
                        instantiateModelOrService(ConfigService.class));
            }
            return adminBrokerService;
        }
        if (type == SchemaService.class) {
            if (schemaService == null) {
                schemaService = new SchemaService(instantiateModelOrService(SchemaRegistryService.class),
                        instantiateModelOrService(ClusterStateManager.class),
                        instantiateModelOrService(ConfigurationModel.class));
            }
            return schemaService;
        }
        if (type == AclService.class) {
            if (aclService == null) {
                aclService = new AclService(instantiateModelOrService(BrokerDiskService.class),
                        instantiateModelOrService(AclClient.class),
                        instantiateModelOrService(ClusterStateManager.class));
            }
            return aclService;
        }
        if (type == ConnectorService.class) {
            if (connectorService == null) {
                connectorService = new ConnectorService(instantiateModelOrService(KafkaConnectClient.class),
                        instantiateModelOrService(ClusterStateManager.class),
                        instantiateModelOrService(ConfigurationModel.class));
            }
            return connectorService;
        }
        if (type == KsqlConnectorService.class) {
            if (ksqlConnectorService == null) {
                // KsqlApiClient has no branch of its own, so it is built by the reflection
                // fallback at the end of this method.
                ksqlConnectorService = new KsqlConnectorService(instantiateModelOrService(SoundPlayer.class),
                        instantiateModelOrService(KsqlApiClient.class),
                        instantiateModelOrService(ClusterStateManager.class),
                        instantiateModelOrService(ConfigurationModel.class));
            }
            return ksqlConnectorService;
        }
        if (type == TopicService.class) {
            if (topicService == null) {
                topicService = new TopicService(instantiateModelOrService(MetricsService.class),
                        instantiateModelOrService(MetricsStore.class));
            }
            return topicService;
        }
        if (type == RecordService.class) {
            if (recordService == null) {
                // RecordService takes ConsumerGroupService as an argument, so requesting
                // RecordService first also builds the ConsumerGroupService that ClusterFacade
                // later receives.
                recordService = new RecordService(instantiateModelOrService(MetricsService.class),
                        instantiateModelOrService(DeserializationService.class),
                        instantiateModelOrService(ConsumerGroupService.class),
                        instantiateModelOrService(ConfigurationModel.class).getDisplaySettings());
            }
            return recordService;
        }
        if (type == OffsetService.class) {
            if (offsetService == null) {
                offsetService = new OffsetService(instantiateModelOrService(MetricsService.class));
            }
            return offsetService;
        }
        if (type == DeserializationService.class) {
            if (deserializationService == null) {
                // The ConfigurationModel is requested twice, but both calls return the same cached
                // SettingsStore, so the display and logging settings come from one object.
                deserializationService = new DeserializationService(instantiateModelOrService(ConfigurationModel.class).getDisplaySettings(),
                        instantiateModelOrService(ConfigurationModel.class).getLoggingConfig());
            }
            return deserializationService;
        }
        if (type == ConsumerGroupService.class) {
            if (consumerGroupService == null) {
                consumerGroupService = new ConsumerGroupService(instantiateModelOrService(MetricsService.class));
            }
            return consumerGroupService;
        }
        if (type == SchemaRegistryService.class) {
            if (schemaRegistryService == null) {
                schemaRegistryService = new SchemaRegistryService();
            }
            return schemaRegistryService;
        }
        if (type == KafkaConnectClient.class) {
            if (kafkaConnectClient == null) {
                kafkaConnectClient = new KafkaConnectClient();
            }
            return kafkaConnectClient;
        }
        if (type == SoundPlayer.class) {
            if (beepPlayer == null) {
                // The string is passed as given; nothing here checks that the resource exists.
                beepPlayer = new SoundPlayer("/audio/beep.wav");
            }
            return beepPlayer;
        }
        if (type == ClustersStatisticsScheduler.class) {
            // Delegated to a synchronized method, like the other create* branches. The inline
            // branches in this method take no lock.
            return createAuxFactory();
        }
        if (type == BrokerDiskService.class) {
            return createCommandFactory();
        }
        if (type == LaunchTracker.class) {
            if (launchTracker == null) {
                // LaunchTracker and InstallId receive the same first argument, but each branch
                // builds and caches its own object.
                launchTracker = new LaunchTracker("com/brabevex/kafkio.prv");
            }
            return launchTracker;
        }
        if (type == InstallId.class) {
            if (installIdStore == null) {
                installIdStore = new InstallId("com/brabevex/kafkio.prv", "kafkioInstallUuid");
            }
            return installIdStore;
        }
        // Every type without its own branch ends here, including GuiExecutor itself and ViewHelper
        // (KafkIoGUI registers the DialogHost with the Injector before anything asks for it). This
        // method builds a fresh instance on each such call and does not cache it. Only a
        // no-argument constructor accessible from here works.
        try {
            // An exception thrown inside the constructor reaches this catch wrapped in
            // InvocationTargetException.
            return type.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
            // On any of the four reflection failures the caller gets null rather than an
            // exception; only the type and stack trace are logged.
            log.error("Cannot instantiate dependency: {}", type, ex);
            return null;
        }
    }

    /**
     * All create* methods are static synchronized and lock on the AppDependencyFactory class. Java
     * monitors are reentrant, so the nested requests they make on the same thread do not block
     * each other.
     */
    private static synchronized ViewRefresher createDialogService() {
        if (viewRefresher == null) {
            // The RefreshScheduler argument resolves to the cached GuiExecutor, which in turn
            // needs ClusterStateManager, so both exist before the ViewRefresher is built.
            viewRefresher = new ViewRefresher(instantiateModelOrService(RefreshScheduler.class),
                    instantiateModelOrService(ViewHelper.class)
            );
        }
        return viewRefresher;
    }

    private static synchronized SceneStyler createFileWatcher() {
        if (sceneStyler == null) {
            // The third argument Runnable::run runs each task it is given directly on the calling
            // thread, with no handoff to another executor.
            sceneStyler = new SceneStyler(
                    instantiateModelOrService(ConfigurationModel.class).getGeneralSettings(),
                    instantiateModelOrService(FileUpdateMonitor.class),
                    Runnable::run
            );
        }
        return sceneStyler;
    }

    private static synchronized KafkIoServices createAppContext() {
        if (appContext == null) {
            // Each with(...) call resolves its argument before the next one, so building
            // KafkIoServices creates every listed service in this order. Where a later argument
            // shares dependencies with an earlier one, those are already cached.
            appContext = KafkIoServices.builder()
                    .with(instantiateModelOrService(ConfigurationModel.class))
                    .with(instantiateModelOrService(ProfileContext.class))
                    .with(instantiateModelOrService(ClusterStateManager.class))
                    .with(instantiateModelOrService(ViewHelper.class))
                    .with(instantiateModelOrService(ClipboardService.class))
                    .with(instantiateModelOrService(KafkaClient.class))
                    .with(instantiateModelOrService(RefreshScheduler.class))
                    .with(instantiateModelOrService(ViewRefresher.class))
                    .with(instantiateModelOrService(EventBus.class))
                    .with(instantiateModelOrService(DialogHost.class))
                    .with(instantiateModelOrService(AppPaths.class))
                    .with(instantiateModelOrService(ObjectFactory.class))
                    .with(instantiateModelOrService(ClusterConfigStore.class))
                    .with(instantiateModelOrService(AppInfo.class))
                    .with(instantiateModelOrService(BrokerService.class))
                    .with(instantiateModelOrService(ConfigService.class))
                    .with(instantiateModelOrService(DeserializationService.class))
                    .with(instantiateModelOrService(MetricsStore.class))
                    .with(instantiateModelOrService(FeatureService.class))
                    .with(instantiateModelOrService(LaunchTracker.class))
                    .with(instantiateModelOrService(InstallId.class))
                    .with(instantiateModelOrService(MetricsService.class))
                    .with(instantiateModelOrService(ClusterFacade.class))
                    .with(instantiateModelOrService(ConsumerGroupService.class))
                    .with(instantiateModelOrService(app.admin.BrokerService.class))
                    .with(instantiateModelOrService(SchemaService.class))
                    .with(instantiateModelOrService(AclService.class))
                    .with(instantiateModelOrService(ConnectorService.class))
                    .with(instantiateModelOrService(KsqlConnectorService.class))
                    .with(instantiateModelOrService(ClustersStatisticsScheduler.class))
                    .with(instantiateModelOrService(SoundPlayer.class))
                    .with(instantiateModelOrService(TopicService.class))
                    .build();
        }
        return appContext;
    }

    private static synchronized EventBus createEventBus() {
        if (eventBus == null) {
            // One shared EventBus; every EventBus request returns this instance.
            eventBus = new EventBus();
        }
        return eventBus;
    }

    private static synchronized ObjectFactory createViewFactory() {
        if (viewFactory == null) {
            // Demo mode is checked only once, when the first ObjectFactory is built. The choice then
            // holds for the rest of the process.
            if (DemoDetector.isDemo()) {
                // In demo mode every created non-dialog view gets a popup host after a short delay
                viewFactory = new ObjectFactory() {
                    // Marked final, so no further subclass can change how a demo view gets its
                    // popup host.
                    @Override
                    public final <T> T create(Class<T> viewClass, Object... args) {
                        T result;
                        // A null result or any non-Parent object is returned without a popup host
                        // being scheduled.
                        if ((result = super.create(viewClass, args)) instanceof Parent &&
                                !(result instanceof Dialog)) {
                            Parent parent = (Parent) result;
                            // The popup host is attached one second after creation, through
                            // UiScheduler. The view is returned to the caller
                            // immediately, without waiting for that.
                            UiScheduler.schedule(() -> new PopupHost(parent), 1L, TimeUnit.SECONDS);
                        }
                        return result;
                    }
                };
            } else {
                // Outside demo mode the plain ObjectFactory is used, and no popup host is ever
                // scheduled.
                viewFactory = new ObjectFactory();
            }
        }
        return viewFactory;
    }

    private static synchronized ClipboardService createDialogManager() {
        if (clipboardService == null) {
            clipboardService = new ClipboardService();
        }
        return clipboardService;
    }

    private static synchronized GuiExecutor createGuiExecutor() {
        if (guiExecutor == null) {
            // ClusterStateManager has no dependencies of its own, so building the executor makes
            // no further requests.
            guiExecutor = new GuiExecutor(instantiateModelOrService(ClusterStateManager.class));
        }
        return guiExecutor;
    }

    private static synchronized AppInfo createResourceLoader() {
        if (appInfo == null) {
            try {
                // AppInfo receives this factory's Class object as its only argument.
                appInfo = new AppInfo(AppDependencyFactory.class);
            } catch (CtFxException ex) {
                // The checked CtFxException is rethrown unchecked. appInfo stays null, so
                // the next request tries again.
                throw new RuntimeException(ex);
            }
        }
        return appInfo;
    }

    private static synchronized ProfileContext createConnectionManager() {
        if (profileContext == null) {
            // The arguments resolve in order: AppInfo, then AppPaths (which reuses that AppInfo),
            // then ClipboardService.
            profileContext = new ProfileContext(instantiateModelOrService(AppInfo.class),
                    instantiateModelOrService(AppPaths.class),
                    instantiateModelOrService(ClipboardService.class)
            );
        }
        return profileContext;
    }

    private static synchronized ClusterStateManager createBaseModule() {
        if (clusterStateManager == null) {
            // Built with no arguments, so any of the many builders that need it can request it at
            // any depth without further recursion.
            clusterStateManager = new ClusterStateManager();
        }
        return clusterStateManager;
    }

    private static synchronized BrokerDiskService createCommandFactory() {
        if (brokerDiskService == null) {
            // MetricsStore is resolved before ConfigService, which asks for MetricsStore again and
            // gets the same cached instance.
            brokerDiskService = new BrokerDiskService(
                    instantiateModelOrService(MetricsStore.class),
                    instantiateModelOrService(ConfigService.class)
            );
        }
        return brokerDiskService;
    }

    private static synchronized ClustersStatisticsScheduler createAuxFactory() {
        if (clustersStatisticsScheduler == null) {
            // Both arguments are shared instances, so the scheduler sees the same ConfigService
            // and ClusterStateManager that ClusterFacade and the other services use.
            clustersStatisticsScheduler = new ClustersStatisticsScheduler(
                    instantiateModelOrService(ConfigService.class),
                    instantiateModelOrService(ClusterStateManager.class)
            );
        }
        return clustersStatisticsScheduler;
    }

    private static synchronized SettingsStore createSettingsStore() {
        if (settingsStore == null) {
            // This is the object returned for ConfigurationModel requests. It is built from
            // AppPaths and AppInfo, so HostnameLogger.initialize() has already run before the
            // settings are created.
            settingsStore = SettingsStore.create(
                    instantiateModelOrService(AppPaths.class),
                    instantiateModelOrService(AppInfo.class)
            );
        }
        return settingsStore;
    }

    private static synchronized ClusterConfigStore createMainController() {
        if (clusterConfigStore == null) {
            // The ConfigurationModel is requested four times, once for each settings getter. All
            // four calls return the same SettingsStore, so the four settings objects come from one
            // store.
            clusterConfigStore = new ClusterConfigStore(instantiateModelOrService(AppInfo.class),
                    instantiateModelOrService(ClusterStateManager.class),
                    instantiateModelOrService(ProfileContext.class),
                    instantiateModelOrService(ConfigurationModel.class).getCertificate(),
                    instantiateModelOrService(ConfigurationModel.class).getCacheConfig(),
                    instantiateModelOrService(ConfigurationModel.class).getDisplaySettings(),
                    instantiateModelOrService(ConfigurationModel.class).getLoggingConfig());
        }
        return clusterConfigStore;
    }


    /**
     * Presenter creation is passed straight to Afterburner, which adds only a debug log line.
     */
    @Override
    public <T> T instantiatePresenter(Class<T> presenterClass, Function<String,
            Object> dependencyResolver) {
        // Logged at debug level for each presenter, before Afterburner creates it.
        log.debug("Instantiate {}", presenterClass.getName());
        // The dependency resolver is passed on unchanged, so resolveInstance is not involved in
        // presenter creation here.
        return Injector.instantiatePresenter(presenterClass, dependencyResolver);
    }
}
