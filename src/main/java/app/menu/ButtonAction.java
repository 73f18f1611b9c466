/*
 * Read by the button factory; an empty description makes its tooltips show the text instead.
 */
package app.menu;

import com.brabevex.common.javafx.gui.icon.IconButtonBuilder;

import app.keybinding.KeyBinding;

import java.util.Optional;

/**
 * What a menu item or toolbar button shows: label, description, icon and shortcut.
 */
public interface ButtonAction {

    String getText();

    String getDescription();

    Optional<IconButtonBuilder> getIcon();

    Optional<KeyBinding> getKeyBinding();
}
