/*
 * Creates JavaFX menu items and buttons and wires each to a command, so that the control is
 * disabled while the command's executable property is false and calls execute() when activated.
 * Menu items go through setUp; command buttons go through newButton, then bind, then optionally
 * label. Labels and tooltips may be bound to strings that add the command's disabled reason while
 * it cannot run. Handler buttons and submenus take no command and are never disabled here.
 */
package app.menu;

import com.brabevex.common.javafx.gui.icon.IconButtonBuilder;

import ct.action.ActionBase;
import ct.client.KafkaClient;
import ct.ui.DisabledReasonProvider;

import javafx.beans.binding.Bindings;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;

/**
 * Builds menu items and toolbar buttons for actions: label, icon and shortcut of the
 * {@link ButtonAction}, enabled while the command is executable, and the reason when it is not.
 */
public class ButtonFactory {

    /**
     * Maps a key binding to the accelerator combination that is set on menu items.
     */
    private final KafkaClient keys;

    public ButtonFactory(KafkaClient keys) {
        this.keys = keys;
    }

    public MenuItem createItem(ButtonAction action, ActionBase<?> command) {
        return createItem(null, action, command);
    }

    public MenuItem createItem(String id, ButtonAction action, ActionBase<?> command) {
        return setUp(new MenuItem(), id, action, command);
    }

    /** A check item showing the given state; choosing it runs the command. */
    public MenuItem createItem(ButtonAction action, ActionBase<?> command, ObservableValue<Boolean> selected) {
        CheckMenuItem item = new CheckMenuItem();
        // Copies the current value, then follows later changes; a null value shows as unselected.
        item.setSelected(Boolean.TRUE.equals(selected.getValue()));
        selected.addListener((observable, oldValue, newValue) -> item.setSelected(Boolean.TRUE.equals(newValue)));
        return setUp(item, null, action, command);
    }

    public MenuItem createMenuItem(String id, ButtonAction action, ActionBase<?> command) {
        return createItem(id, action, command);
    }

    public Menu createSubmenu(ButtonAction action, MenuItem... items) {
        // Submenus get only a text and an icon: no id, no disabled state and no action of their
        // own.
        return new Menu(action.getText(), graphic(action), items);
    }

    public Button createButton(ButtonAction action, ActionBase<?> command) {
        return createButton(null, action, command);
    }

    /** A button showing icon and label. */
    public Button createButton(String id, ButtonAction action, ActionBase<?> command) {
        // newButton must come before bind, because bind reads the tooltip that newButton creates.
        Button button = bind(newButton(id, action, null), action, command);
        label(button.textProperty(), action, command);
        return button;
    }

    /** A button showing only the icon; the label is in its tooltip. */
    public Button button(String id, ButtonAction action, ActionBase<?> command) {
        // The text stays null, so only the graphic shows. The tooltip carries the description and,
        // for reason providers, the full disabled reason.
        Button button = bind(newButton(id, action, null), action, command);
        button.getStyleClass().add("icon-button");
        return button;
    }

    public Button createHandlerButton(ButtonAction action, EventHandler<ActionEvent> handler) {
        return createHandlerButton(null, action, handler);
    }

    public Button createHandlerButton(String id, ButtonAction action, EventHandler<ActionEvent> handler) {
        // Always enabled: there is no command, so there is no disable binding and no reason.
        Button button = newButton(id, action, action.getText());
        button.setOnAction(handler);
        return button;
    }

    private MenuItem setUp(MenuItem item, String id, ButtonAction action, ActionBase<?> command) {
        item.setId(id);
        item.setGraphic(graphic(action));
        label(item.textProperty(), action, command);
        action.getKeyBinding().ifPresent(binding -> item.setAccelerator(keys.getCombination(binding)));
        item.disableProperty().bind(Bindings.not(command.executableProperty()));
        item.setOnAction(event -> command.execute());
        return item;
    }

    private Button newButton(String id, ButtonAction action, String text) {
        Button button = new Button(text, graphic(action));
        button.setId(id);
        button.setTooltip(new Tooltip(description(action)));
        return button;
    }

    private Button bind(Button button, ButtonAction action, ActionBase<?> command) {
        button.disableProperty().bind(Bindings.not(command.executableProperty()));
        button.setOnAction(event -> command.execute());
        if (command instanceof DisabledReasonProvider provider) {
            // The tooltip uses the full disabled reason, while label gives the visible text the
            // compacted one.
            withReason(button.getTooltip().textProperty(), description(action), provider.getDisabledReason(), command);
        }
        return button;
    }

    /** The label, with the short disabled reason added while the command is not executable. */
    private void label(StringProperty text, ButtonAction action, ActionBase<?> command) {
        // A command that binds its own text wins over the action's label and gets no reason added.
        if (command.textProperty().isBound()) {
            text.bind(command.textProperty());
        } else if (command instanceof DisabledReasonProvider provider) {
            withReason(text, action.getText(), provider.getCompactedReason(), command);
        } else {
            text.set(action.getText());
        }
    }

    private static void withReason(StringProperty target, String text, ObservableStringValue reason, ActionBase<?> command) {
        // Example: the text Delete with the reason read only gives "Delete (read only)" while the
        // command is not executable, and plain Delete once it is executable or when the reason is
        // null or empty. Both the executable property and the reason are dependencies, so a change
        // in either recomputes the string.
        target.bind(Bindings.createStringBinding(
            () -> command.executableProperty().get() || reason.get() == null || reason.get().isEmpty()
                ? text : text + " (" + reason.get() + ")",
            command.executableProperty(), reason));
    }

    private static Node graphic(ButtonAction action) {
        // No icon gives a null graphic, which JavaFX controls show as no graphic.
        return action.getIcon().map(IconButtonBuilder::getGraphicNode).orElse(null);
    }

    private static String description(ButtonAction action) {
        // An empty description, which ButtonLabel always gives, falls back to the text.
        return action.getDescription().isEmpty() ? action.getText() : action.getDescription();
    }
}
