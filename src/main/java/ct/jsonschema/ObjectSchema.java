/*
 * Holds an object schema with named properties and renders it as a JSON object with
 * "type":"object" and a "properties" map built by rendering each property schema. A "required"
 * list is added only when at least one name is present.
 */
package ct.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

import ct.jsonschema.SchemaNode.SchemaType;

final class ObjectSchema implements JsonSchema
{

	/**
	 * Shared instance with no properties and no required names, backed by immutable Map.of and
	 * List.of collections; it renders as {"type":"object","properties":{}}.
	 */
	static final ObjectSchema EMPTY;


	static {
		EMPTY = new ObjectSchema(Map.of(), List.of());
	}


	private final Map<String, JsonSchema> properties;
	private final List<String> required;


	ObjectSchema(Map<String, JsonSchema> properties, List<String> required)
	{
		this.properties = properties;
		this.required = required;
	}


	final Map<String, JsonSchema> getProperties()
	{
		return this.properties;
	}


	final List<String> getRequired()
	{
		return this.required;
	}


	@Override
	public final JsonNode toJsonNode(ObjectMapper mapper)
	{
		var properties = this.properties.entrySet()
				.stream()
				.map(entry -> Tuples.of(
						entry.getKey(),
						entry.getValue().toJsonNode(mapper)
				))
				.collect(Collectors.toMap(
						Tuple2::getT1,
						Tuple2::getT2
				));

		var node = mapper.createObjectNode();

		{ // type
			// Reuses the primitive schema's keyword map so the type keyword is spelled the same
			// way as elsewhere, giving the single entry "type":"object".
			var primitiveNode = new PrimitiveSchema(SchemaType.OBJECT);
			var primitiveSchemaMap = primitiveNode.toSchemaMap(mapper);

			node.setAll(primitiveSchemaMap);
		}
		{ // properties
			var propertiesNode = mapper.valueToTree(properties);
			node.set("properties", propertiesNode);
		}
		if (!this.required.isEmpty()) { // required
			var requiredNode = mapper.valueToTree(required);
			node.set("required", requiredNode);
		}

		return node;
	}
}
