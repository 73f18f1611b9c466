/*
 * Wraps a plain string as a button action with no icon or key binding. Its empty description makes
 * the button factory use the text for tooltips.
 */
package app.menu;

import com.brabevex.common.javafx.gui.icon.IconButtonBuilder;

import app.keybinding.KeyBinding;

import java.util.Optional;

/**
 * A {@link ButtonAction} that is only a label, for texts made at run time.
 */
public final class ButtonLabel implements ButtonAction {

    private final String text;

    public ButtonLabel(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public Optional<IconButtonBuilder> getIcon() {
        return Optional.empty();
    }

    @Override
    public Optional<KeyBinding> getKeyBinding() {
        return Optional.empty();
    }
}
