/*
 * Builds the Kafka security tab of the cluster-properties dialog and keeps it in sync with a
 * SecurityPropertiesViewModel through two-way bindings. A protocol combo shows or hides the
 * truststore subview and the SASL grid, and it decides which truststore and keystore chooser
 * validators the view model registers. Those validators are registered again whenever the protocol
 * or the two-way SSL flag changes, and validator() exposes the combined status. Choosing GSSAPI as
 * the SASL mechanism inserts a Kerberos service-name row into the SASL grid. Example hyperlinks
 * reset the SASL fields and then fill in sample JAAS and SASL settings.
 */
package com.brabevex.kafkio.gui.cluster.properties.security;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.InfoComboBox;
import com.brabevex.common.javafx.gui.controls.InfoSearchableComboBox;
import com.brabevex.common.javafx.gui.controls.InfoTextArea;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.gui.controls.helpers.ComboBoxBinder;
import com.brabevex.common.javafx.gui.controls.helpers.ControlHelpers;
import com.brabevex.common.javafx.gui.controls.helpers.TooltipText;
import com.brabevex.common.javafx.gui.util.ValidationDecoration;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.properties.AbstractClusterPropertiesTabView;
import com.brabevex.kafkio.gui.cluster.properties.common.SslNotes;
import com.brabevex.kafkio.gui.cluster.properties.common.TruststorePropertiesView;
import com.brabevex.kafkio.gui.common.LabelAndNote;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterProperties;

import ct.layout.GridPaneUtil;
import ct.security.SaslMechanism;
import ct.security.SecurityProtocol;

import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.visualization.ControlsFxVisualizer;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * The view model is created in initialize, so every method here that touches viewModel depends on
 * FXML loading having finished.
 */
public class SecurityPropertiesView extends AbstractClusterPropertiesTabView<SecurityPropertiesViewModel> {
	/**
	 * Draws error decoration on the JAAS text area from the view model's separate JAAS validation
	 * status.
	 */
	private final ControlsFxVisualizer visualizer = new ControlsFxVisualizer();

	@FXML
	private InfoComboBox<SecurityProtocol> securityType;
	@FXML
	private GridPane saslGrid;
	@FXML
	private InfoComboBox<String> saslType;
	@FXML
	private InfoTextArea saslConfigTextArea;
	@FXML
	private InfoTextArea jaasConfigTextArea;
	@FXML
	private TruststorePropertiesView kafkaTruststoreSettings;

	@FXML
	private InfoSearchableComboBox<String> saslClientCallbackHandlerCombo;
	@FXML
	private InfoSearchableComboBox<String> saslLoginCallbackHandlerCombo;
	@FXML
	private Hyperlink clearLoginCallback;

	/**
	 * Built in code rather than FXML and added to saslGrid only while GSSAPI is selected;
	 * kerberosRowsAdded records whether they are currently in the grid.
	 */
	private InfoTextField kerberosServiceField;
	private LabelAndNote kerberosServiceLabel;
	private boolean kerberosRowsAdded=false;

	@Inject
	private KafkIoServices kafkIoServices;

	/**
	 * load() runs the FXML loading that calls initialize, and initialize passes clusterContext to
	 * the view model, so the field must be assigned first.
	 */
	public SecurityPropertiesView(ClusterContext clusterContext) {
		this.clusterContext = clusterContext;
		ViewLoader.view(this).root(this).load();
	}

	@FXML
	private void initialize() {
		// Handing over the truststore subview's own view model lets load and save cover the SSL
		// fields through the same object the subview edits.
		viewModel = new SecurityPropertiesViewModel(
				clusterContext,
				kafkIoServices,
				kafkaTruststoreSettings.getViewModel()	);
		// This must follow view model creation because the initial visibility update calls
		// viewModel.removeValidators.
		bindSecurityType();
		saslClientCallbackHandlerCombo.getField().valueProperty()
				.bindBidirectional(viewModel.getSaslCallbackHandlerClass());
		saslLoginCallbackHandlerCombo.getField().valueProperty()
				.bindBidirectional(viewModel.getSaslLoginCallbackHandlerClass());
		saslConfigTextArea.textProperty().bindBidirectional(viewModel.getSaslConfig());
		jaasConfigTextArea.textProperty().bindBidirectional(viewModel.getJaasConfig());

		saslType.getField().valueProperty().bindBidirectional(viewModel.getSaslType());
		saslType.setContentForInfoPopOver(createSaslMechanismHelp());

		// Items hold mechanism names as strings, and the combo is editable, so a custom mechanism
		// can be typed in and is stored as plain text.
		for (SaslMechanism t : SaslMechanism.values())
			saslType.getField().getItems().add(t.toString());
		saslType.getField().setEditable(true);

		// Toggling two-way SSL re-registers the validators, so the keystore chooser is validated
		// only while two-way SSL is on.
		kafkaTruststoreSettings.getViewModel().twoWaySslProperty()
				.addListener((observable, oldValue, newValue) -> updateTruststoreValidators());

		// subscribe calls its consumer right away with the current selection, so the Kerberos
		// label and field must exist before it is registered.
		initKerberosServiceField();
		populateSaslClientHandlers();
		populateSaslLoginHandlers();
		saslType.getField().getSelectionModel().selectedItemProperty().subscribe(s->{
			
			// The Kerberos rows go two rows below the mechanism combo; for example, with saslType
			// in row 1, they start at row 3.
			int refRow=GridPane.getRowIndex(saslType)+2;
			// Any earlier insertion is undone before deciding again; otherwise re-selecting GSSAPI
			// would add the same label and field to the grid a second time.
			if(kerberosRowsAdded) {
				GridPaneUtil.removeRow(saslGrid, refRow);
				GridPaneUtil.removeRow(saslGrid, refRow);
				kerberosRowsAdded=false;
			}
			
			// The match is on the string value, so a GSSAPI name typed into the editable combo
			// also triggers the Kerberos row.
			if (SaslMechanism.GSSAPI.toString().equals(s)) {
				// shift the rows below the SASL type down to make room for the Kerberos service name
				for (int i = saslGrid.getChildren().size() - 1; i >= 0; i--) {
					Node child = saslGrid.getChildren().get(i);
					if (GridPane.getRowIndex(child) >= refRow)
						GridPane.setRowIndex(child, GridPane.getRowIndex(child) + 2);
				}
				saslGrid.add(kerberosServiceLabel, 0, refRow);
				saslGrid.add(kerberosServiceField, 1, refRow);
				kerberosRowsAdded=true;
			}
		});

		// Registers validators for the protocol that is selected at startup, which is PLAINTEXT
		// unless the bound view model holds another value.
		updateTruststoreValidators();
		initValidationVisualization();

		// Notes under the truststore and hostname-check labels show the matching Kafka client
		// property keys.
		SslNotes.applyTruststoreNotes(kafkaTruststoreSettings, "");
		kafkaTruststoreSettings.setNoteForValidateSslEndpointLbl("ssl.endpoint.identification.algorithm");
	}

	private void initKerberosServiceField() {
		kerberosServiceLabel = new LabelAndNote();
		kerberosServiceLabel.setText(Messages.get("Kerberos Service Name"));
		kerberosServiceLabel.setNote("sasl.kerberos.service.name");
		kerberosServiceField = new InfoTextField();
		// The label spans both freed rows, while the field occupies only the first.
		GridPane.setRowSpan(kerberosServiceLabel, 2);
		GridPane.setRowSpan(kerberosServiceField, 1);
		// The binding lets save write whatever the user typed into the Kerberos field.
		kerberosServiceField.textProperty().bindBidirectional(viewModel.getKerberosServiceName());
	}

	@Override
	public String getTabName() {
		return Messages.get("Kafka Security");
	}

	@Override
	public ValidationStatus validator() {
		// The composite holds the JAAS validator while a SASL protocol is selected, plus whatever
		// chooser validators are currently registered.
		return viewModel.getCompositeStatus();
	}

	@Override
	public ClusterProperties populateWithSettings(ClusterProperties p) {
		// The settings are written into the caller's object, and the same instance is returned.
		viewModel.save(p);
		return p;
	}

	private void bindSecurityType() {
		// Fills the combo with every SecurityProtocol value and preselects PLAINTEXT; the
		// bidirectional binding then copies the view model's current value into the combo.
		ComboBoxBinder.of(securityType.getField())
				.withEnumValues(SecurityProtocol.class).build()
				.onChange((ChangeListener<? super SecurityProtocol>) (observable, oldValue, newValue) -> {
					updateSecurityVisibility(newValue);
				}).select(SecurityProtocol.PLAINTEXT).valueProperty()
				.bindBidirectional(viewModel.getSecurityType());

		securityType.setContentForInfoPopOver(createSecurityTypeHelp());
		// onChange fires only on later changes, so the initial protocol's visibility is applied
		// here explicitly.
		updateSecurityVisibility(securityType.getField().getValue());
	}

	private void populateSaslClientHandlers() {
		saslClientCallbackHandlerCombo.getField().getItems()
				.addAll(callbackHandlerClassNames());
		saslClientCallbackHandlerCombo.setPromptText("<default>");
	}

	private void populateSaslLoginHandlers() {
		saslLoginCallbackHandlerCombo.getField().getItems()
				.addAll(callbackHandlerClassNames()
				);
		saslLoginCallbackHandlerCombo.setPromptText("<default>");
	}

	/**
	 * Returns a new mutable list on each call, with "<default>" at index 0, so each combo owns its
	 * items; toList alone is unmodifiable, hence the ArrayList copy.
	 */
	private List<String> callbackHandlerClassNames() {
		List<String> tempLst;
		(tempLst = new ArrayList<>(
				Arrays.stream(SaslCallbackHandler.values())
				.map(SaslCallbackHandler::getClassName)
				.toList()
		)).add(0, "<default>");
		return tempLst;
	}

	/**
	 * A null protocol leaves visibility and validators unchanged. For non-SSL protocols, every
	 * chooser validator is removed and none is added back.
	 */
	private void updateSecurityVisibility(SecurityProtocol sec) {
		if (null != sec) {
			ControlHelpers.setShown(sec.isSSL(), kafkaTruststoreSettings);
			ControlHelpers.setShown(sec.isSASL(), saslGrid);
			viewModel.removeValidators();
			if (sec.isSSL())
				updateTruststoreValidators();
		}
	}

	private VBox createSaslMechanismHelp() {
		VBox b;
		TooltipText.addSection(b = TooltipText.createBox(
				"Specify your broker-side SASL mechanism or enter your own custom mechanism; blank for default (GSSAPI).",
				new Insets(0, 0, 5, 0)),
				"Kafka Security SASL Mechanisms:",
				"1. PLAIN: This mechanism sends credentials in plaintext over the network (not recommended for production).",
				"2. SCRAM: SCRAM provides a more secure option by using challenge-response authentication with salted passwords.",
				"3. OAUTHBEARER: OAuthBearer is used for authentication via OAuth 2.0 tokens.",
				"4. GSSAPI: GSSAPI provides authentication based on Kerberos.");
		return b;
	}

	private static VBox createSecurityTypeHelp() {
		VBox b;
		TooltipText.addSection(b = TooltipText.createBox(
				"Pick whichever is suitable for your environment (one type will succeed).",
				new Insets(0, 0, 5, 0)),
				"Kafka Security Types:",
				"1. PlainText: No encryption or authentication.",
				"2. SSL: Encryption of data between client and server.",
				"3. SASL_PLAINTEXT: Authentication with SASL mechanism, plaintext communication.",
				"4. SASL_SSL: Authentication with SASL mechanism, encrypted communication using SSL.");
		return b;
	}

	private void updateTruststoreValidators() {
		viewModel.removeValidators();

		// The truststore chooser is always validated for SSL protocols; the keystore chooser is
		// added only when two-way SSL is on.
		if (securityType.getField().getSelectionModel().selectedItemProperty().getValue().isSSL()) {
			final boolean tw = isTwoWaySslSelected();
			viewModel.addValidators(kafkaTruststoreSettings.truststoreLocationChooser().getValidators());
			if (tw)
				viewModel.addValidators(kafkaTruststoreSettings.keystoreLocationChooser().getValidators());
		}
	}

	private void initValidationVisualization() {
		visualizer.setDecoration(new ValidationDecoration());
		// Registration is deferred to a later run on the FX thread, after initialize has returned.
		Platform.runLater(() -> visualizer.initVisualization(viewModel.getJaasValidationStatus(),
				jaasConfigTextArea.getField()));
	}

	private boolean isTwoWaySslSelected() {
		return kafkaTruststoreSettings.getViewModel().twoWaySslProperty().get();
	}

	@FXML
	private void showAzureSasExample() {
		// Clearing first means fields that the example does not set come out empty or "<default>",
		// not left over from earlier input.
		resetExampleFields();
		jaasConfigTextArea.setText("""
				org.apache.kafka.common.security.plain.PlainLoginModule required
				username=\"$ConnectionString\"\s
				password=\"Endpoint=sb://mynamespace.servicebus.windows.net/;SharedAccessKeyName=RootManageSharedAccessKey;SharedAccessKey=XXXXXXXXXXXXXXXX\";
				""");
		// Selecting "<default>" makes save store the handler class as null.
		saslClientCallbackHandlerCombo.getField().getSelectionModel().select("<default>");
		saslLoginCallbackHandlerCombo.getField().getSelectionModel().select("<default>");
		saslType.getField().getSelectionModel().select(SaslMechanism.PLAIN.toString());
	}

	@FXML
	private void showAzureEntraExample() {
		resetExampleFields();
		jaasConfigTextArea.setText("""
				org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required;
				""");
		saslClientCallbackHandlerCombo.getField().getSelectionModel()
				.select(SaslCallbackHandler.AZURE_ENTRA_LOGIN_CALLBACK_HANDLER.getClassName());
		saslLoginCallbackHandlerCombo.getField().getSelectionModel().select("<default>");
		saslType.getField().getSelectionModel().select(SaslMechanism.OAUTHBEARER.toString());
	}

	/**
	 * Sample OAuth-bearer setup where the custom handler goes into the login-handler combo and the
	 * client handler stays at its default.
	 */
	@FXML
	private void showStrimziExample() {
		resetExampleFields();
		jaasConfigTextArea.setText("""
				org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required
				oauth.token.endpoint.uri="https://oauth.provider.com/token"
				oauth.client.id="kafka-client-id"
				oauth.client.secret="kafka-client-secret"
				oauth.audience="kafka-broker"
				oauth.ssl.truststore.location="/path/to/truststore.jks"
				oauth.ssl.truststore.password="truststore-password"
				oauth.ssl.truststore.type=jks;
				""");
		saslClientCallbackHandlerCombo.getField().getSelectionModel().select("<default>");
		saslLoginCallbackHandlerCombo.getField().getSelectionModel()
				.select(SaslCallbackHandler.JAAS_CLIENT_OAUTH_LOGIN_CALLBACK_HANDLER.getClassName());
		saslType.getField().getSelectionModel().select(SaslMechanism.OAUTHBEARER.toString());
	}

	@FXML
	private void showAwsIamExample() {
		resetExampleFields();
		jaasConfigTextArea.setText("""
				software.amazon.msk.auth.iam.IAMLoginModule required
				awsProfileName="your-aws-profile";
				""");
		saslClientCallbackHandlerCombo.getField().getSelectionModel()
				.select(SaslCallbackHandler.IAM_CLIENT_CALLBACK_HANDLER.getClassName());
		saslLoginCallbackHandlerCombo.getField().getSelectionModel().select("<default>");
		saslType.getField().getSelectionModel().select(SaslMechanism.AWS_MSK_IAM.toString());
	}

	/**
	 * Leaves both handler combos at "<default>" as set by resetExampleFields.
	 */
	@FXML
	private void showPlainJaasExample() {
		resetExampleFields();
		jaasConfigTextArea.setText("""
				org.apache.kafka.common.security.plain.PlainLoginModule required
				username="kafkauser"
				password="kafkapassword";
				""");
		saslType.getField().getSelectionModel().select(SaslMechanism.PLAIN.toString());
	}

	@FXML
	private void showPlainScramExample() {
		resetExampleFields();
		jaasConfigTextArea.setText("""
				org.apache.kafka.common.security.scram.ScramLoginModule required
				username="kafkauser"
				password="kafkapassword";
				""");
		saslType.getField().getSelectionModel().select(SaslMechanism.SCRAM_256.toString());
	}

	@FXML
	private void showPlainGssapiExample() {
		resetExampleFields();
		// This example puts the service name in the free-form SASL config text; the separate
		// Kerberos field stays as it was.
		saslConfigTextArea.setText("sasl.kerberos.service.name=\"serviceName\"");
		jaasConfigTextArea.setText("""
				com.sun.security.auth.module.Krb5LoginModule required
				useKeyTab=true
				storeKey=true
				keyTab="/etc/security/keytabs/kafka_client.keytab"
				principal="kafkaclient1@example.com";
				""");

		saslType.getField().getSelectionModel().select(SaslMechanism.GSSAPI.toString());
	}

	@FXML
	private void showPlainOauthExample() {
		resetExampleFields();
		saslConfigTextArea.setText("""
				sasl.oauthbearer.token.endpoint.url="https://login.microsoftonline.com/12345/oauth2/v2.0/token"
				sasl.login.connect.timeout.ms=20000
				""");
		jaasConfigTextArea.setText("""
				org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required
				clientId="clientId"
				clientSecret="secret";
				""");
		saslType.getField().getSelectionModel().select(SaslMechanism.OAUTHBEARER.toString());
		saslLoginCallbackHandlerCombo.getField().getSelectionModel()
				.select(SaslCallbackHandler.O_AUTH_BEARER_LOGIN_CALLBACK_HANDLER.getClassName());
		saslClientCallbackHandlerCombo.getField().getSelectionModel().select("<default>");
	}

	private void resetExampleFields() {
		// Clearing the selection fires the mechanism subscriber with null, which removes any
		// Kerberos rows before an example re-selects a mechanism.
		saslType.getField().getSelectionModel().clearSelection();
		saslConfigTextArea.setText("");
		jaasConfigTextArea.setText("");
		saslClientCallbackHandlerCombo.getField().getSelectionModel().select("<default>");
		saslLoginCallbackHandlerCombo.getField().getSelectionModel().select("<default>");
	}

}
