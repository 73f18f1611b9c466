/*
 * An observable list property backed by a new observable array list, with a replaceable loader
 * that reload() calls.
 */
package app.tasks;

import java.util.function.Consumer;

import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;

/**
 * A list that its loader fills: reload() runs the loader (its argument is null), and the loader
 * puts the rows in once they have been fetched.
 */
public class ResultCallback<T, P> extends SimpleListProperty<T> {

    /**
     * Does nothing until setLoader is called, so reload() has no effect by default.
     */
    private Consumer<P> loader = p -> {
    };

    public ResultCallback() {
        super(FXCollections.observableArrayList());
    }

    public void setLoader(Consumer<P> loader) {
        this.loader = loader;
    }

    public void reload() {
        loader.accept(null);
    }
}
