/*
 * Maps the stored schema registry security settings to the SSL, endpoint and OAuth view models and
 * back. load copies values from the cluster context into the view models. save writes them into
 * the ClusterProperties it is given and returns that same object. Callers add validators to a
 * composite validator. Changing the use flag switches the endpoint's URL and user/password
 * validators on or off through a ValidationBinder.
 */
package com.brabevex.kafkio.gui.cluster.properties.schemaregistry;

import com.brabevex.common.javafx.gui.controls.helpers.ValidationBinder;
import com.brabevex.kafkio.gui.cluster.properties.ClusterPropertiesViewModel;
import com.brabevex.kafkio.gui.cluster.properties.common.EndpointViewModel;
import com.brabevex.kafkio.gui.cluster.properties.common.SslViewModel;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterProperties;
import com.brabevex.kafkio.model.cluster.Header;
import com.brabevex.kafkio.model.cluster.SchemaRegistrySecurity;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lombok.Getter;

public class SchemaRegistryPropertiesPresenter implements ClusterPropertiesViewModel {
   @Getter private final BooleanProperty useSchemaRegistry = new SimpleBooleanProperty();
   /**
    * Keeps every added validator for removeValidators; entries stay in this list after removal.
    */
   private final List<Validator> validators = new ArrayList<>();
   private final ClusterContext clusterContext;
   private final SchemaRegistryOauthViewModel oauthViewModel;
   private final SslViewModel securityViewModel;
   private final EndpointViewModel endpointViewModel;

   private CompositeValidator validator;

   public SchemaRegistryPropertiesPresenter(ClusterContext clusterContext,
                                            SchemaRegistryOauthViewModel oauthViewModel,
                                            SslViewModel securityViewModel,
                                            EndpointViewModel endpointViewModel) {

      this.oauthViewModel = oauthViewModel;
      this.securityViewModel = securityViewModel;
      this.endpointViewModel = endpointViewModel;
      this.clusterContext = clusterContext;

      validator = new CompositeValidator();
      // Held only by the listener below, which is its sole user after construction.
      ValidationBinder enableBinder = new ValidationBinder(validator);
      // A change listener fires only on an actual change. Loading false into the initial false
      // therefore leaves both validators as the binder first set them.
      this.useSchemaRegistry.addListener((observable, oldValue, newValue) -> {
         // Both endpoint validators are enabled or disabled together with the same new value.
         enableBinder.setEnabled(newValue, endpointViewModel.urlValidator());
         enableBinder.setEnabled(newValue, endpointViewModel.userPassValidator());
      });
   }

   public final void addValidators(List<Validator> l) {
      validators.addAll(l);
      validator.addValidators(l.toArray(new Validator[0]));
   }

   public final void removeValidators() {
      // Detaches the validators from the composite but keeps them in the local list.
      validator.removeValidators(validators.toArray(new Validator[0]));
   }

   public final ValidationStatus validationStatus() {
      return validator.getValidationStatus();
   }

   @Override
   public final void load() {
      // Expects the schema registry section to exist; a null section throws at the next line.
      SchemaRegistrySecurity clusterProperties = clusterContext.getClusterProperties().getConfluentSchemaRegistrySecurity();
      securityViewModel.loadFromEndpoint(clusterProperties);
      // Set after the SSL values but before the URL, so the binder toggles the URL validator
      // before the stored URL is in place.
      useSchemaRegistry.set(clusterProperties.isUseSchemaRegistry());
      endpointViewModel.userPassProperty().set(clusterProperties.getBasicAuthUserPass());
      endpointViewModel.urlProperty().set(clusterProperties.getUrl());
      // setAll replaces the headers instead of appending, so repeated loads do not duplicate
      // them.
      endpointViewModel.headersProperty().get().setAll(Header.convertFromList(clusterProperties.getAdditionalHeaders()));
      endpointViewModel.proxyProperty().set(clusterProperties.isUseProxyIfConfigured());
      // populate oauth properties
      SchemaRegistrySecurity.OauthProperties oauthProperties = clusterProperties.getOauth();
      oauthViewModel.getOauthEnabled().set(oauthProperties.isOauthEnabled());
      oauthViewModel.getAuthType().set(oauthProperties.getBearerAuthCredentialsSource());
      oauthViewModel.getAccessToken().set(oauthProperties.getBearerAuthAccessToken());
      oauthViewModel.getIssuerEndpointUrl().set(oauthProperties.getBearerAuthIssuerEndpointUrl());
      oauthViewModel.getClientId().set(oauthProperties.getBearerAuthClientId());
      oauthViewModel.getClientSecret().set(oauthProperties.getBearerAuthClientSecret());
      oauthViewModel.getScope().set(oauthProperties.getBearerAuthScope());
      oauthViewModel.getScopeClaimName().set(oauthProperties.getBearerAuthScopeClaimName());
      oauthViewModel.getSubClaimName().set(oauthProperties.getBearerAuthSubClaimName());
      oauthViewModel.getLogicalCluster().set(oauthProperties.getBearerAuthLogicalCluster());
      oauthViewModel.getIdentityPoolId().set(oauthProperties.getBearerAuthIdentityPoolId());
      oauthViewModel.getCacheExpiryBufferSeconds().setValue(oauthProperties.getBearerAuthCacheExpiryBufferSeconds());

   }

   @Override
   public final ClusterProperties save(ClusterProperties props) {
      // Writes into the section of the given props, which may differ from the context that load
      // reads.
      SchemaRegistrySecurity schemaRegistry = props.getConfluentSchemaRegistrySecurity();
      securityViewModel.saveToEndpoint(schemaRegistry);
      schemaRegistry.setUseSchemaRegistry(useSchemaRegistry.get());
      schemaRegistry.setUrl(endpointViewModel.urlProperty().get());
      schemaRegistry.setAdditionalHeaders(Header.convertToList(endpointViewModel.headersProperty().get()));
      schemaRegistry.setBasicAuthUserPass(endpointViewModel.userPassProperty().get());
      schemaRegistry.setUseProxyIfConfigured(endpointViewModel.proxyProperty().get());

      // Oauth/OpenID properties
      SchemaRegistrySecurity.OauthProperties oauth = schemaRegistry.getOauth();
      oauth.setOauthEnabled(oauthViewModel.getOauthEnabled().get());
      oauth.setBearerAuthCredentialsSource(oauthViewModel.getAuthType().get());
      oauth.setBearerAuthAccessToken(oauthViewModel.getAccessToken().get());
      oauth.setBearerAuthIssuerEndpointUrl(oauthViewModel.getIssuerEndpointUrl().get());
      oauth.setBearerAuthClientId(oauthViewModel.getClientId().get());
      oauth.setBearerAuthClientSecret(oauthViewModel.getClientSecret().get());
      oauth.setBearerAuthScope(oauthViewModel.getScope().get());
      oauth.setBearerAuthScopeClaimName(oauthViewModel.getScopeClaimName().get());
      oauth.setBearerAuthSubClaimName(oauthViewModel.getSubClaimName().get());
      oauth.setBearerAuthLogicalCluster(oauthViewModel.getLogicalCluster().get());
      oauth.setBearerAuthIdentityPoolId(oauthViewModel.getIdentityPoolId().get());
      oauth.setBearerAuthCacheExpiryBufferSeconds(oauthViewModel.getCacheExpiryBufferSeconds().get());

      // Returns the same instance it was given, now modified.
      return props;
   }

}
