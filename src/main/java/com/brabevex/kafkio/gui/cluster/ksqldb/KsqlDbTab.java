/*
 * View model for a ksqlDB tab of one cluster, exposing the names of that cluster's ksqlDB
 * instances and a search text for the view to bind to. The names list is an EasyBind mapping of
 * the state manager's ksqlDB list to each entry's name, so additions or removals there show up in
 * names. runQuery hands a view to a KsqlDbClusterListTask and starts it.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb;

import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.KsqlClusterInfo;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.tobiasdiez.easybind.EasyBind;
import com.tobiasdiez.easybind.EasyObservableList;

import ct.ksqldb.KsqlDbClusterListTask;

import java.util.Objects;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KsqlDbTab extends BaseViewModel {

    private final KafkIoServices appContext;
    @Getter
    private final ListProperty<String> names;
    @Getter
    private final StringProperty searchText = new SimpleStringProperty("");
    private final ClusterContext clusterContext;

    public KsqlDbTab(ClusterContext clusterContext, KafkIoServices appServices) {
        // A null services object fails here at construction; the cluster context is stored without
        // a check.
        this.appContext = Objects.requireNonNull(appServices);
        this.clusterContext = clusterContext;
        EasyObservableList<String> map = EasyBind.map(appContext.getStateManager()
                .getKsqlDbs(clusterContext), KsqlClusterInfo::getName);
        names = new SimpleListProperty<>(map);

    }

    /**
     * Each call creates and starts a new task for the given view, so repeated calls run separate
     * loads.
     */
    public final void runQuery(KsqlDbView view) {
        KsqlDbClusterListTask task = new KsqlDbClusterListTask(view, appContext, clusterContext);
        task.startLoading();

    }

}
