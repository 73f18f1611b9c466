/*
 * Deletes the ACL entries currently held in the state manager's ACL view for one cluster, after
 * asking the user to confirm. The constructor binds the action's enabled state to that view being
 * non-empty, and binds its text to a title that follows the entry count. On execute, the view is
 * copied, singular or plural texts are chosen, the user confirms, and the deletion runs as a
 * background task through the masker service. An error dialog or a message reports the outcome.
 */
package app.acl2;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.action.ActionBase;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.StringBinding;
import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AclDeleteAction extends ActionBase<AclDeleteAction> {
	/*
	 * section
	 * 	- attributes
	 */
	
	private final KafkIoServices context;
	private final DialogHost dialogs;
	
	private final ClusterContext cluster;
	
	private final StringBinding title;
	
	/*
	 * section
	 * 	- constructor(s)
	 */
	public AclDeleteAction(
		final Node node,
		final KafkIoServices context,
		final ClusterContext cluster
	) {
		super(node);
		
		this.context = context;
		this.cluster = cluster;
		
		this.dialogs = context.getDialogHost();
		
		this.executable.bind(
			Bindings.isNotEmpty(
				context.getStateManager().getAclsView(cluster)
			)
		);
		
		final IntegerBinding size = Bindings.size(
			this.context.getStateManager().getAclsView(cluster)
		);
		// The title is recomputed whenever the count changes: 3 entries give "Delete %0 ACL
		// Entries" filled with 3, while 1 or 0 entries give "Delete ACL Entry".
		this.title = Bindings.createStringBinding(() -> {
			if (size.get() > 1) {
				return Messages.get("Delete %0 ACL Entries", size.get());
			} else {
				return Messages.get("Delete ACL Entry");
			}
		}, size);
		
		this.text.bind(this.title);
	}
	
	/*
	 * overrides & overloadings
	 */
	@Override public void execute() {
		// Copying the view into a list fixes which entries are deleted, even if the view changes
		// while the dialog is open or the task runs.
		final List acl = this.context.getStateManager()
			.getAclsView(this.cluster)
		.stream()
			.toList()
		;
		
		// Execution stops here with only a warning, and no dialog is shown.
		if (acl.isEmpty()) {
			log.warn("No ACL entry selected");
			return;
		}
		
		final String text;
		final String suffix;
		final String done;
		final String doing;
		if (acl.size() == 1) {
			// a single ACL entry
			text   = "Are you sure you want to delete this ACL entry?";
			suffix = "";
			
			done  = Messages.get("Deleted ACL entry");
			doing = Messages.get("Deleting ACL entry");
		} else {
			// multiple ACL entries
			text   = "Are you sure you want to delete " + acl.size() + " ACL entries?";
			// The suffix goes on the confirm button label, so 4 entries give "Delete (4)" and a
			// single entry gives plain "Delete".
			suffix = " (" + acl.size() + ")";
			
			done  = Messages.get("Deleted %0 entries", acl.size());
			doing = Messages.get("Deleting %0 entries", acl.size());
		}
		
		// ask the user
		final boolean proceed = this.dialogs.confirm(
			getOwnerWindow(),
			Messages.get("Delete ACL"),
			text,
			Messages.get("Delete" + suffix), // confirm button
			Messages.get("Cancel"));         // cancel button
		
		// If the user cancels, nothing is deleted and no task is created.
		if (!proceed) return;
		
		// setup a background task to perform the deletion
		final BackgroundTask operation = BackgroundTask.create(
				() -> this.context.getKafkaAclsWrapperService()
					.deleteAcls(this.cluster, acl)
						.throwIfFailed()
			)
			.onError((throwable) -> {
				log.error("A problem occurred when trying to delete the ACL entry", throwable);
				this.dialogs.showError(
					ButtonFactory.ownerOf(getNode()),
					Messages.get("Delete ACL"),
					Messages.get("Could not delete an ACL entry or entries."),
					throwable);
			})
			.onSuccess((result) -> {
				// The done text was chosen before the task started, so it reports the count taken
				// when the view was copied.
				this.dialogs.showMessage(String.format(
					"%s", done
				));
			})
		;
		// The doing text, such as "Deleting %0 entries" filled with the count, is passed to the
		// masker together with the task.
		this.context.getMaskerService().run(doing, operation);
	}
}
