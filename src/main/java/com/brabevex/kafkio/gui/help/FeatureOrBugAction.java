/*
 * Creates the feedback dialog through the object factory and hands it to the dialog host to show.
 */
package com.brabevex.kafkio.gui.help;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.help.issues.report.IssueCreateDialogView;
import com.brabevex.kafkio.gui.help.issues.report.IssueType;

import ct.action.ActionBase;

import javafx.scene.Node;

/**
 * Help > Feedback: the form for a feature request or a bug report.
 */
public final class FeatureOrBugAction extends ActionBase<FeatureOrBugAction> {

	private final KafkIoServices context;

	public FeatureOrBugAction(Node owner, KafkIoServices context) {
		super(owner);
		this.context = context;
	}

	@Override
	public void execute() {
		// Starts as a feature request with empty text, so the dialog fills in the template, and
		// FALSE leaves the type selectable.
		context.getDialogHost().showDialog(context.getObjectFactory().create(getOwnerWindow(),
				IssueCreateDialogView.class, IssueType.FEATURE_REQUEST, "", Boolean.FALSE));
	}
}
