/*
 * Describes a single-typed schema as a keyword map: "type" first, then any constraint keywords
 * such as minimum, maximum or format.
 */
package ct.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

final class PrimitiveSchema extends SchemaNode
{

	private final Map<String, JsonNode> constraints;


	PrimitiveSchema(SchemaType type)
	{
		this(type, Map.of());
	}


	PrimitiveSchema(SchemaType type, Map<String, JsonNode> constraints)
	{
		super(type);
		this.constraints = constraints;
	}


	@Override
	public final Map<String, JsonNode> toSchemaMap(ObjectMapper mapper)
	{
		// Guava's builder rejects duplicate keys when it builds, so the constraints map must not
		// itself contain "type".
		return ImmutableMap.<String, JsonNode>builder()
				.put("type", new TextNode(this.type.getName()))
				.putAll(this.constraints)
				.build();
	}
}
