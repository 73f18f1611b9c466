/*
 * Builds the table columns for rows of topic settings (ClusterRef), one pass for each
 * TopicSettingColumn.Column constant, in declaration order. Name, value, source and read-only
 * columns show text drawn from the row. A search column opens a web search for the setting name
 * through the user's profile. An edit column passes the clicked row to the editHandler supplied by
 * the caller.
 */
package com.brabevex.kafkio.gui.cluster.topic.settings.table;

import com.brabevex.common.javafx.gui.controls.helpers.TableColumnHelper;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview.BaseColumnFactory;
import com.brabevex.kafkio.gui.common.ValueWrapper;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;

import ct.profile.ProfileContext;
import app.settings.ConfigurationModel;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TopicSettingsColumns extends BaseColumnFactory {
    /**
     * Used by the search button to reach the profile context and the dialog host at click time.
     */
    private final KafkIoServices app;
    private final ConfigurationModel settingsSource;
    /**
     * Receives the ClusterRef of the row whose edit button was clicked.
     */
    private final Consumer<ClusterRef> editHandler;

    public TopicSettingsColumns(KafkIoServices app,
                                ConfigurationModel settingsSource,
                                Consumer<ClusterRef> editHandler) {
        this.app = app;
        this.settingsSource = settingsSource;
        this.editHandler = editHandler;
    }

    /**
     * A constant that no case matches leaves column null and is skipped, so the list can be
     * shorter than the number of constants.
     */
    public final List<TableColumn<ClusterRef, ?>> buildColumns() {
        List<TableColumn<ClusterRef, ?>> columns = new ArrayList<>();

        for (TopicSettingColumn.Column col : TopicSettingColumn.Column.values()) {
            ValueWrapper<TopicSettingColumn.Column> wrappedCol = new TopicSettingColumn(col);

            // Raw type, so both string-valued text columns and the typed button columns can be
            // assigned to the same variable.
            TableColumn column = null;
            switch (wrappedCol.getValue()) {
                case NAME:
                    String taNm = TopicSettingColumn.Column.NAME.getDisplayName();
                    column = createColumn(taNm, taNm);
                    // Each cell value is a read-only wrapper around the row's name; the preferred
                    // width of 60 applies only to this column.
                    column.setCellValueFactory((Callback<TableColumn.CellDataFeatures<ClusterRef, String>, ObservableValue<String>>) p -> new ReadOnlyStringWrapper(p.getValue().getName()));
                    column.setPrefWidth(60);
                    // The text provider turns the value into text with String.valueOf, so if it is
                    // ever called with null it shows the text null.
                    new TableCellFactory<ClusterRef, String>()
                            .setTextProvider((Function<String, String>) String::valueOf)
                            .install(column);
                    break;
                case VALUE:
                    String taVal = TopicSettingColumn.Column.VALUE.getDisplayName();
                    column = createColumn(taVal, taVal);
                    column.setCellValueFactory((Callback<TableColumn.CellDataFeatures<ClusterRef, String>, ObservableValue<String>>) p -> new ReadOnlyStringWrapper(p.getValue().getValue()));
                    new TableCellFactory<ClusterRef, String>()
                            .setTextProvider((Function<String, String>) String::valueOf)
                            .install(column);
                    break;
                case SOURCE:
                    String taSource = TopicSettingColumn.Column.SOURCE.getDisplayName();
                    column = createColumn(taSource, taSource);
                    // The source is shown by its enum constant name; a row with a null source
                    // would throw a NullPointerException here.
                    column.setCellValueFactory((Callback<TableColumn.CellDataFeatures<ClusterRef, String>, ObservableValue<String>>) p -> new ReadOnlyStringWrapper(p.getValue().getSource().name()));
                    new TableCellFactory<ClusterRef, String>()
                            .setTextProvider((Function<String, String>) String::valueOf)
                            .install(column);
                    break;
                case READ_ONLY:
                    String taReadOnly = TopicSettingColumn.Column.READ_ONLY.getDisplayName();
                    column = createColumn(taReadOnly, taReadOnly);
                    column.setCellValueFactory((Callback<TableColumn.CellDataFeatures<ClusterRef, String>, ObservableValue<String>>) p -> new ReadOnlyStringWrapper(ColumnUtils.toDisplayText(p.getValue().isReadOnly())));
                    new TableCellFactory<ClusterRef, String>()
                            .setTextProvider((Function<String, String>) String::valueOf)
                            .install(column);
                    break;
                case SEARCH_ONLINE:
                    IconType wwwIcon = IconType.WWW;
                    String taSearchOnline = TopicSettingColumn.Column.SEARCH_ONLINE.getDisplayName();
                    // The button's header text is the literal Search rather than the enum display
                    // name computed above.
                    column = TableColumnHelper.<ClusterRef>createButtonColumn("Search", wwwIcon, (o, tableCell) -> {
                        ProfileContext userProfile = app.getProfileContext();
                        // The query is the words kafka topic followed by the setting name, for
                        // example kafka topic retention.ms for a row named retention.ms.
                        String url = "http://www.google.com/search?q=kafka topic " + o.getName();
                        DialogHost dialogs = app.getDialogHost();
                        app.getPreferencesService().getGeneralSettings();
                        // Opening the page is left to the profile context, which gets the dialog
                        // host as well.
                        userProfile.openUrl(url, dialogs);
                    }, null, 20d, 50d);
                    createColumn(taSearchOnline, taSearchOnline, column);
                    break;
                case EDIT:
                    IconType editIcon = IconType.EDIT;
                    String taEdit = TopicSettingColumn.Column.EDIT.getDisplayName();
                    // ClusterRef::isReadOnly is passed as the per-row predicate where the search
                    // column passes null, so each row's read-only flag is handed to the button
                    // helper.
                    column = TableColumnHelper.createButtonColumn(TopicSettingColumn.Column.EDIT.getDisplayName(), editIcon, (o, clusterRefTableCell) -> editHandler.accept(o), ClusterRef::isReadOnly, 20d, 50d);
                    createColumn(taEdit, taEdit, column);
                    break;
            }

            // Only columns that were actually built are added, which keeps the returned list free
            // of nulls.
            if (column != null) {
                columns.add(column);
            }
        }

        return columns;
    }
}
