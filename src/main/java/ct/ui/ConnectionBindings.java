/*
 * Builds observable booleans and strings from a cluster's successfulConnectProperty. Controls can
 * bind their enabled state or text to these, and they follow connects and disconnects without
 * polling.
 */
package ct.ui;

import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.value.ObservableValue;

/** Bindings on the connection state of clusters, for enabling actions and saying why they are off. */
public final class ConnectionBindings {

    private ConnectionBindings() {
    }

    /** True while a cluster is selected and its connection state equals {@code connected}. */
    public static ObservableValue<Boolean> whenConnected(ClusterStateManager stateManager, boolean connected) {
        // flatMap follows both changes of selection and changes of the chosen cluster's state.
        // With no cluster selected the result is a constant false whatever connected is. Example:
        // with connected = false, a selected cluster that failed to connect gives true, and an
        // unselected one gives false.
        return stateManager.getActiveCluster().flatMap(selected -> selected
                .map(cluster -> cluster.successfulConnectProperty().map(value -> value == connected))
                .orElse(new ReadOnlyBooleanWrapper(false)));
    }

    /** The text while the cluster is connected, otherwise "". */
    public static StringBinding textWhileConnected(ClusterContext cluster, String text) {
        // The binding follows the property, so the text appears and clears as the connection
        // changes.
        return Bindings.when(cluster.successfulConnectProperty()).then(text).otherwise("");
    }
}
