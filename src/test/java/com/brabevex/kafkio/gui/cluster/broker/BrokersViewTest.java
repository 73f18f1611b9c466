package com.brabevex.kafkio.gui.cluster.broker;

import app.testing.BrokerDetails;

import com.brabevex.common.javafx.gui.controls.InfoButton;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.cluster.broker.table.BrokersTable;
import com.brabevex.kafkio.gui.cluster.broker.tabs.logdirs.LogDirsTable;
import com.brabevex.kafkio.gui.cluster.broker.tabs.overview.BrokerOverviewTabView;
import com.brabevex.kafkio.gui.cluster.broker.tabs.settings.table.BrokerSettingsTableView;
import com.brabevex.kafkio.gui.cluster.consumer.ClusterNodeGui;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerConfigDTO;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;

import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.cluster.consumer.ClusterNodeGui.all;
import static com.brabevex.kafkio.gui.cluster.consumer.ClusterNodeGui.cards;
import static com.brabevex.kafkio.gui.cluster.consumer.ClusterNodeGui.cell;
import static com.brabevex.kafkio.gui.cluster.consumer.ClusterNodeGui.click;
import static com.brabevex.kafkio.gui.cluster.consumer.ClusterNodeGui.dialog;
import static com.brabevex.kafkio.gui.cluster.consumer.ClusterNodeGui.first;
import static com.brabevex.kafkio.gui.cluster.consumer.ClusterNodeGui.headers;
import static com.brabevex.kafkio.gui.cluster.consumer.ClusterNodeGui.press;
import static com.brabevex.kafkio.gui.cluster.consumer.ClusterNodeGui.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Brokers node of a cluster on the local one-node broker (id 1 at 127.0.0.1:19092). */
class BrokersViewTest {

    static final String SETTING = "log.cleaner.threads";
    static BrokersView view;
    static BrokersTable table;
    static BrokerDetails broker;

    @BeforeAll
    static void open() throws Exception {
        view = ClusterNodeGui.open("g14-brokers", ClusterGroupHierarchyType.BROKERS, BrokersView.class);
        table = await(() -> onFx(() -> first(view, BrokersTable.class)));
        selectBroker(null);
    }

    /** Selects the broker row once the list holds one other than the given one. */
    static void selectBroker(BrokerDetails before) throws Exception {
        broker = await(() -> onFx(() -> table.getItems().size() == 1 && table.getItems().getFirst() != before ? table.getItems().getFirst() : null));
        onFx(() -> {
            table.getSelectionModel().select(broker);
            return null;
        });
        await(() -> onFx(() -> view.getViewModel().getSelectedBroker().getOptional().filter(b -> b == broker).isPresent()));
    }

    @AfterAll
    static void restoreSetting() throws Exception {
        // in case a test stopped half-way
        try (var admin = org.apache.kafka.clients.admin.Admin.create(Map.of("bootstrap.servers", ClusterNodeGui.BOOTSTRAP))) {
            var resource = new org.apache.kafka.common.config.ConfigResource(org.apache.kafka.common.config.ConfigResource.Type.BROKER, "1");
            admin.incrementalAlterConfigs(Map.of(resource, List.of(new org.apache.kafka.clients.admin.AlterConfigOp(
                    new org.apache.kafka.clients.admin.ConfigEntry(SETTING, ""), org.apache.kafka.clients.admin.AlterConfigOp.OpType.DELETE)))).all().get();
        }
    }

    static void showTab(String title) throws Exception {
        onFx(() -> {
            TabPane tabs = all(view, TabPane.class).getFirst();
            tabs.getSelectionModel().select(tabs.getTabs().stream().filter(t -> t.getText().equals(title)).findFirst().orElseThrow());
            return null;
        });
    }

    static CtTableView<BrokerConfigDTO> settingsTable() throws Exception {
        showTab("Settings");
        return await(() -> onFx(() -> first(first(view, BrokerSettingsTableView.class), CtTableView.class)));
    }

    static BrokerConfigDTO setting(CtTableView<BrokerConfigDTO> settings, String name) throws Exception {
        return await(() -> onFx(() -> settings.getItems().stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null)));
    }

    /** The setting's row: name, value, source, read-only (after the edit and search buttons). */
    static List<String> settingRow(CtTableView<BrokerConfigDTO> settings, String name) throws Exception {
        return row(settings, setting(settings, name)).subList(2, 6);
    }

    @Test
    void showsClusterCardsAndTheBrokerTable() throws Exception {
        Map<String, String> shown = await(() -> {
            Map<String, String> c = cards(first(view, javafx.scene.layout.GridPane.class));
            return c.get("Version") != null && !c.get("Version").isEmpty() ? c : null;
        });
        assertEquals("1", shown.get("Brokers"));
        assertEquals("1", shown.get("Active Controller"));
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
        List<String> cells = row(table, broker);
        assertEquals(List.of("1", "127.0.0.1", "19092"), cells.subList(0, 3));
        assertEquals(cells.get(3), cells.get(4));
        assertTrue(Integer.parseInt(cells.get(3)) > 0);
        assertTrue(cells.get(7).matches(".+ / \\d+ segments"), cells.get(7));
    }

    @Test
    void aRefreshShowsTheNewPartitionsInTheCardsAndTheBrokerRowAlike() throws Exception {
        int leadersBefore = Integer.parseInt(row(table, broker).get(3));
        try (var admin = org.apache.kafka.clients.admin.Admin.create(Map.of("bootstrap.servers", ClusterNodeGui.BOOTSTRAP))) {
            admin.createTopics(List.of(new org.apache.kafka.clients.admin.NewTopic("g14-brokers-" + System.nanoTime(), 4, (short) 1))).all().get();
        }
        click(GuiTestSupport.lookup(view, "#refreshButton"));
        selectBroker(broker);
        String online = cards(first(view, javafx.scene.layout.GridPane.class)).get("Online").split("/")[0];
        assertTrue(Integer.parseInt(online) >= leadersBefore + 4, online);
        assertEquals(online, row(table, broker).get(3));
    }

    @Test
    void showsTheSelectedBrokersOverview() throws Exception {
        showTab("Overview");
        Map<String, String> shown = cards(first(view, BrokerOverviewTabView.class));
        assertEquals("127.0.0.1", shown.get("Host"));
        assertEquals("19092", shown.get("Port"));
        assertEquals(String.valueOf(broker.getDiskUsage().getSegmentCount()), shown.get("Segment Count"));
        assertTrue(shown.get("Segment Size").matches("[\\d.,]+ \\w+"), shown.get("Segment Size"));
    }

    @Test
    void showsTheLogDirs() throws Exception {
        showTab("Log Dirs");
        LogDirsTable logDirs = await(() -> onFx(() -> first(view, LogDirsTable.class)));
        assertEquals(List.of("Directory", "Error", "Topics", "Partitions"), headers(logDirs));
        var dir = await(() -> onFx(() -> logDirs.getItems().size() == 1 ? logDirs.getItems().getFirst() : null));
        List<String> cells = row(logDirs, dir);
        assertTrue(cells.get(0).contains("kraft"), cells.get(0));
        assertTrue(Integer.parseInt(cells.get(2)) > 0);
        assertTrue(Integer.parseInt(cells.get(3)) >= Integer.parseInt(cells.get(2)));
    }

    @Test
    void showsTheSettingsAndSearchesOneOnline() throws Exception {
        CtTableView<BrokerConfigDTO> settings = settingsTable();
        assertEquals(List.of("Name", "Value", "Source", "Read Only"), headers(settings).subList(2, 6));
        assertEquals(List.of(SETTING, "1", "DEFAULT_CONFIG", "false"), settingRow(settings, SETTING));
        assertEquals("true", settingRow(settings, "log.dirs").get(3));

        // no browser here: the address goes to the clipboard and the user is told
        click((Button) cell(settings, setting(settings, SETTING), 1).getGraphic());
        DialogPane told = dialog("No browser could be opened");
        String address = "http://www.google.com/search?q=kafka broker " + SETTING;
        assertTrue(onFx(told::getContentText).contains(address));
        assertEquals(address, onFx(() -> javafx.scene.input.Clipboard.getSystemClipboard().getString()));
        press(told, "OK");
    }

    /** Opens the edit window of the setting from its row's edit button. */
    static Stage edit(CtTableView<BrokerConfigDTO> settings, String name) throws Exception {
        click((Button) cell(settings, setting(settings, name), 0).getGraphic());
        return GuiTestSupport.window("Broker Setting Update");
    }

    static TextField valueField(Stage window) throws Exception {
        return await(() -> onFx(() -> all(window.getScene().getRoot(), TextField.class).stream()
                .filter(f -> "Value".equals(f.getPromptText())).findFirst().orElse(null)));
    }

    @Test
    void changesADynamicSettingAndResetsIt() throws Exception {
        CtTableView<BrokerConfigDTO> settings = settingsTable();
        Stage window = edit(settings, SETTING);
        try {
            TextField value = valueField(window);
            assertEquals("1", onFx(value::getText));
            onFx(() -> {
                value.setText("2");
                return null;
            });
            click((Button) onFx(() -> window.getScene().lookup("#updateBtn")));
            press(dialog("Are you sure you want to update this broker setting?"), "Yes");
            press(dialog("The setting was updated"), "OK");
            await(() -> settingRow(settings, SETTING).equals(List.of(SETTING, "2", "DYNAMIC_BROKER_CONFIG", "false")));

            click(onFx(() -> ((InfoButton) window.getScene().lookup("#resetBtn")).getField()));
            press(dialog("Are you sure you want to reset this broker setting?"), "Yes");
            press(dialog("The setting was updated"), "OK");
            await(() -> settingRow(settings, SETTING).equals(List.of(SETTING, "1", "DEFAULT_CONFIG", "false")));
        } finally {
            close(window);
        }
    }

    static void close(Stage window) throws Exception {
        onFx(() -> {
            window.close();
            return null;
        });
    }

    @Test
    void aValueTheBrokerRefusesShowsItsError() throws Exception {
        CtTableView<BrokerConfigDTO> settings = settingsTable();
        Stage window = edit(settings, SETTING);
        try {
            TextField value = valueField(window);
            onFx(() -> {
                value.setText("many");
                return null;
            });
            click((Button) onFx(() -> window.getScene().lookup("#updateBtn")));
            press(dialog("Are you sure you want to update this broker setting?"), "Yes");
            DialogPane error = dialog("Error updating broker settings.");
            String text = onFx(error::getContentText);
            assertTrue(text.contains("Invalid value many for configuration " + SETTING), text);
            press(error, "OK");
        } finally {
            close(window);
        }
        assertEquals(List.of(SETTING, "1", "DEFAULT_CONFIG", "false"), settingRow(settings, SETTING));
    }
}
