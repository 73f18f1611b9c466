/*
 * Caches each cluster's ksqlDB infos as an observable list keyed by the context's id name, created
 * on first get and replaced wholesale by setKsqlDbs.
 */
package ct.cache;

import com.brabevex.kafkio.logic.kafka.pt.model.KsqlClusterInfo;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KsqlDbCache {

    private final Map<String, ObservableList<KsqlClusterInfo>> ksqlDbsByClusterId = FXCollections.observableHashMap();

    synchronized public final ObservableList<KsqlClusterInfo> getKsqlDbs(ClusterContext clusterContext) {
        return ksqlDbsByClusterId.computeIfAbsent(clusterContext.getIdName(), s -> FXCollections.observableArrayList());
    }

    synchronized public final void setKsqlDbs(ClusterContext clusterContext, List<KsqlClusterInfo> ksqlClusterInfos) {
        getKsqlDbs(clusterContext).setAll(ksqlClusterInfos);
    }

    synchronized public final void clearKsqlDbs(ClusterContext clusterContext) {
        log.info("Clearing cluster ksqlDBs: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());
        // Only the map entry is dropped. A list already handed out keeps its contents, and the
        // next get returns a new empty list.
        ksqlDbsByClusterId.remove(clusterContext.getIdName());
    }
}
