/*
 * Copies a list of consumed records as text to the clipboard and shows a notification with the
 * record count, but only when the copy succeeds. The records are fixed at construction, and each
 * execute() rebuilds the text from them.
 */
package com.brabevex.kafkio.gui.cluster.topic.actions;

import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.cluster.topic.RecordDetails;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;

import ct.action.ActionBase;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;

/**
 * Copies the text summaries of the given records to the clipboard, one after another.
 */
public class CopyMessagesAction extends ActionBase<CopyMessagesAction> {

	private final DialogHost dialogHost;
	private final ClipboardService clipboard;
	private final List<ConsumedRecord> records;

	public CopyMessagesAction(Node node, DialogHost dialogHost, ClipboardService clipboard, List<ConsumedRecord> records) {
		super(node);
		this.dialogHost = dialogHost;
		this.clipboard = clipboard;
		this.records = records;
	}

	@Override
	public void execute() {
		// Records are joined with single newlines and no trailing one, so an empty list gives an
		// empty string.
		String text = records.stream().map(r -> RecordDetails.summarize(r, false)).collect(Collectors.joining("\n"));
		// The notification depends on copyToClipboard returning true, so a failed copy shows
		// nothing.
		if (clipboard.copyToClipboard(text)) {
			dialogHost.showNotification(Messages.translate("Copied %0 events", TextUtils.formatNumber(records.size())));
		}
	}
}
