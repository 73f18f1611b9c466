/*
 * Adapts a keyword-map SchemaNode to the JsonSchema interface by copying every entry of its map
 * into one new JSON object.
 */
package ct.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

final class SchemaWrapper implements JsonSchema
{

	private final SchemaNode schemaNode;


	SchemaWrapper(SchemaNode schemaNode)
	{
		this.schemaNode = schemaNode;
	}


	@Override
	public final JsonNode toJsonNode(ObjectMapper mapper)
	{
		return mapper.createObjectNode().setAll(schemaNode.toSchemaMap(mapper));
	}
}
