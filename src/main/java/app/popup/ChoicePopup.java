/*
 * Subclasses supply the editor content, the anchor node, the edited property and the apply step;
 * show puts them together into a titled pop-over beside getNode.
 */
package app.popup;

import com.brabevex.common.javafx.logic.l10n.Messages;

import javafx.beans.property.Property;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

/**
 * Demo-mode editor of one layout value of a node, shown in a pop-over beside the node; Apply
 * writes the value.
 */
public abstract class ChoicePopup {

    public abstract Node buildContent();

    public abstract Node getNode();

    public abstract Property<?> property();

    public abstract void apply();

    public abstract String describe();

    public final void show() {
        // The content is built anew on each show. The Apply button only calls apply, and nothing
        // here hides the pop-over.
        Button applyButton = new Button(Messages.get("Apply"));
        applyButton.setOnAction(e -> apply());
        VBox box = PopupControls.createVBox();
        box.getChildren().addAll(buildContent(), applyButton);
        PopOver popOver = new PopOver(box);
        popOver.setTitle(describe());
        popOver.setHeaderAlwaysVisible(true);
        popOver.show(getNode());
    }
}
