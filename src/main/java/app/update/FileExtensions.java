/*
 * A FileType defined only by a list of extensions, each reduced to the text after its first dot
 * and lower-cased. Equality and hash ignore order, by comparing sorted copies with any FileType's
 * extensions.
 */
package app.update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ct.files.FileType;

public final class FileExtensions implements FileType {
	private final List<String> extensions;

	public FileExtensions(String... extensions) {
		for (int i = 0; i < extensions.length; ++i) {
			// Keeps what follows the first dot: ".TXT" becomes "txt", and "file.tar.gz" becomes
			// "tar.gz".
			if (extensions[i].contains(".")) {
				extensions[i] = extensions[i].substring(extensions[i].indexOf('.') + 1);
			}
			extensions[i] = extensions[i].toLowerCase(Locale.ROOT);
		}

		// The caller's varargs array is rewritten in place and backs this fixed-size list.
		this.extensions = Arrays.asList(extensions);
	}

	@Override
	public final List<String> getExtensions() {
		return extensions;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof FileType fileType) {
			// Sorted copies make the comparison order-insensitive without reordering either list.
			return sorted(extensions).equals(sorted(fileType.getExtensions()));
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Hashing a sorted copy keeps the hash consistent with the order-insensitive equals; e.g.
		// ("b","a") and ("a","b") hash alike.
		return Objects.hash(sorted(extensions));
	}

	private static List<String> sorted(List<String> extensions) {
		List<String> sorted = new ArrayList<>(extensions);
		Collections.sort(sorted);
		return sorted;
	}

	@Override
	public final String getName() {
		// Appends the List form, e.g. "Unknown File Type[txt, gz]".
		return "Unknown File Type" + extensions.toString();
	}
}
