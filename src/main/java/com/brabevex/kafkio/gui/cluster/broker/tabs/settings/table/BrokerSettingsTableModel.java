/*
 * Builds the table columns for a broker's configuration entries, with one column for each
 * BrokerSettingColumn.Column constant in declaration order. There are two button columns. One
 * passes its row to the onEdit callback. The other runs a web search on the setting name through
 * the profile's URL opener. The text columns show the entry's name, value, source enum name and
 * read-only flag. Each text column gets a cell value factory wrapping the field in a
 * ReadOnlyStringWrapper, plus a TableCellFactory that renders text with String.valueOf. Constants
 * with no matching case give no column.
 */
package com.brabevex.kafkio.gui.cluster.broker.tabs.settings.table;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.TableColumnHelper;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview.BaseColumnFactory;
import com.brabevex.kafkio.gui.cluster.topic.settings.table.TopicSettingColumn;
import com.brabevex.kafkio.gui.common.ValueWrapper;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerConfigDTO;

import app.settings.ConfigurationModel;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import ct.profile.ProfileContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.TableColumn;
import javafx.beans.property.ReadOnlyStringWrapper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BrokerSettingsTableModel extends BaseColumnFactory {

    private final KafkIoServices appContext;
    private final ConfigurationModel tableModel;
    /**
     * Called with the row's BrokerConfigDTO when that row's edit button is pressed.
     */
    private final Consumer<BrokerConfigDTO> onEdit;


    public BrokerSettingsTableModel(KafkIoServices appContext, ConfigurationModel tableModel,
                                    Consumer<BrokerConfigDTO> onEdit
    ) {
        this.appContext = appContext;
        this.tableModel = tableModel;
        this.onEdit = onEdit;
    }


    public final List<TableColumn<BrokerConfigDTO, ?>> createColumns() {

        List<TableColumn<BrokerConfigDTO, ?>> columns = new ArrayList<>();

        // Column order in the table follows the enum's declaration order.
        for (BrokerSettingColumn.Column columnType : BrokerSettingColumn.Column.values()) {

            TableColumn<BrokerConfigDTO, ?> column;

            // The constant is wrapped in a ValueWrapper and cast back for the switch, so the
            // switch sees the same constant the loop holds.
            ValueWrapper wrapper = new BrokerSettingColumn(columnType);

            switch ((BrokerSettingColumn.Column) wrapper.getValue()) {
                case EDIT -> {

                    IconType icon = IconType.EDIT;
                    String displayName = BrokerSettingColumn.Column.EDIT.getDisplayName();


                    // The button handler ignores its second argument and forwards only the row.
                    // The row's read-only flag is passed to the helper as a per-row condition. The
                    // two trailing numbers, 20 and 50, are handed on as width values.
                    column = TableColumnHelper
                            .createButtonColumn(BrokerSettingColumn.Column.EDIT.getDisplayName(), icon, (f, b) -> onEdit.accept(f), BrokerConfigDTO::isReadOnly, 20d, 50d);

                    // The finished button column is passed to createColumn together with the
                    // display name, used for both of its first two arguments.
                    createColumn(displayName, displayName, column);

                }
                case SEARCH_ONLINE -> {

                    IconType icon = IconType.WWW;
                    // This column's display name comes from the topic setting enum, while the
                    // button itself is labelled "Search".
                    String displayName = TopicSettingColumn.Column.SEARCH_ONLINE.getDisplayName();

                    column = TableColumnHelper
                            .createButtonColumn("Search", icon, (f, b) -> {

                                ProfileContext profileContext = appContext.getProfileContext();
                                // The setting name is appended directly after the fixed search
                                // words. For example, a setting named log.retention.hours gives a
                                // query ending in "kafka broker log.retention.hours".
                                String query = "http://www.google.com/search?q=kafka broker " + f.getName();

                                DialogHost dialogHost = appContext.getDialogHost();

                                // Preferences are flushed before control is handed to the
                                // profile's URL opener, which also receives the dialog host.
                                appContext.getPreferencesService().flush();
                                profileContext.openUrl(query, dialogHost);
                            }, null, 20d, 50d);

                    createColumn(displayName, displayName, column);


                }

                case NAME -> {
                    String displayName = BrokerSettingColumn.Column.NAME.getDisplayName();
                    TableColumn<BrokerConfigDTO, String> textColumn = createColumn(displayName, displayName);
                    textColumn.setCellValueFactory(f -> new ReadOnlyStringWrapper(f.getValue().getName()));
                    // Only the name column sets a preferred width. The other text columns keep the
                    // default from createColumn.
                    textColumn.setPrefWidth(60d);

                    new TableCellFactory<BrokerConfigDTO, String>().setTextProvider(String::valueOf).install(textColumn);
                    column = textColumn;

                }
                case VALUE -> {
                    String displayName = BrokerSettingColumn.Column.VALUE.getDisplayName();
                    TableColumn<BrokerConfigDTO, String> textColumn = createColumn(displayName, displayName);
                    textColumn.setCellValueFactory(f -> new ReadOnlyStringWrapper(f.getValue().getValue()));

                    new TableCellFactory<BrokerConfigDTO, String>().setTextProvider(String::valueOf).install(textColumn);
                    column = textColumn;

                }

                case SOURCE -> {
                    String displayName = BrokerSettingColumn.Column.SOURCE.getDisplayName();
                    TableColumn<BrokerConfigDTO, String> textColumn = createColumn(displayName, displayName);
                    // Shows the source's enum constant name. A null source would throw inside the
                    // cell value factory.
                    textColumn.setCellValueFactory(f -> new ReadOnlyStringWrapper(f.getValue().getSource().name()));

                    new TableCellFactory<BrokerConfigDTO, String>().setTextProvider(String::valueOf).install(textColumn);
                    column = textColumn;


                }
                case READ_ONLY -> {
                    String displayName = BrokerSettingColumn.Column.READ_ONLY.getDisplayName();
                    TableColumn<BrokerConfigDTO, String> textColumn = createColumn(displayName, displayName);
                    // The boolean is turned into display text by ColumnUtils rather than shown as
                    // true or false.
                    textColumn.setCellValueFactory(f -> new ReadOnlyStringWrapper(ColumnUtils.toDisplayText(f.getValue().isReadOnly())));

                    new TableCellFactory<BrokerConfigDTO, String>().setTextProvider(String::valueOf).install(textColumn);
                    column = textColumn;


                }
                default -> {
                    // Constants not handled above give a null column, which the check below drops.
                    column = null;

                }
            }

            if (column != null) {
                columns.add(column);
            }

        }
        return columns;
    }


}
