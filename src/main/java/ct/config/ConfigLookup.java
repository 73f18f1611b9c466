/*
 * Returns the first entry whose name equals the given name, or empty; because name.equals is
 * called, a null name throws NullPointerException.
 */
package ct.config;

import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;

import java.util.List;
import java.util.Optional;

/**
 * Finds configuration entries by name.
 */
public final class ConfigLookup {

    private ConfigLookup() {
    }

    public static Optional<ClusterRef> find(List<ClusterRef> configs, String name) {
        return configs.stream().filter(config -> name.equals(config.getName())).findFirst();
    }
}
