/*
 * Both public methods build a header node and hand it to fill, which binds a body label to the
 * value and sets both on the card. Titles and info text go through Messages.translate first, so
 * callers pass untranslated keys.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import atlantafx.base.controls.Card;

import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.common.javafx.logic.l10n.Messages;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * Fills an atlantafx Card: the title (with the given style class) as header, the bound value as body.
 */
public final class CardFactory {

    private CardFactory() {
    }

    public static void bindCard(Card card, String title, String styleClass, ObservableValue<String> value) {
        Label header = new Label(Messages.translate(title));
        header.getStyleClass().add(styleClass);
        fill(card, header, value);
    }

    /** As bindCard, with an info button beside the title that shows the info text while showInfo is on. */
    public static void bindInfoCard(Card card, String title, String info, ObservableBooleanValue showInfo,
            String styleClass, ObservableValue<String> value) {
        InfoLabel header = new InfoLabel(Messages.translate(title));
        // The style class goes on the label returned by getField, not on the InfoLabel itself.
        header.getField().getStyleClass().add(styleClass);
        header.setTextContentForInfoPopOver(Messages.translate(info));
        header.addShowInfoBoolean(showInfo);
        fill(card, header, value);
    }

    private static void fill(Card card, Node header, ObservableValue<String> value) {
        Label body = new Label();
        // The body text is bound, so it follows the value and cannot be set directly afterwards.
        body.textProperty().bind(value);
        card.setHeader(header);
        card.setBody(body);
    }
}
