package com.brabevex.kafkio.gui.cluster.topic.messages;

import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.KafkIoFrame;
import com.brabevex.kafkio.gui.cluster.ClusterGroupNode;
import com.brabevex.kafkio.gui.cluster.topic.TopicListTable;
import com.brabevex.kafkio.gui.cluster.topic.messages.table.MessageTableRow;
import com.brabevex.kafkio.gui.cluster.topic.messages.table.TopicMessageTable;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;

/**
 * The program started on the local broker with a topic of 30 records (10 on each of 3 partitions,
 * key "key-N", JSON value with "name":"item-N", header "src"="g12"), picked in the Topics view,
 * its Messages tab showing.
 */
final class MessagesGui {

    static String topic;
    static String pagingTopic;
    static ClusterContext cluster;
    static TopicMessagesTabView view;

    private MessagesGui() {
    }

    static synchronized TopicMessagesTabView open() throws Exception {
        if (view == null) {
            topic = "g12-messages-" + UUID.randomUUID();
            pagingTopic = "g12-paging-" + UUID.randomUUID();
            try (Admin admin = Admin.create(Map.of("bootstrap.servers", GuiTestSupport.BOOTSTRAP))) {
                admin.createTopics(List.of(new NewTopic(topic, 3, (short) 1), new NewTopic(pagingTopic, 1, (short) 1))).all().get();
            }
            try (KafkaProducer<String, String> producer = producer()) {
                for (int i = 0; i < 30; i++) {
                    send(producer, topic, i % 3, i);
                }
                for (int i = 0; i < 600; i++) {
                    send(producer, pagingTopic, 0, i);
                }
            }
            KafkIoFrame frame = GuiTestSupport.start();
            cluster = GuiTestSupport.addLocalCluster("g12-messages");
            GuiTestSupport.connect(cluster);
            TreeTableView<ClusterGroupNode> tree = GuiTestSupport.lookup(frame, "#clusterTree");
            // picks the Topics node until the Topics view shows (the cluster tab may come after a first pick)
            await(() -> onFx(() -> {
                if (find(frame, TopicListTable.class) != null) {
                    return true;
                }
                for (TreeItem<ClusterGroupNode> root : tree.getRoot().getChildren()) {
                    for (TreeItem<ClusterGroupNode> child : root.getChildren()) {
                        if (child.getValue().getNode().getGroup().getType() == ClusterGroupHierarchyType.TOPICS) {
                            tree.getSelectionModel().clearSelection();
                            tree.getSelectionModel().select(child);
                        }
                    }
                }
                return null;
            }));
            show(topic);
        }
        return view;
    }

    /** Picks the topic in the Topics view and waits for its Messages tab. */
    static TopicMessagesTabView show(String name) throws Exception {
        KafkIoFrame frame = GuiTestSupport.start();
        TopicMessagesTabView before = view;
        TopicListTable topics = await(() -> onFx(() -> find(frame, TopicListTable.class)));
        await(() -> onFx(() -> topics.getItems().stream().filter(t -> t.getName().equals(name)).findFirst()
                .map(t -> {
                    topics.getSelectionModel().select(t);
                    return true;
                }).orElse(null)));
        view = await(() -> onFx(() -> {
            TopicMessagesTabView shown = find(frame, TopicMessagesTabView.class);
            return shown != before ? shown : null;
        }));
        return view;
    }

    static KafkaProducer<String, String> producer() {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, GuiTestSupport.BOOTSTRAP);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        return new KafkaProducer<>(props);
    }

    /**
     * Sends record number n to the partition: key "key-n", value {"id":n,"name":"item-n"} (record 29:
     * {@code <item id="29"><name>item-29</name></item>}), header src=g12.
     */
    static void send(KafkaProducer<String, String> producer, String to, int partition, int n) throws Exception {
        String value = n == 29 ? "<item id=\"29\"><name>item-29</name></item>" : "{\"id\":" + n + ",\"name\":\"item-" + n + "\"}";
        ProducerRecord<String, String> record = new ProducerRecord<>(to, partition, "key-" + n, value);
        record.headers().add("src", "g12".getBytes(StandardCharsets.UTF_8));
        producer.send(record).get();
    }

    /** Runs on the FX thread without waiting (for actions that open a modal dialog). */
    static void later(Runnable action) {
        javafx.application.Platform.runLater(action);
    }

    static <T extends Node> T node(String id) throws Exception {
        return GuiTestSupport.lookup(view, "#" + id);
    }

    static TopicMessageTable table() throws Exception {
        return await(() -> onFx(() -> find(view, TopicMessageTable.class)));
    }

    /** The rows once the table shows exactly the count. */
    static List<MessageTableRow> rows(int count) throws Exception {
        TopicMessageTable table = table();
        return await(() -> onFx(() -> table.getItems().size() == count ? List.copyOf(table.getItems()) : null));
    }

    static <T> List<T> findAll(Node node, Class<T> type) {
        List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        if (node instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                found.addAll(findAll(c, type));
            }
        }
        return found;
    }

    static <T> T find(Node node, Class<T> type) {
        if (type.isInstance(node) && node.getScene() != null) {
            return type.cast(node);
        }
        if (node instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                T found = find(c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
