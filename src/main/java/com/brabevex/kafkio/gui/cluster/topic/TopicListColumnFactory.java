/*
 * Builds the columns of the topic list table, choosing the kind from the spec's column value. The
 * name column shows each topic name alongside a star toggle bound both ways to the cluster's
 * favourite flag for that topic. The refresh column is an icon button that runs a refresh action
 * for the clicked topic. The message-count column shows an abbreviated count derived from offsets
 * and sorts by count, then by name; a column kind without a case yields null.
 */
package com.brabevex.kafkio.gui.cluster.topic;

import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.common.javafx.gui.controls.helpers.TableColumnHelper;
import com.brabevex.common.javafx.gui.controls.startoggle.StarToggle;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.topic.actions.RefreshTopicAction;
import com.brabevex.kafkio.gui.common.CellValue;
import com.brabevex.kafkio.gui.common.DisplayableEnum;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.settings.ConfigurationModel;
import app.table.TableCellFactory;
import ct.offsets.OffsetUtils;

import java.util.Comparator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.PopOver;

@Slf4j
public class TopicListColumnFactory {

    private final ClusterContext clusterContext;
    private final KafkIoServices application;
    /**
     * Supplies the show-info setting that controls the message-count header's info pop-over.
     */
    private final ConfigurationModel configuration;

    public TopicListColumnFactory(ClusterContext clusterContext, KafkIoServices application) {
        this.clusterContext = clusterContext;
        this.application = application;
        this.configuration = application.getPreferencesService();
    }

    public final TableColumn createColumn(TopicListColumn spec, TopicListTable table) {
        TableColumn columnToReturn = null;
        // Named reference to this, used inside the lambdas below.
        TopicListColumnFactory listColumnFactory = this;
        switch (spec.getColumn()) {
            case TOPIC_NAME:
                columnToReturn = new TableColumn();
                Text topicNameText = new Text(TopicListColumn.Column.TOPIC_NAME.getDisplayName());
                topicNameText.getStyleClass().add("mainTable-header");
                Tooltip partitionTooltip = new Tooltip(TopicListColumn.Column.TOPIC_NAME.getDisplayName());
                Tooltip.install(topicNameText, partitionTooltip);
                columnToReturn.setGraphic(topicNameText);
                // Raw types make the casts from CellDataFeatures to TopicInfo2 necessary; the cell
                // value is only the topic name.
                columnToReturn.setCellValueFactory(f -> new ReadOnlyStringWrapper(
                        ((TopicInfo2) ((TableColumn.CellDataFeatures) f).getValue()).getName()));
                columnToReturn.setPrefWidth(240);
                new TableCellFactory<TableColumn, String>().setTextProvider(String::valueOf)
                                                           .setGraphicFactory(item -> {
                                                               String topicName = (String) item;
                                                               StarToggle starToggle = new StarToggle();
                                                               starToggle.setPrefWidth(18);
                                                               starToggle.setPrefHeight(18);
                                                               // Consuming the context-menu event on the star stops
                                                               // it from reaching the row.
                                                               starToggle.setOnContextMenuRequested(contextMenuEvent -> {
                                                                   contextMenuEvent.consume();
                                                               });
                                                               starToggle.setStarOnTooltipText("It's a favourite!");
                                                               starToggle.setStarOffTooltipText("Add to favourites");
                                                               // The bidirectional binding sends star clicks
                                                               // through to the favourite service and redraws the
                                                               // star when the service's flag changes.
                                                               BooleanProperty favouriteProperty = listColumnFactory.clusterContext.getTopicFavouriteService()
                                                                                                                                   .favouriteProperty(topicName, true);
                                                               starToggle.onProperty().bindBidirectional(favouriteProperty);

                                                               return starToggle;
                                                           }).install(columnToReturn);
                columnToReturn.setSortable(true);
                break;
            case REFRESH:
                // The refresh button column is 30 wide at both its minimum and maximum, and its
                // header text comes from spec.getItemModel().
                columnToReturn = TableColumnHelper.createButtonColumn(spec.getItemModel(), IconCatalog.Icon.REFRESH
                        , (item, data) -> {
                            //get selected item
                            TopicInfo2 topic = (TopicInfo2) item;

                            // Each click runs a new RefreshTopicAction for that row's topic, with
                            // the table passed in.
                            new RefreshTopicAction(table, application, clusterContext, topic).execute();

                        }, null, 30.0, 30.0);
                break;
            case MESSAGE_COUNT:
                columnToReturn = new TableColumn();
                InfoLabel messageCountLbl = new InfoLabel(TopicListColumn.Column.MESSAGE_COUNT.getDisplayName());
                messageCountLbl.setArrowLocation(PopOver.ArrowLocation.RIGHT_TOP);
                messageCountLbl.setTextContentForInfoPopOver("Total number of messages written to this topic, based on the difference between earliest and latest offsets. The actual number of messages still retained and available is likely lower due to retention settings.");
                messageCountLbl.addShowInfoBoolean(listColumnFactory.configuration.getGeneralSettings().showInfoProperty());
                messageCountLbl.getStyleClass().add("mainTable-header");
                columnToReturn.setGraphic(messageCountLbl);

                // Each cell value pairs the topic with its message count, computed from the
                // partitions' offsets every time the factory is called, so the comparator below
                // can fall back to the topic name.
                columnToReturn.setCellValueFactory(f -> {
                    TopicInfo2 topicInfo = (TopicInfo2) ((TableColumn.CellDataFeatures) f).getValue();
                    long count = OffsetUtils.countMessages(topicInfo.getPartitions().values());
                    return new ReadOnlyObjectWrapper(new CellValue(topicInfo, count));
                });

                columnToReturn.setPrefWidth(90);
                columnToReturn.setMaxWidth(260);
                // Both text hooks abbreviate the count, while the copy text gives the full number;
                // a count of 1234567 copies as 1234567 but the cell shows the abbreviated form.
                new TableCellFactory<TableColumn, CellValue<TopicInfo2, Long>>()
                        .setTextProvider(topicCountHolder -> TextUtils.abbreviateCount(
                                (long)topicCountHolder.getValue())
                        )
                        .setTextFactory(topicCountHolder -> TextUtils.abbreviateCount(topicCountHolder.getValue()))
                        .setCopyTextProvider(i -> String.valueOf(i.getValue()))
                        .install(columnToReturn);
                columnToReturn.setSortable(true);

                //compare by element count, then topic name
                final TableColumn columnToReturn2 = columnToReturn;
                // Rows with equal counts are ordered by topic name, so two topics named b and a,
                // both with a count of 0, sort as a then b in ascending order. When
                // DisplayableEnum.isTieBreakDisabled reports true for this table and column, tied
                // rows compare as equal.
                columnToReturn.setComparator(
                        Comparator.<CellValue<TopicInfo2, Long>>comparingLong(topicCount -> topicCount.getValue()).thenComparing((row1, row2) ->
                        {
                            //if hidden, ignore comparator
                            if (DisplayableEnum.isTieBreakDisabled(table, columnToReturn2)) {
                                return 0;
                            }

                            String topicName1 = ((TopicInfo2) row1.getItem()).getName();
                            String topicName2 = ((TopicInfo2) row2.getItem()).getName();
                            return topicName1.compareTo(topicName2);
                        })
                );

                break;
            // TOPIC_NAME, REFRESH and MESSAGE_COUNT are the only kinds with a case; any other kind
            // returns null from here.
            default:

                break;
        }

        return columnToReturn;
    }
}
