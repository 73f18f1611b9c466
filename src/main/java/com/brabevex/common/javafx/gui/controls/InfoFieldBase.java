/*
 * Pairs a field node with an info button in one row. The button is visible only while the info
 * content is non-null and the showInfo flag is on, and its managed state follows visible, so a
 * hidden button takes no room. A click reads the current content into a single reused PopOver, so
 * content set later shows on the next click. Subclasses pass their field to the constructor and
 * expose its properties.
 */
package com.brabevex.common.javafx.gui.controls;

import com.brabevex.common.javafx.gui.icon.IconType;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.control.PopOver;

/**
 * A field followed by an info button; the button shows the info content in a PopOver and is
 * visible only while there is content and the show-info flag is on.
 */
public abstract class InfoFieldBase<N extends Node> extends HBox {

    protected final N field;
    protected final Button infoButton;
    private final PopOver popOver = new PopOver();
    private final ObjectProperty<Node> infoContent = new SimpleObjectProperty<>();
    /**
     * On by default; addShowInfoBoolean binds it to an outside value.
     */
    private final BooleanProperty showInfo = new SimpleBooleanProperty(true);
    /**
     * The last text given to setTextContentForInfoPopOver, returned unchanged; setting content as
     * a node does not update it.
     */
    private String infoText;

    protected InfoFieldBase(N field) {
        this.field = field;
        this.infoButton = IconType.INFORMATION.createIconButton();
        setSpacing(4);
        setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(field, Priority.ALWAYS);
        infoButton.setFocusTraversable(false);
        infoButton.visibleProperty().bind(infoContent.isNotNull().and(showInfo));
        infoButton.managedProperty().bind(infoButton.visibleProperty());
        infoButton.setOnAction(e -> {
            popOver.setContentNode(infoContent.get());
            popOver.show(infoButton);
        });
        popOver.setDetachable(false);
        // Runs during construction, before subclass fields are initialized, so overrides may use
        // only field and infoButton.
        addChildNodes();
    }

    /** Called from the constructor; subclasses may lay out extra nodes. */
    protected void addChildNodes() {
        getChildren().addAll(field, infoButton);
    }

    public N getField() {
        return field;
    }

    public void setContentForInfoPopOver(Node content) {
        infoContent.set(content);
    }

    public String getTextContentForInfoPopOver() {
        return infoText;
    }

    public void setTextContentForInfoPopOver(String text) {
        infoText = text;
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(350);
        // A null text clears the content and so hides the button; the label built for it then goes
        // unused.
        setContentForInfoPopOver(text == null ? null : label);
    }

    public void addShowInfoBoolean(ObservableBooleanValue show) {
        // Replaces any earlier binding; while bound, the flag can't be set directly.
        showInfo.bind(show);
    }

    public void setArrowLocation(PopOver.ArrowLocation location) {
        popOver.setArrowLocation(location);
    }
}
