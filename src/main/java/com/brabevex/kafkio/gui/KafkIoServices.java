/*
 * Holds the application's service objects for the GUI and hands them out through getters, some of
 * which satisfy the ServiceProvider contract. Instances come from the Lombok builder, either
 * through its per-field setters or through with, which assigns one object to every still-empty
 * builder field that its runtime type fits. Several getters return the same field under different
 * names, so callers that reach a service through any of those names share one instance.
 */
package com.brabevex.kafkio.gui;

import app.admin.AclService;
import app.admin.ClusterFacade;
import app.admin.ConnectorService;
import app.admin.KsqlConnectorService;
import app.admin.SchemaService;
import ct.client.KafkaClient;
import ct.clusters.ClusterConfigStore;
import app.dirs.AppPaths;
import ct.factory.ObjectFactory;
import ct.app.AppInfo;
import app.prefs.InstallId;
import app.prefs.LaunchTracker;
import ct.profile.ProfileContext;
import ct.service.BrokerService;
import ct.registry.ClustersStatisticsScheduler;
import app.registry.ConfigService;
import ct.registry.DeserializationService;
import ct.registry.FeatureService;
import app.registry.MetricsStore;
import app.registry.MetricsService;
import app.registry.TopicService;
import app.settings.ConfigurationModel;
import app.sound.SoundPlayer;
import app.registry.ConsumerGroupService;
import ct.undo.UndoManager;

import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.MaskerService;
import com.brabevex.common.javafx.gui.ServiceProvider;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;

import lombok.Builder;

/**
 * Lombok generates a builder over every field below; {@code with} fills the fields by type. Any
 * field left unset on the builder stays null, and its getter then returns null, because nothing
 * here checks that a service was supplied.
 */
@Builder
public class KafkIoServices implements ServiceProvider {

    public static class KafkIoServicesBuilder {

        /** Sets every unset field whose type the service has. */
        public KafkIoServicesBuilder with(Object service) {
            // The scan covers the builder's own declared fields, which Lombok mirrors from this
            // class, so each property is checked once. The loop does not stop at the first match,
            // so one call can set several fields.
            for (java.lang.reflect.Field field : KafkIoServicesBuilder.class.getDeclaredFields()) {
                try {
                    // isInstance also matches subclasses and implemented interfaces, so one object
                    // can fill fields of different types, and a null argument matches nothing. The
                    // null check keeps the first value: with(a) then with(b), where a and b are
                    // both MetricsService, leaves ctAdminClientService and adminClientService
                    // holding a, and b fills nothing.
                    if (field.getType().isInstance(service) && field.get(this) == null) {
                        field.set(this, service);
                    }
                } catch (IllegalAccessException e) {
                    // Access is checked against this builder, which declares the fields. If a
                    // check ever fails, the checked exception is rethrown unchecked, so callers of
                    // with need no try block.
                    throw new IllegalStateException(e);
                }
            }
            // Returning the builder lets calls chain, as in builder().with(a).with(b).build().
            return this;
        }
    }

    /**
     * The shared cluster and task UI state, reached through getStateManager.
     */
    private ClusterStateManager stateManager;
    private DialogHost dialogService;
    private ConfigurationModel preferencesService;
    private ClipboardService clipBoardManager;
    private ProfileContext ctDesktop;
    private KafkaClient keyBindingRepository;
    private ViewHelper stageService;
    private RefreshScheduler taskExecutor;
    private UndoManager undoManager;
    private MaskerService maskerService;
    private ObjectFactory objectFactory;
    private ClusterConfigStore clusterConfigService;
    private AppPaths nativeDesktop;
    private AppInfo buildInfo;
    /**
     * This is the ct.service type. A with call fills it and the app.admin field below from one
     * object only when that object implements both types.
     */
    private BrokerService brokerService;
    private ConfigService statisticsService;
    private DeserializationService deserializationService;
    private MetricsStore statisticsCache;
    private FeatureService featureService;
    /**
     * This field and adminClientService have the same type, so a single with call gives both the
     * same object. They differ only if one was set first through its own builder method.
     */
    private MetricsService ctAdminClientService;
    private MetricsService adminClientService;
    private TopicService topicsService;
    private ClusterFacade kafkaWrapperService;
    private ConsumerGroupService ctConsumerGroupService;
    /**
     * This is written fully qualified because ct.service.BrokerService is already imported under
     * the same simple name for brokerService.
     */
    private app.admin.BrokerService kafkaStatisticsWrapperService;
    private SchemaService kafkaSchemasWrapperService;
    private AclService kafkaAclsWrapperService;
    private ConnectorService kafkaConnectWrapperService;
    private KsqlConnectorService ksqlWrapperService;
    private LaunchTracker appUsageTrackerService;
    private InstallId installUuidPrefsService;
    private SoundPlayer notificationSoundService;
    private ClustersStatisticsScheduler clustersStatisticsScheduler;

    public final ClusterStateManager getStateManager() {
        return stateManager;
    }

    /**
     * Meets the ServiceProvider contract with the dialog host. The four getters below return that
     * same field.
     */
    @Override
    public final DialogHost getSettings() {
        return dialogService;
    }

    public final DialogHost getDialogHost() { return dialogService; }
    public final DialogHost getDialogService() { return dialogService; }
    public final DialogHost getAlertService() { return dialogService; }
    public final DialogHost getNotifier() { return dialogService; }

    public final ConfigurationModel getPreferencesService() {
        return preferencesService;
    }

    public final ClipboardService getClipBoardManager() {
        return clipBoardManager;
    }

    /**
     * The ServiceProvider task runner is the ProfileContext instance, which getProfileContext also
     * returns.
     */
    @Override
    public final ProfileContext getTaskRunner() {
        return ctDesktop;
    }

    public final KafkaClient getKeyBindingRepository() {
        return keyBindingRepository;
    }

    public final ViewHelper getStageService() {
        return stageService;
    }

    public final RefreshScheduler getTaskExecutor() {
        return taskExecutor;
    }

    public final UndoManager getUndoManager() {
        return undoManager;
    }

    public final MaskerService getMaskerService() {
        return maskerService;
    }

    public final ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public final ClusterConfigStore getClusterConfigService() {
        return clusterConfigService;
    }

    /**
     * The ServiceProvider theme manager is the AppPaths instance, which getAppPaths also returns.
     */
    @Override
    public final AppPaths getThemeManager() {
        return nativeDesktop;
    }

    /**
     * The ServiceProvider event bus is the AppInfo instance, which getBuildInfo also returns.
     */
    @Override
    public final AppInfo getEventBus() {
        return buildInfo;
    }

    public final AppInfo getBuildInfo() { return buildInfo; }
    public final AppPaths getAppPaths() { return nativeDesktop; }
    public final ProfileContext getProfileContext() { return ctDesktop; }

    public final ConfigService getStatisticsService() {
        return statisticsService;
    }

    public final DeserializationService getDeserializationService() {
        return deserializationService;
    }

    public final MetricsService getCtAdminClientService() {
        return ctAdminClientService;
    }

    public final MetricsService getAdminClientService() {
        return adminClientService;
    }

    public final ClusterFacade getKafkaWrapperService() {
        return kafkaWrapperService;
    }

    public final app.admin.BrokerService getKafkaStatisticsWrapperService() {
        return kafkaStatisticsWrapperService;
    }

    public final SchemaService getKafkaSchemasWrapperService() {
        return kafkaSchemasWrapperService;
    }

    public final AclService getKafkaAclsWrapperService() {
        return kafkaAclsWrapperService;
    }

    public final ConnectorService getKafkaConnectWrapperService() {
        return kafkaConnectWrapperService;
    }

    public final KsqlConnectorService getKsqlWrapperService() {
        return ksqlWrapperService;
    }

    public final LaunchTracker getAppUsageTrackerService() {
        return appUsageTrackerService;
    }

    public final InstallId getInstallUuidPrefsService() {
        return installUuidPrefsService;
    }

    public final SoundPlayer getNotificationSoundService() {
        return notificationSoundService;
    }

    public final ClustersStatisticsScheduler getClustersStatisticsScheduler() {
        return clustersStatisticsScheduler;
    }

    // The preferences service is also exposed through the ServiceProvider contract.
    @Override
    public final ConfigurationModel getCredentials() {
        return preferencesService;
    }
}
