/*
 * Lays out the Schema Registry OAuth settings as a checkbox above a two-column grid. Each grid row
 * is a translated label with the client property key as its note, next to a field bound both ways
 * to the view model. The grid is disabled while the checkbox is off. The test link beside the
 * issuer URL passes this view to the view model's connection test.
 */
package com.brabevex.kafkio.gui.cluster.properties.schemaregistry;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.common.LabelAndNote;

import ct.security.TokenSource;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.Getter;

/** The OAuth / OpenID settings of the Schema Registry tab. */
public class SchemaRegistryOauthPropertiesView extends VBox {

   /**
    * Created together with the view; the tab hands it to its presenter, so the parent tab and this
    * view share one instance.
    */
   @Getter
   private final SchemaRegistryOauthViewModel viewModel =
         new SchemaRegistryOauthViewModel(Injector.instantiateModelOrService(KafkIoServices.class));
   /**
    * Horizontal gap 10 and vertical gap 5 between cells.
    */
   private final GridPane grid = new GridPane(10, 5);

   public SchemaRegistryOauthPropertiesView() {
      CheckBox enabled = new CheckBox(Messages.get("Use OAuth"));
      enabled.selectedProperty().bindBidirectional(viewModel.getOauthEnabled());
      ComboBox<TokenSource> authType = new ComboBox<>();
      // Offers every TokenSource value, in declaration order.
      authType.getItems().setAll(TokenSource.values());
      authType.valueProperty().bindBidirectional(viewModel.getAuthType());
      Hyperlink test = new Hyperlink(Messages.get("Test"));
      test.setOnAction(e -> viewModel.testConnection(this));
      HBox issuer = new HBox(5, text(viewModel.getIssuerEndpointUrl()), test);
      // Only the URL field grows; the test link keeps its preferred width.
      HBox.setHgrow(issuer.getChildren().getFirst(), Priority.ALWAYS);
      // Accepts whole seconds from 0 up to Integer.MAX_VALUE. The initial 0 is replaced by the
      // view model's value when the binding is made.
      Spinner<Integer> expiry = new Spinner<>(0, Integer.MAX_VALUE, 0);
      // Being editable lets the user type a value; the bound property receives it once the spinner
      // commits the text.
      expiry.setEditable(true);
      expiry.getValueFactory().valueProperty().bindBidirectional(viewModel.getCacheExpiryBufferSeconds());

      // Rows appear in the order of these calls, because each call appends below the last.
      row("Credentials Source", "bearer.auth.credentials.source", authType);
      row("Access Token", "bearer.auth.token", text(viewModel.getAccessToken()));
      row("Issuer Endpoint URL", "bearer.auth.issuer.endpoint.url", issuer);
      row("Client ID", "bearer.auth.client.id", text(viewModel.getClientId()));
      row("Client Secret", "bearer.auth.client.secret", text(viewModel.getClientSecret()));
      row("Scope", "bearer.auth.scope", text(viewModel.getScope()));
      row("Scope Claim Name", "bearer.auth.scope.claim.name", text(viewModel.getScopeClaimName()));
      row("Subject Claim Name", "bearer.auth.sub.claim.name", text(viewModel.getSubClaimName()));
      row("Logical Cluster", "bearer.auth.logical.cluster", text(viewModel.getLogicalCluster()));
      row("Identity Pool ID", "bearer.auth.identity.pool.id", text(viewModel.getIdentityPoolId()));
      row("Cache Expiry Buffer (s)", "bearer.auth.cache.expiry.buffer.seconds", expiry);
      grid.disableProperty().bind(enabled.selectedProperty().not());
      setSpacing(5);
      getChildren().addAll(enabled, grid);
   }

   /**
    * getRowCount is the index just past the last filled row, so the first call fills row 0 and the
    * eleventh fills row 10. The label text is translated, and the note is shown as given.
    */
   private void row(String label, String note, Node field) {
      grid.addRow(grid.getRowCount(), new LabelAndNote(Messages.get(label), note), field);
      GridPane.setHgrow(field, Priority.ALWAYS);
   }

   /**
    * Makes a plain text field bound both ways to the property, so typing updates the view model
    * and the reverse.
    */
   private static TextField text(StringProperty property) {
      TextField field = new TextField();
      field.textProperty().bindBidirectional(property);
      return field;
   }
}
