/*
 * Passes a serialized JSON string unchanged to the wrapped ConfigFileWriter; the caller owns and
 * closes that writer.
 */
package ct.clusters;

import ct.io.ConfigFileWriter;

import java.io.IOException;

public final class ConfigWriter {

    private final ConfigFileWriter clusterFileWriter;

    public ConfigWriter(ConfigFileWriter clusterFileWriter) {
        this.clusterFileWriter = clusterFileWriter;
    }

    public final void write(String json) throws IOException {
        clusterFileWriter.write(json);
    }

}
