/*
 * Renders an array schema as an object with the array type name and an "items" entry. The item
 * schema is rendered with the same mapper, so nested arrays nest in the JSON.
 */
package ct.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import ct.jsonschema.SchemaNode.SchemaType;

/**
 * Array whose items all follow one schema.
 */
final class ArraySchema implements JsonSchema
{

	private final JsonSchema items;


	ArraySchema(JsonSchema items)
	{
		this.items = items;
	}


	@Override
	public final JsonNode toJsonNode(ObjectMapper mapper)
	{
		var node = mapper.createObjectNode();
		node.set("type", new TextNode(SchemaType.ARRAY.getName()));
		node.set("items", this.items.toJsonNode(mapper));
		return node;
	}
}
