/*
 * Static entry points that build JSON, XML, Protobuf-started and plain code areas; the BorderPane
 * overloads build the same area and then pass it through mount.
 */
package com.brabevex.common.javafx.gui.controls.codearea;

import javafx.scene.layout.BorderPane;

import org.fxmisc.flowless.VirtualizedScrollPane;

/**
 * Builds code areas; the variants taking a BorderPane put the area, in a scroll pane, in its centre.
 */
public final class CodeAreaFactory {

    private CodeAreaFactory() {
    }

    /**
     * JSON highlighting; the area is returned without being placed anywhere.
     */
    public static JSONCodeArea create(String text, boolean editable) {
        return new JSONCodeArea(text, editable);
    }

    public static JSONCodeArea create(BorderPane parent, String text, boolean editable) {
        return mount(parent, create(text, editable));
    }

    public static ChangeableCodeArea create(BorderPane parent, String text) {
        return mount(parent, new ChangeableCodeArea(text));
    }

    /**
     * XML areas made here are always read-only.
     */
    public static XMLCodeArea xmlArea(String text) {
        return new XMLCodeArea(text, false);
    }

    public static XMLCodeArea xmlArea(BorderPane parent, String text) {
        return mount(parent, xmlArea(text));
    }

    /**
     * A null highlighter leaves the text plain, because refreshHighlighting skips styling.
     */
    public static BaseCodeArea textArea(String text, boolean editable) {
        return new BaseCodeArea(text, editable, null);
    }

    public static BaseCodeArea textArea(BorderPane parent, String text, boolean editable) {
        return mount(parent, textArea(text, editable));
    }

    /**
     * Puts the area in a VirtualizedScrollPane, which replaces whatever the BorderPane's centre
     * held; the area comes back with its own subclass type, so callers keep the subclass methods.
     */
    private static <A extends BaseCodeArea> A mount(BorderPane parent, A area) {
        parent.setCenter(new VirtualizedScrollPane<>(area));
        return area;
    }
}
