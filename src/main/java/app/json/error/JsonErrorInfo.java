/*
 * Immutable value class with getters, equals and hashCode generated by Lombok.
 */
package app.json.error;

import lombok.Value;

/**
 * Where and why a JSON text failed to parse.
 */
@Value
public class JsonErrorInfo {
	int lineNumber;
	int columnNumber;
	String message;
	String completeMessage;
}
