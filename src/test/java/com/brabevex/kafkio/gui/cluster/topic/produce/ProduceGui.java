package com.brabevex.kafkio.gui.cluster.topic.produce;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;

import com.brabevex.common.javafx.gui.controls.InfoComboBox;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.cluster.ClusterGroupNode;
import com.brabevex.kafkio.gui.cluster.topic.TopicListTable;
import com.brabevex.kafkio.gui.cluster.topic.TopicsView;
import com.brabevex.kafkio.gui.cluster.topic.messages.TopicMessagesTabView;
import com.brabevex.kafkio.gui.cluster.topic.messages.table.MessageTableRow;
import com.brabevex.kafkio.gui.cluster.topic.messages.table.TopicMessageTable;
import com.brabevex.kafkio.logic.kafka.pt.model.DeserializerOption;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/** The program started and connected to the local hosts once per JVM, driven to a topic, its Produce dialog and its Messages tab; what a topic holds, read with a plain consumer. */
final class ProduceGui {

    private static ClusterContext cluster;

    private ProduceGui() {
    }

    static synchronized ClusterContext cluster() throws Exception {
        if (cluster == null) {
            GuiTestSupport.start();
            cluster = GuiTestSupport.addLocalCluster("g13-" + System.nanoTime());
            GuiTestSupport.connect(cluster);
        }
        return cluster;
    }

    static String newTopic(String name, int partitions) throws Exception {
        String topic = "g13-" + name + "-" + System.nanoTime();
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", GuiTestSupport.BOOTSTRAP))) {
            admin.createTopics(List.of(new NewTopic(topic, partitions, (short) 1))).all().get();
        }
        return topic;
    }

    /** Picks the cluster's Topics node in the tree and the topic in the list; gives the topics view. */
    static TopicsView openTopic(String topic) throws Exception {
        ClusterContext c = cluster();
        TreeTableView<ClusterGroupNode> tree = GuiTestSupport.lookup(GuiTestSupport.start(), "#clusterTree");
        TreeItem<ClusterGroupNode> topics = await(() -> onFx(() -> find(tree.getRoot(), c)));
        onFx(() -> {
            tree.getSelectionModel().select(topics);
            return null;
        });
        TopicsView view = await(() -> onFx(() -> all(GuiTestSupport.start(), TopicsView.class).stream()
                .filter(Node::isVisible).filter(v -> v.getScene() != null).findFirst().orElse(null)));
        TopicListTable table = await(() -> onFx(() -> all(view, TopicListTable.class).stream().findFirst().orElse(null)));
        Button refresh = GuiTestSupport.lookup(view, "#topicsRefreshBtn");
        onFx(() -> {
            refresh.fire();
            return null;
        });
        await(() -> onFx(() -> {
            var row = table.getItems().stream().filter(t -> t.getName().equals(topic)).findFirst().orElse(null);
            if (row != null) {
                table.getSelectionModel().select(row);
            }
            return row != null && GuiTestSupport.service(ClusterStateManager.class)
                    .getSelectedTopic(c).get().map(t -> t.getName().equals(topic)).orElse(false);
        }));
        return view;
    }

    private static TreeItem<ClusterGroupNode> find(TreeItem<ClusterGroupNode> item, ClusterContext c) {
        if (item == null) {
            return null;
        }
        var group = item.getValue() == null ? null : item.getValue().getNode().getGroup();
        if (group != null && group.getType() == ClusterGroupHierarchyType.TOPICS && group.getClusterContext() == c) {
            return item;
        }
        for (TreeItem<ClusterGroupNode> child : item.getChildren()) {
            var found = find(child, c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Fires the topic toolbar's Produce button: the dialog opens (and waits) in a later pulse. */
    static Stage openProduceDialog(TopicsView view) throws Exception {
        Button produce = GuiTestSupport.lookup(view, "#topicProduceMsgBtn");
        Platform.runLater(produce::fire);
        return GuiTestSupport.window("Produce Message");
    }

    /** Closes every dialog left open. */
    static void closeDialogs() throws Exception {
        onFx(() -> {
            new ArrayList<>(Window.getWindows()).stream().filter(w -> w instanceof Stage && w.getScene() != null
                    && w.getScene().getRoot() instanceof DialogPane).forEach(Window::hide);
            return null;
        });
    }

    /** Registers the Avro schema under the subject at the local Schema Registry; gives its id. */
    static int registerAvro(String subject, String schema) throws Exception {
        ObjectMapper json = new ObjectMapper();
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:18081/subjects/" + subject + "/versions"))
                .header("Content-Type", "application/vnd.schemaregistry.v1+json")
                .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(Map.of("schema", schema)))).build(),
                HttpResponse.BodyHandlers.ofString());
        return json.readTree(response.body()).get("id").asInt();
    }

    /** The topic's Messages tab in the topics view. */
    static TopicMessagesTabView messagesTab(TopicsView view) throws Exception {
        return await(() -> onFx(() -> all(view, TopicMessagesTabView.class).stream().findFirst().orElse(null)));
    }

    /** Picks the value deserializer of the Messages tab by name, searches and gives the rows found once there are the count. */
    static List<MessageTableRow> search(TopicMessagesTabView tab, String valueDeserializer, int count) throws Exception {
        InfoComboBox<DeserializerOption> values = GuiTestSupport.lookup(tab, "#valueDeserializerDropdown");
        SplitMenuButton search = GuiTestSupport.lookup(tab, "#searchBtn");
        TopicMessageTable table = await(() -> onFx(() -> all(tab, TopicMessageTable.class).stream().findFirst().orElse(null)));
        await(() -> onFx(() -> {
            var option = values.getField().getItems().stream().filter(o -> o.getName().equals(valueDeserializer)).findFirst().orElse(null);
            values.getField().getSelectionModel().select(option);
            return option != null && !search.isDisable();
        }));
        onFx(() -> {
            search.fire();
            return null;
        });
        return await(() -> onFx(() -> table.getItems().size() >= count ? List.copyOf(table.getItems()) : null));
    }

    /** Waits for the dialog window with the title, types the text (a text input dialog) and presses the button. */
    static void answer(String title, String text, ButtonType button) throws Exception {
        Stage stage = GuiTestSupport.window(title);
        onFx(() -> {
            DialogPane pane = (DialogPane) stage.getScene().getRoot();
            if (text != null) {
                all(pane, TextField.class).getFirst().setText(text);
            }
            ((Button) pane.lookupButton(button)).fire();
            return null;
        });
        await(() -> onFx(() -> !stage.isShowing()));
    }

    static <T> List<T> all(Node root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(n -> found.addAll(all(n, type)));
        }
        return found;
    }

    /** Every record the topic holds, read from the start of each partition with a plain consumer. */
    static List<ConsumerRecord<byte[], byte[]>> records(String topic) {
        List<ConsumerRecord<byte[], byte[]>> out = new ArrayList<>();
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, GuiTestSupport.BOOTSTRAP),
                new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            List<TopicPartition> partitions = consumer.partitionsFor(topic).stream().map(p -> new TopicPartition(topic, p.partition())).toList();
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            Map<TopicPartition, Long> end = consumer.endOffsets(partitions);
            while (partitions.stream().anyMatch(p -> consumer.position(p) < end.get(p))) {
                consumer.poll(Duration.ofMillis(300)).forEach(out::add);
            }
        }
        return out;
    }
}
