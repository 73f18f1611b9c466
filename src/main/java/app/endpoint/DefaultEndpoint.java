package app.endpoint;

public class DefaultEndpoint extends Endpoint {
	/**
	 * Adds nothing to Endpoint; port is a boolean flag passed through.
	 */
	public DefaultEndpoint(boolean enabled, String host, boolean port, String path) {
		super(enabled, host, port, path);
	}
}
