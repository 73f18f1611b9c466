/*
 * An action that deletes a schema subject after asking how to delete it. The subject comes from
 * the given subject DTO, or else from the schema currently selected for the cluster. The delete
 * dialog returns a mode. Any choice other than cancel is passed to a delete task, which is
 * submitted at once.
 */
package ct.schemaactions;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.schemaregistry.SchemaToolBar;
import com.brabevex.kafkio.gui.cluster.schemaregistry.delete.DeleteSchemaMode;
import com.brabevex.kafkio.gui.cluster.schemaregistry.delete.SchemaDeleteDialogView;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.menu.Bindings2;
import app.registry.SchemaRegistryService;
import app.schemaregistry.tasks.DeleteSchemaTask;
import ct.action.ActionBase;

import javafx.scene.Node;
import javafx.scene.control.Dialog;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SchemaDeleteAction extends ActionBase<SchemaDeleteAction> {

    private final KafkIoServices viewFactory;
    private final DialogHost notifier;
    private final SchemaSubjectDTO subjectDto;
    private final ClusterContext clusterContext ;
    private final String defaultSubject ;

    /**
     * The toolbar form passes no DTO and no default subject, so execute uses the current
     * selection.
     */
    public SchemaDeleteAction(SchemaToolBar parent,
                                  KafkIoServices viewFactory,
                                  ClusterContext clusterContext) {
        this(parent, viewFactory, clusterContext, null);
    }

    public SchemaDeleteAction(Node parent,
                                  KafkIoServices viewFactory,
                                  ClusterContext clusterContext,
                                  SchemaSubjectDTO subjectDto)
    {
        // Leaves the default subject null.
        this(parent, viewFactory, clusterContext, subjectDto, null);
    }

    public SchemaDeleteAction(Node parent,
                                  KafkIoServices viewFactory,
                                  ClusterContext clusterContext,
                                  SchemaSubjectDTO subjectDto,
                                  String defaultSubject)  {
        super(parent);
        this.viewFactory = viewFactory;
        this.clusterContext = clusterContext ;
        this.notifier = viewFactory.getDialogService();
        this.subjectDto = subjectDto;
        this.defaultSubject = defaultSubject ;
        // The enabled state follows the cluster's schema selection even when a DTO fixes the
        // subject.
        this.executable.bind(Bindings2.schemaSelectedBinding(viewFactory.getStateManager(),clusterContext) );
    }

    @Override
    public void execute() {
        String subject ;
        if(subjectDto == null) {
            SchemaRegistryService.VersionedSchema selected = viewFactory
                    .getStateManager().getSchemaHolder(clusterContext).get().orElse(null);
            // With no DTO and no selection, the subject stays null and execute only logs a
            // warning.
            subject = selected != null ? selected.getSubject() : null;
        } else {
            subject = this.subjectDto.getSubject() ;
        }
        if(subject != null) {
            SchemaDeleteDialogView deleteDialog = viewFactory.getObjectFactory().create(
                    getOwnerWindow(),
                    SchemaDeleteDialogView.class,
                            viewFactory,
                            clusterContext,
                            subject,
                            defaultSubject);
            // The owner window is set only when an owner node exists.
            if(getOwnerNode() != null) {
                deleteDialog.initOwner(ButtonFactory.windowOf(getOwnerNode()));
            }
            // The result of showDialog is unwrapped with orElseThrow, so a dialog that closes
            // without a result ends execute with a NoSuchElementException before any task is
            // created.
            DeleteSchemaMode deleteMode = (DeleteSchemaMode) notifier.showDialog((Dialog) deleteDialog).orElseThrow() ;
            // Only a non-cancel choice reaches the task, and the mode is passed on so the task
            // deletes the way the user picked.
            if(! deleteMode.getChoice().equals(DeleteSchemaMode.Choice.CANCEL)) {
                new DeleteSchemaTask(getOwnerNode(),
                        viewFactory,
                        clusterContext,
                        subject,
                        deleteMode).submit();
            }
        } else {
            log.warn("No schema selected or provided.");
        }
    }
}
