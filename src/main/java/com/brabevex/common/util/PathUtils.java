/*
 * Checks whether text parses as a path.
 */
package com.brabevex.common.util;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

public final class PathUtils {

	private PathUtils() {
	}

	/** True for non-blank text that this platform accepts as a path. */
	public static boolean isValidPath(String path) {
		if (path == null || path.isBlank()) {
			return false;
		}
		try {
			// Only the syntax is checked, on the default file system; the path need not exist.
			Path.of(path);
			return true;
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
