package com.brabevex.kafkio.gui.help;

import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.connect;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.start;
import static com.brabevex.kafkio.gui.help.DialogGui.click;
import static com.brabevex.kafkio.gui.help.DialogGui.fireLater;
import static com.brabevex.kafkio.gui.help.DialogGui.logMessages;
import static com.brabevex.kafkio.gui.help.DialogGui.type;
import static com.brabevex.kafkio.gui.help.DialogGui.windowShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.menu.MenuAction;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.GroupListing;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The developer items of the Help menu, shown in demo mode ({@code -Dkafkio.demo=true}): memory and
 * state figures, a garbage collection, the scene dump, and schemas and consumer groups made on the
 * local hosts.
 */
class DemoToolsTest {

    private static final String REGISTRY = "http://127.0.0.1:18081";

    @BeforeAll
    static void demoMode() throws Exception {
        System.setProperty("kafkio.demo", "true");
        start();
    }

    private static String registry(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(REGISTRY + path))
                .header("Content-Type", "application/vnd.schemaregistry.v1+json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Answers the program's text prompt that shows the question. */
    private static void answer(String question, String value) throws Exception {
        Window prompt = windowShowing(question);
        type(lookup(prompt.getScene().getRoot(), ".text-field"), value);
        click(prompt, "OK");
    }

    @Test
    void memoryStateGcAndSceneDumpRun() throws Exception {
        fireLater(MenuAction.DEV_PRINT_MEM);
        click(windowShowing("Heap utilization statistics [MB]"), "OK");
        fireLater(MenuAction.DEV_PRINT_STATE);
        click(windowShowing("***** State Manager *****"), "OK");

        long collections = ManagementFactory.getGarbageCollectorMXBeans().stream().mapToLong(GarbageCollectorMXBean::getCollectionCount).sum();
        fireLater(MenuAction.DEV_DO_GC);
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
        String compatibility = registry("GET", "/config", null);
        try {
            fireLater(MenuAction.DEV_CREATE_SCHEMAS);
            answer("How many?", "2");
            await(() -> logMessages().stream().anyMatch(m -> m.startsWith("Created 2 schemas in")));
            Set<String> made = Set.of(registry("GET", "/subjects", null).replaceAll("[\\[\\]\"]", "").split(","))
                    .stream().filter(s -> s.startsWith("test-subject-adhoc-")).collect(Collectors.toSet());
            assertEquals(2, made.size(), made.toString());
        } finally {
            registry("PUT", "/config", compatibility.replace("compatibilityLevel", "compatibility"));
        }
    }

    @Test
    void createConsumerGroupsJoinsThemOnTheBroker() throws Exception {
        connect(addLocalCluster("g20-demo-groups"));
        try (Admin admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:19092"))) {
            Set<String> before = admin.listGroups().all().get().stream().map(GroupListing::groupId).collect(Collectors.toSet());
            fireLater(MenuAction.DEV_CREATE_CONSUMER_GROUPS);
            answer("Topic name:", "g20-demo-topic");
            answer("Number of consumer groups:", "2");
            answer("Consumers per group:", "1");
            await(() -> logMessages().contains("All consumers closed."));
            Set<String> made = admin.listGroups().all().get().stream().map(GroupListing::groupId)
                    .filter(g -> g.startsWith("test-consumer-group-adhoc-") && !before.contains(g)).collect(Collectors.toSet());
            assertEquals(2, made.size(), made.toString());
        }
    }
}
