/*
 * Exercises the Messages tab of a topic on the local broker: browsing, filtering, record details,
 * copying, dumping, offset checks, live streaming and paging. Before any test, open creates two
 * topics, fills them with send, connects, and shows the 30-record topic. The shown view is kept in
 * a static field that show replaces. The tests run in a fixed order and share that view, so each
 * resets the controls it changed for the next one, and only the last test moves to the paging
 * topic. search fires Search and waits for the tasks it started to end, and shown waits for the
 * table to hold an exact number of rows.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages;

import com.brabevex.common.javafx.gui.controls.InfoComboBox;
import com.brabevex.common.javafx.gui.controls.InfoCustomTextField;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.gui.controls.codearea.JSONCodeArea;
import com.brabevex.common.javafx.gui.controls.codearea.XMLCodeArea;
import com.brabevex.common.util.DisplayTypes.DisplayType;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.cluster.topic.InfoInternalPartitionCheckComboBox;
import com.brabevex.kafkio.gui.cluster.topic.TopicsView;
import com.brabevex.kafkio.gui.cluster.topic.messages.table.MessageTableRow;
import com.brabevex.kafkio.gui.cluster.topic.messages.table.TopicMessageTable;
import com.brabevex.kafkio.gui.common.StreamingButton;
import com.brabevex.kafkio.logic.kafka.client.MaxPageSize;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.SearchType;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import com.dlsc.gemsfx.CalendarPicker;
import com.dlsc.gemsfx.TimePicker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.all;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.connect;
import static com.brabevex.kafkio.gui.GuiTestSupport.contextMenu;
import static com.brabevex.kafkio.gui.GuiTestSupport.find;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.openTopic;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.producer;
import static com.brabevex.kafkio.gui.GuiTestSupport.topic;
import static com.brabevex.kafkio.gui.GuiTestSupport.type;
import static com.brabevex.kafkio.gui.GuiTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Messages tab of a topic of 30 records (10 on each of 3 partitions, key "key-N", JSON value with
 * "name":"item-N", header "src"="g12") on the local broker, driven from the program's start: browse,
 * filter, details, copy, dump, offset check, live stream, paging (a topic of 600 records).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TopicMessagesTabTest {

    /**
     * Rounded down to the minute and then moved back one more minute, so every record sent in open
     * is later. A class loaded at 10:37:42 gives 10:36:00.
     */
    private static final LocalDateTime STARTED = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusMinutes(1);

    /**
     * A new directory for each test; the dump test writes its file there.
     */
    @TempDir
    Path dir;

    static String topic;
    /**
     * 600 records on one partition, at offsets 0 to 599, for paging.
     */
    static String pagingTopic;
    static ClusterContext cluster;
    /**
     * The Messages tab now shown; show replaces it whenever a topic is picked.
     */
    static TopicMessagesTabView view;

    @BeforeAll
    static void open() throws Exception {
        topic = topic("g12-messages", 3, Map.of());
        pagingTopic = topic("g12-paging", 1, Map.of());
        try (KafkaProducer<String, String> producer = producer()) {
            // Record i goes to partition i % 3, so each partition gets 10. Partition 1 holds
            // records 1, 4, …, 28 at offsets 0 to 9, and record 29 sits at offset 9 of partition
            // 2.
            for (int i = 0; i < 30; i++) {
                send(producer, topic, i % 3, i);
            }
            for (int i = 0; i < 600; i++) {
                send(producer, pagingTopic, 0, i);
            }
        }
        // The cluster is added and connected only after all records exist, so the first load sees
        // them.
        cluster = connect(addLocalCluster("g12-messages"));
        show(topic);
    }

    /** Picks the topic in the Topics view and waits for its Messages tab. */
    static void show(String name) throws Exception {
        // The old view is kept so the wait can tell the new Messages tab from the one shown
        // before. On the first call it is null.
        TopicMessagesTabView before = view;
        TopicsView topics = openTopic(cluster, name);
        view = await(() -> onFx(() -> {
            TopicMessagesTabView shown = find(topics, TopicMessagesTabView.class);
            return shown != before ? shown : null;
        }));
    }

    /**
     * Sends record number n to the partition: key "key-n", value {"id":n,"name":"item-n"} (record 29:
     * {@code <item id="29"><name>item-29</name></item>}), header src=g12.
     */
    static void send(KafkaProducer<String, String> producer, String to, int partition, int n) throws Exception {
        // Only record 29 is XML, so the details test can compare a JSON value with an XML one.
        String value = n == 29 ? "<item id=\"29\"><name>item-29</name></item>" : "{\"id\":" + n + ",\"name\":\"item-" + n + "\"}";
        ProducerRecord<String, String> record = new ProducerRecord<>(to, partition, "key-" + n, value);
        record.headers().add("src", "g12".getBytes(StandardCharsets.UTF_8));
        // get() waits for each send to finish, so offsets follow the order of sending.
        producer.send(record).get();
    }

    static <T extends Node> T node(String id) throws Exception {
        // Looks up by id within the current view; the caller's variable type fixes T.
        return lookup(view, "#" + id);
    }

    static TopicMessageTable table() throws Exception {
        return await(() -> onFx(() -> find(view, TopicMessageTable.class)));
    }

    /** Sets the mode, fires Search and waits until the tasks it started have ended. */
    private static void search(SearchType type) throws Exception {
        InfoComboBox<SearchType> types = node("searchTypeDropdown");
        SplitMenuButton search = node("searchBtn");
        ObservableList<Task<?>> tasks = GuiTestSupport.service(ClusterStateManager.class).getTasks();
        // The task list is read before and after firing in one FX call, so the tasks this Search
        // added are the ones that were not there before.
        List<Task<?>> started = onFx(() -> {
            List<Task<?>> before = List.copyOf(tasks);
            types.getField().setValue(type);
            search.fire();
            return tasks.stream().filter(t -> !before.contains(t)).toList();
        });
        // Fails if the Search started no task, which would otherwise let the wait pass at once.
        assertFalse(started.isEmpty());
        await(() -> started.stream().allMatch(Task::isDone));
    }

    /** The records of the table once it shows the count (for none, after a second for late rows). */
    private static List<DecodedRecord> shown(int count) throws Exception {
        TopicMessageTable table = table();
        // An empty table meets a count of 0 straight away, so a one-second pause first lets any
        // late rows arrive and fail the check.
        Thread.sleep(count == 0 ? 1000 : 0);
        // Returns null, and so keeps waiting, until the table holds exactly count rows.
        return await(() -> onFx(() -> table.getItems().size() == count
                ? table.getItems().stream().map(r -> r.getRecord().getRecord()).toList() : null));
    }

    private static void at(LocalDateTime time) throws Exception {
        CalendarPicker date = find(view, CalendarPicker.class);
        TimePicker clock = find(view, TimePicker.class);
        // Both pickers are set from one LocalDateTime on the FX thread, and timestamp searches use
        // the moment they show.
        onFx(() -> {
            date.setValue(time.toLocalDate());
            clock.setTime(time.toLocalTime());
            return null;
        });
    }

    @Test
    @Order(1)
    void browsesBySeekModeAndPartition() throws Exception {
        search(SearchType.LATEST);
        assertEquals(30, shown(30).size());
        search(SearchType.EARLIEST);
        assertEquals(30, shown(30).size());

        InfoTextField offset = node("offsetTextField");
        // From offset 7 each of the 3 partitions keeps offsets 7, 8 and 9: 9 rows.
        type(offset.getField(), "7");
        search(SearchType.FROM_OFFSET);
        assertTrue(shown(9).stream().allMatch(r -> r.getOffset() >= 7));
        // To offset 2 each partition keeps offsets 0, 1 and 2: again 9 rows.
        type(offset.getField(), "2");
        search(SearchType.TO_OFFSET);
        assertTrue(shown(9).stream().allMatch(r -> r.getOffset() <= 2));

        LocalDateTime future = LocalDateTime.now().plusMinutes(2);
        // From STARTED every record is later, so FROM gives all 30 and TO gives none. Two minutes
        // ahead the results swap.
        at(STARTED);
        search(SearchType.FROM_TIMESTAMP);
        assertEquals(30, shown(30).size());
        search(SearchType.TO_TIMESTAMP);
        assertEquals(0, shown(0).size());
        at(future);
        search(SearchType.FROM_TIMESTAMP);
        assertEquals(0, shown(0).size());
        search(SearchType.TO_TIMESTAMP);
        assertEquals(30, shown(30).size());

        InfoInternalPartitionCheckComboBox partitions = node("partitionDropdown");
        onFx(() -> {
            // Checking only partition 1 leaves its 10 records. The checks are cleared afterwards,
            // so later tests search every partition.
            partitions.getField().getCheckModel().check(partitions.getField().getItems().stream()
                    .filter(p -> p.getId() == 1).findFirst().orElseThrow());
            return null;
        });
        search(SearchType.LATEST);
        assertTrue(shown(10).stream().allMatch(r -> r.getPartition() == 1));
        onFx(() -> {
            partitions.getField().getCheckModel().clearChecks();
            return null;
        });
    }

    @Test
    @Order(2)
    void filtersByText() throws Exception {
        InfoCustomTextField filter = node("containsStringFilterTextField");
        // item-2 matches record 2 and records 20 to 29: 11 rows, whose keys are key-2 or key-2
        // followed by one digit. The filter is emptied again for the next test.
        type(filter.getField(), "item-2");
        search(SearchType.LATEST);
        assertTrue(shown(11).stream().allMatch(r -> r.getKeyString().matches("key-2\\d?")));
        type(filter.getField(), "");
    }

    private static MessageTableRow select(int partition, long offset) throws Exception {
        TopicMessageTable table = table();
        // Selects the record's row and scrolls it into view, so the detail panes show that record.
        return onFx(() -> {
            MessageTableRow row = table.getItems().stream().filter(r -> r.getRecord().getRecord().getPartition() == partition
                    && r.getRecord().getRecord().getOffset() == offset).findFirst().orElseThrow();
            table.getSelectionModel().select(row);
            table.scrollTo(row);
            return row;
        });
    }

    private static CodeArea area(String borderPane, Predicate<CodeArea> when) throws Exception {
        BorderPane pane = node(borderPane);
        // Waits for a CodeArea inside a VirtualizedScrollPane at the pane's centre that also
        // passes the test. The test lets callers wait for new content instead of taking the area
        // left from the last record.
        return await(() -> onFx(() -> pane.getCenter() instanceof VirtualizedScrollPane<?> p && p.getContent() instanceof CodeArea a
                && when.test(a) ? a : null));
    }

    @Test
    @Order(3)
    void showsRecordDetailsAsTextJsonXmlHexAndInItsOwnWindow() throws Exception {
        search(SearchType.LATEST);
        shown(30);
        // Partition 2, offset 9 is record 29, the XML one, so the value pane must be an
        // XMLCodeArea.
        select(2, 9);
        CodeArea xml = area("messageViewBorderPane", a -> a.getText().contains("<name>item-29</name>"));
        assertEquals(XMLCodeArea.class, xml.getClass());
        assertEquals("key-29", area("keyViewBorderPane", a -> a.getText().equals("key-29")).getText());
        String raw = area("rawViewBorderPane", a -> a.getText().contains("key-29")).getText();
        assertTrue(raw.contains("Key (pre-deserialization): \nkey-29") && raw.contains("src  =  g12"), raw);

        // Partition 1, offset 9 is record 28, a JSON value.
        select(1, 9);
        CodeArea json = area("messageViewBorderPane", a -> a.getText().contains("item-28"));
        assertEquals(JSONCodeArea.class, json.getClass());
        InfoComboBox<DisplayType> as = node("messageDisplayAsTypeCombo");
        onFx(() -> {
            as.getField().getSelectionModel().select(DisplayType.STRING);
            return null;
        });
        // STRING builds a new area, so the wait asks for one that is not the JSON area.
        CodeArea text = area("messageViewBorderPane", a -> a != json);
        assertEquals("{\"id\":28,\"name\":\"item-28\"}", text.getText());
        onFx(() -> {
            as.getField().getSelectionModel().select(DisplayType.BINARY);
            return null;
        });
        // BINARY shows a hex dump whose first line starts at 00000000 with the value's first bytes
        // in hex and their text between bars.
        assertTrue(area("messageViewBorderPane", a -> a.getText().startsWith("00000000  7B 22 69 64"))
                .getText().contains("|{\"id\":28,\"name\":|"));

        TabPane tabs = node("topicMessagesLowerTabPane");
        // Open in window is pressed within the selected lower tab's content. The new stage is
        // found by a title naming the partition and offset, and must also name the topic.
        press(onFx(() -> tabs.getSelectionModel().getSelectedItem().getContent()), "Open in window");
        Stage window = window(s -> s.getTitle() != null && s.getTitle().contains("Partition: 1 | Offset: 9"));
        assertTrue(window.getTitle().contains(topic));
        CodeArea inWindow = await(() -> onFx(() -> find(window.getScene().getRoot(), CodeArea.class)));
        String windowText = onFx(inWindow::getText);
        assertTrue(windowText.startsWith("00000000  7B 22 69 64"), windowText);
        // The window is closed and the display set back to JSON, so later tests see JSON values.
        onFx(() -> {
            window.close();
            as.getField().getSelectionModel().select(DisplayType.JSON);
            return null;
        });
    }

    /** Selects the record's row, opens its context menu and fires the item. */
    private static void contextItem(int partition, long offset, String id) throws Exception {
        contextMenu(table(), select(partition, offset), id);
    }

    @Test
    @Order(4)
    void copiesOneAndSeveralRecords() throws Exception {
        search(SearchType.LATEST);
        shown(30);
        onFx(() -> {
            // The clipboard is cleared first, so the wait cannot pick up text left from before.
            Clipboard.getSystemClipboard().clear();
            return null;
        });
        contextItem(1, 9, "copyRowItem");
        String one = await(() -> onFx(() -> Clipboard.getSystemClipboard().getString()));
        assertTrue(one.startsWith("Partition: 1\nOffset: 9\n") && one.contains("\n\nKey: \nkey-28\n")
                && one.contains("\n\nValue: \n{\"id\":28,\"name\":\"item-28\"}\n"), one);
        // The several-rows item copies every shown row, even though it is opened on row 0/0. The
        // wait skips the single-row text still on the clipboard.
        contextItem(0, 0, "copyRowsItems");
        String all = await(() -> onFx(() -> Clipboard.getSystemClipboard().getString().equals(one) ? null
                : Clipboard.getSystemClipboard().getString()));
        // Splitting on "Partition: " gives one more piece than there are matches, hence the minus
        // 1: 30 records.
        assertEquals(30, all.split("Partition: ").length - 1, all);
        assertTrue(all.contains("\nkey-0\n") && all.contains("\nkey-29\n"));
    }

    @Test
    @Order(5)
    void dumpsTheTopicWithTheChosenColumns() throws Exception {
        InfoComboBox<SearchType> types = node("searchTypeDropdown");
        SplitMenuButton search = node("searchBtn");
        // The dump item sits in the Search split button's menu, and EARLIEST is set before it is
        // fired.
        MenuItem dump = onFx(() -> {
            types.getField().setValue(SearchType.EARLIEST);
            return search.getItems().stream().filter(i -> "dumpToFileMenuItem".equals(i.getId())).findFirst().orElseThrow();
        });
        // Fired with runLater so the test thread does not wait on the dialog it opens and can go
        // on to answer it.
        Platform.runLater(dump::fire);
        Parent dialog = GuiTestSupport.dialog("Dump Topic To File");
        Path file = dir.resolve("dump.txt");
        onFx(() -> {
            ((TextField) dialog.lookup("#dumpPathField")).setText(file.toString());
            // Timestamp (ISO) is unticked and Offset and Partition are ticked; other boxes stay as
            // they are. This gives the header offset, partition, key, value.
            for (CheckBox box : all(dialog, CheckBox.class)) {
                switch (box.getText()) {
                    case "Timestamp (ISO)" -> box.setSelected(false);
                    case "Offset", "Partition" -> box.setSelected(true);
                    default -> { }
                }
            }
            return null;
        });
        answer(dialog, "OK");
        DialogPane pane = (DialogPane) GuiTestSupport.dialog("Dump Complete");
        assertEquals("Saved 30 events of topic " + topic + " to:", onFx(pane::getHeaderText));
        List<String> lines = Files.readAllLines(file);
        assertEquals("offset\tpartition\tkey\tvalue", lines.getFirst());
        // One header line plus 30 records makes 31 lines.
        assertEquals(31, lines.size());
        // Record 28 appears as offset 9, partition 1, key and value, separated by tabs.
        assertTrue(lines.contains("9\t1\tkey-28\t{\"id\":28,\"name\":\"item-28\"}"), lines.toString());
        answer(pane, "OK");

        // the next dump is offered in the folder of the last one
        Platform.runLater(dump::fire);
        Parent again = GuiTestSupport.dialog("Dump Topic To File");
        String offered = onFx(() -> ((TextField) again.lookup("#dumpPathField")).getText());
        assertEquals(dir, Path.of(offered).getParent());
        // Cancel closes the second dialog without writing a dump.
        answer(again, "Cancel");
    }

    @Test
    @Order(6)
    void anOffsetThatIsNotANumberIsFlaggedAndKeepsSearchDisabled() throws Exception {
        InfoComboBox<SearchType> types = node("searchTypeDropdown");
        InfoTextField offset = node("offsetTextField");
        SplitMenuButton search = node("searchBtn");
        TopicMessagesViewModel model = view.getViewModel();
        onFx(() -> {
            types.getField().setValue(SearchType.FROM_OFFSET);
            offset.getField().clear();
            // The field is emptied, then abc is put in with replaceSelection. The text must stay
            // empty, so letters are not taken.
            offset.getField().replaceSelection("abc");
            return null;
        });
        assertEquals("", onFx(() -> offset.getField().getText()));
        // With FROM_OFFSET and no offset, Search is disabled and the status's highest message asks
        // for a value. Putting in 0 makes the status valid and enables Search.
        assertTrue(onFx(search::isDisable));
        assertEquals("An offset value is required",
                onFx(() -> model.offsetStatus().getHighestMessage().orElseThrow().getMessage()));
        onFx(() -> {
            offset.getField().replaceSelection("0");
            return null;
        });
        assertFalse(onFx(search::isDisable));
        assertTrue(onFx(() -> model.offsetStatus().isValid()));
    }

    @Test
    @Order(7)
    void streamsNewRecordsLive() throws Exception {
        InfoComboBox<SearchType> types = node("searchTypeDropdown");
        SplitMenuButton search = node("searchBtn");
        StreamingButton streaming = find(view, StreamingButton.class);
        TopicMessageTable table = table();
        onFx(() -> {
            // Set and fired directly rather than through search(), since the streaming task keeps
            // running until it is stopped.
            types.getField().setValue(SearchType.TAILING);
            search.fire();
            return null;
        });
        assertTrue(onFx(() -> view.getViewModel().getStreaming().get()));
        try (KafkaProducer<String, String> producer = producer()) {
            int n = 100;
            // the stream reads from the end it found on start: send until the first record shows
            while (onFx(() -> table.getItems().isEmpty())) {
                // At most 30 records are sent here, key-100 to key-129, one every half second.
                assertTrue(n < 130, "no streamed record showed");
                send(producer, topic, 0, n++);
                Thread.sleep(500);
            }
            // Two more records, on partitions 1 and 2, must add exactly two rows.
            int before = onFx(() -> table.getItems().size());
            send(producer, topic, 1, 200);
            send(producer, topic, 2, 201);
            List<DecodedRecord> rows = shown(before + 2);
            assertTrue(rows.stream().anyMatch(r -> r.getKeyString().equals("key-201")));
        }
        onFx(() -> {
            // Firing the StreamingButton stops the stream, checked through the view model's
            // streaming flag.
            streaming.fire();
            return null;
        });
        assertFalse(onFx(() -> view.getViewModel().getStreaming().get()));
    }

    @Test
    @Order(8)
    void pagesWithNext() throws Exception {
        // show waits for a new Messages tab built for the paging topic.
        show(pagingTopic);
        InfoComboBox<MaxPageSize> pageSize = node("maxPageSize");
        onFx(() -> {
            // With pages of 500, LATEST shows the newest 500 of 600 records: offsets 100 to 599.
            pageSize.getField().setValue(MaxPageSize.FIVE_HUNDRED);
            return null;
        });
        search(SearchType.LATEST);
        assertTrue(shown(500).stream().allMatch(r -> r.getOffset() >= 100));
        Button next = node("messagesNextBtn");
        // Next must become visible, as older records remain.
        assertTrue(await(() -> onFx(next::isVisible)));
        onFx(() -> {
            next.fire();
            return null;
        });
        // Next shows the remaining 100 records, offsets 0 to 99.
        assertTrue(shown(100).stream().allMatch(r -> r.getOffset() < 100));
        // The wait ends only once Next is hidden, and the comparison with null turns its result
        // into the check.
        assertFalse(await(() -> onFx(() -> next.isVisible() ? null : true)) == null);
    }
}
