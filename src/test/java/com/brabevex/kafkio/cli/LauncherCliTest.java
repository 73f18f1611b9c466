package com.brabevex.kafkio.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

    @TempDir
    Path home;

    private String output;

    private int launch(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-preview", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName()));
        command.addAll(List.of(args));
        Path out = home.resolve("out.txt");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "Launcher did not exit");
        output = Files.readString(out);
        return process.exitValue();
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
