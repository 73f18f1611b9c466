/*
 * Renders an object schema in which every key shares one value schema, producing
 * {"type":"object","additionalProperties":...}; the value schema is rendered recursively with the
 * same mapper.
 */
package ct.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.TextNode;

import javax.annotation.Nullable;

import ct.jsonschema.SchemaNode.SchemaType;

final class AdditionalPropertiesSchema implements JsonSchema
{

	/**
	 * When null, rendering falls back to the boolean true, so any value is accepted under every
	 * key.
	 */
	@Nullable
	private final JsonSchema valueSchema;


	AdditionalPropertiesSchema(@Nullable JsonSchema value)
	{
		this.valueSchema = value;
	}


	AdditionalPropertiesSchema()
	{
		this(null);
	}


	@Override
	public final JsonNode toJsonNode(ObjectMapper mapper)
	{
		var node = mapper.createObjectNode();

		JsonNode schemaNode;

		{ // Type
			schemaNode = new TextNode(SchemaType.OBJECT.getName());
			node.set("type", schemaNode);
		}
		{ // Additional Properties
			schemaNode = valueSchema != null
					? valueSchema.toJsonNode(mapper)
					: BooleanNode.TRUE;
			node.set("additionalProperties", schemaNode);
		}

		return node;
	}
}
