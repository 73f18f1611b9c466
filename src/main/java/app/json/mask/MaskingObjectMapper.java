/*
 * Replaces Jackson's serializer lookup so that any member annotated with Masked is written by one
 * fixed serializer that ignores the value; all other members go through Jackson's normal lookup.
 */
package app.json.mask;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/** An ObjectMapper that writes every non-null {@link Masked} field as "****", for showing a config. */
public class MaskingObjectMapper extends ObjectMapper {

    /**
     * Stateless, so one instance is shared by every mapper; it always writes the same
     * four-asterisk string.
     */
    private static final StdSerializer<Object> MASK = new StdSerializer<>(Object.class) {
        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeString("****");
        }
    };

    public MaskingObjectMapper() {
        setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
            @Override
            public Object findSerializer(Annotated a) {
                // Null values are still written as JSON null, because Jackson handles nulls before
                // it calls a property serializer.
                return a.hasAnnotation(Masked.class) ? MASK : super.findSerializer(a);
            }
        });
    }
}
