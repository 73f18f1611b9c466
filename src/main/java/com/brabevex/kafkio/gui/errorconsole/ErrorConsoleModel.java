/*
 * Backs the error console. It exposes the entries of the global log store as ErrorLogEntry objects
 * and lets the view copy them to the clipboard or prefill an error issue report with their text.
 * Several entries are joined with the platform line separator constant before being copied or
 * reported.
 */
package com.brabevex.kafkio.gui.errorconsole;

import app.logging.LogStore;
import app.settings.ConfigurationModel;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.FxListUtils;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.help.issues.report.IssueCreateDialogView;
import com.brabevex.kafkio.gui.help.issues.report.IssueType;
import com.tobiasdiez.easybind.EasyBind;
import com.tobiasdiez.easybind.EasyObservableList;

import ct.platform.HostnameLogger;
import ct.profile.ProfileContext;
import ct.app.AppInfo;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.scene.Node;

public final class ErrorConsoleModel extends BaseViewModel {

	private final KafkIoServices appContext;
	private final DialogHost notifier;
	private final ClipboardService clipboard;
	private final ConfigurationModel logSource;
	private final AppInfo dataSource;
	/**
	 * Read-only wrapper, so the view can observe the mapped entry list but not change it.
	 */
	private final ReadOnlyListWrapper<ErrorLogEntry> entries;
	private final ProfileContext pageNavigator;

	public ErrorConsoleModel(KafkIoServices appContext, AppInfo dataSource) {

		super();
		this.notifier = Objects.requireNonNull(appContext.getDialogHost());
		this.logSource = Objects.requireNonNull(appContext.getPreferencesService());
		this.clipboard = Objects.requireNonNull(appContext.getClipBoardManager());
		this.pageNavigator = Objects.requireNonNull(appContext.getProfileContext());
		this.appContext = appContext;
		this.dataSource = Objects.requireNonNull(dataSource);

		final var source = FxListUtils.toFxList(LogStore.getInstance().getEntries());
		// EasyBind.map derives a list that follows its source, wrapping each log store entry in an
		// ErrorLogEntry.
		final EasyObservableList<ErrorLogEntry> entries = EasyBind.map(source, ErrorLogEntry::new);
		this.entries = new ReadOnlyListWrapper<>(entries);
	}

	public ReadOnlyListProperty<ErrorLogEntry> entriesProperty() {
		return entries.getReadOnlyProperty();
	}

	/**
	 * For entries with the texts "a" and "b", the result is "a", the separator, then "b", with no
	 * trailing separator.
	 */
	private static String joinMessages(List<ErrorLogEntry> entryList) {
		return entryList.stream().map(ErrorLogEntry::getText).collect(Collectors.joining(HostnameLogger.LINE_SEPARATOR));
	}

	public void copyAllToClipboard() {
		copyToClipboard(entries);
	}

	public void copyToClipboard(List<ErrorLogEntry> entryList) {
		// An empty selection leaves the clipboard untouched and shows no notification.
		if (entryList.isEmpty()) {
			return;
		}
		clipboard.copyToClipboard(joinMessages(entryList));

		String infoMessage = Messages.get("Log copied to clipboard");
		notifier.showInfo(infoMessage);
	}

	/**
	 * Copies a single entry without the info notification shown for bulk copies.
	 */
	public void copyEntryToClipboard(ErrorLogEntry entry) {
		clipboard.copyToClipboard(entry.getText());
	}

	public void reportIssue(Node reportButton) {

		// The report button's window owns the dialog. The joined text of all entries, not just a
		// selection, prefills the error report.
		final IssueCreateDialogView view = appContext.getObjectFactory().create(ButtonFactory.getWindow(reportButton),
				IssueCreateDialogView.class, IssueType.ERROR, joinMessages(entries), Boolean.FALSE);
		appContext.getDialogHost().showDialog(view);

	}
}
