/*
 * Deletes schema-registry data for one subject on a background task, choosing between the whole
 * subject, its latest version or one numbered version from the mode object passed in. The
 * constructor registers a failure handler that logs and shows an error dialog over the window of
 * the given node, and a success handler that shows a notification. submit passes the task to the
 * masker service with a progress message.
 */
package app.schemaregistry.tasks;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.schemaregistry.delete.DeleteSchemaMode;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteSchemaTask extends BackgroundTask<Boolean> {
	private final KafkIoServices presenter;
	private final ClusterContext cluster;
	private final String subject;
	private final DeleteSchemaMode options;
	
	public DeleteSchemaTask(
		Node node,
		KafkIoServices presenter,
		ClusterContext cluster,
		String subject,
		DeleteSchemaMode options
	) {
		this.presenter = presenter;
		this.cluster = cluster;
		this.subject = subject;
		this.options = options;
		
		// The node is used only here, to find the owner window for the error dialog, so it is not
		// kept as a field.
		onFailure(e -> {
			log.error(e.getMessage(), e);
			presenter.getAlertService().showError(
				ButtonFactory.getWindow(node),
				Messages.get("Error deleting schema"),
				Messages.get("Error deleting schema."),
				e
			);
		});
		
		onSuccess(deleted -> {
			presenter.getAlertService().showNotification(
				Messages.get("Deleted schema")
			);
		});
	}
	
	public final void submit() {
		presenter.getMaskerService()
			.runWithMask("Deleting schema...", this);
	}
	
	@Override
	public final Boolean call() throws Exception {
		// Each branch unwraps the service result with throwIfFailed, so a failed deletion ends
		// call with an exception instead of a value; a mode outside the three listed returns false
		// without making any service call.
		return switch(options.getMode()) {
			case ALL -> presenter.getKafkaSchemasWrapperService().deleteSchema(cluster, subject, options.isPermanent(), true).throwIfFailed().getValue();
			case LATEST -> presenter.getKafkaSchemasWrapperService().deleteLatestSchema(cluster, subject, options.isPermanent()).throwIfFailed().getValue();
			case VERSION -> presenter.getKafkaSchemasWrapperService().deleteSchemaVersion(cluster, subject, options.getVersion(), options.isPermanent()).throwIfFailed().getValue();
			default -> false;
		};
	}
}
