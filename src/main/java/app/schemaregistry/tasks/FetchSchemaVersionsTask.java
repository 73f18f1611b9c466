/*
 * Lists every version of one schema subject on a background task. call throws when the service
 * reports an error. The constructor wires a failure handler that logs and shows an error dialog
 * over the window holding the registry view, and a success handler that shows a count
 * notification. submit passes the task to the masker service with a progress message.
 */
package app.schemaregistry.tasks;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.schemaregistry.SchemaRegistryView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.SchemaRegistryService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FetchSchemaVersionsTask extends BackgroundTask<List<SchemaRegistryService.VersionedSchema>> {
	private final KafkIoServices presenter;
	private final ClusterContext cluster;
	private final String subject;
	
	public FetchSchemaVersionsTask(
		SchemaRegistryView schemaRegistryView,
		KafkIoServices presenter,
		ClusterContext cluster,
		String subject
	) {
		this.presenter = presenter;
		this.cluster = cluster;
		this.subject = subject;
		
		onFailure(e -> {
			log.error(e.getMessage(), e);
			presenter.getAlertService().showError(
				ButtonFactory.getWindow(schemaRegistryView),
				Messages.get("Error retrieving schemas versions"),
				Messages.get("Error retrieving schemas versions list."),
				e
			);
		});
		
		// The count is the returned list's size put into the %0 placeholder, so three versions
		// give "Found 3 schemas versions".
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
		// throwIfFailed turns a failed service result into an exception, so call either returns
		// the full list or throws.
		return presenter.getKafkaSchemasWrapperService().listSchemaVersions(cluster, subject).throwIfFailed().getValue();
	}
}
