/*
 * Base for schemas expressed as a keyword-to-value map plus a fixed SchemaType, which callers read
 * to branch, for example to detect object-typed fields.
 */
package ct.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

abstract class SchemaNode
{

	protected final SchemaType type;


	protected SchemaNode(SchemaType type)
	{
		this.type = type;
	}


	final SchemaType getType()
	{
		return this.type;
	}


	abstract Map<String, JsonNode> toSchemaMap(ObjectMapper mapper);


	enum SchemaType
	{
		NULL,
		BOOLEAN,
		OBJECT,
		ARRAY,
		NUMBER,
		INTEGER,
		ENUM,
		STRING;

		private final String name;


		SchemaType()
		{
			// The JSON name is the constant's lowercase form, so INTEGER gives "integer".
			this.name = this.name().toLowerCase();
		}


		public final String getName()
		{
			return this.name;
		}
	}
}
