/*
 * Loads the version list of one schema subject in the background for any node-hosted view, with an
 * error dialog, a count notification and a masked submission. call makes two service calls in turn
 * against the same cluster and subject. Each call is unwrapped with throwIfFailed, so either one
 * failing aborts the task with an exception. Only the version list is returned.
 */
package app.schemaregistry.tasks;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.SchemaRegistryService;

import java.util.List;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LoadSchemaVersionsTask extends BackgroundTask<List<SchemaRegistryService.VersionedSchema>> {
	private final KafkIoServices presenter;
	private final ClusterContext cluster;
	private final String subject;
	
	public LoadSchemaVersionsTask(
		Node node,
		KafkIoServices presenter,
		ClusterContext cluster,
		String subject
	) {
		this.presenter = presenter;
		this.cluster = cluster;
		this.subject = subject;
		
		// The node only supplies the owner window for the error dialog.
		onFailure(e -> {
			log.error(e.getMessage(), e);
			presenter.getAlertService().showError(
				ButtonFactory.getWindow(node),
				Messages.get("Error retrieving schemas versions"),
				Messages.get("Error retrieving schemas versions list."),
				e
			);
		});
		
		onSuccess(list -> {
			presenter.getAlertService().showNotification(
				Messages.get("Found %0 schemas versions", list.size())
			);
		});
	}
	
	public final void submit() {
		presenter.getMaskerService()
			.runWithMask("Retrieving schemas versions...", this);
	}
	
	@Override
	public final List<SchemaRegistryService.VersionedSchema> call() throws Exception {
		// Fetched first, so if this listing fails the second service call is never made.
		List<SchemaRegistryService.VersionedSchema> versions = presenter.getKafkaSchemasWrapperService().listSchemaVersions(cluster, subject).throwIfFailed().getValue();
		SchemaRegistryService.VersionedSchema schema = presenter.getKafkaSchemasWrapperService().getSchemas(cluster, subject).throwIfFailed().getValue();
		return versions;
	}
}
