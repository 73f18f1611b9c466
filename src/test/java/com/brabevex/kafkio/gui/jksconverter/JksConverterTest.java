package com.brabevex.kafkio.gui.jksconverter;

import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.dialog;
import static com.brabevex.kafkio.gui.GuiTestSupport.field;
import static com.brabevex.kafkio.gui.GuiTestSupport.fire;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.start;
import static com.brabevex.kafkio.gui.GuiTestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.menu.MenuAction;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools > JKS Converter from the program's start: a PKCS12 file and a PEM certificate become JKS
 * files that keytool reads (the destination is typed into the desktop's save dialog), a wrong
 * password is named.
 */
class JksConverterTest {

    @TempDir
    static Path dir;

    private static String keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private static Path pkcs12() throws Exception {
        Path p12 = dir.resolve("g20.p12");
        if (!Files.exists(p12)) {
            keytool("-genkeypair", "-alias", "g20", "-keyalg", "RSA", "-dname", "CN=g20", "-storetype", "PKCS12",
                    "-keystore", p12.toString(), "-storepass", "secret1");
        }
        return p12;
    }

    private static Parent converter(Path file, FileType type, String existingPassword, String newPassword) throws Exception {
        start();
        fire(MenuAction.OPEN_JKS_CONVERTER);
        Parent converter = dialog("JKS Converter");
        ComboBox<FileType> fileType = lookup(converter, ".combo-box");
        onFx(() -> {
            fileType.setValue(type);
            return null;
        });
        type(field(converter, "File"), file.toString());
        type(field(converter, "Existing key password"), existingPassword);
        type(field(converter, "New JKS password"), newPassword);
        return converter;
    }

    /** Clicks Convert and types the destination into the desktop's save dialog, which holds the FX thread. */
    private static void convertTo(Parent converter, Path destination) throws Throwable {
        double[] center = onFx(() -> {
            Window main = start().getMainStage();
            return new double[] {main.getX() + main.getWidth() / 2, main.getY() + main.getHeight() / 2};
        });
        press(converter, "Convert");
        await(() -> {
            CountDownLatch ran = new CountDownLatch(1);
            Platform.runLater(ran::countDown);
            return !ran.await(1, TimeUnit.SECONDS);
        });
        keyboardFollowsPointer();
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        robot.mouseMove((int) center[0], (int) center[1]);
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        for (char c : (destination + "\n").toCharArray()) {
            int key = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(key);
            robot.keyRelease(key);
        }
    }

    /** Without a window manager the keyboard stays with the main window: hand it to the window under the pointer. */
    private static void keyboardFollowsPointer() throws Throwable {
        Linker linker = Linker.nativeLinker();
        SymbolLookup x11 = SymbolLookup.libraryLookup("libX11.so.6", Arena.global());
        MethodHandle open = linker.downcallHandle(x11.find("XOpenDisplay").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS));
        MethodHandle focus = linker.downcallHandle(x11.find("XSetInputFocus").orElseThrow(), FunctionDescriptor.of(
                ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG));
        MethodHandle flush = linker.downcallHandle(x11.find("XFlush").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
        MemorySegment display = (MemorySegment) open.invokeExact(MemorySegment.NULL);
        // PointerRoot (1), revert to PointerRoot (1), CurrentTime (0)
        int focused = (int) focus.invokeExact(display, 1L, 1, 0L);
        int flushed = (int) flush.invokeExact(display);
    }

    @Test
    void pkcs12FileBecomesAJksFile() throws Throwable {
        Parent converter = converter(pkcs12(), FileType.P12, "secret1", "secret2");
        Path jks = dir.resolve("from-p12.jks");
        convertTo(converter, jks);
        dialog("JKS saved with 1 entry.");
        String list = keytool("-list", "-keystore", jks.toString(), "-storetype", "JKS", "-storepass", "secret2");
        assertTrue(list.contains("g20, ") && list.contains("PrivateKeyEntry"), list);
        answer(converter, "Close");
    }

    @Test
    void pemCertificateBecomesAJksFile() throws Throwable {
        Path pem = dir.resolve("g20.pem");
        keytool("-exportcert", "-rfc", "-alias", "g20", "-keystore", pkcs12().toString(), "-storepass", "secret1",
                "-file", pem.toString());
        Parent converter = converter(pem, FileType.CRT, "", "secret3");
        Path jks = dir.resolve("from-pem.jks");
        convertTo(converter, jks);
        dialog("JKS saved with 1 certificate.");
        String list = keytool("-list", "-keystore", jks.toString(), "-storetype", "JKS", "-storepass", "secret3");
        assertTrue(list.contains("trustedCertEntry") && list.contains("Your keystore contains 1 entry"), list);
        answer(converter, "Close");
    }

    @Test
    void wrongPasswordIsNamed() throws Exception {
        Parent converter = converter(pkcs12(), FileType.P12, "not-the-password", "secret2");
        press(converter, "Convert");
        answer("The Existing key password is wrong for this PKCS12 file", "OK");
        answer(converter, "Close");
    }
}
