/*
 * Builds the JavaFX columns of the topic message table from column definitions. createColumn
 * switches on the definition type and, for each type it handles, sets a header graphic, a cell
 * value factory that reads data from the row's record, width limits and a TableCellFactory that
 * renders the cell text. Sortability of the partition, key, value, offset and size columns follows
 * the shared sortableBinding, while the time column is never sortable. The chosen time zone is
 * kept in a static property shared by every factory instance, so a later time column starts with
 * the zone picked earlier. Changing the zone refreshes the table so its time cells are recomputed.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.table;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.ByteSizeFormatter;
import com.brabevex.kafkio.gui.cluster.topic.RecordDetails;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;

import app.settings.ConfigurationModel;
import app.table.TableCellFactory;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MessageColumnFactory {

    /**
     * Static and null until the first time column is built, which fills it with the local zone;
     * after that it keeps the user's choice for every table.
     */
    private static final ObjectProperty<SupportedTimezone> selectedZoneProperty =
            new SimpleObjectProperty<>();

    private final BooleanBinding sortableBinding;
    private final ConfigurationModel appSettings;
    private final DialogHost columnStyler;
    private final RefreshScheduler columnCallbacks;

    @SuppressWarnings("FieldCanBeLocal")
    private final ClusterStateManager localization;

    /**
     * Holds the number of constants in MessageColumnDefinition.Type, taken once in the
     * constructor.
     */
    private final int columnCount;

    public MessageColumnFactory(
            BooleanBinding sortableBinding,
            ConfigurationModel appSettings,
            DialogHost columnStyler,
            ClusterStateManager localization,
            RefreshScheduler columnCallbacks) {

        this.sortableBinding = sortableBinding;
        this.appSettings = Objects.requireNonNull(appSettings);
        this.columnStyler = columnStyler;
        this.columnCallbacks = columnCallbacks;
        this.localization = localization;

        this.columnCount = MessageColumnDefinition.Type.values().length;
    }

    /**
     * Returns null for any definition type without a case here, so callers must be ready for a
     * missing column.
     */
    public final MessageTableColumn createColumn(MessageColumnDefinition column, TopicMessageTable table) {

        MessageTableColumn tableColumn;
        switch (column.getType()) {
            case PARTITION -> {
                tableColumn = new MessageTableColumn<>(column);

                Text partitionHeader = new Text(MessageColumnDefinition.Type.PARTITION.getDisplayName());
                partitionHeader.getStyleClass().add("mainTable-header");
                Tooltip.install(
                        partitionHeader, new Tooltip(MessageColumnDefinition.Type.PARTITION.getDisplayName()));
                tableColumn.setGraphic(partitionHeader);

                // The partition is widened from int to long to fit the Number-typed column;
                // String.valueOf renders it, so partition 3 shows as "3" and sorts numerically.
                tableColumn.setCellValueFactory(
                        features -> {
                            DecodedRecord event =
                                    ((MessageTableRow) ((TableColumn.CellDataFeatures) features).getValue())
                                            .getRecord()
                                            .getRecord();
                            return new ReadOnlyLongWrapper(
                                    event.getPartition().intValue());
                        });
                // The partition and offset columns use 60 to 140 pixels with 80 preferred, which
                // is enough for short numbers.
                tableColumn.setMinWidth(60);
                tableColumn.setPrefWidth(80);
                tableColumn.setMaxWidth(140);

                TableCellFactory<MessageTableRow, Number> partitionCellFactory = new TableCellFactory<>();
                partitionCellFactory.setTextProvider(String::valueOf).install(tableColumn);
                tableColumn.sortableProperty().bind(sortableBinding);
            }
            case KEY -> {

                tableColumn = new MessageTableColumn<>(column);

                Text keyHeader = new Text(MessageColumnDefinition.Type.KEY.getDisplayName());
                keyHeader.getStyleClass().add("mainTable-header");
                Tooltip.install(
                        keyHeader, new Tooltip(MessageColumnDefinition.Type.KEY.getDisplayName()));
                tableColumn.setGraphic(keyHeader);

                // The key and value columns build RecordDetails from the consumed record itself,
                // while the partition, offset, time and size columns go one level deeper to its
                // DecodedRecord.
                tableColumn.setCellValueFactory(
                        features -> {
                            RecordDetails recordDetails =
                                    RecordDetails.fromRecord(((MessageTableRow) ((TableColumn.CellDataFeatures) features).getValue())
                                            .getRecord()
                                    );
                            return new ReadOnlyStringWrapper(
                                    recordDetails.getKeyText());
                        });
                TableCellFactory<MessageTableRow, String> keyCellFactory = new TableCellFactory<>();
                keyCellFactory.setTextProvider(String::valueOf).install(tableColumn);
                tableColumn.sortableProperty().bind(sortableBinding);
                tableColumn.setMinWidth(80);
                tableColumn.setPrefWidth(120);
                tableColumn.setMaxWidth(300);

            }
            case VALUE -> {

                tableColumn = new MessageTableColumn<>(column);

                Text valueHeader = new Text(MessageColumnDefinition.Type.VALUE.getDisplayName());
                valueHeader.getStyleClass().add("mainTable-header");
                Tooltip.install(
                        valueHeader, new Tooltip(MessageColumnDefinition.Type.VALUE.getDisplayName()));
                tableColumn.setGraphic(valueHeader);

                tableColumn.setCellValueFactory(
                        features -> {
                            RecordDetails recordDetails =
                                    RecordDetails.fromRecord(((MessageTableRow) ((TableColumn.CellDataFeatures) features).getValue())
                                            .getRecord()
                                    );
                            // The value column sets only a minimum width, with no preferred or
                            // maximum width, and its text provider passes the string through
                            // unchanged.
                            return new ReadOnlyObjectWrapper<>(
                                    recordDetails.getValueText());
                        });
                tableColumn.setMinWidth(80);
                TableCellFactory<MessageTableRow, String> eventCellFactory = new TableCellFactory<>();
                eventCellFactory.setTextProvider((s) -> s).install(tableColumn);
                tableColumn.sortableProperty().bind(sortableBinding);
            }
            case OFFSET -> {

                tableColumn = new MessageTableColumn<>(column);

                Text offsetHeader = new Text(MessageColumnDefinition.Type.OFFSET.getDisplayName());
                offsetHeader.getStyleClass().add("mainTable-header");
                Tooltip.install(
                        offsetHeader, new Tooltip(MessageColumnDefinition.Type.OFFSET.getDisplayName()));

                tableColumn.setGraphic(offsetHeader);
                tableColumn.setCellValueFactory(
                        features -> {
                            DecodedRecord event =
                                    ((MessageTableRow) ((TableColumn.CellDataFeatures) features).getValue())
                                            .getRecord()
                                            .getRecord();
                            return new ReadOnlyLongWrapper(
                                    event.getOffset().longValue());
                        });
                tableColumn.setMinWidth(60);
                tableColumn.setPrefWidth(80);
                tableColumn.setMaxWidth(140);

                TableCellFactory<MessageTableRow, Number> offsetCellFactory = new TableCellFactory<>();
                // Offsets are kept as long values, so large offsets are neither truncated nor
                // sorted as text.
                offsetCellFactory.setTextProvider((s) -> String.valueOf(s)).install(tableColumn);
                tableColumn.sortableProperty().bind(sortableBinding);
            }
            // The header combines the title with a time zone combo box, and the cells show each
            // record's timestamp in the zone that is currently selected.
            case TIME_DATE -> {
                tableColumn = new MessageTableColumn<>(column);

                Text timeDateColumnHeader =
                        new Text(MessageColumnDefinition.Type.TIME_DATE.getDisplayName());
                timeDateColumnHeader.getStyleClass().add("mainTable-header");
                Tooltip.install(
                        timeDateColumnHeader,
                        new Tooltip(MessageColumnDefinition.Type.TIME_DATE.getDisplayName()));

                HBox headerBox = new HBox(5);
                headerBox.setAlignment(Pos.CENTER_LEFT);

                // set only when the system zone is not one of the supported ones
                SupportedTimezone addedZone = null;
                SupportedTimezone localZone;
                // When the system zone matches a supported zone, that entry becomes the local
                // zone. Otherwise a new entry is made for the system zone id with a fixed label,
                // and it is added to the combo box ahead of the default zones.
                ZoneId systemDefault = ZoneId.systemDefault();
                if ((localZone = SupportedTimezone.forZoneId(systemDefault.getId())) == null) {
                    localZone = addedZone = new SupportedTimezone("\uD83D\uDD64", systemDefault.getId());
                }

                // Only the first time column built sets the zone; later columns keep whatever zone
                // the user has selected in the meantime.
                if (selectedZoneProperty.get() == null) {
                    selectedZoneProperty.set(localZone);
                }

                TimezoneComboBox timezoneCb = new TimezoneComboBox();
                timezoneCb.setId("messagesTimezoneCombo");
                if (addedZone != null) {
                    timezoneCb.addSupportedTimezone(addedZone);
                }
                timezoneCb.addDefaultSupportedTimezones();

                // The entry is selected through a new Option wrapping the stored zone, so the
                // match depends on how Option compares its instances.
                if (selectedZoneProperty.get() != null) {
                    TimezoneComboBox.Option selectedOption =
                            new TimezoneComboBox.Option(selectedZoneProperty.get());
                    //noinspection SuspiciousMethodCalls
                    timezoneCb.getSelectionModel().select(selectedOption);
                } else {
                    timezoneCb.getSelectionModel().selectFirst();
                }

                // Null values and separator entries are ignored. A real zone is stored, and the
                // table is refreshed because the cell value factory reads the zone again for each
                // cell it builds.
                timezoneCb.setOnAction(
                        ignored -> {
                            TimezoneComboBox.Option selectedOption = (TimezoneComboBox.Option)
                                    timezoneCb.getValue();
                            if (selectedOption != null && !selectedOption.isSeparator()) {
                                selectedZoneProperty.set(selectedOption.getTimezone());

                                // update the time zones in the column
                                table.refresh();
                            }
                        });

                headerBox.getChildren().addAll(timeDateColumnHeader, timezoneCb);
                tableColumn.setGraphic(headerBox);

                tableColumn.setCellValueFactory(
                        features -> {
                            DecodedRecord event =
                                    ((MessageTableRow) ((TableColumn.CellDataFeatures) features).getValue())
                                            .getRecord()
                                            .getRecord();
                            // For example, a record timestamp of 12:00:00Z shown in a zone two
                            // hours ahead of UTC gives 14:00:00 local time, with the same instant.
                            Instant instant = event.getTimestamp().toInstant();
                            ZonedDateTime dateTime =
                                    ZonedDateTime.ofInstant(instant, selectedZoneProperty.get().getZoneId());
                            return new SimpleObjectProperty<>(dateTime);
                        });
                tableColumn.setMinWidth(80);
                tableColumn.setPrefWidth(180);
                tableColumn.setMaxWidth(230);

                // Ooh yeah, let's set the formatters.
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS z");

                TableCellFactory<MessageTableRow, ZonedDateTime> timeDateCellFactory = new TableCellFactory<>();
                timeDateCellFactory
                        .setTextProvider(
                                (s) -> {
                                    // Empty cells can pass null, which is rendered as empty text
                                    // rather than causing an exception in the formatter.
                                    if (s == null) {
                                        return "";
                                    }
                                    return dtf.format(s);
                                })
                        .install(tableColumn);
                // Sorting is switched off outright for this column instead of being bound to
                // sortableBinding.
                tableColumn.setSortable(false);
            }
            case SIZE -> {

                tableColumn = new MessageTableColumn<>(column);

                InfoLabel sizeHeader = new InfoLabel(MessageColumnDefinition.Type.SIZE.getDisplayName());
                sizeHeader.setTextContentForInfoPopOver(Messages.translate("Serialized size."));
                // The info popover's visibility follows the general setting for showing info.
                sizeHeader.addShowInfoBoolean(appSettings.getGeneralSettings().showInfoProperty());
                sizeHeader.getStyleClass().add("mainTable-header");

                tableColumn.setGraphic(sizeHeader);
                tableColumn.setCellValueFactory(
                        features -> {
                            DecodedRecord event =
                                    ((MessageTableRow) ((TableColumn.CellDataFeatures) features).getValue())
                                            .getRecord()
                                            .getRecord();

                            // A missing key or value size counts as 0. A record with no key and a
                            // value of 1024 bytes gets 0 + 1024 = 1024, which is then shown
                            // through ByteSizeFormatter.
                            long currentDecodedKeySize =
                                    Objects.requireNonNullElse(event.getSerializedKeySize(), 0L);

                            long currentDecodedValueSize =
                                    Objects.requireNonNullElse(event.getSerializedValueSize(), 0L);

                            long totalSize = Long.sum(currentDecodedKeySize, currentDecodedValueSize);
                            return new ReadOnlyLongWrapper(totalSize);
                        });
                tableColumn.setMinWidth(40);
                tableColumn.setPrefWidth(80);
                tableColumn.setMaxWidth(200);

                TableCellFactory<MessageTableRow, Number> sizeCellFactory = new TableCellFactory<>();
                sizeCellFactory
                        .setTextProvider(
                                (v) ->
                                        ByteSizeFormatter.format(v.longValue(), 1))
                        .install(tableColumn);
                tableColumn.sortableProperty().bind(sortableBinding);
            }
            // Any other type yields no column, and this null is returned to the caller.
            default -> {
                tableColumn = null;
            }
        }

        return tableColumn;
    }
}
