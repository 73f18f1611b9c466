/*
 * Stores one profile's position, size, visibility, enabled flag, opacity, tags, location path and
 * path list. Scalars and the location sit in JavaFX properties, with getters, setters or property
 * accessors over the same objects. The tags are copied into an observable list, and the path list
 * is kept as the very object passed in.
 */
package app.settings;

import java.nio.file.Path;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import ct.pathlist.PathList;

public final class ProfileSettings
{
    private final DoubleProperty x;

    private final DoubleProperty y;

    private final DoubleProperty width;

    private final DoubleProperty height;

    private final BooleanProperty visible;

    private final BooleanProperty enabled;

    private final ObservableList<String> tags;

    private final ObjectProperty<Path> location;

    private final PathList paths;

    private final DoubleProperty opacity;

    public ProfileSettings(double x, double y, double width, double height,
            boolean visible, boolean enabled, List<String> tags, Path location,
            PathList paths, double opacity)
    {
        this.x = new SimpleDoubleProperty(x);
        this.y = new SimpleDoubleProperty(y);
        this.width = new SimpleDoubleProperty(width);
        this.height = new SimpleDoubleProperty(height);
        this.visible = new SimpleBooleanProperty(visible);
        this.enabled = new SimpleBooleanProperty(enabled);
        // The caller's tag list is copied, so later edits to that list are not seen here, while
        // edits made through getTags are visible to list listeners.
        this.tags = FXCollections.observableArrayList(tags);
        this.location = new SimpleObjectProperty<>(location);
        // Not copied: the same PathList is shared with the caller, so changes made through either
        // reference show up in both.
        this.paths = paths;
        this.opacity = new SimpleDoubleProperty(opacity);
    }

    public final double getX()
    {
        return x.get();
    }

    public final DoubleProperty xProperty()
    {
        return x;
    }

    public final void setX(double x)
    {
        this.x.set(x);
    }

    public final double getY()
    {
        return y.get();
    }

    public final DoubleProperty yProperty()
    {
        return y;
    }

    public final void setY(double y)
    {
        this.y.set(y);
    }

    public final double getWidth()
    {
        return width.get();
    }

    public final DoubleProperty widthProperty()
    {
        return width;
    }

    public final void setWidth(double width)
    {
        this.width.set(width);
    }

    public final double getHeight()
    {
        return height.get();
    }

    public final DoubleProperty heightProperty()
    {
        return height;
    }

    public final void setHeight(double height)
    {
        this.height.set(height);
    }

    public final boolean isVisible()
    {
        return visible.get();
    }

    public final BooleanProperty visibleProperty()
    {
        return visible;
    }

    public final void setVisible(boolean visible)
    {
        this.visible.set(visible);
    }

    public final BooleanProperty enabledProperty()
    {
        return enabled;
    }

    /**
     * enabled has no plain getter; read it through enabledProperty().get().
     */
    public final void setEnabled(boolean enabled)
    {
        this.enabled.set(enabled);
    }

    public final ObservableList<String> getTags()
    {
        // Returns the live list rather than a copy, so adding or removing tags changes this
        // profile's state directly.
        return tags;
    }

    public final ObjectProperty<Path> locationProperty()
    {
        // location is reached only through this property, so callers use get and set on it, or
        // bind it.
        return location;
    }

    public final PathList getPaths()
    {
        return paths;
    }

    public final double getOpacity()
    {
        return opacity.get();
    }

    public final DoubleProperty opacityProperty()
    {
        return opacity;
    }

    public final void setOpacity(double opacity)
    {
        // No range is enforced, so any double, negative ones included, is stored as given.
        this.opacity.set(opacity);
    }
}
