/*
 * A program version that is compared, matched and hashed by its numeric parts only, while
 * getVersion and toString return the trimmed text as given. detect picks the highest version in a
 * list and keeps it only if it is strictly newer than this one.
 */
package ct.demo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * A program version such as {@code 1.4.2}; compared by its numeric parts (a suffix such as
 * {@code -SNAPSHOT} is ignored).
 */
public final class DemoDetector implements Comparable<DemoDetector> {

    private final String version;
    private final int[] parts;

    private DemoDetector(String version) {
        this.version = version;
        // Cuts at the first "-" or "+", splits on dots, and turns any non-numeric part into 0. For
        // example, "1.4.2-SNAPSHOT" gives [1, 4, 2] and "1.x" gives [1, 0].
        this.parts = Arrays.stream(version.split("[-+]", 2)[0].split("\\."))
                .mapToInt(p -> p.matches("\\d+") ? Integer.parseInt(p) : 0).toArray();
    }

    public static DemoDetector parse(String version) {
        return new DemoDetector(version.trim());
    }

    public String getVersion() {
        return version;
    }

    /** The newest of the given versions if it is newer than this one. */
    public Optional<DemoDetector> detect(List<DemoDetector> versions) {
        // An empty list, or a list whose highest version is equal or older, gives empty.
        return versions.stream().max(Comparator.naturalOrder()).filter(v -> v.compareTo(this) > 0);
    }

    @Override
    public int compareTo(DemoDetector other) {
        // Compares element by element, and a shorter array that is a prefix sorts first. So "1.4"
        // is older than "1.4.0" and not equal to it, which matches equals.
        return Arrays.compare(parts, other.parts);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DemoDetector other && Arrays.equals(parts, other.parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return version;
    }
}
