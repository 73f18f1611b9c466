/*
 * Drives the Topics node of a cluster on the local broker through its screen and checks each
 * action against the broker itself. One connection and one TopicsView are set up before all tests
 * and shared through static fields. Each test makes its own topic, so tests don't share data. The
 * broker helpers write and read Kafka directly with an admin client, a producer and a consumer.
 * The screen helpers reach the view's controls on the FX thread through onFx and wait with await
 * until the view's loading has settled.
 */
package com.brabevex.kafkio.gui.cluster.topic;

import com.brabevex.common.javafx.gui.controls.startoggle.StarToggle;
import com.brabevex.kafkio.gui.cluster.topic.consumers.TopicConsumersTabView;
import com.brabevex.kafkio.gui.cluster.topic.create.TopicConfigKey;
import com.brabevex.kafkio.gui.cluster.topic.overview.TopicOverviewTabView;
import com.brabevex.kafkio.gui.cluster.topic.settings.EditTopicSettingView;
import com.brabevex.kafkio.gui.cluster.topic.settings.table.TopicSettingsTableView;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupBaseDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;

import app.settings.ConfigurationModel;
import ct.clusters.ClusterConfigStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.kordamp.ikonli.javafx.FontIcon;

import static com.brabevex.kafkio.gui.GuiTestSupport.BOOTSTRAP;
import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.admin;
import static com.brabevex.kafkio.gui.GuiTestSupport.all;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.cells;
import static com.brabevex.kafkio.gui.GuiTestSupport.close;
import static com.brabevex.kafkio.gui.GuiTestSupport.connect;
import static com.brabevex.kafkio.gui.GuiTestSupport.contextMenu;
import static com.brabevex.kafkio.gui.GuiTestSupport.dialog;
import static com.brabevex.kafkio.gui.GuiTestSupport.find;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.openNode;
import static com.brabevex.kafkio.gui.GuiTestSupport.openTopic;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.producer;
import static com.brabevex.kafkio.gui.GuiTestSupport.rowTexts;
import static com.brabevex.kafkio.gui.GuiTestSupport.service;
import static com.brabevex.kafkio.gui.GuiTestSupport.topic;
import static com.brabevex.kafkio.gui.GuiTestSupport.type;
import static com.brabevex.kafkio.gui.GuiTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The topic jobs from the Topics node of a cluster on the local broker: list with message counts
 * and filter, refresh one, create, edit (dialog and settings tab), favourites, clear, re-create,
 * delete, the partitions and consumers tabs. Topics are made and checked on the broker with a plain
 * Kafka admin client and producer.
 */
class TopicsViewTest {

    /**
     * The connected cluster, set once before all tests and reused whenever a test opens a topic's
     * screen.
     */
    static ClusterContext cluster;
    static TopicsView view;

    @BeforeAll
    static void start() throws Exception {
        // connect is given the cluster just registered by addLocalCluster, and the Topics node is
        // opened only once that connection exists.
        cluster = connect(addLocalCluster("g11-topics"));
        view = openNode(cluster, ClusterGroupHierarchyType.TOPICS, TopicsView.class);
    }

    // ---- the broker

    static void produce(String topic, int count) {
        // Closing the producer blocks until the records it has already sent are done, so counts
        // read straight after produce see all of them.
        try (var producer = producer()) {
            for (int i = 0; i < count; i++) {
                // No partition is given, so the producer places each record by its key (k0, k1,
                // …); only the total over all partitions is checked.
                producer.send(new ProducerRecord<>(topic, "k" + i, "v" + i));
            }
        }
    }

    /** The topic's own overrides on the broker. */
    static Map<String, String> overrides(String topic) throws Exception {
        // Only entries whose source is DYNAMIC_TOPIC_CONFIG are kept, which leaves out broker
        // defaults. An empty map means the topic has no overrides of its own, and the re-create
        // test relies on that.
        ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
        return admin().describeConfigs(List.of(resource)).all().get().get(resource).entries().stream()
                .filter(e -> e.source() == ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG)
                .collect(Collectors.toMap(ConfigEntry::name, ConfigEntry::value));
    }

    static List<TopicPartition> partitions(String topic) throws Exception {
        // Builds one TopicPartition for each partition the broker describes for the topic.
        return admin().describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().stream()
                .map(p -> new TopicPartition(topic, p.partition())).toList();
    }

    /** The offset of each partition: its first or next. */
    static Map<TopicPartition, Long> offsets(String topic, OffsetSpec spec) throws Exception {
        // Asks for the same spec on every partition in one listOffsets call. Earliest gives each
        // partition's first kept offset, latest its next offset to be written.
        return admin().listOffsets(partitions(topic).stream().collect(Collectors.toMap(p -> p, p -> spec))).all().get()
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().offset()));
    }

    /** The messages the topic keeps: next minus first offset, summed. */
    static long messages(String topic) throws Exception {
        // Per partition this is next minus first. A partition with first 0 and next 5 adds 5, and
        // a partition whose first offset has moved up to its next adds 0, so a cleared topic sums
        // to 0.
        Map<TopicPartition, Long> first = offsets(topic, OffsetSpec.earliest());
        return offsets(topic, OffsetSpec.latest()).entrySet().stream().mapToLong(e -> e.getValue() - first.get(e.getKey())).sum();
    }

    /** A consumer of the group that has read the topic and committed its offsets. */
    static KafkaConsumer<String, String> consume(String topic, String group) {
        // auto.offset.reset earliest makes a group with no committed offsets start at the
        // beginning, so records produced before the consumer existed are read.
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", BOOTSTRAP, "group.id", group,
                "auto.offset.reset", "earliest"), new StringDeserializer(), new StringDeserializer());
        consumer.subscribe(List.of(topic));
        int read = 0;
        // Polls at most 50 times for 200 ms each, about 10 seconds in all, and stops at the first
        // batch that holds records. Early polls can come back empty while the group joins.
        for (int i = 0; i < 50 && read == 0; i++) {
            read += consumer.poll(Duration.ofMillis(200)).count();
        }
        // commitSync stores the positions just read, giving the group committed offsets for the
        // topic. The consumer is returned open, so the group stays active until the caller closes
        // it.
        consumer.commitSync();
        return consumer;
    }

    static boolean exists(String topic) throws Exception {
        return admin().listTopics().names().get().contains(topic);
    }

    // ---- the topic screen

    static TopicListTable topicTable() throws Exception {
        // The table may not be built yet when a test starts, so the lookup is retried until find
        // returns it.
        return await(() -> onFx(() -> find(view, TopicListTable.class)));
    }

    /** Picks the topic's row (the list reloaded where it lacks the topic). */
    static TopicInfo2 select(String topic) throws Exception {
        // openTopic moves the view to the topic, and the row is read on the FX thread. Callers
        // keep this exact object, which the refresh and clear tests later compare by identity.
        openTopic(cluster, topic);
        return onFx(() -> topicTable().getSelectionModel().getSelectedItem());
    }

    static void tab(String id) throws Exception {
        onFx(() -> {
            // Tabs are matched by id, not by text, and orElseThrow fails the test when no tab has
            // the id.
            Tab tab = view.topicDetailsTabPane.getTabs().stream().filter(t -> id.equals(t.getId())).findFirst().orElseThrow();
            view.topicDetailsTabPane.getSelectionModel().select(tab);
            return null;
        });
    }

    /** The shown cell texts of each row of the table, in column order. */
    static List<List<String>> rows(TableView<?> table) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        // The items are copied on the FX thread, so the loop walks a fixed list even if the table
        // reloads while rowTexts reads each row.
        for (Object item : onFx(() -> List.copyOf(table.getItems()))) {
            rows.add(rowTexts(table, item));
        }
        return rows;
    }

    /** The text of the topic row's cell in the column. */
    static String cell(TopicInfo2 row, int column) throws Exception {
        // The columns used here are: 0 the favourite star, 1 the refresh button, 2 the message
        // count.
        return rowTexts(topicTable(), row).get(column);
    }

    @Test
    void listsTopicsWithMessageCountsAndFiltersThem() throws Exception {
        // Three partitions and five records. The count column sums over all partitions, so it must
        // show 5.
        String topic = topic("g11-list", 3, Map.of());
        produce(topic, 5);
        TopicInfo2 row = select(topic);
        assertEquals("5", cell(row, 2));

        TextField filter = lookup(view.topicListTreeView, ".text-field");
        // Types the last 8 characters of the name, and the check then requires this topic to be
        // the only row left.
        type(filter, topic.substring(topic.length() - 8));
        assertEquals(List.of(topic), onFx(() -> topicTable().getItems().stream().map(TopicInfo2::getName).toList()));
        // An empty filter must bring back more than this one topic.
        type(filter, "");
        assertTrue(onFx(() -> topicTable().getItems().size() > 1));
    }

    @Test
    void refreshesOneTopic() throws Exception {
        String topic = topic("g11-refresh", 2, Map.of());
        produce(topic, 2);
        TopicInfo2 row = select(topic);
        // These records arrive after the row was read, so the row still shows 2 until its refresh
        // button, the graphic of column 1, is pressed.
        produce(topic, 4);
        press((Button) cells(topicTable(), row).get(1).getGraphic());
        // A refresh puts a new row object in place of the old one, so the wait looks for a row of
        // the same name that is not the old object. Its count must be 2 + 4 = 6.
        TopicInfo2 refreshed = await(() -> onFx(() -> topicTable().getItems().stream()
                .filter(t -> t.getName().equals(topic) && t != row).findFirst().orElse(null)));
        assertEquals("6", cell(refreshed, 2));
    }

    @Test
    void createsATopicWithThreePartitionsAndARetention() throws Exception {
        press(view, "Create Topic");
        Parent pane = dialog("Create Topic");
        Button create = lookup(pane, "#createUpdateBtn");
        // The create button is read on the FX thread while the name field is still empty.
        assertTrue(onFx(create::isDisabled), "Create stays off without a name");

        // The name ends in nanoTime so each run makes a new topic, since this one is made by the
        // dialog and not by topic(...).
        String topic = "g11-create-" + System.nanoTime();
        type(onFx(() -> (TextField) pane.lookup("#nameField")), topic);
        type(onFx(() -> (TextField) pane.lookup("#partitionsField")), "3");
        type(onFx(() -> (TextField) pane.lookup("#retentionMsField")), "3600000");
        assertTrue(onFx(() -> !create.isDisabled()));
        press(create);
        // The success alert is closed first, then the Create Topic dialog itself.
        answer("Topic created", "OK");
        answer(pane, "Close");

        assertEquals(3, partitions(topic).size());
        // retention.ms must be the only override, so no other field of the form adds a config.
        assertEquals(Map.of("retention.ms", "3600000"), overrides(topic));
        // The list shows the new topic only after it reloads, so the test waits for it.
        await(() -> onFx(() -> topicTable().getItems().stream().anyMatch(t -> t.getName().equals(topic))));
    }

    @Test
    void creatingATopicWhoseNameExistsShowsTheBrokersError() throws Exception {
        // The topic already exists on the broker, so creating it again from the dialog must fail
        // and raise the error alert.
        String topic = topic("g11-exists", 1, Map.of());
        press(view, "Create Topic");
        Parent pane = dialog("Create Topic");
        type(onFx(() -> (TextField) pane.lookup("#nameField")), topic);
        press(lookup(pane, "#createUpdateBtn"));
        // within the minute the wait allows: a create is not retried
        answer("Error creating topic", "OK");
        answer(pane, "Close");
    }

    @Test
    void editsATopic() throws Exception {
        // Four overrides let each rule of the form be checked: one is changed, one is emptied, one
        // lies outside the form, and one is replaced by an added setting row.
        String topic = topic("g11-edit", 3, Map.of("retention.ms", "3600000", "max.message.bytes", "100000", "segment.ms", "7200000",
                "flush.ms", "60000"));
        select(topic);
        press(lookup(view, "#topicEditBtn"));
        Parent pane = dialog("Edit Topic");
        TextField retention = lookup(pane, "#retentionMsField");
        assertEquals("3600000", onFx(retention::getText), "the form shows the topic's settings");

        // The partition count has its own button and is checked on the broker at once: 3 becomes
        // 5.
        type(lookup(pane, "#partitionsField"), "5");
        press(lookup(pane, "#updatePartitionsBtn"));
        answer("Topic partition count updated", "OK");
        assertEquals(5, partitions(topic).size());

        type(retention, "7200000");
        // Emptying the field must remove max.message.bytes from the topic's overrides.
        type(lookup(pane, "#maxMessageBytesField"), "");
        press(lookup(pane, "#addConfigEntryBtn"));
        // addConfigEntryBtn adds an HBox to configEntriesBox. The wait takes the first HBox found
        // there, which holds a key combo box and a value field.
        HBox setting = await(() -> onFx(() -> find(lookup(pane, "#configEntriesBox"), HBox.class)));
        onFx(() -> {
            // The key is set on the FX thread because the combo box is part of the shown scene.
            find(setting, ComboBox.class).setValue(TopicConfigKey.FLUSH_MS);
            return null;
        });
        type(find(setting, TextField.class), "120000");
        press(lookup(pane, "#createUpdateBtn"));
        answer("Topic updated", "OK");
        answer(pane, "Close");
        Map<String, String> overrides = overrides(topic);
        assertEquals("7200000", overrides.get("retention.ms"));
        assertEquals("7200000", overrides.get("segment.ms"), "an override not in the form is kept");
        assertTrue(!overrides.containsKey("max.message.bytes"));
        assertEquals("120000", overrides.get("flush.ms"), "a setting row wins over the topic's override of its key");
    }

    @Test
    @SuppressWarnings("unchecked")
    void changesAndClearsASettingOnTheSettingsTab() throws Exception {
        // Two overrides: retention.ms is changed through the tab and segment.ms is cleared.
        String topic = topic("g11-setting", 1, Map.of("retention.ms", "3600000", "segment.ms", "7200000"));
        select(topic);
        tab("topicSettingsTab");
        // the tab loads the settings as it opens, with no Refresh
        TopicSettingsTableView settings = await(() -> onFx(() -> find(view, TopicSettingsTableView.class)));
        TableView<ClusterRef> table = lookup(settings, ".table-view");

        // editSetting presses the button in the last cell of the setting's row. The stage is then
        // found as the one whose scene holds an EditTopicSettingView.
        editSetting(table, "retention.ms");
        Stage edit = window(s -> !all(s.getScene().getRoot(), EditTopicSettingView.class).isEmpty());
        // The new value goes into the window's second text field.
        type(onFx(() -> all(edit.getScene().getRoot(), TextField.class).get(1)), "5400000");
        press(lookup(edit.getScene().getRoot(), "#updateBtn"));
        // Two alerts come in order: the confirmation is answered Yes, then the success alert is
        // closed.
        answer("Update Topic Setting", "Yes");
        answer("Topic Setting Updated", "OK");
        // Waits for the table to show the new value before the window is closed.
        await(() -> onFx(() -> table.getItems().stream().anyMatch(c -> c.getName().equals("retention.ms") && c.getValue().equals("5400000"))));
        close(edit.getScene().getRoot());

        // the changed topic is shown again, with its tabs built anew
        TableView<ClusterRef> reloaded = await(() -> onFx(() -> all(view, TopicSettingsTableView.class).stream()
                .filter(t -> t != settings).findFirst().map(t -> (TableView<ClusterRef>) t.lookup(".table-view")).orElse(null)));
        editSetting(reloaded, "segment.ms");
        Stage clear = window(s -> !all(s.getScene().getRoot(), EditTopicSettingView.class).isEmpty());
        // Clearing asks for the same Yes then OK as an update.
        press(clear.getScene().getRoot(), "Clear Setting");
        answer("Clear Topic Setting", "Yes");
        answer("Topic Setting Updated", "OK");
        close(clear.getScene().getRoot());
        // After the clear, only the changed retention.ms is left as an override on the broker.
        assertEquals(Map.of("retention.ms", "5400000"), overrides(topic));

        press(lookup(view, "#topicEditBtn"));
        Parent pane = dialog("Edit Topic");
        TextField retention = lookup(pane, "#retentionMsField");
        assertEquals("5400000", onFx(retention::getText), "the form shows the changed setting");
        answer(pane, "Close");
    }

    private static void editSetting(TableView<ClusterRef> table, String name) throws Exception {
        // Waits until the setting's row has loaded, then presses the button shown in that row's
        // last cell.
        ClusterRef row = await(() -> onFx(() -> table.getItems().stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null)));
        press((Button) cells(table, row).getLast().getGraphic());
    }

    @Test
    void marksAndUnmarksAFavouriteKeptInTheClusterFile() throws Exception {
        String topic = topic("g11-favourite", 1, Map.of());
        TopicInfo2 row = select(topic);
        // The cluster file's path comes from ClusterConfigStore, given the auto-connect flag of
        // ConfigurationModel's certificate. The file is then checked as plain text for the topic's
        // name.
        Path file = service(ClusterConfigStore.class).resolveConfigPath(service(ConfigurationModel.class).getCertificate().isAutoConnect());
        // The first .star-toggle in the view is the header's star, and for a topic that is not a
        // favourite it shows the outline icon.
        StarToggle headerStar = lookup(view, ".star-toggle");
        assertEquals("mdi2s-star-outline", onFx(() -> ((FontIcon) headerStar.getGraphic()).getIconLiteral()), "the header shows the outline star");
        onFx(() -> {
            // A primary-button MOUSE_CLICKED event with one click is fired straight at the toggle
            // on the FX thread.
            Event.fireEvent(headerStar, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        // The row's star in column 0 must follow the header's star and turn on.
        StarToggle rowStar = (StarToggle) cells(topicTable(), row).get(0).getGraphic();
        await(() -> onFx(() -> rowStar.onProperty().get()));
        // The file may be written after the toggle changes, so the test polls the file for the
        // topic's name.
        await(() -> Files.readString(file).contains(topic));

        // Unmarking goes through the row's context menu. Both the row's star and the file must
        // then drop the topic.
        contextMenu(topicTable(), row, "Remove from Favourites");
        await(() -> onFx(() -> !rowStar.onProperty().get()));
        await(() -> !Files.readString(file).contains(topic));
    }

    @Test
    void clearsTheMessagesOfATopic() throws Exception {
        String topic = topic("g11-clear", 2, Map.of());
        produce(topic, 5);
        TopicInfo2 row = select(topic);
        assertEquals("5", cell(row, 2));
        press(lookup(view, "#topicClearMessagesBtn"));
        // The confirmation's title names the topic, and the Clear button confirms it.
        answer("Clear topic " + topic, "Clear");
        // As with refresh, a clear puts a new row object in place of the old one. The count is
        // checked twice: 0 in the table and 0 from the broker's offsets.
        TopicInfo2 cleared = await(() -> onFx(() -> topicTable().getItems().stream()
                .filter(t -> t.getName().equals(topic) && t != row).findFirst().orElse(null)));
        assertEquals("0", cell(cleared, 2));
        assertEquals(0, messages(topic));
    }

    @Test
    void recreatesATopicWithAndWithoutItsDynamicSettings() throws Exception {
        // One override and three records, so a re-create shows up both as messages going to 0 and
        // in what happens to the override.
        String topic = topic("g11-recreate", 2, Map.of("retention.ms", "3600000"));
        produce(topic, 3);
        select(topic);
        press(lookup(view, "#topicRecreateBtn"));
        Parent ask = dialog("Re-create topic " + topic);
        // Ticking recreateIncludeDynamicConfigs carries the topic's overrides over to the new
        // topic.
        onFx(() -> {
            ((CheckBox) ask.lookup("#recreateIncludeDynamicConfigs")).setSelected(true);
            return null;
        });
        answer(ask, "Re-create");
        // The topic is deleted and made again, so the wait needs it to exist again and hold no
        // messages. Its override and its 2 partitions must be kept.
        await(() -> exists(topic) && messages(topic) == 0);
        assertEquals(Map.of("retention.ms", "3600000"), overrides(topic));
        assertEquals(2, partitions(topic).size());

        // The second run leaves the box unticked, so the new topic has no overrides, while its
        // partition count is still 2.
        press(lookup(view, "#topicRecreateBtn"));
        answer("Re-create topic " + topic, "Re-create");
        await(() -> exists(topic) && overrides(topic).isEmpty());
        assertEquals(2, partitions(topic).size());
    }

    @Test
    void deletesATopicOnlyOnceConfirmed() throws Exception {
        String topic = topic("g11-delete", 1, Map.of());
        select(topic);
        press(lookup(view, "#topicRemoveBtn"));
        answer("Delete topic " + topic, "Cancel");
        // Cancel should change nothing, so there is no event to wait for, and a fixed pause is
        // used instead.
        Thread.sleep(1000);
        assertTrue(exists(topic));

        press(lookup(view, "#topicRemoveBtn"));
        answer("Delete topic " + topic, "Delete");
        // The delete is seen first in the table, then confirmed on the broker.
        await(() -> onFx(() -> topicTable().getItems().stream().noneMatch(t -> t.getName().equals(topic))));
        assertTrue(!exists(topic));
    }

    @Test
    void partitionsTabShowsLeaderOffsetsAndReplicas() throws Exception {
        String topic = topic("g11-partitions", 3, Map.of());
        produce(topic, 7);
        select(topic);
        tab("topicOverviewTab");
        TopicOverviewTabView overview = await(() -> onFx(() -> find(view, TopicOverviewTabView.class)));
        TableView<?> table = lookup(overview, ".table-view");
        // Uses the id of the first node the cluster lists. On the one-node local cluster that
        // broker is every partition's leader and its only replica.
        String broker = String.valueOf(admin().describeCluster().nodes().get().iterator().next().id());
        // Offsets are read before the table fills. No more records are produced, so these values
        // still hold when the rows are compared.
        Map<TopicPartition, Long> ends = offsets(topic, OffsetSpec.latest());
        await(() -> onFx(() -> table.getItems().size() == 3));
        for (List<String> partition : rows(table)) {
            long end = ends.get(new TopicPartition(topic, Integer.parseInt(partition.get(0))));
            // Each row must read: partition, broker id, two columns both equal to the partition's
            // next offset, 0, broker id. A partition holding 3 records from offset 0 gives [p, id,
            // 3, 3, 0, id].
            assertEquals(List.of(partition.get(0), broker, String.valueOf(end), String.valueOf(end), "0", broker), partition);
        }
        // Every partition starts at 0, so their next offsets must add up to the 7 records
        // produced.
        assertEquals(7L, ends.values().stream().mapToLong(Long::longValue).sum());
    }

    @Test
    @SuppressWarnings("unchecked")
    void consumersTabListsAGroupReadingTheTopicAndShowsItsDetails() throws Exception {
        String topic = topic("g11-consumers", 1, Map.of());
        produce(topic, 2);
        // A new group name each run, so the group's committed offsets are only those made here.
        String group = "g11-group-" + System.nanoTime();
        // The consumer stays open, and so keeps the group active, until the tab's checks end.
        try (KafkaConsumer<String, String> consumer = consume(topic, group)) {
            select(topic);
            tab("topicConsumersTab");
            TopicConsumersTabView consumers = await(() -> onFx(() -> find(view, TopicConsumersTabView.class)));
            TableView<?> table = lookup(consumers, ".table-view");
            // The group appears only after the tab has loaded its data, so the rows are read again
            // until one contains the group's name.
            await(() -> rows(table).stream().anyMatch(r -> r.contains(group)));
            // with the cluster's Consumers view never opened
            onFx(() -> {
                // The table comes back from lookup as TableView<?>, so it is cast to pick the
                // group's row by its id.
                var groups = (TableView<ConsumerGroupBaseDTO>) table;
                groups.getSelectionModel().select(groups.getItems().stream().filter(g -> group.equals(g.getGroupId())).findFirst().orElseThrow());
                return null;
            });
            // Picking a group must enable the lower tab pane, which holds the group's details.
            await(() -> onFx(() -> !consumers.lowerTabPane.isDisabled()));
        }
    }
}
