/*
 * Turns a protobuf message descriptor into a JSON Schema document whose root is a $ref into a
 * definitions map keyed by full message name. generate seeds an empty definitions map and calls
 * generateMessage. generateMessage walks the fields, gives well-known protobuf types fixed shapes,
 * maps scalars through schemaForField and recurses into nested messages, adding each one to the
 * shared map. As a result each message is defined once and is referenced elsewhere as
 * "#/definitions/<full name>".
 */
package ct.jsonschema;

import com.fasterxml.jackson.databind.node.BigIntegerNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.primitives.UnsignedInteger;
import com.google.common.primitives.UnsignedLong;
import com.google.protobuf.Any;
import com.google.protobuf.BoolValue;
import com.google.protobuf.BytesValue;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DoubleValue;
import com.google.protobuf.Duration;
import com.google.protobuf.FieldMask;
import com.google.protobuf.FloatValue;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int64Value;
import com.google.protobuf.ListValue;
import com.google.protobuf.StringValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Timestamp;
import com.google.protobuf.UInt32Value;
import com.google.protobuf.UInt64Value;
import com.google.protobuf.Value;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

import ct.jsonschema.SchemaNode.SchemaType;

public final class ProtoSchemaGenerator
{

	/**
	 * Full names of the nine scalar wrapper messages. A field of one of these types is described
	 * by the schema of the wrapper's inner "value" field, not as a nested object.
	 */
	private final Set<String> wrapperTypeNames;


	{ // Well-known protobuf wrapper types
		this.wrapperTypeNames = Set.of(
				BoolValue.getDescriptor().getFullName(),
				Int32Value.getDescriptor().getFullName(),
				UInt32Value.getDescriptor().getFullName(),
				Int64Value.getDescriptor().getFullName(),
				UInt64Value.getDescriptor().getFullName(),
				StringValue.getDescriptor().getFullName(),
				BytesValue.getDescriptor().getFullName(),
				FloatValue.getDescriptor().getFullName(),
				DoubleValue.getDescriptor().getFullName()
		);
	}


	/**
	 * The id is baseURI resolved against the message's full name, so with a base ending in "/" the
	 * name becomes the last path segment. The declared type is object, and the root ref names the
	 * message's own definition.
	 */
	public final JsonSchema2 generate(
			URI baseURI,
			Descriptor messageDescriptor
	)
	{
		var definitions = new HashMap<String, JsonSchema>();

		var node = generateMessage(messageDescriptor, definitions);

		var jsonSchema = new JsonSchema2.JsonSchemaBuilder()
				.setId(baseURI.resolve(messageDescriptor.getFullName()))
				.setType(new PrimitiveSchema(SchemaType.OBJECT))
				.setRootRef(node.getRef())
				.setDefinitions(definitions)
				.build();

		return jsonSchema;
	}


	/**
	 * Returns a ref to the message's definition and creates that definition the first time the
	 * message is seen. The definitions map is both the output and the visited set for the
	 * recursion.
	 */
	private RefSchema generateMessage(
			Descriptor message,
			Map<String, JsonSchema> definitions
	)
	{
		final String id = message.getFullName();

		// A message that is already defined, or is still being defined higher up the recursion, is
		// not expanded again.
		if (definitions.containsKey(id)) {
			return refTo(id);
		}

		// To handle cycles in definitions
		definitions.put(id, ObjectSchema.EMPTY);

		Map<String, JsonSchema> properties = message.getFields()
				.stream()
				.map(field -> {
					final String fieldName = field.getName();
					JsonSchema valueSchemaNode;

					final Optional<JsonSchema> builtinTypeRefSchema;
					// Only message-typed fields can be well-known types. Every other field leaves
					// builtinTypeRefSchema empty and falls through to the map or scalar handling
					// below.
					if (field.getType() == FieldDescriptor.Type.MESSAGE) {
						final String messageName = field.getMessageType()
								.getFullName();

						if (messageName.equals(Timestamp.getDescriptor()
								.getFullName())
						) {
							builtinTypeRefSchema = Optional.of(new SchemaWrapper(new PrimitiveSchema(
									SchemaType.STRING,
									Map.of(
											"format",
											new TextNode("date-time")
									)
							)));
						} else if (messageName.equals(Duration.getDescriptor()
								.getFullName())) {
							builtinTypeRefSchema = Optional.of(new SchemaWrapper(new PrimitiveSchema(
									SchemaType.STRING
							)));
						} else if (messageName.equals(FieldMask.getDescriptor()
								.getFullName())) {
							builtinTypeRefSchema = Optional.of(new SchemaWrapper(new PrimitiveSchema(
									SchemaType.STRING
							)));
						} else if (messageName.equals(Any.getDescriptor()
								.getFullName()) || messageName.equals(Struct.getDescriptor()
								.getFullName())
						) {
							builtinTypeRefSchema = Optional.of(ObjectSchema.EMPTY);
						} else if (messageName.equals(Value.getDescriptor()
								.getFullName())) {
							builtinTypeRefSchema = Optional.of(ValueSchema.create());
						} else if (messageName.equals(ListValue.getDescriptor()
								.getFullName())) {
							builtinTypeRefSchema = Optional.of(new ArraySchema(ValueSchema.create()));
						} else if (wrapperTypeNames.contains(messageName)) {
							// The wrapper's "value" field is looked up by name, and requireNonNull
							// makes a wrapper descriptor without it fail here with a
							// NullPointerException. For Int32Value this yields an integer bounded
							// by the int32 range.
							final var subField = field.getMessageType()
									.findFieldByName("value");

							var fieldNode = schemaForField(Objects.requireNonNull(subField));
							builtinTypeRefSchema = Optional.of(new SchemaWrapper(fieldNode));
						} else {
							builtinTypeRefSchema = Optional.empty();
						}
					} else {
						builtinTypeRefSchema = Optional.empty();
					}

					// Built-in types are checked first; repeated ones are still wrapped in an
					// array.
					if (builtinTypeRefSchema.isPresent()) {
						// A repeated well-known field, for example a repeated Timestamp, becomes
						// an array whose items are the date-time string schema.
						valueSchemaNode = field.isRepeated()
								? new ArraySchema(builtinTypeRefSchema.get())
								: builtinTypeRefSchema.get();
					} else if (field.isMapField()) {
						// Protobuf map fields are repeated entry messages. Here they become an
						// object with additionalProperties true, which describes neither the key
						// type nor the value type, and the array wrapping below is skipped.
						valueSchemaNode = new AdditionalPropertiesSchema();
					} else {
						var fieldSchemaNode = schemaForField(field);

						// OBJECT comes only from message and group fields in schemaForField, so
						// this branch recurses and the field holds a ref rather than an inline
						// schema.
						if (fieldSchemaNode.getType().equals(SchemaType.OBJECT)) {
							// Referencing another definition
							valueSchemaNode = generateMessage(
									field.getMessageType(),
									definitions
							);
						} else {
							valueSchemaNode = new SchemaWrapper(fieldSchemaNode);
						}

						if (field.isRepeated()) {
							valueSchemaNode = new ArraySchema(valueSchemaNode);
						}
					}

					return Tuples.of(
							fieldName,
							valueSchemaNode
					);
				})
				.collect(Collectors.toMap(
						Tuple2::getT1,
						Tuple2::getT2
				));

		// Only fields carrying the required label are listed; when there are none, ObjectSchema
		// omits the keyword.
		final List<String> requiredProperties = message.getFields()
				.stream()
				.filter(FieldDescriptor::isRequired)
				.map(FieldDescriptor::getName)
				.collect(Collectors.toList());

		// Replaces the placeholder with the finished schema. Refs handed out earlier during the
		// recursion stay valid because they point at the id, not at the object.
		definitions.put(
				id,
				new ObjectSchema(properties, requiredProperties)
		);

		return refTo(id);
	}


	private static RefSchema refTo(String target)
	{
		// For example, a message "pkg.Msg" yields "#/definitions/pkg.Msg", which matches its key
		// in the definitions map.
		return new RefSchema("#/definitions/%s".formatted(target));
	}


	/**
	 * Maps a field's scalar type to a schema that includes numeric bounds. Message and group types
	 * get a bare object placeholder, which generateMessage uses to decide whether to recurse.
	 */
	private static SchemaNode schemaForField(FieldDescriptor field)
	{
		return switch (field.getType()) {
			// Unsigned 32-bit values are bounded by 0 and 4294967295; the maximum is held in a
			// LongNode because it exceeds the int range.
			case FIXED32, UINT32 -> new PrimitiveSchema(
					SchemaType.INTEGER,
					Map.of(
							"maximum",
							LongNode.valueOf(UnsignedInteger.MAX_VALUE.longValue()),
							"minimum",
							IntNode.valueOf(0)
					)
			);
			case INT32, SFIXED32, SINT32 -> new PrimitiveSchema(
					SchemaType.INTEGER,
					Map.of(
							"maximum",
							IntNode.valueOf(Integer.MAX_VALUE),
							"minimum",
							IntNode.valueOf(Integer.MIN_VALUE)
					)
			);
			// The unsigned 64-bit maximum, 18446744073709551615, does not fit in a long, so it is
			// emitted through a BigIntegerNode.
			case FIXED64, UINT64 -> new PrimitiveSchema(
					SchemaType.INTEGER,
					Map.of(
							"maximum",
							new BigIntegerNode(UnsignedLong.MAX_VALUE.bigIntegerValue()),
							"minimum",
							LongNode.valueOf(0)
					)
			);
			case INT64, SFIXED64, SINT64 -> new PrimitiveSchema(
					SchemaType.INTEGER,
					Map.of(
							"maximum",
							LongNode.valueOf(Long.MAX_VALUE),
							"minimum",
							LongNode.valueOf(Long.MIN_VALUE)
					)
			);
			case FLOAT, DOUBLE -> new PrimitiveSchema(SchemaType.NUMBER);
			case BOOL -> new PrimitiveSchema(SchemaType.BOOLEAN);
			case STRING, BYTES -> new PrimitiveSchema(SchemaType.STRING);
			case ENUM -> new EnumSchema(field.getEnumType()
					.getValues()
					.stream()
					.map(EnumValueDescriptor::getName)
					.collect(Collectors.toList()));
			case MESSAGE, GROUP -> new PrimitiveSchema(SchemaType.OBJECT);
		};
	}
}
