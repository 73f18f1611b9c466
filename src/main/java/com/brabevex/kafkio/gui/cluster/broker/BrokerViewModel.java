/*
 * Holds the figures shown on the brokers screen as JavaFX properties that BrokersView binds to. It
 * also keeps the settings and log-dir lists in step with the broker selected in the cluster's
 * state manager. refreshStats fetches a BrokerInfoDTO in a background task under the masker. On
 * success it writes the counters; on failure it shows an error dialog. In either case it then
 * loads the broker list through LoadBrokersTask. Broker lookup, selection and the selected-broker
 * holder are all delegated to the state manager, keyed by this cluster context.
 */
package com.brabevex.kafkio.gui.cluster.broker;

import app.admin.BrokerService;
import app.admin.ClusterFacade;
import app.broker.LoadBrokersTask;
import app.settings.ConfigurationModel;
import app.testing.BrokerDetails;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.gui.util.StringBindings;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.broker.tabs.settings.EditBrokerSettingView;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerConfigDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerLogdirDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerInfoDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Objects;
import java.util.Optional;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BrokerViewModel extends BaseViewModel {

private final DialogHost kafkaService;
private final ConfigurationModel brokerLogic;
private final KafkIoServices appContext;
private final ClusterContext clusterContext;
private final ClusterFacade statsModel;
private final BrokerService adminModel;

@Getter
private final IntegerProperty controllerId = new SimpleIntegerProperty();
/**
 * Not exposed by a getter; it is only written from the loaded statistics.
 */
private final IntegerProperty partitionCount = new SimpleIntegerProperty();
@Getter
private final IntegerProperty underReplicatedCount = new SimpleIntegerProperty();
@Getter
private final IntegerProperty brokerCount = new SimpleIntegerProperty();
@Getter
private final IntegerProperty inSyncReplicaCount = new SimpleIntegerProperty();
/**
 * Starts at 0, so the online ratio has defined operands before the first load.
 */
private final IntegerProperty onlinePartitionCount = new SimpleIntegerProperty(0);
@Getter
private final IntegerProperty outOfSyncCount = new SimpleIntegerProperty(0);
@Getter
private final StringProperty version = new SimpleStringProperty();
@Getter
private final StringProperty controllerType = new SimpleStringProperty();
private final IntegerProperty offlinePartitionCount = new SimpleIntegerProperty(0);
@Getter
private final ListProperty<BrokerConfigDTO> settings = new SimpleListProperty<>(FXCollections.observableArrayList());
@Getter
private final ListProperty<BrokerLogdirDTO> logDirs = new SimpleListProperty<>(FXCollections.observableArrayList());
@Getter
private final StringBinding inSyncReplicasText;
@Getter
private final StringBinding partitionsOnlineText;
/**
 * Kept in a field because it is registered through a WeakChangeListener. Without this strong
 * reference it could be garbage collected, and the lists would stop following the selection.
 */
private ChangeListener<Optional<BrokerDetails>> brokerSelectionListener;


public BrokerViewModel(final ClusterContext context, final KafkIoServices application) {
	appContext = Objects.requireNonNull(application);
	kafkaService = Objects.requireNonNull(application.getDialogHost());
	brokerLogic = Objects.requireNonNull(application.getPreferencesService());
	clusterContext = context;
	statsModel = application.getKafkaWrapperService();
	adminModel = application.getKafkaStatisticsWrapperService();
	// The denominator is everything counted: in-sync plus out-of-sync. For example, 8 in sync and
	// 2 out of sync give the ratio of 8 to 10.
	inSyncReplicasText = StringBindings.ratio(inSyncReplicaCount, outOfSyncCount.add(inSyncReplicaCount));
	// Online over the total of offline plus online partitions. For example, 30 online and 2
	// offline give 30 to 32.
	partitionsOnlineText = StringBindings.ratio(onlinePartitionCount, offlinePartitionCount.add(onlinePartitionCount));
	brokerSelectionListener = (o, old, opt) -> {
		// A missing selection and a selected broker with null configs are treated the same: both
		// lists are cleared. Log dirs are only copied when configs are present.
		if (opt != null && opt.isPresent() && opt.get().getConfigs() != null) {
			settings.setAll(opt.get().getConfigs());
			logDirs.setAll(opt.get().getLogDirs());
		} else {
			settings.clear();
			logDirs.clear();
		}
	};
	// The listener goes on the same holder that getSelectedBroker returns for this cluster.
	application.getStateManager().getBrokerHolder(context).addListener(new WeakChangeListener<>(brokerSelectionListener));
}


public final void refreshStats(final BrokersView view) {
	final BackgroundTask<BrokerInfoDTO> task = BackgroundTask.of(() -> {
		// throwIfFailed turns a failed result into an exception, which sends the task into onError
		// instead of onSuccess.
		return adminModel.getBrokerInfo(clusterContext).throwIfFailed().getValue();
	})
			.onError(e -> {
				BrokerViewModel.log.error(e.getMessage(), e);
				appContext.getDialogHost().showError(ButtonFactory.ownerOf(view), Messages.translate("Error retrieving stats."), e);
			})
			.onSuccess(x -> {
				brokerCount.set(x.getBrokerCount());
				version.set(x.getKafkaVersion());
				inSyncReplicaCount.set(x.getInSyncReplicaCount());
				onlinePartitionCount.set(x.getOnlinePartitions());
				outOfSyncCount.set(x.getOutOfSyncCount());
				// A missing controller type is shown as the translated "Unknown".
				controllerType.set(x.getControllerType() != null ? x.getControllerType().getDisplayName() : Messages.translate("Unknown"));
				// An IntegerProperty cannot hold null, so an unknown controller id is stored as
				// -1, and the controller card shows -1.
				if (x.getControllerId() != null) {
					controllerId.set(x.getControllerId());
				} else {
					controllerId.set(-1);
				}
				partitionCount.set(x.getPartitionCount());
				underReplicatedCount.set(x.getUnderReplicatedCount());
				offlinePartitionCount.set(x.getOfflinePartitions());
			})
			.onFinally(() -> showLogDirs(view));
	appContext.getMaskerService().runTask("Retrieving broker stats...", task);

}

public final void showLogDirs(final BrokersView view) {
	new LoadBrokersTask(view, appContext, clusterContext)
			.runWithProgress();
}

/**
 * Returns the clipboard manager's result for the copy attempt.
 */
public boolean copyBrokerId() {
	// With no broker selected, null is passed to the copy, which then copies nothing.
	final Optional<String> value = getSelectedBroker().getValue().map(s -> String.valueOf(s.getBroker().getId()));
	return appContext.getClipBoardManager().copyToClipboard(value.orElse(null));
}

public final ObservableHolder<BrokerDetails> getSelectedBroker() {
	return appContext.getStateManager().getBrokerHolder(clusterContext);
}

public final ObservableList<BrokerDetails> getBrokers() {
	return appContext.getStateManager().getBrokers(clusterContext);
}

public final void selectBroker(final BrokerDetails broker) {
	appContext.getStateManager().selectBroker(clusterContext, broker);
}


/**
 * Does nothing when no broker is selected. Otherwise it opens the edit dialog with the selected
 * broker's id and the chosen config entry, owned by the view.
 */
public final void editSettings(final BrokersView view, final BrokerConfigDTO v) {
	this.getSelectedBroker().getValue().ifPresent(s -> {
		final EditBrokerSettingView dialog = appContext.getObjectFactory().create(EditBrokerSettingView.class, appContext, clusterContext, s.getBroker().getId(), v)
				.owner(view);
		appContext.getStageService().show(dialog);
	});
}

}
