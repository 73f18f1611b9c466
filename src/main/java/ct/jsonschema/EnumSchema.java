/*
 * Renders a Protobuf enum as a JSON string schema whose "enum" array lists the allowed value
 * names. The node's own type is ENUM, but the emitted type is STRING.
 */
package ct.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.List;
import java.util.Map;

/**
 * Protobuf enum: its JSON form is one of the value names.
 */
final class EnumSchema extends SchemaNode
{

	private final List<String> values;


	EnumSchema(List<String> values)
	{
		super(SchemaType.ENUM);
		this.values = values;
	}


	@Override
	public final Map<String, JsonNode> toSchemaMap(ObjectMapper mapper)
	{
		return Map.of(
				"type", new TextNode(SchemaType.STRING.getName()),
				"enum", mapper.valueToTree(this.values)
		);
	}
}
