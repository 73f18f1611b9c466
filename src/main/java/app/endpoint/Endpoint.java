package app.endpoint;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Base of the endpoint configuration events.
 */
@Getter
@RequiredArgsConstructor
public class Endpoint {
	private final boolean enabled;
	private final String host;
	private final int port;
	private final String path;
}
