/*
 * Drives the Help menu end to end: each test calls start(), fires a MenuAction, then waits for the
 * resulting dialog, window or log output and answers dialogs to close them. Direct node access,
 * such as setting a combo value, selecting a list row or reading the clipboard, is wrapped in
 * onFx, which runs the call on the JavaFX thread and returns its result. The update and feedback
 * tests talk to the VENDOR HTTP service through vendor(), either setting the version it reports or
 * reading the issues it received.
 */
package com.brabevex.kafkio.gui.help;

import static com.brabevex.kafkio.gui.GuiTestSupport.VENDOR;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.button;
import static com.brabevex.kafkio.gui.GuiTestSupport.close;
import static com.brabevex.kafkio.gui.GuiTestSupport.dialog;
import static com.brabevex.kafkio.gui.GuiTestSupport.fire;
import static com.brabevex.kafkio.gui.GuiTestSupport.http;
import static com.brabevex.kafkio.gui.GuiTestSupport.logMessages;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.service;
import static com.brabevex.kafkio.gui.GuiTestSupport.start;
import static com.brabevex.kafkio.gui.GuiTestSupport.text;
import static com.brabevex.kafkio.gui.GuiTestSupport.type;
import static com.brabevex.kafkio.gui.GuiTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.help.issues.report.IssueType;

import app.menu.MenuAction;
import app.settings.ConfigurationModel;
import ct.demo.DemoDetector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The Help menu from the program's start: documentation, update check and feedback against the
 * vendor stand-in, the event log, About and the splash screen.
 */
class HelpMenuTest {

    /**
     * Prefixes the path with VENDOR, sends it through http and keeps only the response body; GET
     * calls pass a null body.
     */
    private static String vendor(String method, String path, String body) throws Exception {
        return http(method, VENDOR + path, body).body();
    }

    @Test
    void documentationOpensTheContentsPage() throws Exception {
        start();
        fire(MenuAction.HELP);
        // Opening the page happens asynchronously, so the test polls the log for the exact address
        // before looking for the fallback dialog.
        await(() -> logMessages().contains("Opening https://www.app-vendor.example/docs/getting-started/introduction"));
        // without a desktop browser the address is copied and the user told
        for (Window w : onFx(() -> java.util.List.copyOf(Window.getWindows()))) {
            if (onFx(w::isShowing) && text(w.getScene().getRoot()).contains("No browser could be opened")) {
                assertEquals("https://www.app-vendor.example/docs/getting-started/introduction",
                        onFx(() -> Clipboard.getSystemClipboard().getString()));
                answer(w.getScene().getRoot(), "OK");
            }
        }
    }

    @Test
    void checkForUpdatesOffersANewerVersionUntilIgnored() throws Exception {
        start();
        ConfigurationModel preferences = service(ConfigurationModel.class);
        try {
            // The service now reports 9.9.9, which is above the running 1.0.0, so the menu check
            // must offer it.
            vendor("PUT", "/version", "9.9.9");
            fire(MenuAction.SEARCH_FOR_UPDATES);
            Parent dialog = dialog("A new version of KafkIO is available");
            assertTrue(text(dialog).contains("Latest version: 9.9.9"), text(dialog));
            answer(dialog, "Ignore This Version");
            // Choosing Ignore is confirmed only through the configuration: the test polls until
            // its certificate's server value equals the parsed 9.9.9.
            await(() -> DemoDetector.parse("9.9.9").equals(preferences.getCertificate().getServer()));

            // the automatic check at the start no longer offers it
            KafkIoServices services = service(KafkIoServices.class);
            // The log size is taken before the task is submitted, so the search that follows skips
            // every earlier message and only a line from this check can satisfy it.
            int logged = logMessages().size();
            services.getTaskExecutor().submit(new VersionTask(services.getBuildInfo().version, services, false));
            await(() -> logMessages().stream().skip(logged).anyMatch(m -> m.contains("/ 9.9.9")));
            // The one-second pause gives a wrongly offered dialog time to appear before every
            // showing window is checked for it.
            Thread.sleep(1000);
            for (Window w : onFx(() -> java.util.List.copyOf(Window.getWindows()))) {
                assertFalse(onFx(w::isShowing) && text(w.getScene().getRoot()).contains("A new version"), "offered again");
            }

            // With the reported version equal to the build version, the manual check must say the
            // program is up to date.
            vendor("PUT", "/version", "1.0.0");
            fire(MenuAction.SEARCH_FOR_UPDATES);
            dialog("KafkIO 1.0.0 is already up-to-date");
        } finally {
            // Runs even when an assertion fails, so 9.9.9 is never left behind for later tests.
            vendor("PUT", "/version", "1.0.0");
        }
    }

    @Test
    void bugReportIsSentAndItsTicketShown() throws Exception {
        start();
        fire(MenuAction.FEATURE_OR_BUG);
        Parent dialog = dialog("Feedback");
        ComboBox<IssueType> kind = lookup(dialog, ".combo-box");
        TextArea description = lookup(dialog, ".text-area");
        onFx(() -> {
            kind.setValue(IssueType.BUG_REPORT);
            return null;
        });
        // Choosing the bug report type fills the description with a template starting with "Bug
        // Report:"; clearing it must then disable Send.
        assertTrue(onFx(() -> description.getText().startsWith("Bug Report:")));
        type(description, "");
        assertTrue(onFx(button(dialog, "Send")::isDisabled), "Send with an empty description");

        // The nanoTime suffix makes the text unique, so the later search over all received issues
        // can only match this run's report.
        String report = "g20 bug report " + System.nanoTime() + ": Save does nothing";
        type(description, report);
        press(dialog, "Send");
        Parent received = dialog("Ticket ID:");
        // The ticket is T followed by five digits; the service's issue list must hold it as a JSON
        // ticket field and also contain the sent text.
        Matcher ticket = Pattern.compile("Ticket ID: (T\\d{5})").matcher(text(received));
        assertTrue(ticket.find(), text(received));
        assertTrue(vendor("GET", "/issue", null).contains("{\"ticket\":\"" + ticket.group(1) + "\""));
        assertTrue(vendor("GET", "/issue", null).contains(report));
        answer(received, "OK");
        answer(dialog, "Close");
    }

    @Test
    void eventLogListsAnEarlierErrorAndCopiesIt() throws Exception {
        start();
        String message = "g20 event log probe " + System.nanoTime();
        // Logged before the Event Log opens, with an exception whose message must appear in the
        // same entry as the log message.
        LoggerFactory.getLogger(HelpMenuTest.class).error(message, new IllegalStateException("g20 failure"));
        fire(MenuAction.ERROR_CONSOLE);
        Parent log = dialog("Event Log");
        ListView<Object> entries = lookup(log, ".list-view");
        // await keeps polling while the block returns null and hands back the first index whose
        // entry holds both texts.
        int index = await(() -> onFx(() -> {
            for (int i = 0; i < entries.getItems().size(); i++) {
                var entry = (com.brabevex.kafkio.gui.errorconsole.ErrorLogEntry) entries.getItems().get(i);
                if (entry.getText().contains(message) && entry.getText().contains("g20 failure")) {
                    return i;
                }
            }
            return null;
        }));
        // an entry logged while the log is open, after a garbage collection, still comes in
        System.gc();
        String later = "g20 later entry " + System.nanoTime();
        LoggerFactory.getLogger(HelpMenuTest.class).error(later);
        await(() -> onFx(() -> entries.getItems().stream()
                .anyMatch(e -> ((com.brabevex.kafkio.gui.errorconsole.ErrorLogEntry) e).getText().contains(later))));
        onFx(() -> {
            // Selecting the earlier entry by its index makes Copy Selected put that entry, not the
            // later one, on the clipboard.
            entries.getSelectionModel().clearAndSelect(index);
            return null;
        });
        press(log, "Copy Selected");
        await(() -> onFx(() -> Clipboard.getSystemClipboard().getString().contains(message)));
        dialog("Log copied to clipboard");
        answer(log, "Close");
    }

    @Test
    void aboutAndSplashScreenOpen() throws Exception {
        start();
        fire(MenuAction.ABOUT);
        Parent about = dialog("About KafkIO");
        assertTrue(text(about).contains("KafkIO 1.0.0"), text(about));
        answer(about, "OK");

        fire(MenuAction.SPASH_SCREEN);
        // The splash has no buttons or title to match, so its window is found by a node with the
        // id splash and closed directly.
        Parent splash = window(s -> s.getScene().lookup("#splash") != null).getScene().getRoot();
        assertTrue(text(splash).contains("1.0.0"));
        close(splash);
    }
}
