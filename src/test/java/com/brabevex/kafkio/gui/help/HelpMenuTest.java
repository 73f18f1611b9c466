package com.brabevex.kafkio.gui.help;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.service;
import static com.brabevex.kafkio.gui.GuiTestSupport.start;
import static com.brabevex.kafkio.gui.GuiTestSupport.window;
import static com.brabevex.kafkio.gui.help.DialogGui.click;
import static com.brabevex.kafkio.gui.help.DialogGui.fireLater;
import static com.brabevex.kafkio.gui.help.DialogGui.logMessages;
import static com.brabevex.kafkio.gui.help.DialogGui.text;
import static com.brabevex.kafkio.gui.help.DialogGui.type;
import static com.brabevex.kafkio.gui.help.DialogGui.windowShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.help.issues.report.IssueType;

import app.menu.MenuAction;
import app.settings.ConfigurationModel;
import ct.demo.DemoDetector;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The Help menu from the program's start: documentation, update check and feedback against the
 * vendor stand-in (127.0.0.1:18090), the event log, About and the splash screen.
 */
class HelpMenuTest {

    private static final String VENDOR = "http://127.0.0.1:18090";

    private static String vendor(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(VENDOR + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void documentationOpensTheContentsPage() throws Exception {
        start();
        fireLater(MenuAction.HELP);
        await(() -> logMessages().contains("Opening https://www.app-vendor.example/docs/getting-started/introduction"));
        // without a desktop browser the address is copied and the user told
        for (Window w : onFx(() -> java.util.List.copyOf(Window.getWindows()))) {
            if (text(w).contains("No browser could be opened")) {
                assertEquals("https://www.app-vendor.example/docs/getting-started/introduction",
                        onFx(() -> Clipboard.getSystemClipboard().getString()));
                click(w, "OK");
            }
        }
    }

    @Test
    void checkForUpdatesOffersANewerVersionUntilIgnored() throws Exception {
        start();
        ConfigurationModel preferences = service(ConfigurationModel.class);
        try {
            vendor("PUT", "/version", "9.9.9");
            fireLater(MenuAction.SEARCH_FOR_UPDATES);
            Window dialog = windowShowing("A new version of KafkIO is available");
            assertTrue(text(dialog).contains("Latest version: 9.9.9"), text(dialog));
            click(dialog, "Ignore This Version");
            await(() -> DemoDetector.parse("9.9.9").equals(preferences.getCertificate().getServer()));

            // the automatic check at the start no longer offers it
            KafkIoServices services = service(KafkIoServices.class);
            int logged = logMessages().size();
            services.getTaskExecutor().submit(new VersionTask(services.getBuildInfo().version, services, false));
            await(() -> logMessages().stream().skip(logged).anyMatch(m -> m.contains("/ 9.9.9")));
            Thread.sleep(1000);
            for (Window w : onFx(() -> java.util.List.copyOf(Window.getWindows()))) {
                assertFalse(w != dialog && onFx(w::isShowing) && text(w).contains("A new version"), "offered again");
            }

            vendor("PUT", "/version", "1.0.0");
            fireLater(MenuAction.SEARCH_FOR_UPDATES);
            windowShowing("KafkIO 1.0.0 is already up-to-date");
        } finally {
            vendor("PUT", "/version", "1.0.0");
        }
    }

    @Test
    void bugReportIsSentAndItsTicketShown() throws Exception {
        start();
        fireLater(MenuAction.FEATURE_OR_BUG);
        Window dialog = window("Feedback");
        ComboBox<IssueType> kind = lookup(dialog.getScene().getRoot(), ".combo-box");
        TextArea description = lookup(dialog.getScene().getRoot(), ".text-area");
        onFx(() -> {
            kind.setValue(IssueType.BUG_REPORT);
            return null;
        });
        assertTrue(onFx(() -> description.getText().startsWith("Bug Report:")));
        type(description, "");
        assertTrue(onFx(() -> DialogGui.button(dialog, "Send").isDisabled()), "Send with an empty description");

        String report = "g20 bug report " + System.nanoTime() + ": Save does nothing";
        type(description, report);
        click(dialog, "Send");
        Window received = windowShowing("Ticket ID:");
        Matcher ticket = Pattern.compile("Ticket ID: (T\\d{5})").matcher(text(received));
        assertTrue(ticket.find(), text(received));
        assertTrue(vendor("GET", "/issue", null).contains("{\"ticket\":\"" + ticket.group(1) + "\""));
        assertTrue(vendor("GET", "/issue", null).contains(report));
        click(received, "OK");
        click(dialog, "Close");
    }

    @Test
    void eventLogListsAnEarlierErrorAndCopiesIt() throws Exception {
        start();
        String message = "g20 event log probe " + System.nanoTime();
        LoggerFactory.getLogger(HelpMenuTest.class).error(message, new IllegalStateException("g20 failure"));
        fireLater(MenuAction.ERROR_CONSOLE);
        Window log = window("Event Log");
        ListView<Object> entries = lookup(log.getScene().getRoot(), ".list-view");
        int index = await(() -> onFx(() -> {
            for (int i = 0; i < entries.getItems().size(); i++) {
                var entry = (com.brabevex.kafkio.gui.errorconsole.ErrorLogEntry) entries.getItems().get(i);
                if (entry.getText().contains(message) && entry.getText().contains("g20 failure")) {
                    return i;
                }
            }
            return null;
        }));
        onFx(() -> {
            entries.getSelectionModel().clearAndSelect(index);
            return null;
        });
        click(log, "Copy Selected");
        await(() -> onFx(() -> Clipboard.getSystemClipboard().getString().contains(message)));
        windowShowing("Log copied to clipboard");
        click(log, "Close");
    }

    @Test
    void aboutAndSplashScreenOpen() throws Exception {
        start();
        fireLater(MenuAction.ABOUT);
        Window about = window("About KafkIO");
        assertTrue(text(about).contains("KafkIO 1.0.0"), text(about));
        click(about, "OK");

        fireLater(MenuAction.SPASH_SCREEN);
        Window splash = await(() -> onFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().lookup("#splash") != null).findFirst().orElse(null)));
        assertTrue(text(splash).contains("1.0.0"));
        DialogGui.close(splash);
    }
}
