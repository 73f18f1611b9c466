/*
 * Builds the Schema Registry tab from three child views: the HTTP endpoint, the SSL stores and
 * OAuth. Their view models are handed to one presenter, which also holds the use flag. A
 * subscription to the two-way SSL flag keeps the presenter's validator set in step: the issuer
 * URL, the truststore path and, only with two-way SSL, the keystore path.
 */
package com.brabevex.kafkio.gui.cluster.properties.schemaregistry;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.cluster.properties.AbstractClusterPropertiesTabView;
import com.brabevex.kafkio.gui.cluster.properties.common.EndpointType;
import com.brabevex.kafkio.gui.cluster.properties.common.HttpEndpointPropertiesView;
import com.brabevex.kafkio.gui.cluster.properties.common.SslNotes;
import com.brabevex.kafkio.gui.cluster.properties.common.TruststorePropertiesView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import de.saxsys.mvvmfx.utils.validation.ValidationStatus;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

/** "Schema Registry" tab: the use flag, the endpoint, its SSL stores and OAuth. */
public class SchemaRegistryPropertiesView extends AbstractClusterPropertiesTabView<SchemaRegistryPropertiesPresenter> {

   /**
    * Translated once, when the class is loaded.
    */
   public static final String TAB_NAME = Messages.get("Schema Registry");

   public SchemaRegistryPropertiesView(ClusterContext clusterContext) {
      this.clusterContext = clusterContext;
      // The child views are created first so that their view models exist when the presenter is
      // built.
      HttpEndpointPropertiesView endpoint = new HttpEndpointPropertiesView(EndpointType.SCHEMA_REGISTRY);
      TruststorePropertiesView truststore = new TruststorePropertiesView();
      SchemaRegistryOauthPropertiesView oauth = new SchemaRegistryOauthPropertiesView();
      viewModel = new SchemaRegistryPropertiesPresenter(clusterContext, oauth.getViewModel(),
            truststore.getViewModel(), endpoint.getViewModel());
      // Truststore notes are given the "schema.registry." property prefix.
      SslNotes.applyTruststoreNotes(truststore, "schema.registry.");
      endpoint.setNoteForBasicAuthLbl("basic.auth.user.info");

      CheckBox use = new CheckBox(Messages.get("Use Schema Registry"));
      use.setId("useSchemaRegistry");
      use.selectedProperty().bindBidirectional(viewModel.getUseSchemaRegistry());
      VBox settings = new VBox(10, endpoint, truststore, oauth);
      // Turning the flag off disables all three sections but keeps their values.
      settings.disableProperty().bind(use.selectedProperty().not());
      getChildren().addAll(use, settings);
      setSpacing(10);
      setPadding(new Insets(10));

      // the keystore file counts only with two-way SSL
      truststore.getViewModel().twoWaySslProperty().subscribe(twoWay -> {
         viewModel.removeValidators();
         viewModel.addValidators(List.of(oauth.getViewModel().getIssuerUrlValidator()));
         viewModel.addValidators(truststore.truststoreLocationChooser().getValidators());
         if (twoWay) {
            viewModel.addValidators(truststore.keystoreLocationChooser().getValidators());
         }
      });
   }

   @Override
   public String getTabName() {
      return TAB_NAME;
   }

   @Override
   public ValidationStatus validator() {
      return viewModel.validationStatus();
   }
}
