/*
 * Code area fixed to XML highlighting; CodeAreaFactory only creates it read-only.
 */
package com.brabevex.common.javafx.gui.controls.codearea;

import ct.syntax.SyntaxHighlighters;

public class XMLCodeArea extends BaseCodeArea {

    public XMLCodeArea(String text, boolean editable) {
        super(text, editable, SyntaxHighlighters.XML);
    }
}
