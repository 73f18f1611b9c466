/*
 * Wraps a writer from Files.newBufferedWriter, which creates the file or truncates an existing
 * one. Buffered text reaches the file at the latest on close, so use it in try-with-resources.
 */
package ct.io;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/** Writes text to a config file in the given encoding; the file is replaced when opened. */
public final class ConfigFileWriter implements AutoCloseable {

    private final Writer writer;

    public ConfigFileWriter(Path path, Charset charset) throws IOException {
        this.writer = Files.newBufferedWriter(path, charset);
    }

    public void write(String text) throws IOException {
        writer.write(text);
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
