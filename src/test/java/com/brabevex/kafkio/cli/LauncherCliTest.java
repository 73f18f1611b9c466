/*
 * Runs the launcher in a separate JVM for each check and asserts on its exit code and console.
 * `launch` waits for a short-lived run to exit and returns its exit code, leaving its merged
 * output in `output`. `startUntil` reads a long-running start line by line until a given text
 * appears, then kills it. Each run gets the temporary `home` as its user home, so log files and
 * preferences land where the tests can inspect them.
 */
package com.brabevex.kafkio.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The exit codes of the command line, each run in a JVM of its own as the start command runs it.
 */
class LauncherCliTest {

    /**
     * A fresh directory per test, passed to the child as user.home; the launch output file, the
     * log directory and (for `startUntil`) the preference root all live under it.
     */
    @TempDir
    Path home;

    /**
     * Merged stdout and stderr of the last `launch`, used as the assertion message so a failure
     * shows what the launcher printed.
     */
    private String output;

    /**
     * Exit code of the launcher run with the arguments, after it ends; fails the test if it hasn't
     * ended within 60 seconds.
     */
    private int launch(String... args) throws Exception {
        // Uses the java binary and class path of the running JVM, so the child sees the same
        // classes as the test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-preview", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName()));
        command.addAll(List.of(args));
        Path out = home.resolve("out.txt");
        // Stderr is merged and sent to a file rather than a pipe, so the child never blocks on a
        // full pipe while this thread only waits.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "Launcher did not exit");
        output = Files.readString(out);
        return process.exitValue();
    }

    /** Starts the program with the options until its console shows the text, then ends it. */
    private String startUntil(String text, String... args) throws Exception {
        // Unlike `launch`, this also points the preference root into the temporary home and
        // enables the JavaFX preview, because these runs start the windowed program.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-preview", "-Djavafx.enablePreview=true", "-Duser.home=" + home,
                "-Djava.util.prefs.userRoot=" + home.resolve("prefs"), "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder console = new StringBuilder();
        try (var lines = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()))) {
            long end = System.currentTimeMillis() + 60_000;
            // Stops at the first of three conditions: the text has been seen, the minute has
            // passed, or the stream has ended. The caller must therefore check the returned text
            // itself.
            for (String line; !console.toString().contains(text) && System.currentTimeMillis() < end
                    && (line = lines.readLine()) != null; ) {
                console.append(line).append('\n');
            }
        } finally {
            // Forcible, and in `finally`, so the windowed program never outlives the test, even
            // when reading throws.
            process.destroyForcibly().waitFor();
        }
        return console.toString();
    }

    @Test
    void debugOptionWritesDebugLinesToTheLogFile() throws Exception {
        // The program is killed once "[DEBUG]" reaches the console, so the check below expects the
        // log file to hold the line by that point.
        String console = startUntil("[DEBUG]", "-x");
        assertTrue(console.contains("[DEBUG]"), console);
        try (var logs = Files.list(home.resolve(".local/share/KafkIO/logs"))) {
            // Reads whichever file the listing yields first; the fresh home means only this run's
            // logs are there.
            String log = Files.readString(logs.findFirst().orElseThrow());
            assertTrue(log.contains("[DEBUG]"), log);
        }
    }

    @Test
    void resetAllRemovesTheStoredPreferences() throws Exception {
        // The file-backed store layout under the preference root for the node
        // /com/brabevex/kafkio; seeding it gives the reset a stored key to remove.
        Path stored = home.resolve("prefs/.java/.userPrefs/com/brabevex/kafkio/prefs.xml");
        Files.createDirectories(stored.getParent());
        Files.writeString(stored, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                + "<!DOCTYPE map SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n"
                + "<map MAP_XML_VERSION=\"1.0\"><entry key=\"requestTimeout\" value=\"12345\"/></map>\n");
        // Waits for a line printed after the reset, so the preference file has been rewritten
        // before it is read.
        String console = startUntil("Latest version name/version", "-d", "all");
        assertTrue(console.contains("Setting all preferences to default values."), console);
        assertFalse(Files.readString(stored).contains("requestTimeout"), Files.readString(stored));
    }

    @Test
    void systemPropertyOptionReachesTheProgram() throws Exception {
        // demo mode is read from the system property kafkio.demo
        String console = startUntil("Scene graph dumper installed", "-Dkafkio.demo=true");
        assertTrue(console.contains("Scene graph dumper installed"), console);
    }

    @Test
    void versionPrintsTheVersionAndExitsWithZero() throws Exception {
        assertEquals(0, launch("-v"), output);
        assertTrue(output.contains("KafkIO"), output);
    }

    @Test
    void unknownOptionPrintsHelpAndExitsWithTwo() throws Exception {
        assertEquals(2, launch("--no-such-option"), output);
        assertTrue(output.contains("KafkIO [OPTIONS]"), output);
    }
}
