/*
 * Captures, at construction, whether a file copy from origin to destination needs a user decision.
 * Existence and sizes are read once and not refreshed, so later file-system changes are not seen.
 * A decision is needed only when both files exist and their bytes differ. Otherwise overwriting is
 * allowed by default, and callers record the user's answer through setOverwriteAllowed.
 */
package app.filecopy;

import com.brabevex.common.util.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class FileCopyOrReplace {
	
	private final Path origin;
	private final Path destination;
	private final Path fileName;
	private final String fileDescription;
	private final boolean overwriteDecisionRequired;
	private final boolean originExists;
	private final boolean destinationExists;
	private long originSize;
	private long destinationSize;
	private boolean overwriteAllowed;
	
	public FileCopyOrReplace(Path origin, Path destination, String fileDescription) {
		this.origin = origin;
		this.destination = destination;
		this.fileName = origin.getFileName();
		this.fileDescription = fileDescription;
		this.originExists = Files.exists(origin);
		if (originExists) {
			// Sizes are read only for files that exist, so a missing file keeps the default size
			// of 0.
			this.originSize = FileUtils.size(origin);
		}
		this.destinationExists = Files.exists(destination);
		if (destinationExists) {
			this.destinationSize = FileUtils.size(destination);
		}
		// If either file is missing there is nothing to choose; e.g. a missing destination gives
		// false, so the copy may proceed.
		this.overwriteDecisionRequired =
			originExists && destinationExists && !contentsMatch(origin, destination);
		// Identical or absent files start as allowed; differing files start as not allowed until
		// setOverwriteAllowed is called.
		this.overwriteAllowed = !overwriteDecisionRequired;
	}
	
	public final void setOverwriteAllowed(boolean overwriteAllowed) {
		this.overwriteAllowed = overwriteAllowed;
	}
	
	private static boolean contentsMatch(Path origin, Path destination) {
		try {
			// Files.mismatch returns -1 only for identical contents; an IOException is treated as
			// differing, which forces a decision.
			return -1 == Files.mismatch(origin, destination);
		} catch (IOException e) {
			return false;
		}
	}
}
