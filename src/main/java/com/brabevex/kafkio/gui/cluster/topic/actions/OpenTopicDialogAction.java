/*
 * Opens the topic dialog, either for creating a topic or, in edit mode, for the selected topic,
 * and brings an already showing dialog to the front instead of opening a duplicate. Dialogs are
 * remembered in a map keyed by topic name in edit mode or by "create" otherwise. A key whose
 * dialog was closed gets a fresh dialog, which replaces the old map entry.
 */
package com.brabevex.kafkio.gui.cluster.topic.actions;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.ViewHelper;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.cluster.topic.create.TopicCreateUpdateDialogView;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.menu.Bindings2;
import ct.action.ActionBase;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OpenTopicDialogAction extends ActionBase<OpenTopicDialogAction> {

	private final KafkIoServices clusterView;
	private final DialogHost dialogHost;
	private final ClusterContext clusterContext;
	private final boolean editMode;
	/**
	 * The shown code only puts entries and never removes them; a closed dialog stays until its key
	 * is reused.
	 */
	private final Map<String, TopicCreateUpdateDialogView> openDialogs = new HashMap<>();

	public OpenTopicDialogAction(Node node, KafkIoServices clusterView, ClusterContext clusterContext, boolean editMode) {
		super(node);
		this.clusterView = clusterView;
		this.clusterContext = clusterContext;
		dialogHost = clusterView.getDialogHost();
		
		// Only edit mode depends on a selected topic; in create mode the executable binding is
		// left as ActionBase sets it.
		if(editMode) {
			executable.bind(Bindings2.hasSelectedTopic(clusterView.getStateManager(), clusterContext));
		}
		
		this.editMode = editMode;
	}

	@Override
	public void execute() {
		TopicInfo2 topicInfo;
		// In edit mode one dialog is kept per topic, otherwise a single shared "create" dialog
		String key = ((topicInfo = clusterView.getStateManager().getSelectedTopic(clusterContext).getValue().orElse(null)) != null && editMode) ? topicInfo.getName() : "create";
		
		TopicCreateUpdateDialogView view;
		// Example: in edit mode with topic "orders" selected, a second run while that dialog is
		// open brings it to the front, while selecting another topic opens a second dialog under
		// its own key.
		if((view = openDialogs.get(key)) != null && view.isShowing()) {
			ViewHelper.bringToFront(view);
			return;
		}
		
		view = clusterView.getObjectFactory().create(getOwner(), TopicCreateUpdateDialogView.class, clusterContext, editMode);
		
		dialogHost.showDialog(view);
		// Storing under the same key replaces the reference to an earlier dialog that is no longer
		// showing.
		openDialogs.put(key, view);
	}
}
