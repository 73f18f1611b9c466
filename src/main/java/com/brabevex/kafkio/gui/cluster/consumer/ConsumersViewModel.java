/*
 * Gives ConsumersView access to one cluster's consumer groups and its selected group. Both are
 * kept in the state manager under the cluster context, so this view model holds no copies.
 * Selection is written by group ID and read back through the state manager's holder. Reloading
 * starts a ConsumersDetailsTask that receives the owning view.
 */
package com.brabevex.kafkio.gui.cluster.consumer;

import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.consumergroup.tasks.ConsumersDetailsTask;

import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumersViewModel extends BaseViewModel {

	private static final Logger log = LoggerFactory.getLogger(ConsumersViewModel.class);

	private final KafkIoServices services;
	private final ClusterContext clusterContext;

	private final StringProperty selectedConsumerId = new SimpleStringProperty();

	public ConsumersViewModel(final ClusterContext clusterContext, KafkIoServices services) {
		this.services = Objects.requireNonNull(services);
		this.clusterContext = clusterContext;

        // A null ID matches no group, so the cluster context starts with no selected consumer.
        selectConsumer((String) null);
	}

	public final void openResetDialog(ConsumersView owner) {
		var task = new ConsumersDetailsTask(owner, services, clusterContext);
		task.start();
	}

	/**
	 * Returns the state manager's own list for this cluster context, so reloads done elsewhere
	 * show up here.
	 */
	public final ObservableList<ConsumerGroup> getConsumers() {
		return this.services.getStateManager().getConsumerGroups(clusterContext);
	}

	/**
	 * Scans the current list for the first group with an equal ID. A null or unknown ID matches
	 * nothing and stores null, which clears the selection.
	 */
	public final void selectConsumer(final String consumerGroupId) {
        Optional<ConsumerGroup> selectedConsumer =
				getConsumers().stream().filter(y -> y.getGroupId().equals(consumerGroupId)).findFirst();

		if (selectedConsumer.isPresent()) {
			services.getStateManager().selectConsumerGroup(clusterContext, selectedConsumer.get());
		} else {
			services.getStateManager().selectConsumerGroup(clusterContext, null);
		}
	}

	public final ObservableHolder<ConsumerGroup> selectedConsumer() {
		return services.getStateManager().getConsumerGroupHolder(clusterContext);
	}

	/**
	 * Passes null when nothing is selected and returns whatever the clipboard manager reports.
	 */
	public boolean copyConsumerGroupId() {
		String groupId = selectedConsumer().get()
				.map(ConsumerGroup::getGroupId)
				.orElse(null);
		return services.getClipBoardManager().copyToClipboard(groupId);
	}
}
