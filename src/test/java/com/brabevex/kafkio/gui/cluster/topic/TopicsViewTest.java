package com.brabevex.kafkio.gui.cluster.topic;

import com.brabevex.common.javafx.gui.controls.startoggle.StarToggle;
import com.brabevex.kafkio.gui.cluster.acl.ClusterViewSupport;
import com.brabevex.kafkio.gui.cluster.topic.consumers.TopicConsumersTabView;
import com.brabevex.kafkio.gui.cluster.topic.overview.TopicOverviewTabView;
import com.brabevex.kafkio.gui.cluster.topic.settings.EditTopicSettingView;
import com.brabevex.kafkio.gui.cluster.topic.settings.table.TopicSettingsTableView;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupBaseDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;

import app.settings.ConfigurationModel;
import ct.clusters.ClusterConfigStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.service;
import static com.brabevex.kafkio.gui.GuiTestSupport.window;
import static com.brabevex.kafkio.gui.cluster.topic.TopicGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The topic jobs from the Topics node of a cluster on the local broker: list with message counts
 * and filter, refresh one, create, edit (dialog and settings tab), favourites, clear, re-create,
 * delete, the partitions and consumers tabs.
 */
class TopicsViewTest {

    @BeforeAll
    static void start() throws Exception {
        open();
    }

    @Test
    void listsTopicsWithMessageCountsAndFiltersThem() throws Exception {
        String topic = newTopic("list", 3, Map.of());
        produce(topic, 5);
        TopicInfo2 row = select(topic);
        assertEquals("5", text(cells(topicTable(), row).get(2)));

        TextField filter = lookup(view.topicListTreeView, ".text-field");
        type(filter, topic.substring(topic.length() - 8));
        assertEquals(List.of(topic), onFx(() -> topicTable().getItems().stream().map(TopicInfo2::getName).toList()));
        type(filter, "");
        assertTrue(onFx(() -> topicTable().getItems().size() > 1));
    }

    @Test
    void refreshesOneTopic() throws Exception {
        String topic = newTopic("refresh", 2, Map.of());
        produce(topic, 2);
        TopicInfo2 row = select(topic);
        produce(topic, 4);
        click((Button) cells(topicTable(), row).get(1).getGraphic());
        TopicInfo2 refreshed = await(() -> onFx(() -> topicTable().getItems().stream()
                .filter(t -> t.getName().equals(topic) && t != row).findFirst().orElse(null)));
        assertEquals("6", text(cells(topicTable(), refreshed).get(2)));
    }

    @Test
    void createsATopicWithThreePartitionsAndARetention() throws Exception {
        click(onFx(() -> all(view, Button.class).stream().filter(b -> "Create Topic".equals(b.getText())).findFirst().orElseThrow()));
        Stage dialog = dialog("Create Topic");
        Parent pane = dialog.getScene().getRoot();
        Button create = onFx(() -> (Button) pane.lookup("#createUpdateBtn"));
        assertTrue(onFx(create::isDisabled), "Create stays off without a name");

        String topic = "g11-create-" + System.nanoTime();
        type(onFx(() -> (TextField) pane.lookup("#nameField")), topic);
        type(onFx(() -> (TextField) pane.lookup("#partitionsField")), "3");
        type(onFx(() -> (TextField) pane.lookup("#retentionMsField")), "3600000");
        assertTrue(onFx(() -> !create.isDisabled()));
        click(create);
        answer("Topic created", "OK");
        press(dialog, "Close");

        assertEquals(3, partitions(topic));
        assertEquals(Map.of("retention.ms", "3600000"), overrides(topic));
        await(() -> onFx(() -> topicTable().getItems().stream().anyMatch(t -> t.getName().equals(topic))));
    }

    @Test
    void creatingATopicWhoseNameExistsShowsTheBrokersError() throws Exception {
        String topic = newTopic("exists", 1, Map.of());
        click(button(view, "Create Topic"));
        Stage dialog = dialog("Create Topic");
        Parent pane = dialog.getScene().getRoot();
        type(onFx(() -> (TextField) pane.lookup("#nameField")), topic);
        click(onFx(() -> (Button) pane.lookup("#createUpdateBtn")));
        // within the minute the wait allows: a create is not retried
        ClusterViewSupport.error("Error creating topic");
        press(dialog, "Close");
    }

    @Test
    void editsATopic() throws Exception {
        String topic = newTopic("edit", 3, Map.of("retention.ms", "3600000", "max.message.bytes", "100000", "segment.ms", "7200000"));
        select(topic);
        click(onFx(() -> (Button) view.lookup("#topicEditBtn")));
        Stage dialog = dialog("Edit Topic");
        Parent pane = dialog.getScene().getRoot();
        TextField retention = onFx(() -> (TextField) pane.lookup("#retentionMsField"));
        assertEquals("3600000", text(retention), "the form shows the topic's settings");

        type(onFx(() -> (TextField) pane.lookup("#partitionsField")), "5");
        click(onFx(() -> (Button) pane.lookup("#updatePartitionsBtn")));
        answer("Topic partition count updated", "OK");
        assertEquals(5, partitions(topic));

        type(retention, "7200000");
        type(onFx(() -> (TextField) pane.lookup("#maxMessageBytesField")), "");
        click(onFx(() -> (Button) pane.lookup("#createUpdateBtn")));
        answer("Topic updated", "OK");
        press(dialog, "Close");
        Map<String, String> overrides = overrides(topic);
        assertEquals("7200000", overrides.get("retention.ms"));
        assertEquals("7200000", overrides.get("segment.ms"), "an override not in the form is kept");
        assertTrue(!overrides.containsKey("max.message.bytes"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void changesAndClearsASettingOnTheSettingsTab() throws Exception {
        String topic = newTopic("setting", 1, Map.of("retention.ms", "3600000", "segment.ms", "7200000"));
        select(topic);
        tab("topicSettingsTab");
        // the tab loads the settings as it opens, with no Refresh
        TopicSettingsTableView settings = await(() -> onFx(() -> all(view, TopicSettingsTableView.class).stream().findFirst().orElse(null)));
        TableView<ClusterRef> table = lookup(settings, ".table-view");

        editSetting(table, "retention.ms");
        Stage edit = window(s -> !all(s.getScene().getRoot(), EditTopicSettingView.class).isEmpty());
        type(onFx(() -> all(edit.getScene().getRoot(), TextField.class).get(1)), "5400000");
        click(onFx(() -> (Button) edit.getScene().getRoot().lookup("#updateBtn")));
        answer("Update Topic Setting", "Yes");
        answer("Topic Setting Updated", "OK");
        await(() -> onFx(() -> table.getItems().stream().anyMatch(c -> c.getName().equals("retention.ms") && c.getValue().equals("5400000"))));
        onFx(() -> {
            edit.close();
            return null;
        });

        // the changed topic is shown again, with its tabs built anew
        TableView<ClusterRef> reloaded = await(() -> onFx(() -> all(view, TopicSettingsTableView.class).stream()
                .filter(t -> t != settings).findFirst().map(t -> (TableView<ClusterRef>) t.lookup(".table-view")).orElse(null)));
        editSetting(reloaded, "segment.ms");
        Stage clear = window(s -> !all(s.getScene().getRoot(), EditTopicSettingView.class).isEmpty());
        press(clear, "Clear Setting");
        answer("Clear Topic Setting", "Yes");
        answer("Topic Setting Updated", "OK");
        onFx(() -> {
            clear.close();
            return null;
        });
        assertEquals(Map.of("retention.ms", "5400000"), overrides(topic));

        click(onFx(() -> (Button) view.lookup("#topicEditBtn")));
        Stage dialog = dialog("Edit Topic");
        assertEquals("5400000", text(dialog.getScene().getRoot().lookup("#retentionMsField")), "the form shows the changed setting");
        press(dialog, "Close");
    }

    private static void editSetting(TableView<ClusterRef> table, String name) throws Exception {
        ClusterRef row = await(() -> onFx(() -> table.getItems().stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null)));
        onFx(() -> {
            table.scrollTo(row);
            return null;
        });
        List<TableCell<?, ?>> cells = cells(table, row);
        click((Button) cells.getLast().getGraphic());
    }

    @Test
    void marksAndUnmarksAFavouriteKeptInTheClusterFile() throws Exception {
        String topic = newTopic("favourite", 1, Map.of());
        TopicInfo2 row = select(topic);
        Path file = service(ClusterConfigStore.class).resolveConfigPath(service(ConfigurationModel.class).getCertificate().isAutoConnect());
        contextMenu(topicTable(), row);
        MenuItem add = await(() -> onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(i -> "Add to Favourites".equals(i.getText())).findFirst().orElse(null)));
        onFx(() -> {
            add.fire();
            return null;
        });
        StarToggle rowStar = (StarToggle) cells(topicTable(), row).get(0).getGraphic();
        await(() -> onFx(() -> rowStar.onProperty().get()));
        await(() -> Files.readString(file).contains(topic));

        StarToggle headerStar = lookup(view, ".star-toggle");
        onFx(() -> {
            Event.fireEvent(headerStar, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        await(() -> onFx(() -> !rowStar.onProperty().get()));
        await(() -> !Files.readString(file).contains(topic));
    }

    @Test
    void clearsTheMessagesOfATopic() throws Exception {
        String topic = newTopic("clear", 2, Map.of());
        produce(topic, 5);
        TopicInfo2 row = select(topic);
        assertEquals("5", text(cells(topicTable(), row).get(2)));
        click(onFx(() -> (Button) view.lookup("#topicClearMessagesBtn")));
        answer("Clear topic " + topic, "Clear");
        TopicInfo2 cleared = await(() -> onFx(() -> topicTable().getItems().stream()
                .filter(t -> t.getName().equals(topic) && t != row).findFirst().orElse(null)));
        assertEquals("0", text(cells(topicTable(), cleared).get(2)));
        assertEquals(0, messages(topic));
    }

    @Test
    void recreatesATopicWithAndWithoutItsDynamicSettings() throws Exception {
        String topic = newTopic("recreate", 2, Map.of("retention.ms", "3600000"));
        produce(topic, 3);
        select(topic);
        click(onFx(() -> (Button) view.lookup("#topicRecreateBtn")));
        Stage ask = dialog("Re-create topic " + topic);
        onFx(() -> {
            ((CheckBox) ask.getScene().getRoot().lookup("#recreateIncludeDynamicConfigs")).setSelected(true);
            return null;
        });
        press(ask, "Re-create");
        await(() -> exists(topic) && messages(topic) == 0);
        assertEquals(Map.of("retention.ms", "3600000"), overrides(topic));
        assertEquals(2, partitions(topic));

        click(onFx(() -> (Button) view.lookup("#topicRecreateBtn")));
        answer("Re-create topic " + topic, "Re-create");
        await(() -> exists(topic) && overrides(topic).isEmpty());
        assertEquals(2, partitions(topic));
    }

    @Test
    void deletesATopicOnlyOnceConfirmed() throws Exception {
        String topic = newTopic("delete", 1, Map.of());
        select(topic);
        click(onFx(() -> (Button) view.lookup("#topicRemoveBtn")));
        answer("Delete topic " + topic, "Cancel");
        Thread.sleep(1000);
        assertTrue(exists(topic));

        click(onFx(() -> (Button) view.lookup("#topicRemoveBtn")));
        answer("Delete topic " + topic, "Delete");
        await(() -> onFx(() -> topicTable().getItems().stream().noneMatch(t -> t.getName().equals(topic))));
        assertTrue(!exists(topic));
    }

    @Test
    void partitionsTabShowsLeaderOffsetsAndReplicas() throws Exception {
        String topic = newTopic("partitions", 3, Map.of());
        produce(topic, 7);
        select(topic);
        tab("topicOverviewTab");
        TopicOverviewTabView overview = await(() -> onFx(() -> all(view, TopicOverviewTabView.class).stream().findFirst().orElse(null)));
        TableView<?> table = lookup(overview, ".table-view");
        String broker = String.valueOf(brokerId());
        Map<Integer, Long> ends = ends(topic);
        await(() -> rows(table).size() == 3);
        for (List<String> partition : rows(table)) {
            long end = ends.get(Integer.parseInt(partition.get(0)));
            assertEquals(List.of(partition.get(0), broker, String.valueOf(end), String.valueOf(end), "0", broker), partition);
        }
        assertEquals(7L, ends.values().stream().mapToLong(Long::longValue).sum());
    }

    @Test
    @SuppressWarnings("unchecked")
    void consumersTabListsAGroupReadingTheTopicAndShowsItsDetails() throws Exception {
        String topic = newTopic("consumers", 1, Map.of());
        produce(topic, 2);
        String group = "g11-group-" + System.nanoTime();
        try (KafkaConsumer<String, String> consumer = consume(topic, group)) {
            select(topic);
            tab("topicConsumersTab");
            TopicConsumersTabView consumers = await(() -> onFx(() -> all(view, TopicConsumersTabView.class).stream().findFirst().orElse(null)));
            TableView<?> table = lookup(consumers, ".table-view");
            await(() -> rows(table).stream().anyMatch(r -> r.contains(group)));
            // with the cluster's Consumers view never opened
            onFx(() -> {
                var groups = (TableView<ConsumerGroupBaseDTO>) table;
                groups.getSelectionModel().select(groups.getItems().stream().filter(g -> group.equals(g.getGroupId())).findFirst().orElseThrow());
                return null;
            });
            await(() -> onFx(() -> !consumers.lowerTabPane.isDisabled()));
        }
    }
}
