package com.brabevex.kafkio.gui.cluster.topic.produce;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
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
import com.brabevex.kafkio.gui.cluster.topic.messages.table.MessageTableRow;
import com.brabevex.kafkio.gui.cluster.topic.messages.table.TopicMessageTable;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.DeserializerOption;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;

import app.dirs.AppPaths;
import ct.registry.RegistrySerdes;
import ct.serde.SerializerDescriptor;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Produce Message dialog of the started program, opened from a topic's toolbar (or a record's Re-produce in the
 * Messages tab), against the local broker and Schema Registry; what was sent is read back with a plain consumer.
 */
class ProduceMessageDialogTest {

    @AfterEach
    void closeDialogs() throws Exception {
        ProduceGui.closeDialogs();
    }

    @Test
    void producesStringKeyValueWithTwoHeadersToPartitionOne() throws Exception {
        String topic = ProduceGui.newTopic("plain", 2);
        Stage dialog = ProduceGui.openProduceDialog(ProduceGui.openTopic(topic));
        Node root = dialog.getScene().getRoot();
        InfoComboBox<PartitionInfo3> partition = lookup(root, "#partitionDropdown");
        BaseCodeArea key = lookup(root, "#keyMessageCodeArea");
        BaseCodeArea value = lookup(root, "#messageMessageCodeArea");
        onFx(() -> {
            partition.getField().getSelectionModel().select(partition.getField().getItems().stream()
                    .filter(p -> p != null && p.getId() == 1).findFirst().orElseThrow());
            key.replaceText("k-1");
            value.replaceText("hello world");
            addHeaders(root, "h1", "v1", "h2", "v2");
            return null;
        });
        send(root);

        List<ConsumerRecord<byte[], byte[]>> records = ProduceGui.records(topic);
        assertEquals(1, records.size());
        ConsumerRecord<byte[], byte[]> r = records.getFirst();
        assertEquals(1, r.partition());
        assertEquals("k-1", new String(r.key(), StandardCharsets.UTF_8));
        assertEquals("hello world", new String(r.value(), StandardCharsets.UTF_8));
        assertEquals("v1", new String(r.headers().lastHeader("h1").value(), StandardCharsets.UTF_8));
        assertEquals("v2", new String(r.headers().lastHeader("h2").value(), StandardCharsets.UTF_8));
        assertEquals(2, r.headers().toArray().length);
    }

    @Test
    void producesFiveCopiesWithADelayAndVariablesSubstituted() throws Exception {
        String topic = ProduceGui.newTopic("copies", 1);
        Node root = ProduceGui.openProduceDialog(ProduceGui.openTopic(topic)).getScene().getRoot();
        InfoIntegerSpinner amount = lookup(root, "#sendAmount");
        BaseCodeArea value = lookup(root, "#messageMessageCodeArea");
        onFx(() -> {
            amount.getField().getValueFactory().setValue(5);
            ProduceGui.all(root, Hyperlink.class).stream().filter(l -> "100 ms".equals(l.getText())).findFirst().orElseThrow().fire();
            value.replaceText("copy ${index}");
            return null;
        });
        send(root);

        List<ConsumerRecord<byte[], byte[]>> records = ProduceGui.records(topic);
        assertEquals(List.of("copy 0", "copy 1", "copy 2", "copy 3", "copy 4"),
                records.stream().map(r -> new String(r.value(), StandardCharsets.UTF_8)).toList());
        assertTrue(records.getLast().timestamp() - records.getFirst().timestamp() >= 400, "100 ms apart");
    }

    @Test
    void producesANullValue() throws Exception {
        String topic = ProduceGui.newTopic("null", 1);
        Node root = ProduceGui.openProduceDialog(ProduceGui.openTopic(topic)).getScene().getRoot();
        InfoCheckBoxField nullValue = lookup(root, "#sendNullMessageCheckbox");
        BaseCodeArea key = lookup(root, "#keyMessageCodeArea");
        BaseCodeArea value = lookup(root, "#messageMessageCodeArea");
        onFx(() -> {
            key.replaceText("gone");
            value.replaceText("not sent");
            nullValue.getField().setSelected(true);
            return null;
        });
        send(root);

        List<ConsumerRecord<byte[], byte[]>> records = ProduceGui.records(topic);
        assertEquals(1, records.size());
        assertEquals("gone", new String(records.getFirst().key(), StandardCharsets.UTF_8));
        assertNull(records.getFirst().value());
    }

    @Test
    void savesLoadsAndDeletesATemplate() throws Exception {
        String topic = ProduceGui.newTopic("template", 1);
        Node root = ProduceGui.openProduceDialog(ProduceGui.openTopic(topic)).getScene().getRoot();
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
        Platform.runLater(save.getField()::fire);
        ProduceGui.answer("Save Template", "g13-tpl", ButtonType.OK);
        ProduceGui.answer("Template saved", null, ButtonType.OK);
        Path dir = GuiTestSupport.service(AppPaths.class).userDataDir("message_templates");
        assertEquals("tk", Files.readString(dir.resolve("key.g13-tpl.txt")));
        assertEquals("{\"tv\": 1}", Files.readString(dir.resolve("value.g13-tpl.txt")));
        assertEquals("th=thv", Files.readString(dir.resolve("headers.g13-tpl.txt")));

        // a fresh dialog loads it
        onFx(() -> {
            root.getScene().getWindow().hide();
            return null;
        });
        Node again = ProduceGui.openProduceDialog(ProduceGui.openTopic(topic)).getScene().getRoot();
        ComboBox<String> list = lookup(again, "#templateComboBox");
        BaseCodeArea loadedKey = lookup(again, "#keyMessageCodeArea");
        BaseCodeArea loadedValue = lookup(again, "#messageMessageCodeArea");
        onFx(() -> {
            list.getSelectionModel().select("g13-tpl");
            ((ButtonBase) lookup(again, "#loadTemplateBtn")).fire();
            return null;
        });
        onFx(() -> {
            assertEquals("tk", loadedKey.getText());
            assertEquals("{\"tv\": 1}", loadedValue.getText());
            List<InfoCustomTextField> header = ProduceGui.all(again, InfoCustomTextField.class);
            assertEquals(List.of("th", "thv"), header.stream().map(InfoCustomTextField::getText).toList());
            return null;
        });

        Button delete = lookup(again, "#deleteTemplateBtn");
        Platform.runLater(delete::fire);
        ProduceGui.answer("Delete Template", null, ButtonType.OK);
        await(() -> onFx(() -> !list.getItems().contains("g13-tpl")));
        assertFalse(Files.exists(dir.resolve("key.g13-tpl.txt")) || Files.exists(dir.resolve("value.g13-tpl.txt"))
                || Files.exists(dir.resolve("headers.g13-tpl.txt")));
    }

    @Test
    void producesAnAvroValueAndReadsItBackDecodedInTheMessagesTab() throws Exception {
        String topic = ProduceGui.newTopic("avro", 1);
        String subjectName = "g13-order-" + System.nanoTime();
        int id = ProduceGui.registerAvro(subjectName, ORDER);
        TopicsView view = ProduceGui.openTopic(topic);
        Node root = ProduceGui.openProduceDialog(view).getScene().getRoot();
        BaseCodeArea value = lookup(root, "#messageMessageCodeArea");
        InfoSearchableComboBox<SerializerDescriptor.SerializerOption> subject = lookup(root, "#valueSubjectCombo");
        Button produce = lookup(root, "#produceMsgBtn");
        selectSerializer(root, "#valueSerdeDropdown", RegistrySerdes.NAME);
        onFx(() -> {
            // not the topic's own subject: the user picks it
            assertTrue(subject.isVisible());
            assertNull(subject.getField().getValue());
            assertTrue(produce.isDisable());
            subject.getField().setValue(subject.getField().getItems().stream().filter(o -> o.getId().equals(subjectName)).findFirst().orElseThrow());
            value.replaceText("{\"id\": \"a-1\", \"qty\": 3}");
            return null;
        });
        send(root);

        byte[] bytes = ProduceGui.records(topic).getFirst().value();
        assertEquals(0, bytes[0]);
        assertEquals(id, ByteBuffer.wrap(bytes, 1, 4).getInt());
        Schema schema = new Schema.Parser().parse(ORDER);
        GenericRecord order = new GenericDatumReader<GenericRecord>(schema).read(null, DecoderFactory.get().binaryDecoder(bytes, 5, bytes.length - 5, null));
        assertEquals("a-1", order.get("id").toString());
        assertEquals(3, order.get("qty"));

        ProduceGui.closeDialogs();
        List<MessageTableRow> rows = ProduceGui.search(ProduceGui.messagesTab(view), RegistrySerdes.NAME, 1);
        DecodedRecord read = rows.getFirst().getRecord().getRecord();
        assertEquals("{\"id\":\"a-1\",\"qty\":3}", read.getValueString());
        assertEquals(Map.of("type", "AVRO", "schemaId", id), read.getValueMeta());
    }

    @Test
    void reproducesARecordFromTheMessagesTab() throws Exception {
        String topic = ProduceGui.newTopic("again", 2);
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", GuiTestSupport.BOOTSTRAP),
                new StringSerializer(), new StringSerializer())) {
            ProducerRecord<String, String> record = new ProducerRecord<>(topic, 1, "rk", "rv");
            record.headers().add("rh", "rhv".getBytes(StandardCharsets.UTF_8));
            producer.send(record).get();
        }
        TopicsView view = ProduceGui.openTopic(topic);
        List<MessageTableRow> rows = ProduceGui.search(ProduceGui.messagesTab(view), "String", 1);
        TopicMessageTable table = onFx(() -> ProduceGui.all(view, TopicMessageTable.class).getFirst());
        TableRow<?> row = await(() -> onFx(() -> ProduceGui.all(table, TableRow.class).stream()
                .filter(r -> r.getItem() == rows.getFirst()).findFirst().orElse(null)));
        MenuItem reproduce = await(() -> onFx(() -> {
            row.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 100, 100, false, null));
            return Window.getWindows().stream().filter(w -> w instanceof ContextMenu).flatMap(w -> ((ContextMenu) w).getItems().stream())
                    .filter(i -> "reproduceMessageItem".equals(i.getId())).findFirst().orElse(null);
        }));
        Platform.runLater(() -> {
            reproduce.getParentPopup().hide();
            reproduce.fire();
        });
        Node root = GuiTestSupport.window("Produce Message").getScene().getRoot();
        send(root);

        List<ConsumerRecord<byte[], byte[]>> records = ProduceGui.records(topic);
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
        String topic = ProduceGui.newTopic("misfit", 1);
        ProduceGui.registerAvro(topic + "-value", ORDER);
        TopicsView view = ProduceGui.openTopic(topic);
        Node root = ProduceGui.openProduceDialog(view).getScene().getRoot();
        BaseCodeArea value = lookup(root, "#messageMessageCodeArea");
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
        failToSend(root, "Expected int");
        assertEquals(List.of(), ProduceGui.records(topic));
    }

    private static final String ORDER = "{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"int\"}]}";

    /** Picks a serializer of the dialog by name once the list has loaded. */
    private static void selectSerializer(Node root, String combo, String name) throws Exception {
        InfoComboBox<DeserializerOption> serde = lookup(root, combo);
        await(() -> onFx(() -> {
            var option = serde.getField().getItems().stream().filter(o -> o.getName().equals(name)).findFirst().orElse(null);
            serde.getField().getSelectionModel().select(option);
            return option;
        }));
    }

    /** Fires Produce and waits for the error dialog, whose text names the cause; closes it. */
    private static void failToSend(Node root, String cause) throws Exception {
        Button produce = lookup(root, "#produceMsgBtn");
        onFx(() -> {
            produce.fire();
            return null;
        });
        Stage error = GuiTestSupport.window(s -> s.getScene().getRoot().getId() != null && s.getScene().getRoot().getId().equals("errorDialogPane"));
        onFx(() -> {
            String text = ((DialogPane) error.getScene().getRoot()).getContentText();
            assertTrue(text.contains(cause), text);
            error.hide();
            return null;
        });
    }

    /** Adds one header row per name and value pair with the Add Header button. */
    private static void addHeaders(Node root, String... pairs) {
        Button addHeader = ProduceGui.all(root, Button.class).stream().filter(b -> "Add Header".equals(b.getText())).findFirst().orElseThrow();
        for (int i = 0; i < pairs.length; i++) {
            if (i % 2 == 0) {
                addHeader.fire();
            }
            List<InfoCustomTextField> fields = ProduceGui.all(root, InfoCustomTextField.class);
            fields.get(fields.size() - (i % 2 == 0 ? 2 : 1)).setText(pairs[i]);
        }
    }

    /** Fires Produce and waits for the dialog to show the metadata of the last record sent. */
    private static void send(Node root) throws Exception {
        Button produce = lookup(root, "#produceMsgBtn");
        Label sent = lookup(root, "#sentMessage");
        await(() -> onFx(() -> !produce.isDisable()));
        onFx(() -> {
            sent.setText("");
            produce.fire();
            return null;
        });
        await(() -> onFx(() -> !sent.getText().isEmpty()));
    }
}
