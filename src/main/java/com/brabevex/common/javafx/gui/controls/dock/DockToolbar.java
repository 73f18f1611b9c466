/*
 * Moves a pane between its docked place and a separate owned window. A button press calls undock,
 * which wraps the node from the undock action in a new Stage, and closing that Stage runs the
 * redock action. The window field is the shared state: null means docked. Both the button handler
 * and updateButton read it, to choose between opening and closing and to pick the icon and
 * tooltip.
 */
package com.brabevex.common.javafx.gui.controls.dock;

import atlantafx.base.theme.Styles;

import com.brabevex.common.javafx.logic.l10n.Messages;

import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A button in the top right corner of a dockable pane. It moves the pane (given by the undock
 * action) into a window of its own titled with the title; closing that window or pressing the
 * button again runs the redock action.
 */
public class DockToolbar extends HBox {

    private final DockSide side;
    private final ObservableValue<String> title;
    private final Button button = new Button();
    /**
     * Both actions must be set before the first button press, since undock and the hidden handler
     * call them directly.
     */
    private Supplier<? extends Node> undockAction;
    private Runnable redockAction;
    private Stage window;

    public DockToolbar(DockSide side, ObservableValue<String> title) {
        this.side = side;
        this.title = title;
        getStyleClass().add("dock-toolbar");
        button.getStyleClass().addAll(Styles.BUTTON_ICON, Styles.FLAT);
        // Pressing while undocked only closes the window; the redock work happens in the window's
        // hidden handler, so closing through the window frame and through the button take the same
        // path.
        button.setOnAction(e -> {
            if (window == null) {
                undock();
            } else {
                window.close();
            }
        });
        updateButton();
        getChildren().add(button);
        // The anchors keep the toolbar at the top right corner when it is placed in an AnchorPane.
        AnchorPane.setTopAnchor(this, 0.0);
        AnchorPane.setRightAnchor(this, 0.0);
    }

    public void setToolbarEnabledProperty(ObservableBooleanValue enabled) {
        disableProperty().bind(Bindings.not(enabled));
    }

    public void setUndockAction(Supplier<? extends Node> undockAction) {
        this.undockAction = undockAction;
    }

    public void setRedockAction(Runnable redockAction) {
        this.redockAction = redockAction;
    }

    private void undock() {
        // The toolbar must be in a scene that is shown in a window, since that window becomes the
        // owner.
        Window owner = getScene().getWindow();
        StackPane holder = new StackPane(undockAction.get());
        window = createWindow(owner, holder);
        // Clears the holder so the node is detached before the redock action puts it back, and
        // resets window first so that updateButton shows the undock icon again.
        window.setOnHidden(e -> {
            holder.getChildren().clear();
            window = null;
            redockAction.run();
            updateButton();
        });
        // Called after window is set, so the button switches to the dock-back icon before the
        // window shows.
        updateButton();
        window.show();
    }

    /** The window that shows the undocked pane. */
    protected Stage createWindow(Window owner, StackPane content) {
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.titleProperty().bind(title);
        // Fixed size of 900 by 400; the owner scene's stylesheets are copied so the pane looks the
        // same outside the main window.
        Scene scene = new Scene(content, 900, 400);
        scene.getStylesheets().setAll(owner.getScene().getStylesheets());
        stage.setScene(scene);
        // Only a Stage owner has icons to copy.
        if (owner instanceof Stage ownerStage) {
            stage.getIcons().setAll(ownerStage.getIcons());
        }
        return stage;
    }

    private void updateButton() {
        boolean docked = window == null;
        // When docked, the button shows the undock icon; when undocked, it shows the side's icon,
        // which docks the pane back.
        button.setGraphic(new FontIcon(docked ? "mdi2d-dock-window" : side.getIconLiteral()));
        button.setTooltip(new Tooltip(Messages.translate(docked ? "Undock" : "Dock")));
    }
}
