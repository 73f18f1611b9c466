/*
 * Builds the schema for google.protobuf.Value as a oneOf over null, boolean, number, string,
 * object and array. Each is a PrimitiveSchema wrapped in SchemaWrapper, and toList gives an
 * unmodifiable list.
 */
package ct.jsonschema;

import java.util.stream.Stream;

import ct.jsonschema.SchemaNode.SchemaType;

/**
 * google.protobuf.Value: its JSON form is any JSON value.
 */
final class ValueSchema
{

	private ValueSchema()
	{
	}


	static JsonSchema create()
	{
		return new OneOfSchema(Stream.of(
						SchemaType.NULL,
						SchemaType.BOOLEAN,
						SchemaType.NUMBER,
						SchemaType.STRING,
						SchemaType.OBJECT,
						SchemaType.ARRAY
				)
				.map(type -> (JsonSchema) new SchemaWrapper(new PrimitiveSchema(type)))
				.toList());
	}
}
