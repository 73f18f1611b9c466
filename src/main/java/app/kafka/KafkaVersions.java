/*
 * Parses a version string into a float of its major and minor parts, returning empty on any
 * failure.
 */
package app.kafka;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class KafkaVersions {
    private KafkaVersions() {
    }

    public static Optional<Float> parseVersion(String version) throws NumberFormatException{
        try {
            // Keep only the major and minor parts
            String[] parts = version.split("\\.");
            // Example: 3.6.1-x shrinks to 3.6, while 2.8-x keeps both parts and loses its suffix
            // at the parse.
            if(parts.length > 2){
                version = parts[0] + "." + parts[1]; 
            }
            return Optional.of(Float.parseFloat(version.split("-")[0]));
        }catch(Exception e){
            log.warn("Failed to parse Kafka version '{}'", version, e);
            return Optional.empty();
        }
    }

}
