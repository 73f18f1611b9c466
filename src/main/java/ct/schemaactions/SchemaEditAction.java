/*
 * An action that loads the versions of one schema subject by submitting a background task. The
 * subject is either fixed by the second constructor or, when null, read at execute time from the
 * schema currently selected for the cluster.
 */
package ct.schemaactions;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.schemaregistry.table.SchemasTable;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.SchemaRegistryService;
import app.schemaregistry.tasks.LoadSchemaVersionsTask;
import ct.action.ActionBase;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SchemaEditAction extends ActionBase<SchemaEditAction> {
    private final KafkIoServices viewFactory;
    private final ClusterContext clusterContext ;
    /**
     * Null unless the four-argument constructor sets it; null means the action follows the
     * selection.
     */
    private String subject = null ;

    public SchemaEditAction(SchemasTable parent,
                                KafkIoServices viewFactory,
                                ClusterContext clusterContext
                                ) {
        super(parent);
        this.viewFactory = viewFactory ;
        this.clusterContext = clusterContext ;
    }
    public SchemaEditAction(Node parent,
                                KafkIoServices viewFactory,
                                ClusterContext clusterContext,
                                String subject) {
        super(parent);
        this.viewFactory = viewFactory;
        this.clusterContext = clusterContext ;
        this.subject = subject ;
    }

    @Override
    public void execute() {
        String selectedSubject ;
        if(this.subject == null) {
            SchemaRegistryService.VersionedSchema selected = viewFactory
                    .getStateManager()
                    .getSchemaHolder(clusterContext)
                    .get().orElse(null);
            // The selection is read on each call, so the subject used is the one selected when the
            // action runs, not when it was built.
            selectedSubject = selected != null ? selected.getSubject() : null;
        } else {
            selectedSubject = this.subject ;
        }
        if(selectedSubject != null) {
            new LoadSchemaVersionsTask(this.getOwnerNode(),
                    viewFactory,
                    clusterContext,
                    selectedSubject)
                    .submit();
        } else {
            // With no fixed subject and no selection, nothing is loaded.
            log.warn("No schema selected or provided.");
        }
    }
}
