package com.brabevex.kafkio.gui.help;

import static com.brabevex.kafkio.gui.GuiTestSupport.REGISTRY;
import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.admin;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.connect;
import static com.brabevex.kafkio.gui.GuiTestSupport.fire;
import static com.brabevex.kafkio.gui.GuiTestSupport.http;
import static com.brabevex.kafkio.gui.GuiTestSupport.logMessages;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.menu.MenuAction;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.apache.kafka.clients.admin.GroupListing;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The developer items of the Help menu, shown in demo mode ({@code -Dkafkio.demo=true}): memory and
 * state figures, a garbage collection, the scene dump, and schemas and consumer groups made on the
 * local hosts.
 */
class DemoToolsTest {

    @BeforeAll
    static void demoMode() throws Exception {
        System.setProperty("kafkio.demo", "true");
        start();
    }

    @Test
    void memoryStateGcAndSceneDumpRun() throws Exception {
        fire(MenuAction.DEV_PRINT_MEM);
        answer("Heap utilization statistics [MB]", "OK");
        fire(MenuAction.DEV_PRINT_STATE);
        answer("***** State Manager *****", "OK");

        long collections = ManagementFactory.getGarbageCollectorMXBeans().stream().mapToLong(GarbageCollectorMXBean::getCollectionCount).sum();
        fire(MenuAction.DEV_DO_GC);
        await(() -> ManagementFactory.getGarbageCollectorMXBeans().stream().mapToLong(GarbageCollectorMXBean::getCollectionCount).sum() > collections);

        Path dump = Path.of(System.getProperty("java.io.tmpdir"), "kafkio-scene-dump.json");
        Files.deleteIfExists(dump);
        onFx(() -> {
            Window main = start().getMainStage();
            Event.fireEvent(main, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F12, true, true, false, false));
            return null;
        });
        assertTrue(Files.readString(dump).contains("mainMenu"));
    }

    @Test
    void createSchemasRegistersThemOnTheRegistry() throws Exception {
        connect(addLocalCluster("g20-demo-schemas"));
        String compatibility = http("GET", REGISTRY + "/config", null).body();
        try {
            fire(MenuAction.DEV_CREATE_SCHEMAS);
            answer("How many?", "2", "OK");
            await(() -> logMessages().stream().anyMatch(m -> m.startsWith("Created 2 schemas in")));
            Set<String> made = Set.of(http("GET", REGISTRY + "/subjects", null).body().replaceAll("[\\[\\]\"]", "").split(","))
                    .stream().filter(s -> s.startsWith("test-subject-adhoc-")).collect(Collectors.toSet());
            assertEquals(2, made.size(), made.toString());
        } finally {
            http("PUT", REGISTRY + "/config", compatibility.replace("compatibilityLevel", "compatibility"));
        }
    }

    @Test
    void createConsumerGroupsJoinsThemOnTheBroker() throws Exception {
        connect(addLocalCluster("g20-demo-groups"));
        Set<String> before = admin().listGroups().all().get().stream().map(GroupListing::groupId).collect(Collectors.toSet());
        fire(MenuAction.DEV_CREATE_CONSUMER_GROUPS);
        answer("Topic name:", "g20-demo-topic", "OK");
        answer("Number of consumer groups:", "2", "OK");
        answer("Consumers per group:", "1", "OK");
        await(() -> logMessages().contains("All consumers closed."));
        Set<String> made = admin().listGroups().all().get().stream().map(GroupListing::groupId)
                .filter(g -> g.startsWith("test-consumer-group-adhoc-") && !before.contains(g)).collect(Collectors.toSet());
        assertEquals(2, made.size(), made.toString());
    }
}
