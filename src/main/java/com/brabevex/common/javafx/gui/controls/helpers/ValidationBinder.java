/*
 * Toggles single validators inside one mvvmFX CompositeValidator, keeping each validator in it at
 * most once.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.Validator;

/**
 * Switches single validators on and off by adding them to or removing them from a composite.
 */
public class ValidationBinder {

    private final CompositeValidator composite;

    public ValidationBinder(CompositeValidator composite) {
        this.composite = composite;
    }

    public void setEnabled(boolean enabled, Validator validator) {
        if (!enabled) {
            composite.removeValidators(validator);
        } else if (!composite.getValidators().contains(validator)) {
            composite.addValidators(validator);
        }
    }
}
