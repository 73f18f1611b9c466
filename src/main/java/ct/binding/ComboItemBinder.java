/*
 * Installs one converter per combo box; the converter reads the binder's label field on each call,
 * so a later withLabel also changes boxes already bound.
 */
package ct.binding;

import java.util.function.Function;

import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/** Shows a combo box's items (list and button) by a label taken from each item. */
public class ComboItemBinder<T> {

    private Function<T, String> label = String::valueOf;

    public ComboItemBinder<T> withLabel(Function<T, String> label) {
        this.label = label;
        return this;
    }

    public void to(ComboBox<T> comboBox) {
        comboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(T item) {
                return item == null ? "" : label.apply(item);
            }

            @Override
            public T fromString(String text) {
                // Returns the first item whose label equals the text, so duplicate labels resolve
                // to the earliest item, and null when none match.
                return comboBox.getItems().stream().filter(i -> label.apply(i).equals(text)).findFirst().orElse(null);
            }
        });
    }
}
