/*
 * Opens the ACL creation dialog for this action's cluster and avoids stacking a second copy while
 * one is still showing. The map keyed by cluster id keeps the last dialog created. On each
 * execute, a dialog that is still showing is brought to the front; otherwise a new one is built
 * through the object factory, shown by the dialog host and stored under the id.
 */
package app.acl2;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.ViewHelper;
import com.brabevex.kafkio.gui.cluster.acl.AclToolBar;
import com.brabevex.kafkio.gui.cluster.acl.create.AclCreateDialogView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.action.ActionBase;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AclCreateAction extends ActionBase<AclCreateAction> {
	/*
	 * section
	 * 	- attributes
	 */
	
	private final KafkIoServices services;
	private final DialogHost dialogs;
	
	private final ClusterContext cluster;
	
	/**
	 * Closed dialogs are never removed here, so the isShowing check, not mere presence in the map,
	 * decides whether a dialog is reused.
	 */
	private final Map<String, AclCreateDialogView> openDialogs = new HashMap<>();
	
	/*
	 * section
	 * 	- constructor(s)
	 */
	public AclCreateAction(
		final AclToolBar node,
		final KafkIoServices services,
		final ClusterContext cluster
	) {
		super(node);
		
		this.services = services;
		this.cluster = cluster;
		
		this.dialogs = this.services.getDialogHost();
	}
	
	/*
	 * overrides & overloadings
	 */
	@Override
	public void execute() 
	{
		// One dialog per cluster, so repeated clicks reuse the open one.
		final String id = this.cluster.getId();
		
		AclCreateDialogView dialog = this.openDialogs.get(id);
		if (dialog != null && dialog.isShowing()) {
			// bring the dialog to the front and let the user interact with that
			ViewHelper.bringToFront(dialog);
		} else {
			dialog = this.services.getObjectFactory()
				.create(getOwnerWindow(), AclCreateDialogView.class, this.cluster);
			
			this.dialogs.showBaseDialog(dialog);
			
			// Storing the dialog after it is shown replaces any closed dialog kept under the same
			// id.
			this.openDialogs.put(id, dialog);
		}
	}
}
