package com.brabevex.kafkio.gui.cluster.topic;

import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.ClusterTab;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.KafkIoFrame;
import com.brabevex.kafkio.gui.cluster.ClusterGroupNode;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.Stage;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;

/**
 * The program started on the local broker, its cluster connected and the Topics node picked; topics
 * for a test are made and checked on the broker with a plain Kafka admin client and producer.
 */
final class TopicGui {

    static ClusterContext cluster;
    static TopicsView view;
    private static Admin admin;

    private TopicGui() {
    }

    static synchronized TopicsView open() throws Exception {
        if (view == null) {
            KafkIoFrame frame = GuiTestSupport.start();
            cluster = GuiTestSupport.addLocalCluster("g11-topics");
            GuiTestSupport.connect(cluster);
            TreeTableView<ClusterGroupNode> tree = GuiTestSupport.lookup(frame, "#clusterTree");
            // the cluster's tab follows the tree once it is there
            await(() -> onFx(() -> all(frame, TabPane.class).stream().flatMap(p -> p.getTabs().stream())
                    .anyMatch(t -> t instanceof ClusterTab c && c.getClusterContext() == cluster)));
            await(() -> onFx(() -> {
                for (TreeItem<ClusterGroupNode> root : tree.getRoot().getChildren()) {
                    for (TreeItem<ClusterGroupNode> child : root.getChildren()) {
                        if (child.getValue().getNode().getGroup().getType() == ClusterGroupHierarchyType.TOPICS) {
                            tree.getSelectionModel().select(child);
                            return true;
                        }
                    }
                }
                return null;
            }));
            admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, GuiTestSupport.BOOTSTRAP));
            view = await(() -> onFx(() -> all(frame, TopicsView.class).stream().filter(v -> v.getScene() != null).findFirst().orElse(null)));
        }
        return view;
    }

    static ClusterStateManager state() {
        return GuiTestSupport.service(ClusterStateManager.class);
    }

    // ---- broker fixtures

    static String newTopic(String label, int partitions, Map<String, String> configs) throws Exception {
        String name = "g11-" + label + "-" + UUID.randomUUID().toString().substring(0, 8);
        admin.createTopics(List.of(new NewTopic(name, partitions, (short) 1).configs(configs))).all().get();
        return name;
    }

    static void produce(String topic, int count) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, GuiTestSupport.BOOTSTRAP);
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            for (int i = 0; i < count; i++) {
                producer.send(new ProducerRecord<>(topic, "k" + i, "v" + i));
            }
        }
    }

    /** The topic's own overrides on the broker. */
    static Map<String, String> overrides(String topic) throws Exception {
        ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
        return admin.describeConfigs(List.of(resource)).all().get().get(resource).entries().stream()
                .filter(e -> e.source() == ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG)
                .collect(Collectors.toMap(ConfigEntry::name, ConfigEntry::value));
    }

    static int partitions(String topic) throws Exception {
        return admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().size();
    }

    /** The next offset of each partition. */
    static Map<Integer, Long> ends(String topic) throws Exception {
        return admin.listOffsets(admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().stream()
                        .collect(Collectors.toMap(p -> new TopicPartition(topic, p.partition()), p -> OffsetSpec.latest())))
                .all().get().entrySet().stream().collect(Collectors.toMap(e -> e.getKey().partition(), e -> e.getValue().offset()));
    }

    /** The messages the topic keeps: next minus first offset, summed. */
    static long messages(String topic) throws Exception {
        var partitions = admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().stream()
                .map(p -> new TopicPartition(topic, p.partition())).toList();
        var first = admin.listOffsets(partitions.stream().collect(Collectors.toMap(p -> p, p -> OffsetSpec.earliest()))).all().get();
        var next = admin.listOffsets(partitions.stream().collect(Collectors.toMap(p -> p, p -> OffsetSpec.latest()))).all().get();
        return partitions.stream().mapToLong(p -> next.get(p).offset() - first.get(p).offset()).sum();
    }

    static int brokerId() throws Exception {
        return admin.describeCluster().nodes().get().iterator().next().id();
    }

    /** A consumer of the group that has read the topic and committed its offsets. */
    static KafkaConsumer<String, String> consume(String topic, String group) {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, GuiTestSupport.BOOTSTRAP);
        props.put(ConsumerConfig.GROUP_ID_CONFIG, group);
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
        consumer.subscribe(List.of(topic));
        int read = 0;
        for (int i = 0; i < 50 && read == 0; i++) {
            read += consumer.poll(Duration.ofMillis(200)).count();
        }
        consumer.commitSync();
        return consumer;
    }

    static boolean exists(String topic) throws Exception {
        return admin.listTopics().names().get().contains(topic);
    }

    // ---- the topic screen

    @SuppressWarnings("unchecked")
    static TableView<TopicInfo2> topicTable() throws Exception {
        return (TableView<TopicInfo2>) GuiTestSupport.<Node>lookup(view, ".topic-list-table");
    }

    /** Reloads the topic list with its refresh button and picks the topic's row. */
    static TopicInfo2 select(String topic) throws Exception {
        click(onFx(() -> (Button) view.lookup("#topicsRefreshBtn")));
        TableView<TopicInfo2> table = topicTable();
        TopicInfo2 row = await(() -> onFx(() -> table.getItems().stream().filter(t -> t.getName().equals(topic)).findFirst().orElse(null)));
        onFx(() -> {
            table.getSelectionModel().select(row);
            table.scrollTo(row);
            return null;
        });
        await(() -> onFx(() -> state().getSelectedTopic(cluster).getOptional().map(t -> t.getName().equals(topic)).orElse(false)));
        return row;
    }

    static void tab(String id) throws Exception {
        onFx(() -> {
            Tab tab = view.topicDetailsTabPane.getTabs().stream().filter(t -> id.equals(t.getId())).findFirst().orElseThrow();
            view.topicDetailsTabPane.getSelectionModel().select(tab);
            return null;
        });
    }

    /** The shown cell texts of each row of the table, in column order. */
    static List<List<String>> rows(TableView<?> table) throws Exception {
        return onFx(() -> {
            table.layout();
            List<List<String>> rows = new ArrayList<>();
            for (TableRow<?> row : all(table, TableRow.class)) {
                if (row.getItem() != null && row.isVisible()) {
                    rows.add(rowCells(table, row).stream().map(c -> c.getText() == null ? "" : c.getText()).toList());
                }
            }
            return rows;
        });
    }

    /** The shown row of the item: its cells in column order. */
    static List<TableCell<?, ?>> cells(TableView<?> table, Object item) throws Exception {
        return await(() -> onFx(() -> {
            table.layout();
            return all(table, TableRow.class).stream().filter(r -> r.getItem() == item).findFirst()
                    .map(r -> rowCells(table, r)).orElse(null);
        }));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<TableCell<?, ?>> rowCells(TableView table, TableRow<?> row) {
        List<TableCell<?, ?>> cells = new ArrayList<>();
        for (TableCell cell : all(row, TableCell.class)) {
            cells.add(cell);
        }
        cells.sort(Comparator.comparingInt(c -> table.getVisibleLeafIndex((javafx.scene.control.TableColumn) c.getTableColumn())));
        return cells;
    }

    static void contextMenu(TableView<?> table, Object item) throws Exception {
        TableRow<?> row = await(() -> onFx(() -> all(table, TableRow.class).stream().filter(r -> r.getItem() == item).findFirst().orElse(null)));
        onFx(() -> {
            var bounds = row.localToScreen(row.getBoundsInLocal());
            Event.fireEvent(row, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5,
                    bounds.getMinX() + 5, bounds.getMinY() + 5, false, null));
            return null;
        });
    }

    // ---- dialogs

    static Stage dialog(String titlePart) throws Exception {
        return GuiTestSupport.window(titlePart);
    }

    /** Fires the button without waiting, as a dialog it opens waits for its answer. */
    static void click(ButtonBase button) {
        Platform.runLater(button::fire);
    }

    static Button button(Parent root, String text) throws Exception {
        return await(() -> onFx(() -> all(root, Button.class).stream()
                .filter(b -> text.equals(b.getText()) || b.getTooltip() != null && text.equals(b.getTooltip().getText())).findFirst().orElse(null)));
    }

    static void press(Stage dialog, String text) throws Exception {
        click(button(dialog.getScene().getRoot(), text));
    }

    /** Answers the dialog titled so with the button of that text. */
    static void answer(String titlePart, String text) throws Exception {
        press(dialog(titlePart), text);
    }

    static void type(TextInputControl field, String text) throws Exception {
        onFx(() -> {
            field.setText(text);
            return null;
        });
    }

    static String text(Node node) throws Exception {
        return onFx(() -> node instanceof Labeled l ? l.getText() : ((TextInputControl) node).getText());
    }

    static <T> List<T> all(Node root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }
}
