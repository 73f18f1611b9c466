/*
 * Backs the create-or-edit topic form. JavaFX properties hold the name, partition count,
 * replication factor, cleanup policy and four optional config values, plus a list of free-form
 * config rows. In edit mode the constructor loads the selected topic and fills the properties from
 * it, and validators check the name and partition count in both modes. save merges the rows, the
 * topic's existing per-topic overrides and the dedicated fields into one config map, then runs a
 * background create or config update under a mask and reports the outcome in a dialog.
 * updatePartitionCount and updateReplicationFactor each send one change for the loaded topic and
 * refresh it on success.
 */
package com.brabevex.kafkio.gui.cluster.topic.create;

import ct.config.ConfigLookup;
import app.result.Result;
import app.topic.tasks.RefreshTopicTask;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.common.util.ThreadUtils;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.CleanupPolicy;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionCountResult;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionCountUpdate;
import com.brabevex.kafkio.logic.kafka.pt.model.ReplicationResult;
import com.brabevex.kafkio.logic.kafka.pt.model.ReplicationUpdate;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicConfig;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicCreate;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.base.Strings;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.layout.Region;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.ConfigEntry;

@Slf4j
public class TopicFormModel extends BaseViewModel {

    private CompositeValidator validators;

    private Validator nameValidator;

    private Validator partitionsValidator;

    private final KafkIoServices mainContext;

    private final ClusterContext clusterContext;

    /**
     * Set only in edit mode and null when creating. While it is null, findDefaultConfig finds
     * nothing and the two update methods have no topic name to use.
     */
    private TopicInfo2 topicInfo;

    private final boolean editMode;

    // Properties

    private final StringProperty nameProperty = new SimpleStringProperty("");

    /**
     * A new topic starts at 2 partitions and a replication factor of 1. Edit mode overwrites both
     * with the topic's own values.
     */
    private final ObjectProperty<Integer> partitionsProperty = new SimpleIntegerProperty(2).asObject();

    private final ObjectProperty<Integer> replicationProperty = new SimpleIntegerProperty(1).asObject();

    private final ObjectProperty<CleanupPolicy> cleanupPolicyProperty = new SimpleObjectProperty<>(
        CleanupPolicy.UNKNOWN);

    /**
     * The four optional config fields start as null, meaning unset. When save sees null, it
     * removes that field's key from the config map.
     */
    private final ObjectProperty<Integer> minInsyncReplicasProperty = new SimpleObjectProperty<>();

    private final ObjectProperty<Long> retentionMsProperty = new SimpleObjectProperty<>();

    private final ObjectProperty<Long> retentionBytesProperty = new SimpleObjectProperty<>();

    private final ObjectProperty<Integer> maxMessageBytesProperty = new SimpleObjectProperty<>();

    /**
     * Free-form key/value rows edited in the form. save skips any row whose key is null or whose
     * value is null or empty.
     */
    private final ObservableList<ConfigEntryRow> configEntries = FXCollections.observableArrayList();

    public TopicFormModel(KafkIoServices mainContext, ClusterContext clusterContext, boolean editMode) {
        this.mainContext = Objects.requireNonNull(mainContext);

        this.editMode = editMode;

        this.clusterContext = clusterContext;

        // Edit mode needs a topic selected for this cluster. With none, orElseThrow throws and no
        // model is built.
        if (this.editMode) {
            // Load details, if editing
            this.topicInfo = mainContext.getStateManager()
                .getSelectedTopic(clusterContext).get().orElseThrow();

            this.nameProperty.set(topicInfo.getName());

            this.partitionsProperty.set(topicInfo.getPartitionCount());

            this.replicationProperty.set(topicInfo.getReplicationFactor());

            this.cleanupPolicyProperty.setValue(this.topicInfo.getCleanupPolicy());

            List<ClusterRef> cfg = this.topicInfo.getConfigs();

            // Each optional field is filled only when the topic's configs contain its key;
            // otherwise it stays null.
            ConfigLookup
                .find(cfg, TopicConfigKey.MIN_INSYNC_REPLICAS.getKey())
                .ifPresent(config ->
                    minInsyncReplicasProperty.setValue(
                        TextUtils.parseInteger(config.getValue())));

            ConfigLookup
                .find(cfg, TopicConfigKey.RETENTION_MS.getKey())
                .ifPresent(config ->
                    retentionMsProperty.setValue(
                        TextUtils.parseLong(config.getValue())));

            ConfigLookup
                .find(cfg, TopicConfigKey.RETENTION_BYTES.getKey())
                .ifPresent(config ->
                    retentionBytesProperty.setValue(
                        TextUtils.parseLong(config.getValue())));

            ConfigLookup
                .find(cfg, TopicConfigKey.MAX_MESSAGE_BYTES.getKey())
                .ifPresent(config ->
                    maxMessageBytesProperty.setValue(
                        TextUtils.parseInteger(config.getValue())));
        }

        this.validators = new CompositeValidator();

        // The name must not be blank. The partition count must be non-null and above zero, so an
        // empty field or 0 fails. Replication and the optional configs are not validated.
        this.nameValidator = new FunctionBasedValidator<>(nameProperty, TextUtils::isNotBlank,
            ValidationMessage.error(Messages.translate("Please enter the topic name.")));

        this.partitionsValidator = new FunctionBasedValidator<>(partitionsProperty,
            integer -> integer != null && integer > 0,
            ValidationMessage.error(Messages.translate("Please enter a number of partitions.")));

        this.validators.addValidators(nameValidator, partitionsValidator);
    }

    /**
     * Combined status of the name and partition validators, so it reports errors from either one.
     */
    public final ValidationStatus validationStatus() {
        return this.validators.getValidationStatus();
    }

    /**
     * Creates the topic, or updates it in edit mode.
     */
    public final void save(Region region) {
        try {
            // The topic's current dynamic configs (edit mode only) fill only keys the free-form
            // rows leave unset, and the dedicated form fields below win over both.
            Map<String, String> acc = new HashMap<>();

            // When two rows share a key, the later row wins because put overwrites earlier
            // entries.
            configEntries.forEach(row -> {
                if (row.keyProperty().get() != null && !Strings.isNullOrEmpty(row.valueProperty().get())) {
                    acc.put(row.keyProperty().get().getKey(),
                        row.valueProperty().getValue());
                }
            });

            if (editMode) {
                // A row keeps its value over an existing per-topic override with the same key. For
                // example, a row value of 1000 over a dynamic value of 5000 for the retention key
                // ends as 1000, unless the retention field below puts its own value.
                for (ClusterRef entry : topicInfo.getConfigs()
                    .stream()
                    .filter(entry -> entry.getSource() == ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG)
                    .toList()) {
                    acc.putIfAbsent(entry.getName(), entry.getValue());
                }
            }

            // A null or UNKNOWN policy removes the cleanup key even when a row set it, so no
            // policy is sent. Any other policy is put unless it equals the topic's default value.
            if (cleanupPolicyProperty.getValue() == null || cleanupPolicyProperty.getValue() == CleanupPolicy.UNKNOWN) {
                acc.remove(TopicConfigKey.CLEANUP_POLICY.getKey());
            } else if (!isDefaultValue(
                cleanupPolicyProperty.getValue().getPolicy(), TopicConfigKey.CLEANUP_POLICY)) {
                acc.put(TopicConfigKey.CLEANUP_POLICY.getKey(),
                    cleanupPolicyProperty.getValue().getPolicy());
            }

            // Every optional field follows the same pattern. Null removes its key. A value equal
            // to the topic's DEFAULT_CONFIG value leaves the map untouched, so a row or override
            // for that key stays. Any other value replaces the key. When creating there are no
            // defaults, so every non-null value is put. Example: a field of 200 against a default
            // of 100 puts "200", while a field of 100 keeps whatever the map already held.
            if (maxMessageBytesProperty.get() == null) {
                acc.remove(TopicConfigKey.MAX_MESSAGE_BYTES.getKey());
            } else {
                String maxMessageBytes = maxMessageBytesProperty.get().toString();
                if (!isDefaultValue(maxMessageBytes, TopicConfigKey.MAX_MESSAGE_BYTES)) {
                    acc.put(TopicConfigKey.MAX_MESSAGE_BYTES.getKey(), maxMessageBytes);
                }
            }

            if (retentionBytesProperty.get() == null) {
                acc.remove(TopicConfigKey.RETENTION_BYTES.getKey());
            } else {
                String retentionBytes = retentionBytesProperty.get().toString();
                if (!isDefaultValue(retentionBytes, TopicConfigKey.RETENTION_BYTES)) {
                    acc.put(TopicConfigKey.RETENTION_BYTES.getKey(), retentionBytes);
                }
            }

            if (retentionMsProperty.get() == null) {
                acc.remove(TopicConfigKey.RETENTION_MS.getKey());
            } else {
                String retentionMs = retentionMsProperty.get().toString();
                if (!isDefaultValue(retentionMs, TopicConfigKey.RETENTION_MS)) {
                    acc.put(TopicConfigKey.RETENTION_MS.getKey(), retentionMs);
                }
            }

            if (minInsyncReplicasProperty.get() == null) {
                acc.remove(TopicConfigKey.MIN_INSYNC_REPLICAS.getKey());
            } else {
                String minInsyncReplicas = minInsyncReplicasProperty.get().toString();
                if (!isDefaultValue(minInsyncReplicas, TopicConfigKey.MIN_INSYNC_REPLICAS)) {
                    acc.put(TopicConfigKey.MIN_INSYNC_REPLICAS.getKey(), minInsyncReplicas);
                }
            }

            // An update sends only the config map, so name, partitions and replication in the form
            // are not part of it. Partitions and replication change only through the two update
            // methods below.
            if (editMode) {
                TopicConfig topicConfig = TopicConfig.builder().configs(acc).build();

                log.info("Attempting to update topic {}", topicInfo.getName());

                BackgroundTask<TopicInfo2> backgroundTask = BackgroundTask
                    .of(
                        () -> {
                            // The task runs off the UI thread. Whatever it returns, or the error
                            // it raises, is passed to onSuccess or onFailure.
                            Result result = this.mainContext
                                .getKafkaWrapperService()
                                .updateTopicConfig(clusterContext, topicInfo.getName(),
                                    topicConfig);

                            // After a successful update the task waits one second before
                            // returning, so onSuccess and its refresh start only after that pause.
                            // A failed result skips the pause and is stopped by throwIfFailed
                            // before getValue.
                            if (result.isSuccess()) {
                                ThreadUtils.sleep(1000L, TimeUnit.MILLISECONDS);
                            }

                            return (TopicInfo2) result
                                .throwIfFailed()
                                .getValue();
                        })
                    .onFailure(throwable -> {
                        this.mainContext.getDialogHost()
                            .showError(
                                ButtonFactory.getWindow(region),
                                Messages.translate("Error updating topic"),
                                throwable.getMessage(),
                                throwable);
                    })
                    .onSuccess(updatedTopic -> {
                        // Reloads the topic by name within the region, then shows the info dialog.
                        new RefreshTopicTask(region, this.mainContext,
                            this.clusterContext, topicInfo.getName())
                            .submitInRegion(region);

                        this.mainContext.getDialogHost()
                            .showInfo(
                                ButtonFactory.getWindow(region),
                                "Topic updated",
                                "The topic was successfully updated!");
                    });

                // The region stays masked with the given message while the update runs.
                mainContext
                    .getMaskerService()
                    .runTask(region, "Updating topic...", backgroundTask, true);

            } else {
                // Creation takes the name and partition count, which the validators check, and the
                // replication factor, which they do not. The merged config map goes along with
                // them.
                TopicCreate topicCreate = TopicCreate
                    .builder()
                    .name(nameProperty.getValue())
                    .partitions(partitionsProperty.getValue())
                    .replicationFactor(replicationProperty.getValue())
                    .configs(acc)
                    .build();

                log.info("Attempting to create topic {}", topicCreate.getName());

                BackgroundTask<TopicInfo2> backgroundTask = BackgroundTask
                    .of(
                        () -> (TopicInfo2) this.mainContext
                            .getKafkaWrapperService()
                            .createTopic(this.clusterContext, topicCreate)
                            .throwIfFailed()
                            .getValue())
                    .onFailure(throwable -> {
                        this.mainContext.getDialogHost()
                            .showError(
                                ButtonFactory.getWindow(region),
                                Messages.translate("Error creating topic"),
                                throwable.getMessage(),
                                throwable);
                    })
                    .onSuccess(topicInfo -> {
                        // After a create, only the info dialog is shown and no topic refresh is
                        // started.
                        this.mainContext.getDialogHost()
                            .showInfo(
                                ButtonFactory.getWindow(region),
                                "Topic created",
                                "The topic was successfully created!");
                    });

                mainContext.getMaskerService()
                    .runTask(region, "Creating topic...", backgroundTask, true);
            }
        } catch (Exception exc) {
            // Catches errors raised while the request is built on the calling thread. Errors from
            // the background work are handled by the onFailure handlers above.
            this.mainContext.getDialogHost()
                .showException(
                    ButtonFactory
                        .getWindow(region),
                    "Could not create or update topic",
                    exc);
        }
    }

    /**
     * Returns false when the value is null or when no DEFAULT_CONFIG entry exists for the key, so
     * such values always count as changed. The comparison is exact on strings, so "1000" and
     * "01000" differ.
     */
    private boolean isDefaultValue(String value, TopicConfigKey key) {
        Optional<ClusterRef> opt = findDefaultConfig(key);
        if (opt.isPresent() && value != null) {
            return value.equals(opt.get().getValue());
        }
        return false;
    }

    /**
     * Reads the topic's configs as loaded with it. The first DEFAULT_CONFIG entry with a matching
     * name wins.
     */
    private Optional<ClusterRef> findDefaultConfig(TopicConfigKey key) {
        // Null when creating, so no defaults are known and no value counts as a default.
        if (this.topicInfo == null) {
            return Optional.empty();
        } else {
            List<ClusterRef> refs = this.topicInfo.getConfigs();

            return refs
                .stream()
                .filter(
                    entry -> entry.getName().equals(key.getKey()) &&
                        entry.getSource() == ConfigEntry.ConfigSource.DEFAULT_CONFIG)
                .findFirst();
        }
    }

    public final ValidationStatus nameValidationStatus() {
        return this.nameValidator.getValidationStatus();
    }

    public final ValidationStatus partitionsValidationStatus() {
        return this.partitionsValidator.getValidationStatus();
    }

    public final StringProperty nameProperty() {
        return this.nameProperty;
    }

    public final ObjectProperty<Integer> replicationProperty() {
        return replicationProperty;
    }

    public final ObjectProperty<Integer> partitionsProperty() {
        return partitionsProperty;
    }

    public final ObjectProperty<CleanupPolicy> cleanupPolicyProperty() {
        return cleanupPolicyProperty;
    }

    public final ObjectProperty<Integer> minInsyncReplicasProperty() {
        return minInsyncReplicasProperty;
    }

    public final ObjectProperty<Long> retentionMsProperty() {
        return retentionMsProperty;
    }

    public final ObjectProperty<Long> retentionBytesProperty() {
        return retentionBytesProperty;
    }

    public final ObjectProperty<Integer> maxMessageBytesProperty() {
        return maxMessageBytesProperty;
    }

    public final ObservableList<ConfigEntryRow> getConfigEntries() {
        return configEntries;
    }

    /**
     * Changes only the partition count, using the loaded topic's name, so it depends on the
     * topicInfo set in edit mode. The count is sent as given and is not checked by the partition
     * validator.
     */
    public final void updatePartitionCount(Region node, Integer partitionCount) {
        BackgroundTask<PartitionCountResult> backgroundTask = BackgroundTask
            .of(
                () -> {
                    PartitionCountUpdate partitionCountUpdate = PartitionCountUpdate.builder()
                        .partitionCount(partitionCount)
                        .build();

                    Result result = this.mainContext
                        .getKafkaWrapperService()
                        .updatePartitionCount(clusterContext, topicInfo.getName(),
                            partitionCountUpdate);

                    // The same one-second pause after success as in save, so the refresh in
                    // onSuccess follows it.
                    if (result.isSuccess()) {
                        ThreadUtils.sleep(1000L, TimeUnit.MILLISECONDS);
                    }

                    return (PartitionCountResult) result
                        .throwIfFailed()
                        .getValue();
                })
            .onFailure(throwable -> {
                this.mainContext.getDialogHost()
                    .showError(
                        ButtonFactory.getWindow(node),
                        Messages.translate("Error updating topic partition count"),
                        throwable.getMessage(),
                        throwable);
            })
            .onSuccess(result -> {
                // Reloads the topic by name, then confirms with an info dialog.
                new RefreshTopicTask(node, this.mainContext,
                    this.clusterContext, topicInfo.getName())
                    .submitInRegion(node);

                this.mainContext.getDialogHost()
                    .showInfo(
                        ButtonFactory.getWindow(node),
                        "Topic partition count updated",
                        "The topic partition count was successfully updated!");
            });

        // The node is masked with the message while the task runs.
        mainContext
            .getMaskerService()
            .runMasked(
                node,
                "Updating topic partition count...",
                backgroundTask);
    }

    /**
     * Follows the same flow as updatePartitionCount: build one update, pause after success, then
     * refresh the topic and report. It needs the loaded topicInfo from edit mode, and the factor
     * is not validated here.
     */
    public final void updateReplicationFactor(Region node, Integer replicationFactor) {
        BackgroundTask<ReplicationResult> backgroundTask = BackgroundTask
            .of(
                () -> {
                    ReplicationUpdate replicationUpdate = ReplicationUpdate.builder()
                        .replicationFactor(replicationFactor)
                        .build();

                    Result result = this.mainContext
                        .getKafkaWrapperService()
                        .updateReplicationFactor(clusterContext, topicInfo.getName(),
                            replicationUpdate);

                    if (result.isSuccess()) {
                        ThreadUtils.sleep(1000L, TimeUnit.MILLISECONDS);
                    }

                    // throwIfFailed stops a failed result before its value is cast to
                    // ReplicationResult.
                    return (ReplicationResult) result.throwIfFailed().getValue();
                })
            .onFailure(throwable -> {
                this.mainContext.getDialogHost()
                    .showError(
                        ButtonFactory.getWindow(node),
                        Messages.translate("Error updating topic replication"),
                        throwable.getMessage(),
                        throwable);
            }).onSuccess(result -> {
                // The refresh goes through the topic's name, as in the other update paths.
                new RefreshTopicTask(node, this.mainContext,
                    this.clusterContext, topicInfo.getName())
                    .submitInRegion(node);

                this.mainContext.getDialogHost()
                    .showInfo(
                        ButtonFactory.getWindow(node),
                        "Topic replication factor updated",
                        "The topic replication factor was successfully updated!");
            });

        mainContext
            .getMaskerService()
            .runMasked(
                node,
                "Updating topic replication factor...",
                backgroundTask);
    }
}
