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
		// Normalises in place, changing the caller's array; the list below is a fixed-size view of
		// it.
		for (int i = 0; i < extensions.length; ++i) {
			// Keeps the text after the first dot: "*.JSON" becomes "json", "a.tar.gz" becomes
			// "tar.gz".
			if (extensions[i].contains(".")) {
				extensions[i] = extensions[i].substring(extensions[i].indexOf('.') + 1);
			}
			extensions[i] = extensions[i].toLowerCase(Locale.ROOT);
		}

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
			// Sorting copies makes the comparison order-insensitive without reordering either list.
			List<String> sorted = new ArrayList<>(extensions);
			List<String> otherSorted = new ArrayList<>(fileType.getExtensions());
			Collections.sort(sorted);
			Collections.sort(otherSorted);
			return sorted.equals(otherSorted);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		List<String> sorted = new ArrayList<>(extensions);
		Collections.sort(sorted);
		return Objects.hash(sorted);
	}

	@Override
	public final String getName() {
		return "Unknown File Type" + extensions.toString();
	}
}
