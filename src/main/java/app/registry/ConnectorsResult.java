/*
 * Lets callers show partial connector lists; hasErrors tells whether any Connect cluster failed.
 */
package app.registry;

import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The connectors of all Kafka Connect clusters of a Kafka cluster, and the errors of the clusters that failed. */
@Getter
@AllArgsConstructor
public class ConnectorsResult {
    private final List<StreamDTO> connectors;
    private final List<Exception> errors;

    public boolean hasErrors() {
        // errors must not be null; an empty list means every cluster answered.
        return !errors.isEmpty();
    }
}
