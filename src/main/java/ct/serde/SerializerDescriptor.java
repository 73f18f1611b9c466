/*
 * Value class, built through its builder, describing one serializer parameter: its labelled
 * choices and the id of the preselected choice, which may be null.
 */
package ct.serde;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/** One parameter of a serializer (e.g. the subject) and the choices it offers. */
@Value
@Builder
public class SerializerDescriptor {
    String id;
    String label;
    List<SerializerOption> options;
    String defaultOptionId;

    @Value
    public static class SerializerOption {
        String id;
        String name;
    }
}
