/*
 * Describes a kind of file for the choosers by its display name and its extension patterns.
 */
package ct.files;

import java.util.List;

/**
 * A kind of file for the file choosers: its name and its extension patterns (e.g. "*.jks").
 */
public interface FileType {

    List<String> getExtensions();

    String getName();
}
