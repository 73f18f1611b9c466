/*
 * Renders a list of alternative schemas as {"oneOf":[...]}, converting each alternative with the
 * same mapper in list order; an empty list yields an empty array.
 */
package ct.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;

final class OneOfSchema implements JsonSchema
{

	private final List<JsonSchema> alternatives;


	OneOfSchema(List<JsonSchema> alternatives)
	{
		this.alternatives = alternatives;
	}


	@Override
	public final JsonNode toJsonNode(ObjectMapper mapper)
	{
		var node = mapper.createObjectNode();

		JsonNode schemaNode;

		{ // oneOf
			schemaNode = mapper.createArrayNode().addAll(this.alternatives.stream()
					.map(e -> e.toJsonNode(mapper))
					.collect(Collectors.toList()));
			node.set("oneOf", schemaNode);
		}

		return node;
	}
}
