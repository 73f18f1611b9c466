/*
 * Holds one key combination per KeyBinding, filled from each binding's default when constructed,
 * and tells which binding a JavaFX key event matches. findBinding tries the bindings in enum
 * declaration order, so when two combinations match the same event, the binding declared first
 * wins.
 */
package ct.client;

import app.keybinding.KeyBinding;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * The key-binding repository: the key combination of each {@link KeyBinding}, starting from the
 * defaults.
 */
public class KafkaClient {

    /**
     * The constructor gives every KeyBinding constant an entry, so getCombination and matches
     * always find one.
     */
    private final Map<KeyBinding, KeyCombination> combinations = new EnumMap<>(KeyBinding.class);

    public KafkaClient() {
        for (KeyBinding binding : KeyBinding.values()) {
            combinations.put(binding, binding.getDefaultCombination());
        }
    }

    public KeyCombination getCombination(KeyBinding binding) {
        return combinations.get(binding);
    }

    public boolean matches(KeyBinding binding, KeyEvent event) {
        return combinations.get(binding).match(event);
    }

    /** The first binding whose combination the event matches. */
    public Optional<KeyBinding> findBinding(KeyEvent event) {
        return Arrays.stream(KeyBinding.values()).filter(binding -> matches(binding, event)).findFirst();
    }
}
