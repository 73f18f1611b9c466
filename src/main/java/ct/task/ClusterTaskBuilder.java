/*
 * Hands a stored cluster context to a step function and returns the background task that step
 * builds. then does not start the task; the caller runs it. Each call applies the step again, so
 * two calls give two separate tasks.
 */
package ct.task;

import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.function.Function;

import javafx.scene.Node;

/**
 * Builds the background task of a view's work on one cluster.
 */
public class ClusterTaskBuilder {

    private final ClusterContext clusterContext;

    public ClusterTaskBuilder(Node view, KafkIoServices services, ClusterContext clusterContext) {
        this.clusterContext = clusterContext;
    }

    /** The task the step makes for the cluster. */
    public <T> BackgroundTask<T> then(Function<ClusterContext, BackgroundTask<T>> step) {
        return step.apply(clusterContext);
    }
}
