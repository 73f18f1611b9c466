/*
 * Keeps the consumer groups of one topic as an observable list and handles selection through the
 * cluster-wide state manager instead of storing it locally. loadConsumers replaces the whole list
 * from a background task. A listener on the cluster's shared consumer group list reloads a single
 * row when exactly one group shown here is removed or replaced there. selectConsumer looks the id
 * up in that shared list and writes the match, or null, into the state manager's holder, which the
 * view's lower panes read.
 */
package com.brabevex.kafkio.gui.cluster.topic.consumers;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupMemberDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.admin.ClusterFacade;
import app.settings.ConfigurationModel;
import ct.task.ClusterTaskBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TopicConsumersViewModel extends BaseViewModel {

    private final DialogHost notifications;
    private final ConfigurationModel consumerService;
    private final KafkIoServices context;
    private final ClusterContext clusterContext;
    private final TopicInfo2 topic;
    private final ClusterFacade consumerRepository;
    /**
     * The view maps this list into its table rows, so every setAll, set, add or remove here shows
     * up in the table.
     */
    private final ListProperty<ConsumerGroupMemberDTO> consumers = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * The shared per-cluster group list holds only this weak wrapper, so being registered there
     * does not keep this view model reachable.
     */
    private WeakListChangeListener<? super ConsumerGroup> weakListener;
    /**
     * Strong reference to the listener wrapped by weakListener, so it lives as long as this view model.
     */
    private ListChangeListener<? super ConsumerGroup> listener;

    public TopicConsumersViewModel(TopicConsumersTabView view, ClusterContext context, TopicInfo2 topic, KafkIoServices services) {
        this.context = Objects.requireNonNull(services);
        this.notifications = Objects.requireNonNull(services.getDialogHost());
        this.consumerService = Objects.requireNonNull(services.getPreferencesService());
        this.consumerRepository = services.getKafkaWrapperService();
        this.clusterContext = context;
        this.topic = topic;
        // Clears the cluster's selected group when the view model is created.
        this.selectConsumer(null);
        // When a single shown consumer group is replaced in the shared state, reload just that consumer
        this.listener = c -> {
            // The ids currently shown are collected first, so that only removals of groups in this
            // table start a reload.
            Set<String> ids = this.consumers.getValue().stream().map(p -> p.getGroupId()).collect(Collectors.toSet());
            // Only the first change block is examined; later blocks in the same change are not
            // read.
            c.next();
            List<? extends ConsumerGroup> removed = (List<? extends ConsumerGroup>) c.getRemoved();
            // A change that removes zero groups or two or more groups in its first block is
            // ignored here; full reloads go through loadConsumers.
            if (removed.size() == 1) {
                String id = null;
                boolean changed = false;
                for (ConsumerGroup next : removed) {
                    if (ids.contains(next.getGroupId())) {
                        id = next.getGroupId();
                        changed = true;
                        break;
                    }
                }
                // A group with an empty id is skipped and nothing is fetched.
                if (changed && !id.isEmpty()) {
                    String groupId = id;
                    // Fetches this one group's data for the topic; throwIfFailed turns a failed
                    // result into an exception, which goes to onError.
                    BackgroundTask task = BackgroundTask.of(() -> consumerRepository.getConsumerInfo(context, groupId, topic.getName()).throwIfFailed().getValue())
                            .onError(e -> {
                                log.error(e.getMessage(), e);
                                services.getDialogHost().showError(ButtonFactory.getWindow(view), Messages.get("Error retrieving topic consumer."), e);
                            })
                            .onSuccess(consumerGroupInfo -> {
                                // A non-null result replaces the row with the same group id in
                                // place, or is appended if no row matches. A null result removes
                                // that group's row. The early return after an in-place replace
                                // means the info message appears only after an append or a
                                // removal.
                                List<ConsumerGroupMemberDTO> value = (List<ConsumerGroupMemberDTO>) this.consumers.get();
                                if (consumerGroupInfo!=null) {
                                    for (int i = 0; i < value.size(); i++) {
                                        ConsumerGroupMemberDTO consumerGroup = value.get(i);
                                        if (consumerGroup.getGroupId().equals(consumerGroupInfo.getGroupId())) {
                                            value.set(i, consumerGroupInfo);
                                            return;
                                        }
                                    }
                                    this.consumers.add(consumerGroupInfo);
                                } else {
                                    value.removeIf(x-> x.getGroupId().equals(groupId));
                                }
                                services.getDialogHost().showInfo( Messages.get("Refreshed 1 topic consumers"));
                            });
                    services.getMaskerService().runTask("Retrieving topic consumers overview...", task, true);
                }
            }
        };
        this.weakListener = new WeakListChangeListener<>(this.listener);
        services.getStateManager().getConsumerGroups(clusterContext).addListener(this.weakListener);
    }

    public final void loadConsumers(TopicConsumersTabView view) {
        var task = new ClusterTaskBuilder(view, this.context, this.clusterContext).<List<ConsumerGroupMemberDTO>>then(list ->
                BackgroundTask.of(() -> {
                    // fills the cluster's group list, where selectConsumer looks the picked group up
                    consumerRepository.getConsumers(clusterContext);
                    // A failed lookup is thrown here, so onError shows the dialog and the current
                    // list stays as it was.
                    return consumerRepository.getTopicConsumers(clusterContext, topic.getName()).throwIfFailed().getValue();
                })
        ).onError(e -> {
            log.error(e.getMessage(), e);
            context.getDialogHost().showError(ButtonFactory.getWindow(view), Messages.get("Error retrieving topic consumers list."), e);
        }).onSuccess(list -> {
            // setAll swaps the whole list in one change, so the mapped list, the filter and the
            // sort update once; the info message then reports the new size.
            consumers.setAll(list);
            context.getDialogHost().showInfo(Messages.get("Found %0 topic consumers", list.size()));
        });
        context.getMaskerService().runTask("Retrieving topic consumers overview...", task, true);
    }

    public final ObservableList<ConsumerGroupMemberDTO> getConsumers() {
        return consumers.get();
    }

    /**
     * The same per-cluster list that the constructor's listener watches.
     */
    private ObservableList<ConsumerGroup> getConsumerGroups() {
        return context.getStateManager().getConsumerGroups(clusterContext);
    }

    @SuppressWarnings("unchecked")
    public final void selectConsumer(String consumerId) {
        // A null or unknown id matches no group, so the selection is cleared; if several groups
        // share an id, the first one in list order is selected.
        final Optional<ConsumerGroup> first = ((List<ConsumerGroup>) this.getConsumerGroups()).stream().filter(p -> p.getGroupId().equals(consumerId)).findFirst();
        if (first.isPresent()) {
            context.getStateManager().selectConsumerGroup(clusterContext, first.get());
        } else {
            context.getStateManager().selectConsumerGroup(clusterContext, null);
        }
    }

    /**
     * The holder belongs to the cluster and not to this topic, so any view of the same cluster
     * that selects a group changes it as well.
     */
    public final ObservableHolder<ConsumerGroup> getSelectedConsumerGroupProperty() {
        return context.getStateManager().getConsumerGroupHolder(clusterContext);
    }
}
