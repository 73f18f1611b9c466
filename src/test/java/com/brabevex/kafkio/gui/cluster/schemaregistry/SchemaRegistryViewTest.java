/*
 * Drives the Schema Registry view of one connected local cluster: the subject list, the schema
 * details and versions, and the create, edit, compatibility and delete dialogs. Subjects are
 * registered either with register() or through the dialogs, and each test then checks both the
 * view and the registry's REST answers, read with get(). The view is opened once and shared.
 * showOnly() refreshes and filters the list and waits for an exact row count, select() picks the
 * single remaining row, openEdit() adds a first version and opens Edit Schema, and delete() fills
 * in the delete dialog. Tests that switch the lower tabs switch back to tab 0, and each subject
 * carries RUN and a job name so that tests and runs stay apart.
 */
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.brabevex.kafkio.gui.GuiTestSupport.REGISTRY;
import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.all;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.button;
import static com.brabevex.kafkio.gui.GuiTestSupport.cells;
import static com.brabevex.kafkio.gui.GuiTestSupport.closeWindows;
import static com.brabevex.kafkio.gui.GuiTestSupport.connect;
import static com.brabevex.kafkio.gui.GuiTestSupport.dialog;
import static com.brabevex.kafkio.gui.GuiTestSupport.find;
import static com.brabevex.kafkio.gui.GuiTestSupport.http;
import static com.brabevex.kafkio.gui.GuiTestSupport.idle;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.openNode;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.register;
import static com.brabevex.kafkio.gui.GuiTestSupport.text;
import static com.brabevex.kafkio.gui.GuiTestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Schema Registry view of a connected local cluster, against the stand-in registry. */
class SchemaRegistryViewTest {

    /**
     * The current time in milliseconds written in base 36, which makes every subject name unique
     * to this run.
     */
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    static SchemaRegistryView view;

    @BeforeAll
    static void open() throws Exception {
        view = openNode(connect(addLocalCluster("g18-registry")), ClusterGroupHierarchyType.SCHEMA_REGISTRY, SchemaRegistryView.class);
    }

    @AfterEach
    void closeDialogs() throws Exception {
        closeWindows();
    }

    static String subject(String job) {
        // For example, with RUN "rs0" and job "view" the subject is "g18-rs0-view-value".
        return "g18-" + RUN + "-" + job + "-value";
    }

    static String avro(String extraFields) {
        // An Avro record named Order with a string id. The extra fields are spliced inside the
        // fields array, so they must start with a comma; avro("") gives only the id field.
        return "{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"string\"}" + extraFields + "]}";
    }

    static String get(String path) throws Exception {
        // Returns only the body, and does not check the status code.
        return http("GET", REGISTRY + path, null).body();
    }

    /** Refreshes the list, filters it to the subject prefix; the rows shown. */
    static List<SchemaSubjectDTO> showOnly(String filter, int rows) throws Exception {
        press(view, "Refresh All Schemas");
        type(onFx(() -> find(view, TextField.class, f -> "Filter schemas...".equals(f.getPromptText()))), filter);
        // Waits for the filter to take effect before counting rows. The count must match exactly,
        // so too many rows keep the wait going just as too few do.
        idle();
        SchemasTable table = onFx(() -> find(view, SchemasTable.class));
        return await(() -> onFx(() -> table.getItems().size() == rows ? List.copyOf(table.getItems()) : null));
    }

    static void select(String subject) throws Exception {
        // The full subject name is used as the filter and must leave exactly one row, which is
        // then selected.
        showOnly(subject, 1);
        SchemasTable table = onFx(() -> find(view, SchemasTable.class));
        onFx(() -> {
            table.getSelectionModel().select(0);
            return null;
        });
    }

    @Test
    void listsSubjectsWithTheirLatestVersionAndTheGlobalCompatibility() throws Exception {
        String orders = subject("list-orders");
        String users = subject("list-users");
        // The second version adds an optional note field with a null default, so the registry
        // accepts it as version 2.
        String latest = avro(",{\"name\":\"note\",\"type\":[\"null\",\"string\"],\"default\":null}");
        register(orders, "AVRO", avro(""));
        int ordersId = register(orders, "AVRO", latest);
        int usersId = register(users, "JSON", "{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"}}}");

        List<SchemaSubjectDTO> rows = showOnly("g18-" + RUN + "-list-", 2);
        SchemaSubjectDTO order = rows.stream().filter(r -> r.getSubject().equals(orders)).findFirst().orElseThrow();
        SchemaSubjectDTO user = rows.stream().filter(r -> r.getSubject().equals(users)).findFirst().orElseThrow();
        // Extracts the compatibilityLevel value by replacing the whole body with the captured
        // word. If the field is missing, the body comes back unchanged.
        String global = get("/config").replaceAll(".*\"compatibilityLevel\"\\s*:\\s*\"(\\w+)\".*", "$1");
        // The subject sets no level of its own, so the row is expected to show the global level,
        // and version 2 as the latest.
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

        // Waits for a code area showing "total", which only the latest version contains.
        BaseCodeArea area = await(() -> onFx(() -> find(view, BaseCodeArea.class, a -> a.getText().contains("total"))));
        // Whitespace is stripped on both sides, since the view may format the schema differently.
        assertEquals(latest.replaceAll("\\s", ""), onFx(() -> area.getText().replaceAll("\\s", "")));
        String info = text(view);
        // The text has each label followed by its value on the next line. The trailing newline
        // after the id keeps id 1 from matching 12.
        assertTrue(info.contains("Schema ID:\n" + id + "\n") && info.contains("Version:\n2"), info);

        lowerTab(1);
        SchemaVersionsTable versions = await(() -> onFx(() -> find(view, SchemaVersionsTable.class, t -> t.getItems().size() == 2)));
        // The versions are sorted before comparing, because the table's order is not relied on.
        assertEquals(List.of("1", "2"), onFx(() -> versions.getItems().stream().map(SchemaSubjectDTO::getVersion).sorted().toList()));
        // Switches back to the Schema tab, since later tests look for the code area there.
        lowerTab(0);
    }

    @Test
    void openInWindowShowsTheSelectedSchema() throws Exception {
        String s = subject("window");
        String schema = avro(",{\"name\":\"shipped\",\"type\":\"boolean\",\"default\":false}");
        int id = register(s, "AVRO", schema);
        select(s);
        // Waits until the details show version 1 before opening the window.
        await(() -> text(view).contains("Version:\n1"));

        press(view, "Open in Window");
        Parent window = dialog("Subject: " + s);
        BaseCodeArea area = await(() -> onFx(() -> find(window, BaseCodeArea.class, a -> a.getText().contains("shipped"))));
        assertEquals(schema.replaceAll("\\s", ""), onFx(() -> area.getText().replaceAll("\\s", "")));
        assertTrue(text(window).contains("Schema ID:\n" + id + "\n"));
        answer(window, "Close");
    }

    @Test
    void createsAvroJsonAndProtobufSubjectsFromTheExamples() throws Exception {
        for (String type : List.of("Avro", "JSON", "Protobuf")) {
            String s = subject("create-" + type.toLowerCase());
            press(lookup(view, "#schemaRegistryToolBar"), "Create Schema");
            Parent dialog = dialog("Create Schema");
            type(onFx(() -> find(dialog, InfoTextField.class).getField()), s);
            press(dialog, type + " Example");
            press(dialog, "Create Schema");
            String message = answer("Schema created", "OK");
            assertTrue(message.startsWith("Schema created with ID: "), message);
            // After creating, the same dialog retitles itself "Update Schema", so the dialog
            // reference stays valid for Close.
            assertEquals("Update Schema", onFx(() -> ((Stage) dialog.getScene().getWindow()).getTitle()));
            String stored = get("/subjects/" + s + "/versions/1");
            assertTrue(stored.contains("\"version\":1"), stored);
            // JSON and Protobuf versions must carry a schemaType field, while an Avro version must
            // not.
            assertEquals(!type.equals("Avro"), stored.contains(type.equals("JSON") ? "\"schemaType\":\"JSON\"" : "\"schemaType\":\"PROTOBUF\""), stored);
            answer(dialog, "Close");
        }
        assertEquals(3, showOnly("g18-" + RUN + "-create-", 3).size());
    }

    @Test
    void aSchemaThatDoesNotParseShowsTheParseErrorAndCreatingItFails() throws Exception {
        String s = subject("bad");
        press(lookup(view, "#schemaRegistryToolBar"), "Create Schema");
        Parent dialog = dialog("Create Schema");
        onFx(() -> {
            find(dialog, InfoTextField.class).getField().setText(s);
            // Cuts the schema off mid-record, so it cannot parse.
            find(dialog, BaseCodeArea.class).replaceText("{\"type\":\"record\",\"name\":");
            return null;
        });
        InfoLabel validation = onFx(() -> find(dialog, InfoLabel.class));
        // The label is filled asynchronously once the editor content has been checked.
        await(() -> onFx(() -> validation.getText() != null && validation.getText().startsWith("failed @ line")));
        // the code never disabled Create for a schema that does not parse: the registry refuses it
        Button create = (Button) button(dialog, "Create Schema");
        assertFalse(onFx(create::isDisabled));
        press(create);
        String error = answer("Error creating schema", "OK");
        assertTrue(error.contains("Invalid AVRO schema"), error);
        // Nothing was registered, so the registry answers 404 for the subject.
        assertEquals(404, http("GET", REGISTRY + "/subjects/" + s + "/versions", null).statusCode());
        answer(dialog, "Close");
    }

    @Test
    void addsACompatibleNewVersionAfterTheCompatibilityCheck() throws Exception {
        String s = subject("evolve");
        Parent dialog = openEdit(s);
        // A new string field with a default, which the registry's check accepts.
        checkCompatibility(dialog, avro(",{\"name\":\"note\",\"type\":\"string\",\"default\":\"\"}"));
        assertEquals("Schema is compatible!", answer("Compatibility check", "OK"));
        press(dialog, "Update Schema");
        assertTrue(answer("Schema updated", "OK").contains("version: 2"));
        // Version 2 is added on top of openEdit's version 1.
        assertEquals("[1,2]", get("/subjects/" + s + "/versions").replaceAll("\\s", ""));
        answer(dialog, "Close");
    }

    @Test
    void anIncompatibleVersionShowsTheHintsAndIsNotRegistered() throws Exception {
        String s = subject("incompatible");
        Parent dialog = openEdit(s);
        // A new int field without a default, which this test expects the check to reject.
        checkCompatibility(dialog, avro(",{\"name\":\"qty\",\"type\":\"int\"}"));
        Parent failure = dialog("Compatibility Check Failure");
        List<String> hints = onFx(() -> List.copyOf(find(failure, ListView.class).getItems()));
        assertFalse(hints.isEmpty());
        // The failure dialog lists hints, and at least one of them names the field qty.
        assertTrue(String.valueOf(hints).contains("qty"), String.valueOf(hints));
        answer(failure, "OK");

        press(dialog, "Update Schema");
        String error = answer("Error updating schema", "OK");
        assertTrue(error.contains("incompatible"), error);
        // The rejected update must leave only version 1 stored.
        assertEquals("[1]", get("/subjects/" + s + "/versions").replaceAll("\\s", ""));
        answer(dialog, "Close");
    }

    @Test
    void setsASubjectsCompatibilityAndTheGlobalOne() throws Exception {
        String s = subject("compat");
        Parent dialog = openEdit(s);
        // The dialog has two compatibility combos. Index 1 is the one set here, and index 0 must
        // then show the subject's new level.
        List<CompatibilityInfoCombo> combos = onFx(() -> all(dialog, CompatibilityInfoCombo.class));
        onFx(() -> {
            combos.get(1).getField().setValue(Compatibility.FULL);
            return null;
        });
        press(dialog, "Set Compatibility");
        assertEquals("Compatibility successfully updated!", answer("Compatibility check", "OK"));
        assertEquals(Compatibility.FULL, onFx(() -> combos.get(0).getField().getValue()));
        assertTrue(get("/config/" + s).contains("FULL"));
        answer(dialog, "Close");

        String before = get("/config").replaceAll(".*\"compatibilityLevel\"\\s*:\\s*\"(\\w+)\".*", "$1");
        // Picks a level that differs from the current global one, so that setting it is a real
        // change: FORWARD_TRANSITIVE if the global level is FORWARD, FORWARD otherwise.
        Compatibility other = before.equals("FORWARD") ? Compatibility.FORWARD_TRANSITIVE : Compatibility.FORWARD;
        try {
            ComboBox<Compatibility> global = globalCombo();
            // The value is set without waiting for the FX call, and the confirmation dialog it
            // raises is answered next.
            Platform.runLater(() -> global.setValue(other));
            answer("Change default compatibility level to " + other, "Yes");
            await(() -> get("/config").contains(other.name()));
            await(() -> onFx(() -> global.getValue() == other));
        } finally {
            // Puts the global level back even when the test fails, since other subjects inherit
            // it.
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
        SchemaSubjectDTO first = onFx(() -> versions.getItems().stream().filter(d -> d.getVersion().equals("1")).findFirst().orElseThrow());
        // The last cell of version 1's row holds its delete button as the cell's graphic.
        press((Button) cells(versions, first).getLast().getGraphic());
        delete("Version 1", false);
        await(() -> get("/subjects/" + s + "/versions").replaceAll("\\s", "").equals("[2,3]"));
        // A soft delete hides version 1 from the active list, but the list with deleted=true still
        // shows all three versions.
        assertTrue(get("/subjects/" + s + "/versions?deleted=true").replaceAll("\\s", "").equals("[1,2,3]"));

        press(lookup(view, "#schemaToolBar"), "Delete Schema");
        delete("The latest version", true);
        // A permanent delete of the latest version removes 3 from both lists, leaving [2] active
        // and [1,2] in the deleted list.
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
        press(lookup(view, "#schemaToolBar"), "Delete Schema");
        delete("The subject with all its versions", false);
        // A soft delete of the subject removes it from /subjects, but it is still listed with
        // deleted=true.
        await(() -> !get("/subjects").contains(soft));
        assertTrue(get("/subjects?deleted=true").contains(soft));
        showOnly(soft, 0);

        select(hard);
        press(lookup(view, "#schemaToolBar"), "Delete Schema");
        delete("The subject with all its versions", true);
        // A hard delete removes the subject even from the deleted=true list.
        await(() -> !get("/subjects?deleted=true").contains(hard));
        showOnly(hard, 0);
    }

    static ComboBox<Compatibility> globalCombo() throws Exception {
        // The combo inside CompatibilityHbox is the view's global compatibility setting.
        return onFx(() -> find(view, CompatibilityHbox.class).getCompatibilityCombo().getField());
    }

    /** Picks the Schema (0) or All Versions (1) tab below the list. */
    static void lowerTab(int index) throws Exception {
        onFx(() -> {
            // Having exactly two tabs is what identifies the lower TabPane.
            find(view, TabPane.class, t -> t.getTabs().size() == 2).getSelectionModel().select(index);
            return null;
        });
    }

    /** Picks the choice in the delete dialog and deletes. */
    static void delete(String choice, boolean permanent) throws Exception {
        Parent dialog = dialog("Delete Schema");
        onFx(() -> {
            find(dialog, RadioButton.class, r -> r.getText().equals(choice)).setSelected(true);
            // The checkbox decides between a permanent and a soft delete.
            find(dialog, CheckBox.class).setSelected(permanent);
            return null;
        });
        answer(dialog, "Delete");
    }

    /** Registers a first Avro version of the subject, picks it and opens Edit Schema. */
    static Parent openEdit(String subject) throws Exception {
        // The subject must be new here, so that this registration becomes version 1.
        register(subject, "AVRO", avro(""));
        select(subject);
        press(lookup(view, "#schemaToolBar"), "Edit Schema");
        return dialog("Update Schema");
    }

    /** Puts the schema into the dialog and presses Check Compatibility. */
    static void checkCompatibility(Parent dialog, String schema) throws Exception {
        onFx(() -> {
            // Replaces the whole editor text, so the check sees only the given schema.
            find(dialog, BaseCodeArea.class).replaceText(schema);
            return null;
        });
        press(dialog, "Check Compatibility");
    }
}
