/*
 * A background task that fetches the ksqlDB cluster list for one cluster context and reports the
 * outcome. On failure it shows an error dialog, and on success a notification with the count. The
 * constructor attaches both handlers, startLoading hands the task to the masker service, and call
 * does the fetch.
 */
package ct.ksqldb;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ksqldb.KsqlDbView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KsqlDbClusterListTask extends BackgroundTask<Object> {

    private final KafkIoServices viewFactory;
    private final ClusterContext clusterContext ;

    public KsqlDbClusterListTask(KsqlDbView parent, KafkIoServices viewFactory, ClusterContext clusterContext)
    {
        this.viewFactory = viewFactory;
        this.clusterContext = clusterContext ;
        onError(error -> {
            log.error(error.getMessage(), error);
            viewFactory.getDialogService().showException(ButtonFactory.windowOf(parent),
                    Messages.translate("Error retrieving ksqlDB clusters list."),
                    error);
        }) ;
        onSuccess(ksqlDbClusters -> {
                    // The result is cast to a list only to count it; with three clusters, %0 is
                    // filled so the message reads "Found 3 ksqlDB clusters".
                    viewFactory.getDialogService().showNotification(Messages.translate("Found %0 ksqlDB clusters", ((List<?>) ksqlDbClusters).size()));
                });
    }

    public final void startLoading() {
        viewFactory.getMaskerService().runMasked("Retrieving ksqlDB clusters...", this);
    }

    @Override public final Object call() throws Exception {
        // A failed service result is thrown here, so onError handles it instead of onSuccess.
        return (List) viewFactory.getKsqlWrapperService().getClusterInfo(this.clusterContext).throwIfFailed().getValue();
    }

}
