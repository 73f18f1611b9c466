package com.brabevex.kafkio.gui.cluster.schemaregistry;

import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.gui.controls.codearea.BaseCodeArea;
import com.brabevex.kafkio.gui.cluster.schemaregistry.table.SchemasTable;
import com.brabevex.kafkio.gui.cluster.schemaregistry.tabs.allversions.table.SchemaVersionsTable;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;

import app.schema.Compatibility;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.cluster.schemaregistry.FxGui.button;
import static com.brabevex.kafkio.gui.cluster.schemaregistry.FxGui.find;
import static com.brabevex.kafkio.gui.cluster.schemaregistry.FxGui.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Schema Registry view of a connected local cluster, against the stand-in registry on 127.0.0.1:18081. */
class SchemaRegistryViewTest {

    static final String REGISTRY = "http://127.0.0.1:18081";
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    static SchemaRegistryView view;

    @BeforeAll
    static void open() throws Exception {
        view = FxGui.open("g18-registry", ClusterGroupHierarchyType.SCHEMA_REGISTRY, SchemaRegistryView.class);
    }

    @AfterEach
    void closeDialogs() throws Exception {
        FxGui.closeWindows();
    }

    static String subject(String job) {
        return "g18-" + RUN + "-" + job + "-value";
    }

    static String avro(String extraFields) {
        return "{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"string\"}" + extraFields + "]}";
    }

    static int register(String subject, String type, String schema) throws Exception {
        String body = "{\"schemaType\":\"" + type + "\",\"schema\":" + quote(schema) + "}";
        var response = http("POST", REGISTRY + "/subjects/" + subject + "/versions", body);
        assertEquals(200, response.statusCode(), response.body());
        return Integer.parseInt(response.body().replaceAll("\\D", ""));
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static String get(String path) throws Exception {
        return http("GET", REGISTRY + path, null).body();
    }

    /** Refreshes the list, filters it to the subject prefix; the rows shown. */
    static List<SchemaSubjectDTO> showOnly(String filter, int rows) throws Exception {
        onFx(() -> {
            button(view, "Refresh All Schemas").fire();
            find(view, TextField.class, f -> "Filter schemas...".equals(f.getPromptText())).setText(filter);
            return null;
        });
        FxGui.idle();
        SchemasTable table = onFx(() -> find(view, SchemasTable.class, t -> true));
        return await(() -> onFx(() -> table.getItems().size() == rows ? List.copyOf(table.getItems()) : null));
    }

    static void select(String subject) throws Exception {
        showOnly(subject, 1);
        SchemasTable table = onFx(() -> find(view, SchemasTable.class, t -> true));
        onFx(() -> {
            table.getSelectionModel().select(0);
            return null;
        });
    }

    @Test
    void listsSubjectsWithTheirLatestVersionAndTheGlobalCompatibility() throws Exception {
        String orders = subject("list-orders");
        String users = subject("list-users");
        String latest = avro(",{\"name\":\"note\",\"type\":[\"null\",\"string\"],\"default\":null}");
        register(orders, "AVRO", avro(""));
        int ordersId = register(orders, "AVRO", latest);
        int usersId = register(users, "JSON", "{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"}}}");

        List<SchemaSubjectDTO> rows = showOnly("g18-" + RUN + "-list-", 2);
        SchemaSubjectDTO order = rows.stream().filter(r -> r.getSubject().equals(orders)).findFirst().orElseThrow();
        SchemaSubjectDTO user = rows.stream().filter(r -> r.getSubject().equals(users)).findFirst().orElseThrow();
        String global = get("/config").replaceAll(".*\"compatibilityLevel\"\\s*:\\s*\"(\\w+)\".*", "$1");
        assertEquals(List.of(ordersId, "2", "AVRO", global, latest), List.of(order.getId(), order.getVersion(),
                order.getSchemaType().name(), order.getCompatibilityLevel(), order.getSchema()));
        assertEquals(List.of(usersId, "1", "JSON"), List.of(user.getId(), user.getVersion(), user.getSchemaType().name()));
        assertEquals(global, onFx(() -> globalCombo().getValue().name()));
    }

    @Test
    void selectingASubjectShowsItsSchemaIdVersionAndAllVersions() throws Exception {
        String s = subject("view");
        register(s, "AVRO", avro(""));
        String latest = avro(",{\"name\":\"total\",\"type\":\"double\",\"default\":0}");
        int id = register(s, "AVRO", latest);
        select(s);

        BaseCodeArea area = await(() -> onFx(() -> find(view, BaseCodeArea.class, a -> a.getText().contains("total"))));
        assertEquals(latest.replaceAll("\\s", ""), onFx(() -> area.getText().replaceAll("\\s", "")));
        String info = FxGui.texts(view);
        assertTrue(info.contains("Schema ID:\n" + id + "\n") && info.contains("Version:\n2"), info);

        lowerTab(1);
        SchemaVersionsTable versions = await(() -> onFx(() -> find(view, SchemaVersionsTable.class, t -> t.getItems().size() == 2)));
        assertEquals(List.of("1", "2"), onFx(() -> versions.getItems().stream().map(SchemaSubjectDTO::getVersion).sorted().toList()));
        lowerTab(0);
    }

    @Test
    void openInWindowShowsTheSelectedSchema() throws Exception {
        String s = subject("window");
        String schema = avro(",{\"name\":\"shipped\",\"type\":\"boolean\",\"default\":false}");
        int id = register(s, "AVRO", schema);
        select(s);
        await(() -> FxGui.texts(view).contains("Version:\n1"));

        FxGui.press(view, "Open in Window");
        Parent window = FxGui.dialog("Subject: " + s);
        BaseCodeArea area = await(() -> onFx(() -> find(window, BaseCodeArea.class, a -> a.getText().contains("shipped"))));
        assertEquals(schema.replaceAll("\\s", ""), onFx(() -> area.getText().replaceAll("\\s", "")));
        assertTrue(FxGui.texts(window).contains("Schema ID:\n" + id + "\n"));
        FxGui.press(window, "Close");
        FxGui.closed("Subject: " + s);
    }

    @Test
    void createsAvroJsonAndProtobufSubjectsFromTheExamples() throws Exception {
        for (String type : List.of("Avro", "JSON", "Protobuf")) {
            String s = subject("create-" + type.toLowerCase());
            FxGui.press(onFx(() -> view.lookup("#schemaRegistryToolBar")), "Create Schema");
            Parent dialog = FxGui.dialog("Create Schema");
            onFx(() -> {
                find(dialog, InfoTextField.class, f -> true).getField().setText(s);
                FxGui.button(dialog, type + " Example").fire();
                return null;
            });
            FxGui.press(dialog, "Create Schema");
            String message = pressOk("Schema created");
            assertTrue(message.startsWith("Schema created with ID: "), message);
            assertEquals("Update Schema", onFx(() -> ((Stage) dialog.getScene().getWindow()).getTitle()));
            String stored = get("/subjects/" + s + "/versions/1");
            assertTrue(stored.contains("\"version\":1"), stored);
            assertEquals(!type.equals("Avro"), stored.contains(type.equals("JSON") ? "\"schemaType\":\"JSON\"" : "\"schemaType\":\"PROTOBUF\""), stored);
            closeDialog(dialog);
        }
        assertEquals(3, showOnly("g18-" + RUN + "-create-", 3).size());
    }

    @Test
    void aSchemaThatDoesNotParseShowsTheParseErrorAndCreatingItFails() throws Exception {
        String s = subject("bad");
        FxGui.press(onFx(() -> view.lookup("#schemaRegistryToolBar")), "Create Schema");
        Parent dialog = FxGui.dialog("Create Schema");
        onFx(() -> {
            find(dialog, InfoTextField.class, f -> true).getField().setText(s);
            find(dialog, BaseCodeArea.class, a -> true).replaceText("{\"type\":\"record\",\"name\":");
            return null;
        });
        InfoLabel validation = onFx(() -> find(dialog, InfoLabel.class, l -> true));
        await(() -> onFx(() -> validation.getText() != null && validation.getText().startsWith("failed @ line")));
        // the code never disabled Create for a schema that does not parse: the registry refuses it
        Button create = (Button) FxGui.button(dialog, "Create Schema");
        assertFalse(onFx(create::isDisabled));
        FxGui.press(create);
        DialogPane error = FxGui.alert("Error creating schema");
        assertTrue(onFx(error::getContentText).contains("Invalid AVRO schema"), onFx(error::getContentText));
        FxGui.pressButton(error, ButtonType.OK);
        assertEquals(404, http("GET", REGISTRY + "/subjects/" + s + "/versions", null).statusCode());
        closeDialog(dialog);
    }

    @Test
    void addsACompatibleNewVersionAfterTheCompatibilityCheck() throws Exception {
        String s = subject("evolve");
        register(s, "AVRO", avro(""));
        select(s);
        Parent dialog = openEdit();
        String next = avro(",{\"name\":\"note\",\"type\":\"string\",\"default\":\"\"}");
        onFx(() -> {
            find(dialog, BaseCodeArea.class, a -> true).replaceText(next);
            return null;
        });
        FxGui.press(dialog, "Check Compatibility");
        assertEquals("Schema is compatible!", pressOk("Compatibility check"));
        FxGui.press(dialog, "Update Schema");
        assertTrue(pressOk("Schema updated").contains("version: 2"));
        assertEquals("[1,2]", get("/subjects/" + s + "/versions").replaceAll("\\s", ""));
        closeDialog(dialog);
    }

    @Test
    void anIncompatibleVersionShowsTheHintsAndIsNotRegistered() throws Exception {
        String s = subject("incompatible");
        register(s, "AVRO", avro(""));
        select(s);
        Parent dialog = openEdit();
        onFx(() -> {
            find(dialog, BaseCodeArea.class, a -> true).replaceText(avro(",{\"name\":\"qty\",\"type\":\"int\"}"));
            return null;
        });
        FxGui.press(dialog, "Check Compatibility");
        Parent failure = FxGui.dialog("Compatibility Check Failure");
        List<String> hints = onFx(() -> List.copyOf(find(failure, ListView.class, l -> true).getItems()));
        assertFalse(hints.isEmpty());
        assertTrue(String.valueOf(hints).contains("qty"), String.valueOf(hints));
        FxGui.pressButton(failure, ButtonType.OK);

        FxGui.press(dialog, "Update Schema");
        DialogPane error = FxGui.alert("Error updating schema");
        FxGui.pressButton(error, ButtonType.OK);
        assertEquals("[1]", get("/subjects/" + s + "/versions").replaceAll("\\s", ""));
        closeDialog(dialog);
    }

    @Test
    void setsASubjectsCompatibilityAndTheGlobalOne() throws Exception {
        String s = subject("compat");
        register(s, "AVRO", avro(""));
        select(s);
        Parent dialog = openEdit();
        List<CompatibilityInfoCombo> combos = onFx(() -> FxGui.all(dialog, CompatibilityInfoCombo.class));
        onFx(() -> {
            combos.get(1).getField().setValue(Compatibility.FULL);
            return null;
        });
        FxGui.press(dialog, "Set Compatibility");
        assertEquals("Compatibility successfully updated!", pressOk("Compatibility check"));
        assertEquals(Compatibility.FULL, onFx(() -> combos.get(0).getField().getValue()));
        assertTrue(get("/config/" + s).contains("FULL"));
        closeDialog(dialog);

        String before = get("/config").replaceAll(".*\"compatibilityLevel\"\\s*:\\s*\"(\\w+)\".*", "$1");
        Compatibility other = before.equals("FORWARD") ? Compatibility.FORWARD_TRANSITIVE : Compatibility.FORWARD;
        try {
            ComboBox<Compatibility> global = globalCombo();
            Platform.runLater(() -> global.setValue(other));
            Parent confirm = FxGui.dialog("Change default compatibility level to " + other);
            FxGui.press(confirm, "Yes");
            await(() -> get("/config").contains(other.name()));
            await(() -> onFx(() -> global.getValue() == other));
        } finally {
            http("PUT", REGISTRY + "/config", "{\"compatibility\":\"" + before + "\"}");
        }
    }

    @Test
    void deletesOneVersionAndTheLatestSoftAndHard() throws Exception {
        String s = subject("versions");
        register(s, "AVRO", avro(""));
        register(s, "AVRO", avro(",{\"name\":\"a\",\"type\":\"int\",\"default\":0}"));
        register(s, "AVRO", avro(",{\"name\":\"a\",\"type\":\"int\",\"default\":0},{\"name\":\"b\",\"type\":\"int\",\"default\":0}"));
        select(s);
        lowerTab(1);
        SchemaVersionsTable versions = await(() -> onFx(() -> find(view, SchemaVersionsTable.class, t -> t.getItems().size() == 3)));
        Button deleteFirst = await(() -> onFx(() -> FxGui.all(versions, TableCell.class).stream()
                .filter(c -> c.getTableColumn() == versions.getColumns().getLast() && c.getItem() instanceof SchemaSubjectDTO d
                        && d.getVersion().equals("1") && c.getGraphic() instanceof Button)
                .map(c -> (Button) c.getGraphic()).findFirst().orElse(null)));
        FxGui.press(deleteFirst);
        delete("Version 1", false);
        await(() -> get("/subjects/" + s + "/versions").replaceAll("\\s", "").equals("[2,3]"));
        assertTrue(get("/subjects/" + s + "/versions?deleted=true").replaceAll("\\s", "").equals("[1,2,3]"));

        FxGui.press(onFx(() -> view.lookup("#schemaToolBar")), "Delete Schema");
        delete("The latest version", true);
        await(() -> get("/subjects/" + s + "/versions").replaceAll("\\s", "").equals("[2]"));
        assertEquals("[1,2]", get("/subjects/" + s + "/versions?deleted=true").replaceAll("\\s", ""));
        lowerTab(0);
    }

    @Test
    void deletesASubjectSoftThenHard() throws Exception {
        String soft = subject("soft");
        String hard = subject("hard");
        register(soft, "AVRO", avro(""));
        register(hard, "AVRO", avro(""));

        select(soft);
        FxGui.press(onFx(() -> view.lookup("#schemaToolBar")), "Delete Schema");
        delete("The subject with all its versions", false);
        await(() -> !get("/subjects").contains(soft));
        assertTrue(get("/subjects?deleted=true").contains(soft));
        showOnly(soft, 0);

        select(hard);
        FxGui.press(onFx(() -> view.lookup("#schemaToolBar")), "Delete Schema");
        delete("The subject with all its versions", true);
        await(() -> !get("/subjects?deleted=true").contains(hard));
        showOnly(hard, 0);
    }

    static ComboBox<Compatibility> globalCombo() throws Exception {
        return onFx(() -> find(view, CompatibilityHbox.class, h -> true).getCompatibilityCombo().getField());
    }

    /** Picks the Schema (0) or All Versions (1) tab below the list. */
    static void lowerTab(int index) throws Exception {
        onFx(() -> {
            find(view, TabPane.class, t -> t.getTabs().size() == 2).getSelectionModel().select(index);
            return null;
        });
    }

    /** Picks the choice in the delete dialog and deletes. */
    static void delete(String choice, boolean permanent) throws Exception {
        Parent dialog = FxGui.dialog("Delete Schema");
        onFx(() -> {
            find(dialog, RadioButton.class, r -> r.getText().equals(choice)).setSelected(true);
            find(dialog, CheckBox.class, c -> true).setSelected(permanent);
            return null;
        });
        FxGui.press(dialog, "Delete");
        FxGui.closed("Delete Schema");
    }

    static Parent openEdit() throws Exception {
        FxGui.press(onFx(() -> view.lookup("#schemaToolBar")), "Edit Schema");
        return FxGui.dialog("Update Schema");
    }

    /** Presses OK in the alert with the title; its message. */
    static String pressOk(String title) throws Exception {
        DialogPane alert = (DialogPane) FxGui.dialog(title);
        String text = onFx(alert::getContentText);
        FxGui.pressButton(alert, ButtonType.OK);
        return text;
    }

    static void closeDialog(Parent dialog) throws Exception {
        String title = onFx(() -> ((Stage) dialog.getScene().getWindow()).getTitle());
        FxGui.pressButton(dialog, ButtonType.CLOSE);
        FxGui.closed(title);
    }
}
