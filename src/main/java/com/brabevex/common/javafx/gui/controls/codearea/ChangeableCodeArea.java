/*
 * Lets a caller swap which highlighter BaseCodeArea uses while the area stays the same node.
 */
package com.brabevex.common.javafx.gui.controls.codearea;

import ct.syntax.SyntaxHighlighters;

/**
 * Editable code area whose highlighter can be swapped (e.g. as a schema type changes); it starts
 * with the Protobuf one.
 */
public class ChangeableCodeArea extends BaseCodeArea {

    public ChangeableCodeArea(String text) {
        super(text, true, SyntaxHighlighters.PROTOBUF);
    }

    /**
     * Does not restyle by itself; the new highlighter takes effect after the next pause in edits
     * or an explicit refreshHighlighting call.
     */
    public void setHighlighter(SyntaxHighlighters highlighter) {
        this.highlighter = highlighter;
    }
}
