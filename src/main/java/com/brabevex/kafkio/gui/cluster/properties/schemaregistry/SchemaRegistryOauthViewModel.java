/*
 * Holds the schema registry's OAuth/OpenID settings as JavaFX properties, which the properties
 * presenter fills on load and reads back on save. Only the issuer endpoint URL is validated: an
 * empty value passes, and anything else must satisfy TextUtils.isHttpUrl. testConnection turns the
 * issuer field into a URL list and starts a connection test task for it in the given view.
 */
package com.brabevex.kafkio.gui.cluster.properties.schemaregistry;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.networktool.ConnectionTestTask;
import com.brabevex.kafkio.gui.networktool.NetworkTool;
import com.google.common.base.Strings;

import ct.security.TokenSource;

import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.AccessLevel;
import lombok.Getter;

@Getter
public class SchemaRegistryOauthViewModel {
   // OAuth2/OpenID configuration properties
   private final ObjectProperty<TokenSource> authType = new SimpleObjectProperty<>(TokenSource.OAUTHBEARER);
   private final BooleanProperty oauthEnabled = new SimpleBooleanProperty();
   private final StringProperty accessToken = new SimpleStringProperty("");
   private final StringProperty issuerEndpointUrl = new SimpleStringProperty("");
   private final StringProperty clientId = new SimpleStringProperty("");
   private final StringProperty clientSecret = new SimpleStringProperty("");
   private final StringProperty scope = new SimpleStringProperty("");
   private final StringProperty scopeClaimName = new SimpleStringProperty("");
   private final StringProperty subClaimName = new SimpleStringProperty("");
   private final StringProperty logicalCluster = new SimpleStringProperty("");
   private final StringProperty identityPoolId = new SimpleStringProperty("");
   /**
    * Wraps a primitive integer property, so the value starts at 0 rather than null.
    */
   private final ObjectProperty<Integer> cacheExpiryBufferSeconds = new SimpleIntegerProperty().asObject();

   /**
    * Watches only issuerEndpointUrl; null and empty values pass so that the issuer stays optional.
    */
   private final Validator issuerUrlValidator;

   /**
    * No getter is generated; the services object is used only to start the connection test.
    */
   @Getter(AccessLevel.NONE)
   private final KafkIoServices parentView;

   public SchemaRegistryOauthViewModel(KafkIoServices parentView) {
      this.parentView = parentView;
      issuerUrlValidator = new FunctionBasedValidator<>(issuerEndpointUrl,
            inUrl -> Strings.isNullOrEmpty(inUrl) || TextUtils.isHttpUrl(inUrl),
            ValidationMessage.error(Messages.get("If entering a URL, please enter a valid URL prefixed with \"http://\" or \"https://\".")));
   }

   /**
    * Reports only the issuer URL check; no other OAuth field is validated here.
    */
   public final ValidationStatus validationStatus() {
      return issuerUrlValidator.getValidationStatus();
   }

   public final void testConnection(SchemaRegistryOauthPropertiesView view) {
      // Each call creates and executes a new ConnectionTestTask with whatever URLs
      // NetworkTool.parseUrls returns for the current field value.
      List<String> strings = NetworkTool.parseUrls(issuerEndpointUrl.getValue());
      new ConnectionTestTask(view, parentView, strings).execute();
   }

}
