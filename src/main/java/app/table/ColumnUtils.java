/*
 * Static helpers the table columns use to turn values into cell values and text. Values are
 * wrapped in read-only observables for cell value factories. Numbers, objects and enum states
 * become display strings, with null mapped to the empty string. A status becomes a Label carrying
 * the matching theme style class.
 */
package app.table;

import com.brabevex.common.util.TextUtils;

import atlantafx.base.theme.Styles;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * Cell values, texts and status graphics shared by the table columns.
 */
public final class ColumnUtils {

    /**
     * How a status value is coloured; NONE leaves the text uncoloured.
     */
    public enum Status {
        /**
         * Each constant carries the AtlantaFX style class that createStatusGraphic adds to the
         * label. NONE carries null, so no class is added and the text keeps the default colour.
         */
        NONE(null), SUCCESS(Styles.SUCCESS), WARN(Styles.WARNING), ERROR(Styles.DANGER);

        private final String styleClass;

        Status(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    private ColumnUtils() {
    }

    /**
     * Builds a new Label on every call, since a JavaFX node can sit in only one place in the scene
     * graph.
     */
    public static Node createStatusGraphic(Status status, String text) {
        Label label = new Label(text);
        if (status.styleClass != null) {
            label.getStyleClass().add(status.styleClass);
        }
        return label;
    }

    public static <T> ObservableValue<T> toObservable(T value) {
        return new ReadOnlyObjectWrapper<>(value);
    }

    /**
     * Text that is not a whole number gives a null value.
     */
    public static ObservableValue<Number> parseNumber(String text) {
        return toObservable(TextUtils.parseInteger(text));
    }

    /**
     * With grouping, e.g. 12345 gives "12,345" in an English locale; null gives "".
     */
    public static String formatNumber(Number number) {
        return number == null ? "" : TextUtils.formatNumber(number);
    }

    /**
     * null gives "".
     */
    public static String toDisplayText(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The constant's name, e.g. "STABLE"; null gives "".
     */
    public static String formatState(Enum<?> state) {
        return state == null ? "" : state.name();
    }
}
