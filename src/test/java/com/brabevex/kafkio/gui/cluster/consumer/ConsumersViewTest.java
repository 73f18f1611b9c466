/*
 * Drives the Consumers view of a local cluster with real Kafka clients and checks what the table,
 * overview and tabs show. Each test makes a fresh topic of 3 partitions holding 5 records each. It
 * then makes a group, either with a live member using the consumer protocol or as a memberless
 * classic group that only committed offsets. Committed offsets 2, 4, 5 against end offset 5 give
 * lag 3 + 1 + 0 = 4, the starting value most checks expect. Tests then commit, reset or delete and
 * wait for the shown lag or row to change. Group ids are random, so rows from different tests
 * never collide in the shared view.
 */
package com.brabevex.kafkio.gui.cluster.consumer;

import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.cluster.consumer.table.ConsumersTable;
import com.brabevex.kafkio.gui.cluster.consumer.tabs.overview.ConsumerOverviewTabView;
import com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics.ConsumerTopicRow;
import com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics.ConsumerTopicsTable;
import com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics.partitions.PartitionsTable;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupBaseDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ResetType;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.controlsfx.control.table.TableRowExpanderColumn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.brabevex.kafkio.gui.GuiTestSupport.BOOTSTRAP;
import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.admin;
import static com.brabevex.kafkio.gui.GuiTestSupport.all;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.cards;
import static com.brabevex.kafkio.gui.GuiTestSupport.cells;
import static com.brabevex.kafkio.gui.GuiTestSupport.connect;
import static com.brabevex.kafkio.gui.GuiTestSupport.dialog;
import static com.brabevex.kafkio.gui.GuiTestSupport.find;
import static com.brabevex.kafkio.gui.GuiTestSupport.headers;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.openNode;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.producer;
import static com.brabevex.kafkio.gui.GuiTestSupport.rowTexts;
import static com.brabevex.kafkio.gui.GuiTestSupport.showTab;
import static com.brabevex.kafkio.gui.GuiTestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Consumers node of a cluster on the local broker: groups made by plain consumers reading a
 * topic of 3 partitions with 5 records each.
 */
class ConsumersViewTest {

    /**
     * Opened once and shared by all tests; the table is cached, unlike in the Connect tests.
     */
    static ConsumersView view;
    static ConsumersTable table;

    @BeforeAll
    static void open() throws Exception {
        view = openNode(connect(addLocalCluster("g14-consumers")), ClusterGroupHierarchyType.CONSUMERS, ConsumersView.class);
        // The table may appear after the node opens, so it is awaited.
        table = await(() -> onFx(() -> find(view, ConsumersTable.class)));
    }

    /** A topic of 3 partitions, each with the records 0..4, one second apart from the given time. */
    static String topic(long first) throws Exception {
        String topic = GuiTestSupport.topic("g14-topic", 3, Map.of());
        try (var producer = producer()) {
            for (int p = 0; p < 3; p++) {
                for (int i = 0; i < 5; i++) {
                    // Each send is awaited, so offsets are 0..4 in order per partition before the
                    // topic is returned. Record i gets timestamp first + i seconds on every
                    // partition, which the timestamp reset relies on.
                    producer.send(new ProducerRecord<>(topic, p, first + i * 1000L, "k" + i, "v" + i)).get();
                }
            }
        }
        return topic;
    }

    /** A consumer of the group protocol given: classic, or consumer (whose groups the broker describes with their epoch). */
    static KafkaConsumer<String, String> consumer(String group, String protocol) {
        // Auto commit is off, so only explicit commits set the group's offsets and the expected
        // lags stay exact.
        return new KafkaConsumer<>(Map.<String, Object>of("bootstrap.servers", BOOTSTRAP, "group.id", group,
                "enable.auto.commit", "false", "group.protocol", protocol), new StringDeserializer(), new StringDeserializer());
    }

    /** A member of a new group that reads the topic and has committed the offsets 2, 4, 5 (lag 3 + 1 + 0). */
    static KafkaConsumer<String, String> member(String group, String topic) {
        var consumer = consumer(group, "consumer");
        consumer.subscribe(List.of(topic));
        // Polls until all 3 partitions are assigned. As the only member, it gets all of them.
        while (consumer.assignment().size() < 3) {
            consumer.poll(Duration.ofMillis(200));
        }
        commit(consumer, topic, 2, 4, 5);
        return consumer;
    }

    static void commit(KafkaConsumer<?, ?> consumer, String topic, long... offsets) {
        // Partition p gets offsets[p]; the number of offsets given sets how many partitions,
        // counted from 0, receive a commit.
        consumer.commitSync(IntStream.range(0, offsets.length).boxed()
                .collect(Collectors.toMap(p -> new TopicPartition(topic, p), p -> new OffsetAndMetadata(offsets[p]))));
    }

    /** A group without members that committed the offsets 2, 4, 5 on the topic. */
    static String inactiveGroup(String topic) {
        String group = "g14-group-" + UUID.randomUUID();
        // Commits without subscribing and is closed right away, leaving a group with committed
        // offsets and no members.
        try (var consumer = consumer(group, "classic")) {
            commit(consumer, topic, 2, 4, 5);
        }
        return group;
    }

    /** Refreshes all groups and waits for the group's row. */
    static ConsumerGroupBaseDTO refreshAll(String group) throws Exception {
        press(view, "Refresh All Consumers");
        return item(group);
    }

    static ConsumerGroupBaseDTO item(String group) throws Exception {
        // The lookup yields null until the group's row is listed.
        return await(() -> onFx(() -> table.getItems().stream().filter(g -> g.getGroupId().equals(group)).findFirst().orElse(null)));
    }

    /** The shown row of the group: id, members, topics, lag, coordinator, state, refresh. */
    static List<String> rowOf(String group) throws Exception {
        return rowTexts(table, item(group));
    }

    static void awaitLag(String group, String lag) throws Exception {
        // Column 3 is Consumer Lag, compared as shown text.
        await(() -> rowOf(group).get(3).equals(lag));
    }

    static void select(String group) throws Exception {
        ConsumerGroupBaseDTO item = item(group);
        onFx(() -> {
            table.getSelectionModel().select(item);
            return null;
        });
        // Waits until the view model holds this group, so the tabs show its data and not the
        // previous selection's.
        await(() -> onFx(() -> view.getViewModel().selectedConsumer().getOptional()
                .filter(g -> g.getGroupId().equals(group)).isPresent()));
    }

    @Test
    void listsGroupsWithMembersTopicsLagCoordinatorAndStateAndFilters() throws Exception {
        String topic = topic(System.currentTimeMillis());
        String group = "g14-group-" + UUID.randomUUID();
        try (var consumer = member(group, topic)) {
            refreshAll(group);
            assertEquals(List.of("Group ID", "Members", "Topics", "Consumer Lag", "Coordinator", "State", ""),
                    headers(table));
            // One member, one topic, lag 4 from offsets 2, 4, 5, state STABLE; the refresh column
            // shows no text.
            assertEquals(List.of(group, "1", "1", "4", "1", "STABLE", ""), rowOf(group));

            TextField filter = await(() -> onFx(() -> find(view, TextField.class, f -> "Filter consumers...".equals(f.getPromptText()))));
            type(filter, group);
            // The random group id matches only its own row.
            await(() -> onFx(() -> table.getItems().size() == 1 && table.getItems().getFirst().getGroupId().equals(group)));
            type(filter, "");
            // Clearing must bring back more than the single filtered row.
            await(() -> onFx(() -> table.getItems().size() > 1));
        }
    }

    @Test
    void selectedGroupShowsOverviewAndTopicsWithPartitionOffsetsAndLag() throws Exception {
        String topic = topic(System.currentTimeMillis());
        String group = "g14-group-" + UUID.randomUUID();
        try (var consumer = member(group, topic)) {
            refreshAll(group);
            select(group);

            ConsumerOverviewTabView overview = find(view, ConsumerOverviewTabView.class);
            Map<String, String> shown = cards(overview);
            assertEquals("STABLE", shown.get("State"));
            assertEquals("1", shown.get("Members"));
            assertEquals("1", shown.get("Coordinator"));
            assertEquals("1", shown.get("Topics"));
            assertEquals("4", shown.get("Consumer Lag"));
            // A group with a joined member has a positive generation.
            assertTrue(Integer.parseInt(shown.get("Generation")) > 0, shown.get("Generation"));

            showTab(view, "Topics");
            ConsumerTopicsTable topics = await(() -> onFx(() -> find(view, ConsumerTopicsTable.class)));
            ConsumerTopicRow topicRow = await(() -> onFx(() -> topics.getItems().size() == 1 ? topics.getItems().getFirst() : null));
            // Column 0 is the row expander, so only columns 1 and 2 are compared.
            assertEquals(List.of("Topic", "Consumer Lag"), headers(topics).subList(1, 3));
            assertEquals(List.of(topic, "4"), rowTexts(topics, topicRow).subList(1, 3));

            onFx(() -> {
                ((TableRowExpanderColumn<ConsumerTopicRow>) topics.getColumns().getFirst()).toggleExpanded(0);
                return null;
            });
            PartitionsTable partitions = await(() -> onFx(() -> find(topics, PartitionsTable.class)));
            assertEquals(List.of("Partition", "Consumer ID", "Host", "Consumer Lag", "Current Offset", "End Offset"),
                    headers(partitions));
            String memberId = consumer.groupMetadata().memberId();
            for (int p = 0; p < 3; p++) {
                int partition = p;
                var item = await(() -> onFx(() -> partitions.getItems().stream().filter(i -> i.getPartition() == partition).findFirst().orElse(null)));
                List<String> cells = rowTexts(partitions, item);
                // Per partition p the expected values are lag 3, 1, 0, current offsets 2, 4, 5 and
                // end offset 5. Column 2, the host, is checked apart because it holds an address.
                assertEquals(List.of(String.valueOf(p), memberId, List.of("3", "1", "0").get(p), List.of("2", "4", "5").get(p), "5"),
                        List.of(cells.get(0), cells.get(1), cells.get(3), cells.get(4), cells.get(5)));
                assertTrue(cells.get(2).contains("127.0.0.1"), cells.get(2));
            }
        }
    }

    @Test
    void refreshesOneGroup() throws Exception {
        String topic = topic(System.currentTimeMillis());
        String group = "g14-group-" + UUID.randomUUID();
        try (var consumer = member(group, topic)) {
            refreshAll(group);
            awaitLag(group, "4");
            // Committing 5, 5, 5 clears every partition's lag while the member stays in the group.
            commit(consumer, topic, 5, 5, 5);
            // the refresh button of the group's row
            press((Button) cells(table, item(group)).get(6).getGraphic());
            awaitLag(group, "0");
        }
    }

    @Test
    void resetsOffsetsOfAnInactiveGroupToEarliestLatestAnOffsetAndATimestamp() throws Exception {
        // A minute back and cut to whole seconds, so the second-precision timestamp typed later
        // lands exactly on a record.
        long first = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(60).toEpochMilli();
        String topic = topic(first);
        // Inactive, because the broker refuses offset changes for a group with active members.
        String group = inactiveGroup(topic);
        refreshAll(group);
        awaitLag(group, "4");
        select(group);

        press(view, "Offsets Tweak");
        Parent pane = dialog("Reset Consumer Group Offsets");
        ComboBox<String> topics = onFx(() -> (ComboBox<String>) pane.lookup("#topicCombo"));
        ComboBox<ResetType> type = onFx(() -> (ComboBox<ResetType>) pane.lookup("#resetTypeCombo"));
        // The dialog preselects the group's only topic.
        assertEquals(topic, onFx(topics::getValue));

        reset(pane, type, ResetType.LATEST, () -> { });
        awaitLag(group, "0");
        reset(pane, type, ResetType.EARLIEST, () -> { });
        // Earliest is offset 0 on each partition: 3 × 5 = 15.
        awaitLag(group, "15");
        reset(pane, type, ResetType.OFFSET, () -> all(pane, TextField.class).stream()
                .filter(f -> f.getId() == null).forEach(f -> f.setText("1")));
        awaitLag(group, "12");
        // the records at first + 3 s are the first at or after that time: offsets 3, lag 2 each
        reset(pane, type, ResetType.TIMESTAMP, () -> {
            TextField time = (TextField) pane.lookup("#timestampField");
            time.setText(LocalDateTime.ofInstant(Instant.ofEpochMilli(first + 3000), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            // Commits the typed text to the field's value, so the reset uses it.
            time.commitValue();
        });
        // Offset 3 on each partition leaves lag 2, and 3 × 2 = 6.
        awaitLag(group, "6");
        answer(pane, "Close");
    }

    static void reset(Parent pane, ComboBox<ResetType> type, ResetType resetType, Runnable fill) throws Exception {
        // Type and fill are set in one onFx call, before the reset button is pressed.
        onFx(() -> {
            type.setValue(resetType);
            fill.run();
            return null;
        });
        press((Button) onFx(() -> pane.lookup("#resetBtn")));
        // Each reset must end in the success alert.
        answer("The offsets were successfully updated!", "OK");
    }

    @Test
    void resettingAnActiveGroupShowsTheBrokersError() throws Exception {
        String topic = topic(System.currentTimeMillis());
        String group = "g14-group-" + UUID.randomUUID();
        try (var consumer = member(group, topic)) {
            refreshAll(group);
            select(group);
            press(view, "Offsets Tweak");
            Parent pane = dialog("Reset Consumer Group Offsets");
            // Resetting while the member is active makes the broker refuse the change.
            press((Button) onFx(() -> pane.lookup("#resetBtn")));
            String error = answer("Error updating offsets", "OK");
            assertTrue(error.contains("Failed altering group offsets"), error);
            answer(pane, "Close");
            // The failed reset left the committed offsets, so lag stays 4.
            awaitLag(group, "4");
        }
    }

    @Test
    void deletesOneTopicsOffsets() throws Exception {
        String kept = topic(System.currentTimeMillis());
        String dropped = topic(System.currentTimeMillis());
        String group = inactiveGroup(kept);
        try (var consumer = consumer(group, "classic")) {
            // A second commit in the same group adds a second topic, with offset 1 on each
            // partition.
            commit(consumer, dropped, 1, 1, 1);
        }
        refreshAll(group);
        select(group);
        showTab(view, "Topics");
        ConsumerTopicsTable topics = await(() -> onFx(() -> find(view, ConsumerTopicsTable.class)));
        // Waits until both topics are listed, then picks the one to drop.
        ConsumerTopicRow row = await(() -> onFx(() -> topics.getItems().size() == 2
                ? topics.getItems().stream().filter(r -> r.getTopic().equals(dropped)).findFirst().orElseThrow() : null));
        // The last cell of the row holds the delete button.
        press((Button) cells(topics, row).getLast().getGraphic());
        answer("Are you sure you want to delete consumer group " + group + "'s offsets for topic " + dropped, "Delete");
        await(() -> onFx(() -> topics.getItems().size() == 1 && topics.getItems().getFirst().getTopic().equals(kept)));
        // The remaining lag of 4 comes from the kept topic alone.
        awaitLag(group, "4");
    }

    @Test
    void deletesTheGroup() throws Exception {
        String group = inactiveGroup(topic(System.currentTimeMillis()));
        refreshAll(group);
        select(group);
        press(view, "Delete Consumer");
        answer("Are you sure you want to delete consumer group " + group, "Delete");
        await(() -> onFx(() -> table.getItems().stream().noneMatch(g -> g.getGroupId().equals(group))));
        // The broker itself, asked through the admin client, must no longer list the group.
        assertTrue(admin().listGroups().all().get().stream().noneMatch(g -> g.groupId().equals(group)));
    }
}
