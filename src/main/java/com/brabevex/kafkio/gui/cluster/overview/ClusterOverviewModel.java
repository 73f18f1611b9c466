/*
 * Holds the observable state behind the cluster overview screen. The view binds to the property
 * accessors. loadOverview fetches broker statistics on a background task run through the masker
 * service. On success it copies every value into these properties, then serialises the cluster's
 * settings into configText. Failures are logged and shown in an error dialog over the view's
 * window. Two ratio bindings and the Yes/No text views recompute by themselves whenever the
 * underlying properties change.
 */
package com.brabevex.kafkio.gui.cluster.overview;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.gui.util.StringBindings;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterFeature;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import app.admin.BrokerService;
import app.json.mask.MaskingObjectMapper;

import java.util.Objects;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class ClusterOverviewModel extends BaseViewModel {

	private final KafkIoServices guiContext;
	private final ClusterContext clusterContext;

	/**
	 * All of these stay at their defaults (null, false, 0) until the first successful load,
	 * because only the success handler writes them.
	 */
	private final StringProperty kafkaVersion = new SimpleStringProperty();
	private final StringProperty clusterName = new SimpleStringProperty();
	private final BooleanProperty kafkaConnectEnabled = new SimpleBooleanProperty();
	private final BooleanProperty ksqlDbEnabled = new SimpleBooleanProperty();
	private final BooleanProperty schemaRegistryEnabled = new SimpleBooleanProperty();
	private final BooleanProperty topicDeletionEnabled = new SimpleBooleanProperty();
	private final BooleanProperty aclViewEnabled = new SimpleBooleanProperty();
	private final BooleanProperty aclEditEnabled = new SimpleBooleanProperty();
	private final IntegerProperty topicCount = new SimpleIntegerProperty();
	private final IntegerProperty brokerCount = new SimpleIntegerProperty();
	private final IntegerProperty controllerId = new SimpleIntegerProperty();
	private final IntegerProperty onlinePartitions = new SimpleIntegerProperty();
	private final IntegerProperty offlinePartitions = new SimpleIntegerProperty();
	private final IntegerProperty liveBrokerCount = new SimpleIntegerProperty();
	private final LongProperty usedDiskBytes = new SimpleLongProperty(0);
	private final LongProperty totalDiskBytes = new SimpleLongProperty(0);
	private final StringProperty configText = new SimpleStringProperty();

	/**
	 * Built once in the constructor over the disk and partition properties, so later loads update
	 * them without rebinding.
	 */
	private final StringBinding diskUsageBinding;
	private final StringBinding partitionSummaryBinding;
	private final BrokerService clusterService;

	public ClusterOverviewModel(ClusterContext clusterContext, KafkIoServices guiContext) {
		this.guiContext = Objects.requireNonNull(guiContext);
		this.clusterContext = clusterContext;
		// Source of the broker statistics that loadOverview reads.
		this.clusterService = guiContext.getKafkaStatisticsWrapperService();

		// Fields that can be bound/computed already
		diskUsageBinding =
				StringBindings.ratio(usedDiskBytes, totalDiskBytes);

		// The denominator is offline plus online partitions. For example, 8 online and 2 offline
		// gives a ratio of 8 to 10.
		partitionSummaryBinding =
				StringBindings.ratio(onlinePartitions,
						offlinePartitions.add(onlinePartitions));
	}

	public final IntegerProperty liveBrokerCountProperty() {
		return liveBrokerCount;
	}

	public final IntegerProperty controllerIdProperty() {
		return controllerId;
	}

	public final void loadOverview(OverviewView view) {
		// The lookup runs off the UI thread. A failed result is thrown rather than unwrapped, so
		// it goes to the error handler instead of reaching onSuccess.
		var statisticsTask = BackgroundTask
				.of(() ->
						clusterService.getBrokerInfo(clusterContext)
								.throwIfFailed()
								.getValue())
				.onError(e -> {
					log.error(e.getMessage(), e);
					// The error dialog is anchored to the window that holds the overview view.
					guiContext.getDialogHost().showError(ButtonFactory.getWindow(view),
							Messages.get("Error retrieving overview."), e);
				})
				.onSuccess(overview -> {
					// Each feature flag becomes true only when the returned feature set contains
					// that feature, and false otherwise.
					brokerCount.set(overview.getBrokerCount());
					topicCount.set(overview.getTopicCount());
					kafkaVersion.set(overview.getKafkaVersion());
					clusterName.set(overview.getClusterName());
					liveBrokerCount.set(overview.getLiveBrokerCount());
					usedDiskBytes.set(overview.getUsedDiskBytes());
					// The controller id arrives as a nullable object, but an IntegerProperty
					// cannot hold null. An unknown controller is stored as -1 instead of failing
					// on unboxing.
					if(overview.getControllerId() != null){
						controllerId.set(overview.getControllerId());
					}else{
						controllerId.set(-1);
					}
					onlinePartitions.set(overview.getOnlinePartitions());
					offlinePartitions.set(overview.getOfflinePartitions());
					totalDiskBytes.set(overview.getTotalDiskBytes());
					ksqlDbEnabled.set(overview.getFeatures().contains(ClusterFeature.KSQL_DB));
					schemaRegistryEnabled.set(overview.getFeatures().contains(ClusterFeature.SCHEMA_REGISTRY));
					topicDeletionEnabled.set(overview.getFeatures().contains(ClusterFeature.TOPIC_DELETION));
					aclViewEnabled.set(overview.getFeatures().contains(ClusterFeature.KAFKA_ACL_VIEW));
					aclEditEnabled.set(overview.getFeatures().contains(ClusterFeature.KAFKA_ACL_EDIT));
					kafkaConnectEnabled.set(overview.getFeatures().contains(ClusterFeature.KAFKA_CONNECT));
					ksqlDbEnabled.set(overview.getFeatures().contains(ClusterFeature.KSQL_DB));
					ClusterProperties clusterProperties = clusterContext.getClusterProperties();
					// Serialises the cluster's current settings as indented JSON through a masking
					// mapper for display.
					ObjectMapper objectMapper = new MaskingObjectMapper()
							.enable(SerializationFeature.INDENT_OUTPUT);
					String str;
					try {
						str = objectMapper.writeValueAsString(clusterProperties);
					} catch (JsonProcessingException e) {
						// If serialisation fails, the stack trace is shown as the config text, so
						// the panel still explains what went wrong.
						str = "Error getting config:\n"
								+ ExceptionUtils.getStackTrace(e);

					}
					configText.set(str);
				});
		// The task runs under a masking overlay labelled with the progress message.
		this.guiContext.getMaskerService().runTask("Retrieving overview...", statisticsTask, true);
	}


	public final StringProperty kafkaVersionProperty() {
		return kafkaVersion;
	}


	public final IntegerProperty topicCountProperty() {
		return topicCount;
	}


	public final IntegerProperty brokerCountProperty() {
		return brokerCount;
	}


	public final ObservableValue<String> aclViewEnabledText() {
		// Each call returns a new mapped value that follows the flag and shows a localised Yes or
		// No.
		return aclViewEnabled.map(ClusterOverviewModel::toYesNo);
	}


	public final ObservableValue<String> topicDeletionEnabledText() {
		return topicDeletionEnabled.map(ClusterOverviewModel::toYesNo);
	}


	public final ObservableValue<String> kafkaConnectEnabledText() {
		return kafkaConnectEnabled.map(ClusterOverviewModel::toYesNo);
	}


	public final ObservableValue<String> schemaRegistryEnabledText() {
		return schemaRegistryEnabled.map(ClusterOverviewModel::toYesNo);
	}


	public final ObservableValue<String> aclEditEnabledText() {
		return aclEditEnabled.map(ClusterOverviewModel::toYesNo);
	}


	public final ObservableValue<String> ksqlDbEnabledText() {
		return ksqlDbEnabled.map(ClusterOverviewModel::toYesNo);
	}

	public final StringProperty clusterNameProperty() {
		return clusterName;
	}

	public final StringBinding diskUsageBinding() {
		return diskUsageBinding;
	}

	public final StringBinding partitionSummaryBinding() {
		return partitionSummaryBinding;
	}

	public final StringProperty configTextProperty() {
		return configText;
	}

	/**
	 * Called only through ObservableValue.map, which skips null values, so unboxing here never
	 * meets null.
	 */
	private static String toYesNo(Boolean value) {
		if (value) {
			return Messages.get("Yes");
		} else {
			return Messages.get("No");
		}
	}
}
