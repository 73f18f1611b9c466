package com.brabevex.kafkio.gui.cluster.properties.kafkaconnect;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.google.common.base.Strings;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;

import java.util.List;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;

/**
 * Holds one Kafka Connect configuration's name. The name must be non-blank and must not clash with
 * another entry in the shared list.
 */
public class SecurityNameViewModel {

    private final StringProperty name = new SimpleStringProperty("");
    private final BooleanProperty duplicate = new SimpleBooleanProperty(false);
    private final KafkIoServices appContext;
    private final List<SecurityViewModels> securityModels;
    @Getter
    private final CompositeValidator validators;

    /**
     * Constructs the name view model
     * @param appContext The application service
     * @param securityModels The list of registered security models
     */
    public SecurityNameViewModel(KafkIoServices appContext, List<SecurityViewModels> securityModels) {
        this.appContext = appContext;
        // The list is kept by reference, so entries added later are included in duplicate checks.
        this.securityModels = securityModels;

        FunctionBasedValidator<String> nameValidator = new FunctionBasedValidator<>(name, TextUtils::isNotBlank,
                ValidationMessage.error(Messages.get("Please enter a Kafka Connect cluster name.")));

        // validate the name is not a duplicate
        FunctionBasedValidator<Boolean> duplicateValidator = new FunctionBasedValidator<>(
                duplicate,
                value -> {
                    // Another entry clashes if its trimmed, non-empty name equals this name
                    // ignoring case. Only the other entry's name is trimmed. Example: another
                    // entry " Prod " matches "prod".
                    Stream<SecurityViewModels> dupeCheck = securityModels.stream().filter(model -> {
                        String target = Strings.nullToEmpty(model.getNameViewModel().name.get()).trim();
                        String source = name.get();
                        // Comparing by identity skips this model's own entry.
                        return this != model.getNameViewModel() &&
                                (target.equalsIgnoreCase(source) && !Strings.isNullOrEmpty(target));
                    });
                    long count = dupeCheck.count();
                    // Valid only when no other entry matches.
                    return count <= 0;
                },
                ValidationMessage.error(Messages.get("Name is a duplicate of another configuration.")));

        this.validators = new CompositeValidator();
        this.validators.addValidators(nameValidator, duplicateValidator);

        // update listener to revalidate all when a name change/duplicates occur
        name.addListener((observableValue, oldName, newName) -> {
            // After a rename, revalidate every entry (this one included) whose trimmed name equals
            // the trimmed old or new name, ignoring case like the duplicate check. That clears a
            // former clash and flags a new one.
            securityModels.stream().filter(model -> {
                // Entries with a null name are never revalidated here.
                if (model.getNameViewModel().name.get() == null) return false;

                String textValue = model.getNameViewModel().name.get().trim();
                // trimToNull turns a blank old or new name into null, and textValue is never null,
                // so blank names match nothing.
                if (!textValue.equalsIgnoreCase(TextUtils.trimToNull(oldName)) && !textValue.equalsIgnoreCase(TextUtils.trimToNull(newName)))
                    return false;

                return true;
            }).forEach(sec -> sec.getNameViewModel().duplicate.setValue(!sec.getNameViewModel().duplicate.get()));
        });
    }

    public final ValidationStatus validationStatus() {
        return validators.getValidationStatus();
    }

    public final StringProperty getNameProperty() {
        return name;
    }

}
