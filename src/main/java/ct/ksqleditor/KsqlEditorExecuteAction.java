/*
 * An editor toolbar action that submits the query text to ksqlDB on a background task. It is
 * enabled while the query text is non-empty and enabledFlag is true. enabledFlag follows the
 * selected row subscriber and turns false while that subscriber is active. execute takes the name
 * and text, parses optional JSON properties, and passes them to the wrapper service with the
 * shared selection, reset flag and result property.
 */
package ct.ksqleditor;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.KsqlEditorToolBar;
import com.brabevex.kafkio.gui.common.JsonUtils;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.base.Strings;

import app.query.QueryOutcome;
import app.query.RowSubscriber;
import ct.action.ActionBase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KsqlEditorExecuteAction extends ActionBase<KsqlEditorExecuteAction> {

    private final KafkIoServices queryService;
    private final DialogHost notifier;
    private final StringProperty queryName;
    private final StringProperty queryText;
    private final StringProperty propertiesText;
    private final ClusterContext clusterContext;

    private final ObjectProperty<RowSubscriber> selectedItem;
    private final BooleanProperty resetOnRun;
    private final ObjectProperty<QueryOutcome> resultCallback;

    public KsqlEditorExecuteAction(KsqlEditorToolBar parent,
                                   KafkIoServices queryService,
                                   ClusterContext clusterContext,
                                   StringProperty queryName,
                                   StringProperty queryText,
                                   StringProperty propertiesText,
                                   ObjectProperty<RowSubscriber> selectedItem,
                                   BooleanProperty resetOnRun,
                                   ObjectProperty<QueryOutcome> resultCallback) {
        super(parent);
        this.queryService = queryService;
        this.clusterContext = clusterContext;
        this.notifier = queryService.getDialogService();
        this.queryName = queryName;
        this.queryText = queryText;
        this.propertiesText = propertiesText;
        this.selectedItem = selectedItem;
        this.resetOnRun = resetOnRun;
        this.resultCallback = resultCallback;
        // enabledFlag is declared below the constructor, but field initializers run before the
        // constructor body, so it already holds true when it is bound here.
        executable.bind(queryText.isNotEmpty().and(enabledFlag));
        selectedItem.subscribe((TinySelected)->{
            // A null selection leaves the previous binding in place, so the flag keeps tracking
            // the last selected subscriber.
            if(TinySelected != null) {
               this.enabledFlag.unbind();
               this.enabledFlag.bind(TinySelected.getActive().not()) ;
            }
        });

    }

    private final BooleanProperty enabledFlag = new SimpleBooleanProperty(true);

    @Override
    public void execute() {
        // Both values are read before the task is built, so edits made while it runs do not change
        // the submitted query.
        String ksql = queryText.get();
        String queryName = this.queryName.get();

        var task = BackgroundTask.create(() -> {
            Map<String, Object> props ;
            // Missing or empty properties text gives an empty map, with no parse attempt.
            if(propertiesText != null && !Strings.isNullOrEmpty(propertiesText.get())) {
                props = JsonUtils.parseMap(propertiesText.get());
            } else {
                props = new HashMap<>() ;
            }

            // The service result holds a future, and get blocks the background thread until it
            // completes. So onSuccess fires only after completion, and a failed future ends up in
            // onError.
            return ((CompletableFuture<?>) queryService.getKsqlWrapperService().executeKsql(
                    clusterContext,
                    queryService.getNotificationSoundService(),
                    queryName,
                    ksql,
                    props,
                    selectedItem,
                    resetOnRun,
                    resultCallback).throwIfFailed().getValue()).get();
        });
        task.onError(error -> {
            log.error("A problem occurred when trying to query ksqlDB", error);
            // The exception's message becomes the body of the error dialog.
            notifier.showError(ButtonFactory.windowOf(getOwnerNode()), Messages.translate("ksqlDB Query Error") ,error.getMessage(), error);
        }).onSuccess(queryInfo -> {
            notifier.showNotification(String.format("%s", Messages.translate("ksqlDB query submitted"))) ;
        }) ;
        // The query name appears in the loading message, so name "orders" gives "Querying ksqlDB
        // (orders)...".
        var loadingMessage = "Querying ksqlDB (" + queryName + ")..." ;
        queryService.getMaskerService().runTask(loadingMessage, task, true);
    }
}
