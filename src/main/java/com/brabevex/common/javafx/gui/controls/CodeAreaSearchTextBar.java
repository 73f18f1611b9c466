/*
 * Incremental search bar for a CodeArea. Text changes, the case toggle and setting a code area all
 * call find(false), which searches from the selection start, so the current match stays selected
 * while typing. Enter calls find(true), which searches from the selection end to move on to the
 * next match. Nothing happens until a code area is set and the text is non-empty.
 */
package com.brabevex.common.javafx.gui.controls;

import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHboxFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ToggleButton;

import org.controlsfx.control.textfield.CustomTextField;
import org.fxmisc.richtext.CodeArea;

/**
 * Search field for a code area: typing selects the first match from the selection, Enter the next
 * one (wrapping round); the toggle makes the search case-sensitive.
 */
public class CodeAreaSearchTextBar extends CustomTextField {

    /**
     * Toggle made by FilterSearchHboxFactory; the constructor attaches it to this field.
     */
    private final ToggleButton caseSensitive = FilterSearchHboxFactory.create();
    private CodeArea codeArea;

    public CodeAreaSearchTextBar() {
        FilterSearchHboxFactory.attach(this, caseSensitive);
        textProperty().subscribe(t -> find(false));
        caseSensitive.selectedProperty().subscribe(s -> find(false));
        setOnAction(e -> find(true));
    }

    public CodeAreaSearchTextBar(CodeArea codeArea) {
        this();
        setCodeArea(codeArea);
    }

    public void setCodeArea(CodeArea codeArea) {
        this.codeArea = codeArea;
        find(false);
    }

    /**
     * The toggle is set before the text, so the search fired by the text change already uses the
     * new case mode.
     */
    public void setText(String text, boolean caseSensitive) {
        this.caseSensitive.setSelected(caseSensitive);
        setText(text);
    }

    private void find(boolean next) {
        String query = getText();
        if (codeArea == null || query == null || query.isEmpty()) {
            return;
        }
        // LITERAL makes characters such as . or * match only themselves. Without the toggle,
        // matching ignores case for non-ASCII letters too.
        int flags = Pattern.LITERAL | (caseSensitive.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher matcher = Pattern.compile(query, flags).matcher(codeArea.getText());
        int from = next ? codeArea.getSelection().getEnd() : codeArea.getSelection().getStart();
        // Example: with text "foo bar foo" and the selection on the second foo (8..11), Enter
        // searches from 11, finds nothing, and find(0) wraps to 0..3. The min keeps the start
        // within the text length, which Matcher.find requires.
        if (matcher.find(Math.min(from, codeArea.getLength())) || matcher.find(0)) {
            codeArea.selectRange(matcher.start(), matcher.end());
            // Scrolls so that the selected match is visible.
            codeArea.requestFollowCaret();
        }
    }
}
