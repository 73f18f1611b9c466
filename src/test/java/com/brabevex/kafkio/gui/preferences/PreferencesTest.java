package com.brabevex.kafkio.gui.preferences;

import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.dialog;
import static com.brabevex.kafkio.gui.GuiTestSupport.field;
import static com.brabevex.kafkio.gui.GuiTestSupport.find;
import static com.brabevex.kafkio.gui.GuiTestSupport.fire;
import static com.brabevex.kafkio.gui.GuiTestSupport.nextStart;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.service;
import static com.brabevex.kafkio.gui.GuiTestSupport.start;
import static com.brabevex.kafkio.gui.GuiTestSupport.text;
import static com.brabevex.kafkio.gui.GuiTestSupport.type;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevex.kafkio.gui.KafkIoFrame;
import com.brabevex.kafkio.gui.preferences.memorystick.FileRowView;

import app.menu.MenuAction;
import app.settings.ConfigurationModel;
import ct.app.AppInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * File > Preferences from the program's start: timeouts and Kerberos files stand at the next start
 * (a second run of the program on the same profile), the timeout rule, and the memory-stick switch.
 */
class PreferencesTest {

    private static Parent preferences() throws Exception {
        start();
        fire(MenuAction.SHOW_PREFS);
        return dialog("Preferences");
    }

    @Test
    void timeoutsAreSavedAndStandAtTheNextStart() throws Exception {
        Parent prefs = preferences();
        type(field(prefs, "Kafka request timeout (ms)"), "25000");
        type(field(prefs, "ksqlDB read timeout (ms)"), "45000");
        answer(prefs, "Save");

        String output = nextStart();
        assertTrue(output.contains("PROBE requestTimeout=25000 ksqlDbReadTimeout=45000"), output);
    }

    @Test
    void requestTimeoutAboveApiTimeoutIsRefused() throws Exception {
        Parent prefs = preferences();
        type(field(prefs, "Kafka API timeout (ms)"), "60000");
        type(field(prefs, "Kafka request timeout (ms)"), "70000");
        press(prefs, "Save");
        answer("Please specify a valid request timeout (it must be less than or equal to API timeout)", "OK");
        assertTrue(onFx(() -> prefs.getScene().getWindow().isShowing()), "the preferences stay open");
        answer(prefs, "Cancel");
    }

    @Test
    void kerberosFilesReachTheSystemPropertiesAtTheNextStart() throws Exception {
        Parent prefs = preferences();
        type(field(prefs, "krb5.conf"), "/etc/g20-krb5.conf");
        type(field(prefs, "Realm"), "G20.EXAMPLE");
        type(field(prefs, "KDC"), "kdc.g20.example");
        press(prefs, "Save");
        answer("Kerberos configuration changed", "OK");

        String output = nextStart();
        assertTrue(output.contains("PROBE java.security.krb5.conf=/etc/g20-krb5.conf"), output);
        assertTrue(output.contains("PROBE java.security.krb5.realm=G20.EXAMPLE"), output);
        assertTrue(output.contains("PROBE java.security.krb5.kdc=kdc.g20.example"), output);
    }

    @Test
    void memoryStickModeMovesTheClusterFile() throws Exception {
        KafkIoFrame frame = start();
        Stage main = onFx(frame::getMainStage);
        addLocalCluster("g20-stick");
        Path programFolder = service(AppInfo.class).executableLocation;
        Path portable = programFolder.resolve("clusters.json");
        Files.deleteIfExists(portable);
        Files.deleteIfExists(programFolder.resolve("ct_truststore.jks"));
        try {
            Parent prefs = preferences();
            press(prefs, "Memory stick (portable) mode");
            answer("Memory Stick (portable) Mode", "Continue");
            await(() -> onFx(() -> main.getTitle().endsWith("KafkIO – memory-stick mode")));
            assertTrue(Files.readString(portable).contains("g20-stick"));

            addLocalCluster("g20-stick-portable");
            press(prefs, "Memory stick (portable) mode");
            Parent back = dialog("Memory Stick (portable) Mode");
            // the standard file differs now: its row asks before it is overwritten
            FileRowView row = await(() -> onFx(() -> find(back, FileRowView.class)));
            onFx(() -> {
                Event.fireEvent(row, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, false, false, true, null));
                return null;
            });
            assertTrue(text(back).contains("Selected for overwrite: 1"), text(back));
            answer(back, "Continue");
            await(() -> onFx(() -> !main.getTitle().contains("memory-stick")));
            assertFalse(service(ConfigurationModel.class).getCertificate().isAutoConnect());
            Path standard = service(ct.profile.ProfileContext.class).getProfile().configDir().resolve("clusters.json");
            assertTrue(Files.readString(standard).contains("g20-stick-portable"));
            answer(prefs, "Cancel");
        } finally {
            Files.deleteIfExists(portable);
            Files.deleteIfExists(programFolder.resolve("ct_truststore.jks"));
        }
    }
}
