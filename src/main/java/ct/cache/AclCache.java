/*
 * Keeps each cluster's ACL bindings as JavaFX observable lists that views can bind to, in two
 * separate stores. One is keyed by the context's id name, so contexts sharing that name share one
 * list. The other is keyed by the context object itself. Lists are created empty on first get and
 * replaced wholesale by the store and set methods.
 */
package ct.cache;

import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.acl.AclBinding;

@Slf4j
public class AclCache {

    /**
     * Only removeAcl and clearAcls touch both maps; storeAcls fills only this one and
     * setContextAcls only the per-context one.
     */
    private final Map<String, ObservableList<AclBinding>> aclsByClusterId = FXCollections.observableHashMap();
    private final Map<ClusterContext, ObservableList<AclBinding>> aclsByContext = FXCollections.observableHashMap();

    synchronized public final void removeAcl(ClusterContext clusterContext, AclBinding acl) {
        getAcls(clusterContext).remove(acl);
        removeContextAcl(clusterContext, acl);
    }

    synchronized public final ObservableList<AclBinding> getAcls(ClusterContext clusterContext) {
        return aclsByClusterId.computeIfAbsent(clusterContext.getIdName(), s -> FXCollections.observableArrayList());
    }

    synchronized public final void storeAcls(ClusterContext clusterContext, Collection<AclBinding> aclBindings) {
        Objects.requireNonNull(aclBindings);

        log.info("State-storing cluster ACLs: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());
        // setAll replaces the contents of the same list object, so observers already holding it
        // see the new ACLs. The size logged next counts cluster entries in the map, not ACLs.
        getAcls(clusterContext).setAll(aclBindings);
        log.info("Current size of {} ACLs: {}", clusterContext.getIdName(), aclsByClusterId.size());
    }

    synchronized public final void clearAcls(ClusterContext clusterContext) {
        var clusterAcls = getAcls(clusterContext);
        log.info("Clearing cluster ACLs: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());
        // Emptying the list before dropping its entry lets anything still holding it see no ACLs;
        // a later get creates a fresh list.
        clusterAcls.clear();
        aclsByClusterId.remove(clusterContext.getIdName());
        aclsByContext.remove(clusterContext);
    }

    synchronized public final ObservableList<AclBinding> getContextAcls(ClusterContext clusterContext) {
        return aclsByContext.computeIfAbsent(clusterContext, s -> FXCollections.observableArrayList());
    }

    synchronized public final void setContextAcls(ClusterContext clusterContext, List<AclBinding> aclBindings) {
        getContextAcls(clusterContext).setAll(aclBindings);
    }

    synchronized private void removeContextAcl(ClusterContext clusterContext, AclBinding acl) {
        getContextAcls(clusterContext).remove(acl);
    }
}
