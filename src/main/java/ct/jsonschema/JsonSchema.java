package ct.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A schema that writes itself as a JSON Schema node: a property, an array's items or a definition of
 * a {@link JsonSchema2} document.
 */
public interface JsonSchema
{

	JsonNode toJsonNode(ObjectMapper mapper);
}
