/*
 * Holds the editable name of one ksqlDB cluster configuration and checks that it is not blank and
 * does not repeat, ignoring case, any other name in the shared configuration list. A composite
 * validator joins a mandatory-name check on the name property with a duplicate check. The
 * duplicate check is bound to a boolean revalidate flag rather than to the name. When any name
 * changes, the listener flips that flag on every configuration whose trimmed name matches the old
 * or the new value, which makes those view models run their duplicate checks again.
 */
package com.brabevex.kafkio.gui.cluster.properties.ksqldb;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.google.common.base.Strings;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;

public class KsqldbClusterViewModel {
   /**
    * Toggled only to make the duplicate check run again; the value itself carries no meaning.
    */
   private final BooleanProperty revalidate = new SimpleBooleanProperty(false);
   @Getter private final StringProperty name = new SimpleStringProperty("");
   private final KafkIoServices parentView;

   @Getter private final CompositeValidator validator;
   private final List<KsqldbViewModels> configs;

   public KsqldbClusterViewModel(KafkIoServices parentView, List<KsqldbViewModels> configs) {
      this.parentView = parentView;
      this.configs = configs;

      FunctionBasedValidator<String> mandatory = new FunctionBasedValidator<>(name,
            TextUtils::isNotBlank,
            ValidationMessage.error(Messages.get("Please enter a ksqlDB cluster name.")));

      // Counts other entries whose trimmed name equals this name, ignoring case, and passes only
      // when that count is zero. This view model is excluded by identity, blank other names never
      // count, and this name is compared untrimmed. Example: if another entry is named "Prod " and
      // this one is "prod", the count is 1 and the check fails.
      FunctionBasedValidator<Boolean> noDupes = new FunctionBasedValidator<>(revalidate, v -> {
         long c = configs.stream().filter(e -> {
            KsqldbClusterViewModel vm = e.getClusterViewModel();
            String oName = Strings.nullToEmpty(vm.name.get()).trim();
            String thisName = name.get();
            return (this != vm) && (oName.equalsIgnoreCase(thisName) && !Strings.isNullOrEmpty(oName));
         }).count();
         return c <= 0;
      }, ValidationMessage.error(Messages.get("Name is a duplicate of another configuration.")));

      this.validator = new CompositeValidator();
      validator.addValidators(mandatory, noDupes);

      name.addListener((observable, oldValue, newValue) -> {
         // re-run the duplicate check on all configs carrying the old or the new name

         configs
               .stream()
               .filter(e -> {
                  // Entries with a null name can never match, so they are skipped before trim is
                  // called.
                  if (e.getClusterViewModel().name.get() == null) {
                     return false;
                  }
                  String name = e.getClusterViewModel().name.get().trim();
                  // trimToNull turns a blank old or new value into null, and
                  // equalsIgnoreCase(null) is false, so a blank value matches nothing. Renaming
                  // "a" to "b" flags every entry named "a" or "b", including this one.
                  return (name.equalsIgnoreCase(TextUtils.trimToNull(oldValue)) || name.equalsIgnoreCase(TextUtils.trimToNull(newValue)));
               })
               .forEach(e -> e.getClusterViewModel().revalidate.setValue(!e.getClusterViewModel().revalidate.get()));
      });
   }

   public final ValidationStatus validationStatus() {
      return validator.getValidationStatus();
   }

}
