/*
 * Re-reads the version lists of those schema subjects that the state manager already holds for the
 * cluster, skipping the rest, and returns all versions gathered as one flat list.
 * RefreshSchemasTask creates it with the schemas it has just listed. It reports through an error
 * dialog and a count notification.
 */
package app.schemaregistry.tasks;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.SchemaRegistryService;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RefreshSchemaVersionsTask extends BackgroundTask<List<SchemaRegistryService.VersionedSchema>> {
	private final Node node;
	private final KafkIoServices presenter;
	private final ClusterContext cluster;
	/**
	 * These are schema entries rather than plain subject names; only each entry's subject name is
	 * read.
	 */
	private final List<SchemaRegistryService.VersionedSchema> subjects;
	
	public RefreshSchemaVersionsTask(
		Node node,
		KafkIoServices presenter,
		ClusterContext cluster,
		List<SchemaRegistryService.VersionedSchema> subjects
	) {
		this.node = node;
		this.presenter = presenter;
		this.cluster = cluster;
		this.subjects = subjects;
		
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
		List<SchemaRegistryService.VersionedSchema> versions = new ArrayList<>();
		// Subjects are processed one at a time in list order; a failing listing throws out of the
		// loop, so versions gathered so far are discarded and later subjects are not visited.
		for(SchemaRegistryService.VersionedSchema subject : subjects) {
			// A subject counts as in state when the state manager returns at least one schema for
			// it on this cluster; with subjects a and b where only a is loaded, only a is listed
			// again.
			if(!presenter.getStateManager().getAllSchemas(cluster, subject.getSubject()).isEmpty()) {
				log.debug("Refreshing schema subject '{}' as it is in state", subject.getSubject());
				// addAll flattens the per-subject lists, so the success notification counts
				// versions across all subjects, e.g. 2 and 3 versions give "Found 5 schemas
				// versions".
				versions.addAll(
					presenter.getKafkaSchemasWrapperService().listSchemaVersions(
						cluster,
						subject.getSubject()
					).throwIfFailed().getValue()
				);
			} else {
				log.debug("Skipping schema subject '{}' as it is not in state", subject.getSubject());
			}
		}
		return versions;
	}
}
