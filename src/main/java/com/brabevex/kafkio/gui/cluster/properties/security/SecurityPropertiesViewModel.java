/*
 * Holds the security tab's state as JavaFX properties and copies it to and from the
 * ClusterSecurity inside ClusterProperties. SSL and keystore fields live in the SslViewModel
 * passed in, which the truststore subview edits. load reads from the cluster context, and save
 * writes into whatever properties object it is given, mapping the "<default>" handler marker to
 * null and back. Validation is gathered in one CompositeValidator: a JAAS validator that a
 * listener enables only for SASL protocols, plus chooser validators that the view adds and
 * removes.
 */
package com.brabevex.kafkio.gui.cluster.properties.security;

import com.brabevex.common.javafx.gui.controls.helpers.ValidationBinder;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.properties.ClusterPropertiesViewModel;
import com.brabevex.kafkio.gui.cluster.properties.common.SslViewModel;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterProperties;
import com.brabevex.kafkio.model.cluster.ClusterSecurity;

import ct.security.SecurityProtocol;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;

public final class SecurityPropertiesViewModel implements ClusterPropertiesViewModel {
	/**
	 * Starts at PLAINTEXT, so the SASL listener below stays inert until a different protocol is
	 * set.
	 */
	@Getter
	private final ObjectProperty<SecurityProtocol> securityType = new SimpleObjectProperty<>(SecurityProtocol.PLAINTEXT);

	@Getter
	private final StringProperty saslConfig = new SimpleStringProperty();
	@Getter
	private final StringProperty jaasConfig = new SimpleStringProperty();
	/**
	 * "<default>" marks "no custom handler". save turns it into null, so it is never
	 * saved as a class name.
	 */
	@Getter
	private final StringProperty saslCallbackHandlerClass = new SimpleStringProperty("<default>");
	/**
	 * Follows the same "<default>"/null mapping as the client handler in load and save.
	 */
	@Getter
	private final StringProperty saslLoginCallbackHandlerClass = new SimpleStringProperty("<default>");
	@Getter
	private final StringProperty saslType = new SimpleStringProperty();
	@Getter
	private final StringProperty kerberosServiceName = new SimpleStringProperty();

	private final KafkIoServices guiContext;
	private final ClusterContext clusterContext;
	/**
	 * Records every validator passed to addValidators, so removeValidators can detach them from
	 * the composite.
	 */
	private final List<Validator> validators = new ArrayList<>();

	private CompositeValidator compositeValidator;
	private FunctionBasedValidator<String> jaasValidator;


	private final SslViewModel truststoreSettings;

	public SecurityPropertiesViewModel(ClusterContext clusterContext, KafkIoServices guiContext,
			SslViewModel truststoreVm) {
		this.truststoreSettings = truststoreVm;
		this.guiContext = guiContext;
		this.clusterContext = clusterContext;

		compositeValidator = new CompositeValidator();
		// Reports an error while the JAAS text fails TextUtils.isNotBlank, for example when it is
		// null or empty.
		jaasValidator = new FunctionBasedValidator<>(jaasConfig, TextUtils::isNotBlank,
				ValidationMessage.error(Messages.get("Please enter JAAS config.")));
		// The binder attaches jaasValidator to the composite or detaches it, as the listener below
		// decides.
		ValidationBinder jaasConfigBinder = new ValidationBinder(compositeValidator);

		// the JAAS config is only required for SASL protocols
		securityType.addListener((observable, oldValue, newValue) -> {
			// A null protocol counts as non-SASL, so the JAAS check is switched off.
			boolean useSasl = null != newValue && newValue.isSASL();
			jaasConfigBinder.setEnabled(useSasl, jaasValidator);
		});
	}

	public ValidationStatus getCompositeStatus() {
		return this.compositeValidator.getValidationStatus();
	}

	/**
	 * Each list is both recorded and added to the composite; adding the same validators twice
	 * records them twice.
	 */
	public void addValidators(List<Validator> v) {
		this.validators.addAll(v);
		this.compositeValidator.addValidators(v.toArray(new Validator[0]));
	}

	/**
	 * Detaches every recorded validator from the composite but keeps the record, so later calls
	 * detach them again.
	 */
	public void removeValidators() {
		this.compositeValidator.removeValidators(this.validators.toArray(new Validator[0]));
	}

	/**
	 * The view uses this status on its own to decorate the JAAS text area, separately from the
	 * composite.
	 */
	public ValidationStatus getJaasValidationStatus() {
		return jaasValidator.getValidationStatus();
	}


	@Override
	public void load() {
		// Every field is overwritten from the saved security settings, including the shared SSL
		// view model's properties.
		ClusterSecurity sec = clusterContext.getClusterProperties().getSecurity();
		saslConfig.set(sec.getSaslConfig());
		jaasConfig.set(sec.getJaasConfig());
		securityType.set(sec.getSecurityType());
		truststoreSettings.truststoreLocationProperty().set(sec.getTruststoreLocation());
		truststoreSettings.truststoreTypeProperty().set(sec.getTruststoreKeyType());
		truststoreSettings.truststorePasswordProperty().set(sec.getTruststorePassword());
		truststoreSettings.keystoreLocationProperty().set(sec.getKeystoreLocation());
		truststoreSettings.keystoreTypeProperty().set(sec.getKeystoreKeyType());
		truststoreSettings.keystorePasswordProperty().set(sec.getKeystorePassword());
		truststoreSettings.keystorePrivateKeyPasswordProperty().set(sec.getKeystorePrivateKeyPassword());
		// A stored null becomes "<default>" so the combo shows its default entry; save converts it
		// back, giving a null → "<default>" → null round trip.
		saslCallbackHandlerClass.set(null == sec.getSaslCallbackHandlerClass() ? "<default>" : sec.getSaslCallbackHandlerClass());
		saslLoginCallbackHandlerClass.set(
				null == sec.getSaslLoginCallbackHandlerClass() ? "<default>" : sec.getSaslLoginCallbackHandlerClass());
		saslType.set(sec.getSaslType());
		truststoreSettings.validateHostnameProperty().set(sec.isValidateSslEndpointHostname());
		truststoreSettings.twoWaySslProperty().set(sec.isTwoWaySslEnabled());
		kerberosServiceName.set(sec.getKerberosServiceName());
	}

	@Override
	public ClusterProperties save(ClusterProperties properties) {
		// Writes into the given object's security section and returns that same object, so the
		// view's populateWithSettings can pass it straight through.
		properties.getSecurity().setSecurityType(securityType.getValue());
		properties.getSecurity().setSaslConfig(saslConfig.get());
		properties.getSecurity().setJaasConfig(jaasConfig.get());
		properties.getSecurity().setTruststoreLocation(truststoreSettings.truststoreLocationProperty().get());
		properties.getSecurity().setTruststoreKeyType(truststoreSettings.truststoreTypeProperty().getValue());
		properties.getSecurity().setTruststorePassword(truststoreSettings.truststorePasswordProperty().get());
		properties.getSecurity().setKeystoreLocation(truststoreSettings.keystoreLocationProperty().get());
		properties.getSecurity().setKeystoreKeyType(truststoreSettings.keystoreTypeProperty().getValue());
		properties.getSecurity().setKeystorePassword(truststoreSettings.keystorePasswordProperty().get());
		properties.getSecurity().setKeystorePrivateKeyPassword(truststoreSettings.keystorePrivateKeyPasswordProperty().get());
		// Only the exact "<default>" marker maps to null; any other text, including an empty
		// string, is stored as the class name.
		properties.getSecurity().setSaslCallbackHandlerClass("<default>".equals(saslCallbackHandlerClass.get()) ? null : saslCallbackHandlerClass.get());
		properties.getSecurity().setSaslLoginCallbackHandlerClass(
				"<default>".equals(saslLoginCallbackHandlerClass.get()) ? null : saslLoginCallbackHandlerClass.get());
		properties.getSecurity().setSaslType(saslType.get());
		properties.getSecurity().setValidateSslEndpointHostname(truststoreSettings.validateHostnameProperty().get());
		properties.getSecurity().setTwoWaySslEnabled(truststoreSettings.twoWaySslProperty().get()); 
		properties.getSecurity().setKerberosServiceName(kerberosServiceName.get()); 
		return properties;
	}

}
