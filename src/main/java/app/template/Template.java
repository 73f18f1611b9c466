/*
 * Immutable value type from Lombok @Value: final fields, getters, equals, hashCode and an
 * all-arguments constructor.
 */
package app.template;

import java.util.Map;

import lombok.Value;

/** A saved message template: key, value (message) and headers; a missing part is null (headers: empty). */
@Value
public class Template {
	String name;
	String key;
	String message;
	Map<String, String> headers;
}
