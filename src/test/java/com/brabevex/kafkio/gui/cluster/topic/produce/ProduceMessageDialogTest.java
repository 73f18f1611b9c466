/*
 * GUI tests drive the Produce Message dialog against a local Kafka broker and Schema Registry, and
 * check what was sent by reading the topic back with a plain consumer. All tests share one cluster
 * connection that is set up once, and every window is closed after each test. A typical test
 * creates a topic, opens the dialog from the topic's toolbar or from a record's context menu, and
 * fills its controls inside onFx so that JavaFX nodes are only touched on the FX thread. It then
 * calls send, which waits for the dialog's sent label, and calls records to collect the raw bytes.
 * The helpers selectSerializer, addHeaders and failToSend wrap the dialog steps that several tests
 * repeat.
 */
package com.brabevex.kafkio.gui.cluster.topic.produce;

import static com.brabevex.kafkio.gui.GuiTestSupport.BOOTSTRAP;
import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.all;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.closeWindows;
import static com.brabevex.kafkio.gui.GuiTestSupport.connect;
import static com.brabevex.kafkio.gui.GuiTestSupport.contextMenu;
import static com.brabevex.kafkio.gui.GuiTestSupport.dialog;
import static com.brabevex.kafkio.gui.GuiTestSupport.find;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.openTopic;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.producer;
import static com.brabevex.kafkio.gui.GuiTestSupport.register;
import static com.brabevex.kafkio.gui.GuiTestSupport.topic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevex.common.javafx.gui.controls.InfoButton;
import com.brabevex.common.javafx.gui.controls.InfoCheckBoxField;
import com.brabevex.common.javafx.gui.controls.InfoComboBox;
import com.brabevex.common.javafx.gui.controls.InfoCustomTextField;
import com.brabevex.common.javafx.gui.controls.InfoIntegerSpinner;
import com.brabevex.common.javafx.gui.controls.InfoSearchableComboBox;
import com.brabevex.common.javafx.gui.controls.codearea.BaseCodeArea;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.cluster.topic.TopicsView;
import com.brabevex.kafkio.gui.cluster.topic.messages.TopicMessagesTabView;
import com.brabevex.kafkio.gui.cluster.topic.messages.table.MessageTableRow;
import com.brabevex.kafkio.gui.cluster.topic.messages.table.TopicMessageTable;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.DeserializerOption;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.dirs.AppPaths;
import ct.registry.RegistrySerdes;
import ct.serde.SerializerDescriptor;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.SplitMenuButton;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Produce Message dialog of the started program, opened from a topic's toolbar (or a record's Re-produce in the
 * Messages tab), against the local broker and Schema Registry; what was sent is read back with a plain consumer.
 */
class ProduceMessageDialogTest {

    /**
     * Connected once in the static BeforeAll and reused by every test; it is static because JUnit
     * requires BeforeAll methods to be static unless the lifecycle is per class.
     */
    static ClusterContext cluster;

    @BeforeAll
    static void connectCluster() throws Exception {
        cluster = connect(addLocalCluster("g13-produce"));
    }

    @AfterEach
    void closeDialogs() throws Exception {
        // Clears any dialog or prompt that a test leaves open, so the next test starts without
        // leftover windows.
        closeWindows();
    }

    /** Fires the topic toolbar's Produce button: the dialog opens (and waits) in a later pulse. */
    static Node produceDialog(TopicsView view) throws Exception {
        press(lookup(view, "#topicProduceMsgBtn"));
        return dialog("Produce Message");
    }

    /** Every record the topic holds, read from the start of each partition with a plain consumer. */
    static List<ConsumerRecord<byte[], byte[]>> records(String topic) {
        List<ConsumerRecord<byte[], byte[]>> out = new ArrayList<>();
        // Uses assign rather than subscribe, so no consumer group id is needed; byte array
        // deserializers keep keys and values raw, so the tests can check the encoding themselves.
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", BOOTSTRAP),
                new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            // Builds one TopicPartition for each partition the broker reports, so a two-partition
            // topic is read from both partitions.
            List<TopicPartition> partitions = consumer.partitionsFor(topic).stream().map(p -> new TopicPartition(topic, p.partition())).toList();
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            // The end offsets are taken once before polling, so the loop waits only for records
            // that existed at this moment; later records are not awaited.
            Map<TopicPartition, Long> end = consumer.endOffsets(partitions);
            // Keeps polling while any partition's position is below its captured end. For example,
            // with ends {p0: 0, p1: 1} it polls until p1 reaches 1. For an empty topic every end
            // is 0, so the body never runs and an empty list comes back.
            while (partitions.stream().anyMatch(p -> consumer.position(p) < end.get(p))) {
                consumer.poll(Duration.ofMillis(300)).forEach(out::add);
            }
        }
        return out;
    }

    /** Picks the value deserializer of the topic's Messages tab by name, searches and gives the rows found once there are the count. */
    static List<MessageTableRow> search(TopicsView view, String valueDeserializer, int count) throws Exception {
        // The messages tab is built asynchronously, so this retries the lookup on the FX thread
        // until the tab is found.
        TopicMessagesTabView tab = await(() -> onFx(() -> find(view, TopicMessagesTabView.class)));
        selectSerializer(tab, "#valueDeserializerDropdown", valueDeserializer);
        SplitMenuButton search = lookup(tab, "#searchBtn");
        TopicMessageTable table = await(() -> onFx(() -> find(tab, TopicMessageTable.class)));
        // Waits for the button to be enabled first, because a JavaFX Button ignores fire while it
        // is disabled.
        await(() -> onFx(() -> !search.isDisable()));
        onFx(() -> {
            search.fire();
            return null;
        });
        // Returns null until at least count rows are present (more rows also pass). The copy gives
        // the test thread a snapshot that later table updates on the FX thread cannot change.
        return await(() -> onFx(() -> table.getItems().size() >= count ? List.copyOf(table.getItems()) : null));
    }

    @Test
    void producesStringKeyValueWithTwoHeadersToPartitionOne() throws Exception {
        // Two partitions, ids 0 and 1, so the test can prove the dialog honours an explicit
        // partition other than the first.
        String topic = topic("g13-plain", 2, Map.of());
        Node root = produceDialog(openTopic(cluster, topic));
        InfoComboBox<PartitionInfo3> partition = lookup(root, "#partitionDropdown");
        BaseCodeArea key = lookup(root, "#keyMessageCodeArea");
        BaseCodeArea value = lookup(root, "#messageMessageCodeArea");
        onFx(() -> {
            // The dropdown can contain a null entry, so it is filtered out; orElseThrow fails the
            // test if partition 1 is not offered.
            partition.getField().getSelectionModel().select(partition.getField().getItems().stream()
                    .filter(p -> p != null && p.getId() == 1).findFirst().orElseThrow());
            key.replaceText("k-1");
            value.replaceText("hello world");
            // addHeaders fires a button and sets field text directly, so it must run inside this
            // FX-thread block.
            addHeaders(root, "h1", "v1", "h2", "v2");
            return null;
        });
        send(root);

        List<ConsumerRecord<byte[], byte[]>> records = records(topic);
        assertEquals(1, records.size());
        ConsumerRecord<byte[], byte[]> r = records.getFirst();
        assertEquals(1, r.partition());
        assertEquals("k-1", new String(r.key(), StandardCharsets.UTF_8));
        assertEquals("hello world", new String(r.value(), StandardCharsets.UTF_8));
        assertEquals("v1", new String(r.headers().lastHeader("h1").value(), StandardCharsets.UTF_8));
        assertEquals("v2", new String(r.headers().lastHeader("h2").value(), StandardCharsets.UTF_8));
        // Exactly two headers, so the dialog adds no headers of its own beyond the ones entered.
        assertEquals(2, r.headers().toArray().length);
    }

    @Test
    void producesFiveCopiesWithADelayAndVariablesSubstituted() throws Exception {
        String topic = topic("g13-copies", 1, Map.of());
        Node root = produceDialog(openTopic(cluster, topic));
        InfoIntegerSpinner amount = lookup(root, "#sendAmount");
        BaseCodeArea value = lookup(root, "#messageMessageCodeArea");
        onFx(() -> {
            amount.getField().getValueFactory().setValue(5);
            // Clicks the hyperlink labelled 100 ms; the timestamp gap checked below depends on
            // this choice.
            find(root, Hyperlink.class, l -> "100 ms".equals(l.getText())).fire();
            // The expected values show that ${index} is replaced per copy, counting from 0.
            value.replaceText("copy ${index}");
            return null;
        });
        send(root);

        List<ConsumerRecord<byte[], byte[]>> records = records(topic);
        assertEquals(List.of("copy 0", "copy 1", "copy 2", "copy 3", "copy 4"),
                records.stream().map(r -> new String(r.value(), StandardCharsets.UTF_8)).toList());
        // Five records sent 100 ms apart leave four gaps, so the first and last timestamps differ
        // by at least 4 × 100 = 400 ms.
        assertTrue(records.getLast().timestamp() - records.getFirst().timestamp() >= 400, "100 ms apart");
    }

    @Test
    void producesANullValue() throws Exception {
        String topic = topic("g13-null", 1, Map.of());
        Node root = produceDialog(openTopic(cluster, topic));
        InfoCheckBoxField nullValue = lookup(root, "#sendNullMessageCheckbox");
        BaseCodeArea key = lookup(root, "#keyMessageCodeArea");
        BaseCodeArea value = lookup(root, "#messageMessageCodeArea");
        onFx(() -> {
            key.replaceText("gone");
            value.replaceText("not sent");
            // The value text is deliberately left in place: the checked box must win over it,
            // while the key is still sent.
            nullValue.getField().setSelected(true);
            return null;
        });
        send(root);

        List<ConsumerRecord<byte[], byte[]>> records = records(topic);
        assertEquals(1, records.size());
        assertEquals("gone", new String(records.getFirst().key(), StandardCharsets.UTF_8));
        assertNull(records.getFirst().value());
    }

    @Test
    void savesLoadsAndDeletesATemplate() throws Exception {
        String topic = topic("g13-template", 1, Map.of());
        Node root = produceDialog(openTopic(cluster, topic));
        BaseCodeArea key = lookup(root, "#keyMessageCodeArea");
        BaseCodeArea value = lookup(root, "#messageMessageCodeArea");
        ComboBox<String> templates = lookup(root, "#templateComboBox");
        onFx(() -> {
            key.replaceText("tk");
            value.replaceText("{\"tv\": 1}");
            addHeaders(root, "th", "thv");
            return null;
        });
        InfoButton save = lookup(root, "#saveTemplateBtn");
        // Fired without waiting, because saving asks for a name in a prompt that answer fills in
        // from this test thread.
        Platform.runLater(save.getField()::fire);
        // Types the template name and confirms, then dismisses the confirmation that the template
        // was saved.
        answer("Save Template", "g13-tpl", "OK");
        answer("Template saved", "OK");
        // A template is stored as three text files, key, value and headers, each with the template
        // name in the file name; headers are written as name=value.
        Path dir = GuiTestSupport.service(AppPaths.class).userDataDir("message_templates");
        assertEquals("tk", Files.readString(dir.resolve("key.g13-tpl.txt")));
        assertEquals("{\"tv\": 1}", Files.readString(dir.resolve("value.g13-tpl.txt")));
        assertEquals("th=thv", Files.readString(dir.resolve("headers.g13-tpl.txt")));

        // a fresh dialog loads it
        onFx(() -> {
            // Hides the first dialog, so the template is proven to load into a freshly opened
            // dialog rather than one that already holds the values.
            root.getScene().getWindow().hide();
            return null;
        });
        Node again = produceDialog(openTopic(cluster, topic));
        ComboBox<String> list = lookup(again, "#templateComboBox");
        BaseCodeArea loadedKey = lookup(again, "#keyMessageCodeArea");
        BaseCodeArea loadedValue = lookup(again, "#messageMessageCodeArea");
        onFx(() -> {
            list.getSelectionModel().select("g13-tpl");
            ((ButtonBase) lookup(again, "#loadTemplateBtn")).fire();
            return null;
        });
        // A separate FX block that runs after the load, so the text areas and header fields are
        // read once they have been filled.
        onFx(() -> {
            assertEquals("tk", loadedKey.getText());
            assertEquals("{\"tv\": 1}", loadedValue.getText());
            List<InfoCustomTextField> header = all(again, InfoCustomTextField.class);
            // Relies on the header name and value fields being the only InfoCustomTextField nodes
            // in the dialog, in name-then-value order.
            assertEquals(List.of("th", "thv"), header.stream().map(InfoCustomTextField::getText).toList());
            return null;
        });

        Button delete = lookup(again, "#deleteTemplateBtn");
        // Delete asks for confirmation, so it is fired without waiting, leaving this thread free
        // to answer the prompt.
        Platform.runLater(delete::fire);
        answer("Delete Template", "OK");
        // The file checks run only once the combo has dropped the entry, which shows the delete
        // has completed.
        await(() -> onFx(() -> !list.getItems().contains("g13-tpl")));
        assertFalse(Files.exists(dir.resolve("key.g13-tpl.txt")) || Files.exists(dir.resolve("value.g13-tpl.txt"))
                || Files.exists(dir.resolve("headers.g13-tpl.txt")));
    }

    @Test
    void producesAnAvroValueAndReadsItBackDecodedInTheMessagesTab() throws Exception {
        String topic = topic("g13-avro", 1, Map.of());
        // The nanoTime suffix gives a new subject on each run.
        String subjectName = "g13-order-" + System.nanoTime();
        // The schema id returned here is the one expected inside the produced bytes and in the
        // decoded metadata.
        int id = register(subjectName, "AVRO", ORDER);
        TopicsView view = openTopic(cluster, topic);
        Node root = produceDialog(view);
        BaseCodeArea value = lookup(root, "#messageMessageCodeArea");
        InfoSearchableComboBox<SerializerDescriptor.SerializerOption> subject = lookup(root, "#valueSubjectCombo");
        Button produce = lookup(root, "#produceMsgBtn");
        selectSerializer(root, "#valueSerdeDropdown", RegistrySerdes.NAME);
        onFx(() -> {
            // not the topic's own subject: the user picks it
            assertTrue(subject.isVisible());
            assertNull(subject.getField().getValue());
            // The Produce button stays disabled until a subject is chosen.
            assertTrue(produce.isDisable());
            subject.getField().setValue(subject.getField().getItems().stream().filter(o -> o.getId().equals(subjectName)).findFirst().orElseThrow());
            value.replaceText("{\"id\": \"a-1\", \"qty\": 3}");
            return null;
        });
        send(root);

        byte[] bytes = records(topic).getFirst().value();
        // Wire format: a zero magic byte, then a 4-byte schema id read big-endian (ByteBuffer's
        // default). For example, id 7 is stored as 0,0,0,0,7, and the Avro body starts at offset
        // 5.
        assertEquals(0, bytes[0]);
        assertEquals(id, ByteBuffer.wrap(bytes, 1, 4).getInt());
        Schema schema = new Schema.Parser().parse(ORDER);
        // Decodes the Avro binary body that follows the 5-byte prefix, taking the remaining
        // bytes.length − 5 bytes.
        GenericRecord order = new GenericDatumReader<GenericRecord>(schema).read(null, DecoderFactory.get().binaryDecoder(bytes, 5, bytes.length - 5, null));
        assertEquals("a-1", order.get("id").toString());
        assertEquals(3, order.get("qty"));

        // Closes the dialog before the topic's Messages tab in the main view is searched.
        closeWindows();
        List<MessageTableRow> rows = search(view, RegistrySerdes.NAME, 1);
        DecodedRecord read = rows.getFirst().getRecord().getRecord();
        // The decoded value comes back as compact JSON, without the spaces of the typed input.
        assertEquals("{\"id\":\"a-1\",\"qty\":3}", read.getValueString());
        assertEquals(Map.of("type", "AVRO", "schemaId", id), read.getValueMeta());
    }

    @Test
    void reproducesARecordFromTheMessagesTab() throws Exception {
        String topic = topic("g13-again", 2, Map.of());
        try (KafkaProducer<String, String> producer = producer()) {
            ProducerRecord<String, String> record = new ProducerRecord<>(topic, 1, "rk", "rv");
            record.headers().add("rh", "rhv".getBytes(StandardCharsets.UTF_8));
            // Waiting on the send result makes sure the record is on the broker before the
            // Messages tab searches for it.
            producer.send(record).get();
        }
        TopicsView view = openTopic(cluster, topic);
        List<MessageTableRow> rows = search(view, "String", 1);
        // Opens the record's context menu and picks the Re-produce item; the dialog then opens
        // already filled from that record.
        contextMenu(onFx(() -> find(view, TopicMessageTable.class)), rows.getFirst(), "reproduceMessageItem");
        Node root = dialog("Produce Message");
        send(root);

        List<ConsumerRecord<byte[], byte[]>> records = records(topic);
        // The original record plus the re-produced copy; both must match, which shows that
        // partition, key, value and header all carried over.
        assertEquals(2, records.size());
        for (ConsumerRecord<byte[], byte[]> r : records) {
            assertEquals(1, r.partition());
            assertEquals("rk", new String(r.key(), StandardCharsets.UTF_8));
            assertEquals("rv", new String(r.value(), StandardCharsets.UTF_8));
            assertEquals("rhv", new String(r.headers().lastHeader("rh").value(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void aValueThatDoesNotFitTheSerializerShowsTheErrorAndSendsNothing() throws Exception {
        String topic = topic("g13-misfit", 1, Map.of());
        // The schema is registered under the topic's own value subject, so choosing the registry
        // serializer later needs no subject pick before Produce.
        register(topic + "-value", "AVRO", ORDER);
        Node root = produceDialog(openTopic(cluster, topic));
        BaseCodeArea value = lookup(root, "#messageMessageCodeArea");
        // The Int32 serializer cannot encode non-numeric text, and the error text is expected to
        // quote the input.
        selectSerializer(root, "#valueSerdeDropdown", "Int32");
        onFx(() -> {
            value.replaceText("not a number");
            return null;
        });
        failToSend(root, "not a number");

        selectSerializer(root, "#valueSerdeDropdown", RegistrySerdes.NAME);
        onFx(() -> {
            value.replaceText("{\"id\": \"a-1\", \"qty\": \"three\"}");
            return null;
        });
        // The qty field is declared int, so the string "three" is rejected with an Avro error that
        // mentions Expected int.
        failToSend(root, "Expected int");
        // Neither failed attempt wrote anything, so the topic reads back empty.
        assertEquals(List.of(), records(topic));
    }

    /**
     * An Avro record schema named Order, with a string id and an int qty, shared by the registry
     * tests.
     */
    private static final String ORDER = "{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"int\"}]}";

    /** Picks a serializer of the dialog by name once the list has loaded. */
    private static void selectSerializer(Node root, String combo, String name) throws Exception {
        InfoComboBox<DeserializerOption> serde = lookup(root, combo);
        await(() -> onFx(() -> {
            // The name must match exactly. Until the options load, option is null and the block
            // returns null, so await tries again.
            var option = serde.getField().getItems().stream().filter(o -> o.getName().equals(name)).findFirst().orElse(null);
            serde.getField().getSelectionModel().select(option);
            return option;
        }));
    }

    /** Fires Produce and waits for the error dialog, whose text names the cause; closes it. */
    private static void failToSend(Node root, String cause) throws Exception {
        press(lookup(root, "#produceMsgBtn"));
        // answer returns the error dialog's text, which is checked for the cause.
        String text = answer("Error sending message(s)", "OK");
        assertTrue(text.contains(cause), text);
    }

    /** Adds one header row per name and value pair with the Add Header button. */
    private static void addHeaders(Node root, String... pairs) {
        Button addHeader = find(root, Button.class, b -> "Add Header".equals(b.getText()));
        for (int i = 0; i < pairs.length; i++) {
            // Even indexes are header names, so a new header row is added before each name is
            // written.
            if (i % 2 == 0) {
                addHeader.fire();
            }
            List<InfoCustomTextField> fields = all(root, InfoCustomTextField.class);
            // Assumes each new row appends a name field and then a value field at the end. With
            // pairs h1, v1, h2, v2: i = 0 adds a row and sets the second-to-last field to h1, and
            // i = 1 sets the last field to v1.
            fields.get(fields.size() - (i % 2 == 0 ? 2 : 1)).setText(pairs[i]);
        }
    }

    /** Fires Produce and waits for the dialog to show the metadata of the last record sent. */
    private static void send(Node root) throws Exception {
        Button produce = lookup(root, "#produceMsgBtn");
        Label sent = lookup(root, "#sentMessage");
        // Waits until Produce is enabled, since firing a disabled button does nothing.
        await(() -> onFx(() -> !produce.isDisable()));
        onFx(() -> {
            // Clears the label first, so the wait below sees text written by this send and not by
            // an earlier one in the same dialog.
            sent.setText("");
            produce.fire();
            return null;
        });
        await(() -> onFx(() -> !sent.getText().isEmpty()));
    }
}
