/*
 * Ties a syntax highlighter to a RichTextFX code area: edits are gathered until they pause, and
 * then the whole text is restyled.
 */
package com.brabevex.common.javafx.gui.controls.codearea;

import ct.syntax.SyntaxHighlighters;

import java.time.Duration;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

/**
 * Code area with line numbers whose text is restyled by its highlighter (none: plain text) shortly
 * after each edit.
 */
public class BaseCodeArea extends CodeArea {

    protected SyntaxHighlighters highlighter;

    public BaseCodeArea(String text, boolean editable, SyntaxHighlighters highlighter) {
        this.highlighter = highlighter;
        setParagraphGraphicFactory(LineNumberFactory.get(this));
        setEditable(editable);
        // Runs refreshHighlighting once edits pause for 100 ms, not on every keystroke;
        // subscribing before the initial replaceText means the starting text gets highlighted too.
        multiPlainChanges().successionEnds(Duration.ofMillis(100)).subscribe(c -> refreshHighlighting());
        // A null text is shown as an empty area.
        replaceText(text == null ? "" : text);
    }

    public void refreshHighlighting() {
        if (highlighter != null) {
            // Restyles from offset 0 over the whole text, so the work grows with the length of the
            // document.
            setStyleSpans(0, highlighter.highlight(getText()));
        }
    }
}
