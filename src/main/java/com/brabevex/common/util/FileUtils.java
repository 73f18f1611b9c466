/*
 * Reads file sizes, turning the checked IOException into UncheckedIOException so callers need not
 * declare it.
 */
package com.brabevex.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileUtils {

	private FileUtils() {
	}

	public static long size(Path path) {
		try {
			return Files.size(path);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
