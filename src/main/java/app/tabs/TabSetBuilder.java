/*
 * Lombok builder holding what a TabSet needs. @Singular adds a tab(...) method and builds an
 * immutable list that keeps tabs in the order they were added.
 */
package app.tabs;

import java.util.List;
import java.util.function.Function;

import javafx.scene.control.TabPane;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * The parts of a {@link TabSet}: the tab pane, its tabs in order, and how a tab key becomes the
 * qualified id its content is kept under.
 */
@Getter
@Builder
public class TabSetBuilder {

    private final TabPane tabPane;
    @Singular
    private final List<TabEntryBuilder> tabs;
    private final Function<String, String> idQualifier;
}
