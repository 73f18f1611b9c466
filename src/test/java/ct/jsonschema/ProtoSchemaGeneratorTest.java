package ct.jsonschema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.TimestampProto;

import java.net.URI;

import org.junit.jupiter.api.Test;

/** ProtoSchemaGenerator: one definition a message, nested messages as $ref, Timestamp as a date-time string. */
class ProtoSchemaGeneratorTest {

    static FieldDescriptorProto field(String name, int number, Type type, String typeName) {
        FieldDescriptorProto.Builder field = FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type)
                .setLabel(Label.LABEL_OPTIONAL);
        return (typeName == null ? field : field.setTypeName(typeName)).build();
    }

    @Test
    void nestedMessageAndTimestamp() throws Exception {
        FileDescriptorProto file = FileDescriptorProto.newBuilder().setName("order.proto").setPackage("shop").setSyntax("proto3")
                .addDependency("google/protobuf/timestamp.proto")
                .addMessageType(DescriptorProto.newBuilder().setName("Item").addField(field("sku", 1, Type.TYPE_STRING, null)))
                .addMessageType(DescriptorProto.newBuilder().setName("Order")
                        .addField(field("item", 1, Type.TYPE_MESSAGE, ".shop.Item"))
                        .addField(field("created", 2, Type.TYPE_MESSAGE, ".google.protobuf.Timestamp")))
                .build();
        FileDescriptor descriptor = FileDescriptor.buildFrom(file, new FileDescriptor[] {TimestampProto.getDescriptor()});

        String json = new ProtoSchemaGenerator().generate(URI.create("http://schemas/"), descriptor.findMessageTypeByName("Order")).toJson();
        JsonNode schema = new ObjectMapper().readTree(json);

        assertEquals("http://schemas/shop.Order", schema.get("$id").asText());
        assertEquals("#/definitions/shop.Order", schema.get("$ref").asText());
        JsonNode order = schema.get("definitions").get("shop.Order").get("properties");
        assertEquals("#/definitions/shop.Item", order.get("item").get("$ref").asText());
        assertEquals("date-time", order.get("created").get("format").asText());
        assertEquals("string", schema.get("definitions").get("shop.Item").get("properties").get("sku").get("type").asText());
        assertEquals(2, schema.get("definitions").size());
    }
}
