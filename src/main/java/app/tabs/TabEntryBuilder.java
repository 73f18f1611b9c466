/*
 * Lombok builder for one tab entry. The hand-written selectedByDefault() sets the flag without
 * taking an argument. TabSet reads the key, tab, content factory and flag through the getters.
 */
package app.tabs;

import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.control.Tab;

import lombok.Builder;
import lombok.Getter;

/**
 * One tab of a {@link TabSet}: its key, the tab, and the factory of its content (given the
 * qualified tab id).
 */
@Getter
@Builder
public class TabEntryBuilder {

    private final String key;
    private final Tab tab;
    private final Function<String, Node> content;
    private final boolean selectedByDefault;

    public static class TabEntryBuilderBuilder {

        /** The tab selected when the set is built. */
        public TabEntryBuilderBuilder selectedByDefault() {
            // If this is never called, the flag stays false.
            this.selectedByDefault = true;
            return this;
        }
    }
}
