/*
 * Configures a key/value table that lists a decoded record's headers, showing keys as they are and
 * values passed through DisplayFormat. Whenever the items change, the rows are refilled from the
 * record's header map. The filter checks the search string against the lowercased header key or
 * its formatted value. The finished config is exposed through the Lombok-generated getter.
 */
package com.brabevex.kafkio.gui.cluster.topic;

import com.brabevex.common.javafx.gui.controls.table.FilterFactory;
import com.brabevex.common.javafx.gui.controls.table.KeyValueTableConfig;
import com.brabevex.common.javafx.gui.controls.table.KeyValueTableView;
import com.brabevex.common.javafx.gui.controls.table.SettingsFilter;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;

import ct.util.DisplayFormat;

import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;

import lombok.Getter;

@Getter
public final class HeadersTable {

    /**
     * Package-private field, read from outside through the generated getHeadersTable.
     */
    final KeyValueTableConfig<Map.Entry<String, String>> headersTable;

    public HeadersTable(DecodedRecord record, KafkIoServices application) {
        headersTable = KeyValueTableConfig
                .<Map.Entry<String, String>>builder()
                .keyColumn(new TableColumn<>("Key"))
                .valueColumn(new TableColumn<>("Value"))
                .keyFunction(Map.Entry::getKey)
                .valueFunction(entry -> DisplayFormat.format(entry.getValue()))
                .searchPrompt(Messages.translate("Filter headers..."))
                .placeholder(new Label("No headers..."))
                .onItemsChanged(rows -> { if (record.getHeaders() != null) rows.setAll(record.getHeaders().entrySet()); })
                .tableOptions(application.getPreferencesService().getGeneralSettings().getTableSettings())
                .filter(new SettingsFilter<Map.Entry<String, String>>() {
                    // Reference to the record kept by the filter so it can look up header values
                    // by key.
                    private final DecodedRecord decodedRecord = record;

                    @Override
                    public boolean isShowKey() {
                        return true;
                    }

                    @Override
                    public boolean isShowValue() {
                        return true;
                    }

                    @Override
                    public FilterFactory<Map.Entry<String, String>> filterFactory() {
                        // The key and value are lowercased but filterString is used as given, so a
                        // header "Trace-Id" matches "trace" but not "Trace" unless the filter text
                        // arrives lowercased.
                        return (entry, filterString) -> {
                            String k = entry.getKey();
                            boolean containsKey = k.toLowerCase().contains(filterString);
                            // The value is read again from the record's map by key and formatted
                            // with KeyValueTableView.defaultFormat rather than the DisplayFormat
                            // used for the cell; a null result counts as no value match.
                            String v = KeyValueTableView.defaultFormat(decodedRecord.getHeaders().get(k));

                            boolean containsValue = v != null && v.toLowerCase().contains(filterString);

                            return containsKey || containsValue;
                        };
                    }
                })
                .build();
    }
}
