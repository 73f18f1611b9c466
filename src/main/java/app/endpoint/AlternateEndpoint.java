/*
 * Endpoint subtype that hands all four constructor arguments unchanged to Endpoint.
 */
package app.endpoint;

public class AlternateEndpoint extends Endpoint {
	public AlternateEndpoint(boolean enabled, String host, int port, String path) {
		super(enabled, host, port, path);
	}
}
