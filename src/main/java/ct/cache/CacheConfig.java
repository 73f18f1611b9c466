/*
 * Wraps a folder path and an integer limit in JavaFX properties, so settings controls can bind to
 * them; the getters read the current property values.
 */
package ct.cache;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The cache folder and its size limit.
 */
public final class CacheConfig {

    private final StringProperty directory;
    private final IntegerProperty limit;

    /**
     * The properties are created once; later changes go through these property objects, never new
     * ones.
     */
    public CacheConfig(String directory, int limit) {
        this.directory = new SimpleStringProperty(directory);
        this.limit = new SimpleIntegerProperty(limit);
    }

    public String getDirectory() { return directory.get(); }
    public StringProperty directoryProperty() { return directory; }

    public int getLimit() { return limit.get(); }
    public IntegerProperty limitProperty() { return limit; }
}
