/*
 * Endpoint subtype whose one constructor forwards enabled flag, host, port and path.
 */
package app.endpoint;

public class DefaultEndpoint extends Endpoint {
	/**
	 * Adds nothing to Endpoint.
	 */
	public DefaultEndpoint(boolean enabled, String host, int port, String path) {
		super(enabled, host, port, path);
	}
}
