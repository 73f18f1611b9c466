package com.brabevex.kafkio.gui.preferences;

import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.service;
import static com.brabevex.kafkio.gui.GuiTestSupport.start;
import static com.brabevex.kafkio.gui.GuiTestSupport.window;
import static com.brabevex.kafkio.gui.help.DialogGui.click;
import static com.brabevex.kafkio.gui.help.DialogGui.field;
import static com.brabevex.kafkio.gui.help.DialogGui.fireLater;
import static com.brabevex.kafkio.gui.help.DialogGui.nextStart;
import static com.brabevex.kafkio.gui.help.DialogGui.nodes;
import static com.brabevex.kafkio.gui.help.DialogGui.text;
import static com.brabevex.kafkio.gui.help.DialogGui.type;
import static com.brabevex.kafkio.gui.help.DialogGui.windowShowing;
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
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * File > Preferences from the program's start: timeouts and Kerberos files stand at the next start
 * (a second run of the program on the same profile), the timeout rule, and the memory-stick switch.
 */
class PreferencesTest {

    private static Window preferences() throws Exception {
        start();
        fireLater(MenuAction.SHOW_PREFS);
        return window("Preferences");
    }

    @Test
    void timeoutsAreSavedAndStandAtTheNextStart() throws Exception {
        Window prefs = preferences();
        type(field(prefs, "Kafka request timeout (ms)"), "25000");
        type(field(prefs, "ksqlDB read timeout (ms)"), "45000");
        click(prefs, "Save");
        await(() -> onFx(() -> !prefs.isShowing()));

        String output = nextStart();
        assertTrue(output.contains("PROBE requestTimeout=25000 ksqlDbReadTimeout=45000"), output);
    }

    @Test
    void requestTimeoutAboveApiTimeoutIsRefused() throws Exception {
        Window prefs = preferences();
        type(field(prefs, "Kafka API timeout (ms)"), "60000");
        type(field(prefs, "Kafka request timeout (ms)"), "70000");
        click(prefs, "Save");
        Window error = windowShowing("Please specify a valid request timeout (it must be less than or equal to API timeout)");
        click(error, "OK");
        assertTrue(onFx(prefs::isShowing), "the preferences stay open");
        click(prefs, "Cancel");
    }

    @Test
    void kerberosFilesReachTheSystemPropertiesAtTheNextStart() throws Exception {
        Window prefs = preferences();
        type(field(prefs, "krb5.conf"), "/etc/g20-krb5.conf");
        type(field(prefs, "Realm"), "G20.EXAMPLE");
        type(field(prefs, "KDC"), "kdc.g20.example");
        click(prefs, "Save");
        click(windowShowing("Kerberos configuration changed"), "OK");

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
            Window prefs = preferences();
            click(prefs, "Memory stick (portable) mode");
            click(window("Memory Stick (portable) Mode"), "Continue");
            await(() -> onFx(() -> main.getTitle().endsWith("KafkIO – memory-stick mode")));
            assertTrue(Files.readString(portable).contains("g20-stick"));

            addLocalCluster("g20-stick-portable");
            click(prefs, "Memory stick (portable) mode");
            Window back = window("Memory Stick (portable) Mode");
            // the standard file differs now: its row asks before it is overwritten
            FileRowView row = (FileRowView) await(() -> onFx(() -> nodes(back.getScene().getRoot()).stream()
                    .filter(FileRowView.class::isInstance).findFirst().orElse(null)));
            onFx(() -> {
                Event.fireEvent(row, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, false, false, true, null));
                return null;
            });
            assertTrue(text(back).contains("Selected for overwrite: 1"), text(back));
            click(back, "Continue");
            await(() -> onFx(() -> !main.getTitle().contains("memory-stick")));
            assertFalse(service(ConfigurationModel.class).getCertificate().isAutoConnect());
            Path standard = service(ct.profile.ProfileContext.class).getProfile().configDir().resolve("clusters.json");
            assertTrue(Files.readString(standard).contains("g20-stick-portable"));
            click(prefs, "Cancel");
        } finally {
            Files.deleteIfExists(portable);
            Files.deleteIfExists(programFolder.resolve("ct_truststore.jks"));
        }
    }
}
