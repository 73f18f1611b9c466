/*
 * Fetches the full schema list for a cluster, then submits a second task that refreshes versions
 * for subjects already in state. It returns the list without waiting for that second task. The
 * listing result can carry partial errors next to the schemas found. On success those errors are
 * shown in a dialog that lets the user step through them, and the count notification follows. A
 * failure of the whole listing instead logs and shows an error dialog.
 */
package app.schemaregistry.tasks;

import com.brabevex.common.javafx.gui.alerts.TraversableErrorsDialog;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.SchemaListResult;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RefreshSchemasTask extends BackgroundTask<SchemaListResult> {
	private final Node node;
	private final KafkIoServices presenter;
	private final ClusterContext cluster;
	
	public RefreshSchemasTask(
		Node n,
		KafkIoServices p,
		ClusterContext cluster
	) {
		this.node = n;
		this.presenter = p;
		this.cluster = cluster;
		
		onFailure(e -> {
			log.error(e.getMessage(), e);
			presenter.getAlertService().showError(
				ButtonFactory.getWindow(n),
				Messages.get("Error retrieving schemas"),
				Messages.get("Error retrieving schemas list."),
				e
			);
		});
		
		onSuccess(result -> {
			// Partial errors do not stop the notification further down, which runs for both clean
			// and partial results.
			if(result.hasErrors()) {
				List<Exception> exList = result.getErrors();
				
				VBox errVBox = new VBox(0);
				errVBox.setId("getSchemasRefreshErrors");
				
				Text errHeader = new Text("There were " + exList.size() + " errors while retrieving schemas.\n\n");
				errHeader.setStyle("-fx-font-weight: bold;");
				
				// Left empty here and filled by the index subscription below, which sets it at
				// once for the current selection and again whenever the dialog's selected
				// exception changes.
				Text exMsg = new Text();
				
				TextFlow endFlow = new TextFlow(
					errHeader,
					exMsg,
					new Text("You may not see all available schemas. Please check the logs for more details.")
				);
				
				errVBox.getChildren().addAll(endFlow);
				
				TraversableErrorsDialog dialog = new TraversableErrorsDialog(
					Messages.get("Partial Failure(s) Retrieving Schemas"),
					Messages.get("Partial failure(s) retrieving schemas"),
					errVBox,
					exList,
					true
				);
				
				dialog.selectedExceptionIndexProperty().subscribe(idx -> {
					// The bound check skips any index past the list. With several errors the
					// message is numbered from one, so index 1 shows "Error 2: …". A lone error is
					// shown unnumbered.
					if(idx.intValue() < exList.size()) {
						if(exList.size() > 1) {
							exMsg.setText("Error " + (idx.intValue() + 1) + ": " + exList.get(idx.intValue()).getMessage() + "\n\n");
						} else {
							exMsg.setText("Error: " + exList.get(idx.intValue()).getMessage() + "\n\n");
						}
					}
				});
				
				presenter.getAlertService().showDialog(dialog);
			}
			
			presenter.getAlertService().showNotification(
				Messages.get("Found %0 schemas", result.getSchemas().size())
			);
		});
	}
	
	public final void submit() {
		presenter.getMaskerService()
			.runWithMask("Retrieving schemas...", this, true);
	}
	
	@Override
	public final SchemaListResult call() throws Exception {
		// throwIfFailed turns an outright listing failure into an exception, while partial errors
		// stay inside the returned result for the success handler.
		SchemaListResult result = presenter.getKafkaSchemasWrapperService().listAllSchemas(cluster, true).throwIfFailed().getValue();
		// refresh the versions of the subjects already held in state
		RefreshSchemaVersionsTask refreshSchemaVersions = new RefreshSchemaVersionsTask(
			node,
			presenter,
			cluster,
			result.getSchemas()
		);
		// submit only hands the version refresh to the masker service. That task reports its
		// outcome through its own handlers and notification, and the result returned here does not
		// depend on it.
		refreshSchemaVersions.submit();
		return result;
	}
}
