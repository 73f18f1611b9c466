/*
 * Renders a JSON pointer reference as {"$ref": ref}. The generator also reads the raw string back
 * through getRef to set the document's root reference.
 */
package ct.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

final class RefSchema implements JsonSchema
{

	private final String ref;


	RefSchema(String ref)
	{
		this.ref = ref;
	}


	@Override
	public final JsonNode toJsonNode(ObjectMapper mapper)
	{
		return mapper.createObjectNode().set(
				"$ref",
				new TextNode(this.ref)
		);
	}


	final String getRef()
	{
		return this.ref;
	}
}
