/*
 * An action that opens the schema create or edit dialog and keeps at most one showing dialog per
 * key. In edit mode it is enabled only while a schema is selected for the cluster. execute reads
 * the selected schema from the state manager and chooses a key. It then shows a new dialog or
 * brings the open one to the front.
 */
package ct.schemaactions;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.ViewHelper;
import com.brabevex.kafkio.gui.cluster.schemaregistry.create.SchemaCreateUpdateDialogView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.menu.Bindings2;
import app.registry.SchemaRegistryService;
import ct.action.ActionBase;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SchemaCreateAction extends ActionBase<SchemaCreateAction> {
    //~ Instance fields ..................................................................................................
    private final KafkIoServices viewFactory;
    private final DialogHost notifier;
    private final ClusterContext clusterContext ;
    private final Map<String,SchemaCreateUpdateDialogView> openDialogs = new HashMap<>() ;

    private final boolean editing ;

    public SchemaCreateAction(Node parent,
                                 KafkIoServices viewFactory,
                                 ClusterContext clusterContext,
                                 boolean editing) {
        super(parent);
        this.viewFactory = viewFactory;
        this.clusterContext = clusterContext ;
        this.notifier = viewFactory.getDialogService();
        if(editing){
            //if editing, bind to the selected schema in cluster
            this.executable.bind(Bindings2.schemaSelectedBinding(viewFactory.getStateManager(),clusterContext));
        }
        this.editing = editing ;
    }
    //~ Methods ..........................................................................................................
    @Override
    public void execute() {
        SchemaRegistryService.VersionedSchema selectedSchema = viewFactory.getStateManager().getSchemaHolder(clusterContext)
                .get().orElse(null) ;
        // In edit mode with a selection, the subject is the key, so each subject gets its own edit
        // dialog. Otherwise the key is "create", and an edit action with no selection uses that
        // key too.
        String dialogKey = selectedSchema != null && editing ?
                selectedSchema.getSubject() : "create" ;
        var dialogView = openDialogs.get(dialogKey) ;
        // A dialog that has closed is replaced by a fresh one under the same key.
        if(dialogView == null || !dialogView.isShowing()) {
            dialogView = viewFactory.getObjectFactory().create(getOwnerWindow(),
                    SchemaCreateUpdateDialogView.class,
                    viewFactory,
                    clusterContext,
                    editing);
            notifier.showBaseDialog(dialogView);
            openDialogs.put(dialogKey,dialogView) ;
        } else {
            ViewHelper.bringToFront(dialogView);
        }
    }
}
