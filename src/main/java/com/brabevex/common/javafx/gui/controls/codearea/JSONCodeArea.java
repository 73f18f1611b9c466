/*
 * Code area fixed to JSON highlighting, editable or read-only as the caller chooses.
 */
package com.brabevex.common.javafx.gui.controls.codearea;

import ct.syntax.SyntaxHighlighters;

public class JSONCodeArea extends BaseCodeArea {

    public JSONCodeArea(String text, boolean editable) {
        super(text, editable, SyntaxHighlighters.JSON);
    }
}
