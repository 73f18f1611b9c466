/*
 * Every test shares one BrokersView on a connected local cluster, its BrokersTable, and the
 * BrokerDetails row that selectBroker stores and selects. The read tests compare cards, headers
 * and row texts with the bootstrap host and port. The settings tests open the Settings tab, find
 * one setting, and drive its edit window through an update, a reset and a refused value. AfterAll
 * deletes any override of that setting left on broker 1. The refresh test adds a four-partition
 * topic and waits for a new row object before it compares the counts.
 */
package com.brabevex.kafkio.gui.cluster.broker;

import app.testing.BrokerDetails;

import com.brabevex.common.javafx.gui.controls.InfoButton;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.cluster.broker.table.BrokersTable;
import com.brabevex.kafkio.gui.cluster.broker.tabs.logdirs.LogDirsTable;
import com.brabevex.kafkio.gui.cluster.broker.tabs.overview.BrokerOverviewTabView;
import com.brabevex.kafkio.gui.cluster.broker.tabs.settings.table.BrokerSettingsTableView;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerConfigDTO;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;

import java.util.List;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigResource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.brabevex.kafkio.gui.GuiTestSupport.BOOTSTRAP;
import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.admin;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.cards;
import static com.brabevex.kafkio.gui.GuiTestSupport.cells;
import static com.brabevex.kafkio.gui.GuiTestSupport.close;
import static com.brabevex.kafkio.gui.GuiTestSupport.connect;
import static com.brabevex.kafkio.gui.GuiTestSupport.dialog;
import static com.brabevex.kafkio.gui.GuiTestSupport.find;
import static com.brabevex.kafkio.gui.GuiTestSupport.headers;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.openNode;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.rowTexts;
import static com.brabevex.kafkio.gui.GuiTestSupport.showTab;
import static com.brabevex.kafkio.gui.GuiTestSupport.topic;
import static com.brabevex.kafkio.gui.GuiTestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Brokers node of a cluster on the local one-node broker (id 1). */
class BrokersViewTest {

    /**
     * The tests expect this setting to read "1", DEFAULT_CONFIG and not read-only until a test
     * changes it.
     */
    static final String SETTING = "log.cleaner.threads";
    /** The broker's host and port. */
    static final String[] HOST = BOOTSTRAP.split(":");
    static BrokersView view;
    static BrokersTable table;
    static BrokerDetails broker;

    @BeforeAll
    static void open() throws Exception {
        view = openNode(connect(addLocalCluster("g14-brokers")), ClusterGroupHierarchyType.BROKERS, BrokersView.class);
        table = await(() -> onFx(() -> find(view, BrokersTable.class)));
        selectBroker(null);
    }

    /** Selects the broker row once the list holds one other than the given one. */
    static void selectBroker(BrokerDetails before) throws Exception {
        // Waits until the table holds exactly one row that is a different object than the given
        // one, so a refresh can be recognized by identity. Passing null accepts any single row.
        // The row is stored in broker.
        broker = await(() -> onFx(() -> table.getItems().size() == 1 && table.getItems().getFirst() != before ? table.getItems().getFirst() : null));
        onFx(() -> {
            table.getSelectionModel().select(broker);
            return null;
        });
        // Waits until the view model holds this very object as its selected broker, so the tabs
        // that follow show its data.
        await(() -> onFx(() -> view.getViewModel().getSelectedBroker().getOptional().filter(b -> b == broker).isPresent()));
    }

    @AfterAll
    static void restoreSetting() throws Exception {
        // in case a test stopped half-way
        admin().incrementalAlterConfigs(Map.of(new ConfigResource(ConfigResource.Type.BROKER, "1"),
                List.of(new AlterConfigOp(new ConfigEntry(SETTING, ""), AlterConfigOp.OpType.DELETE)))).all().get();
    }

    static CtTableView<BrokerConfigDTO> settingsTable() throws Exception {
        showTab(view, "Settings");
        // Finds the settings table view first and then the CtTableView inside it, waiting because
        // the tab's content may not be there yet.
        return await(() -> onFx(() -> find(find(view, BrokerSettingsTableView.class), CtTableView.class)));
    }

    static BrokerConfigDTO setting(CtTableView<BrokerConfigDTO> settings, String name) throws Exception {
        // Yields null until the row appears, which keeps await polling.
        return await(() -> onFx(() -> settings.getItems().stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null)));
    }

    /** The setting's row: name, value, source, read-only (after the edit and search buttons). */
    static List<String> settingRow(CtTableView<BrokerConfigDTO> settings, String name) throws Exception {
        // Each row starts with the edit and search button cells. subList(2, 6) gives, for example,
        // [log.cleaner.threads, 1, DEFAULT_CONFIG, false].
        return rowTexts(settings, setting(settings, name)).subList(2, 6);
    }

    @Test
    void showsClusterCardsAndTheBrokerTable() throws Exception {
        // Polls until the Version card holds text, and only then reads all the cards.
        Map<String, String> shown = await(() -> {
            Map<String, String> c = cards(find(view, javafx.scene.layout.GridPane.class));
            return c.get("Version") != null && !c.get("Version").isEmpty() ? c : null;
        });
        assertEquals("1", shown.get("Brokers"));
        assertEquals("1", shown.get("Active Controller"));
        // Accepts a version such as "3.7": digits, a dot, then digits.
        assertTrue(shown.get("Version").matches("\\d+\\.\\d+"), shown.get("Version"));
        assertEquals("KRaft", shown.get("Controller Type"));
        assertEquals("0", shown.get("URP"));
        assertEquals("0", shown.get("Out-of-sync"));
        // one broker holds every partition: all online, all replicas in sync
        String[] online = shown.get("Online").split("/");
        assertEquals(online[0], online[1]);
        String[] inSync = shown.get("In-sync Replicas").split("/");
        assertEquals(inSync[0], inSync[1]);

        assertEquals(List.of("Broker ID", "Host", "Port", "Leaders", "Replicas", "Replicas Skew", "Leaders Skew", "Disk Usage"), headers(table));
        List<String> cells = rowTexts(table, broker);
        assertEquals(List.of("1", HOST[0], HOST[1]), cells.subList(0, 3));
        // With one broker holding every replica, its Leaders and Replicas counts are equal.
        assertEquals(cells.get(3), cells.get(4));
        assertTrue(Integer.parseInt(cells.get(3)) > 0);
        // Disk usage must read as a size, then " / ", then a number of segments, for example "1.2
        // MB / 5 segments".
        assertTrue(cells.get(7).matches(".+ / \\d+ segments"), cells.get(7));
    }

    @Test
    void aRefreshShowsTheNewPartitionsInTheCardsAndTheBrokerRowAlike() throws Exception {
        // Column 3 is Leaders. It is read before the topic is added.
        int leadersBefore = Integer.parseInt(rowTexts(table, broker).get(3));
        topic("g14-brokers", 4, Map.of());
        press(lookup(view, "#refreshButton"));
        // Passing the old row makes selectBroker wait for the refreshed row object.
        selectBroker(broker);
        String online = cards(find(view, javafx.scene.layout.GridPane.class)).get("Online").split("/")[0];
        // The online count must have grown by at least the four new partitions; for example, 10
        // before needs 14 or more. It must also equal the new row's Leaders cell.
        assertTrue(Integer.parseInt(online) >= leadersBefore + 4, online);
        assertEquals(online, rowTexts(table, broker).get(3));
    }

    @Test
    void showsTheSelectedBrokersOverview() throws Exception {
        showTab(view, "Overview");
        Map<String, String> shown = cards(find(view, BrokerOverviewTabView.class));
        assertEquals(HOST[0], shown.get("Host"));
        assertEquals(HOST[1], shown.get("Port"));
        // The segment count is compared with the selected broker's own disk usage, so the card
        // shows that broker's data.
        assertEquals(String.valueOf(broker.getDiskUsage().getSegmentCount()), shown.get("Segment Count"));
        // Accepts a number and a unit, for example "1.5 MB".
        assertTrue(shown.get("Segment Size").matches("[\\d.,]+ \\w+"), shown.get("Segment Size"));
    }

    @Test
    void showsTheLogDirs() throws Exception {
        showTab(view, "Log Dirs");
        LogDirsTable logDirs = await(() -> onFx(() -> find(view, LogDirsTable.class)));
        assertEquals(List.of("Directory", "Error", "Topics", "Partitions"), headers(logDirs));
        // Yields the row only once exactly one log directory is listed.
        var dir = await(() -> onFx(() -> logDirs.getItems().size() == 1 ? logDirs.getItems().getFirst() : null));
        List<String> cells = rowTexts(logDirs, dir);
        assertTrue(cells.get(0).contains("kraft"), cells.get(0));
        assertTrue(Integer.parseInt(cells.get(2)) > 0);
        // Every topic has at least one partition, so the Partitions cell cannot be smaller than
        // the Topics cell.
        assertTrue(Integer.parseInt(cells.get(3)) >= Integer.parseInt(cells.get(2)));
    }

    @Test
    void showsTheSettingsAndSearchesOneOnline() throws Exception {
        CtTableView<BrokerConfigDTO> settings = settingsTable();
        // The two button columns come first, so the named headers start at index 2.
        assertEquals(List.of("Name", "Value", "Source", "Read Only"), headers(settings).subList(2, 6));
        assertEquals(List.of(SETTING, "1", "DEFAULT_CONFIG", "false"), settingRow(settings, SETTING));
        assertEquals("true", settingRow(settings, "log.dirs").get(3));

        // no browser here: the address goes to the clipboard and the user is told
        press((Button) cells(settings, setting(settings, SETTING)).get(1).getGraphic());
        String told = answer("No browser could be opened", "OK");
        String address = "http://www.google.com/search?q=kafka broker " + SETTING;
        assertTrue(told.contains(address), told);
        // The clipboard is read on the FX thread. It must hold exactly the address that was
        // reported.
        assertEquals(address, onFx(() -> javafx.scene.input.Clipboard.getSystemClipboard().getString()));
    }

    /** Opens the edit window of the setting from its row's edit button. */
    static Parent edit(CtTableView<BrokerConfigDTO> settings, String name) throws Exception {
        // Cell 0's graphic is the edit button, which opens the update window.
        press((Button) cells(settings, setting(settings, name)).getFirst().getGraphic());
        return dialog("Broker Setting Update");
    }

    static TextField valueField(Parent window) throws Exception {
        // The value field is found by its "Value" prompt text, waiting until the window shows it.
        return await(() -> onFx(() -> find(window, TextField.class, f -> "Value".equals(f.getPromptText()))));
    }

    @Test
    void changesADynamicSettingAndResetsIt() throws Exception {
        CtTableView<BrokerConfigDTO> settings = settingsTable();
        Parent window = edit(settings, SETTING);
        // try/finally closes the window even when a wait or an assertion fails, so later tests
        // find no stray window.
        try {
            TextField value = valueField(window);
            assertEquals("1", onFx(value::getText));
            // Updating takes two answers in turn: the confirmation, then the success notice.
            type(value, "2");
            press(lookup(window, "#updateBtn"));
            answer("Are you sure you want to update this broker setting?", "Yes");
            answer("The setting was updated", "OK");
            // After the update the row must read value 2 with source DYNAMIC_BROKER_CONFIG.
            await(() -> settingRow(settings, SETTING).equals(List.of(SETTING, "2", "DYNAMIC_BROKER_CONFIG", "false")));

            // The reset InfoButton wraps its Button, so the press goes to getField().
            press(GuiTestSupport.<InfoButton>lookup(window, "#resetBtn").getField());
            answer("Are you sure you want to reset this broker setting?", "Yes");
            answer("The setting was updated", "OK");
            // The reset must bring back value 1 with source DEFAULT_CONFIG.
            await(() -> settingRow(settings, SETTING).equals(List.of(SETTING, "1", "DEFAULT_CONFIG", "false")));
        } finally {
            close(window);
        }
    }

    @Test
    void aValueTheBrokerRefusesShowsItsError() throws Exception {
        CtTableView<BrokerConfigDTO> settings = settingsTable();
        Parent window = edit(settings, SETTING);
        try {
            // "many" is not a number, so the broker refuses the value. The error notice must quote
            // the broker's message.
            type(valueField(window), "many");
            press(lookup(window, "#updateBtn"));
            answer("Are you sure you want to update this broker setting?", "Yes");
            String text = answer("Error updating broker settings.", "OK");
            assertTrue(text.contains("Invalid value many for configuration " + SETTING), text);
        } finally {
            close(window);
        }
        // After the refusal, the row must still show the default value and source.
        assertEquals(List.of(SETTING, "1", "DEFAULT_CONFIG", "false"), settingRow(settings, SETTING));
    }
}
