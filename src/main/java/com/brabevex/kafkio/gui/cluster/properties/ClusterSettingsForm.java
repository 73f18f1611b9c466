/*
 * Coordinates the panels of the cluster settings dialog. It can reload their fields and combine
 * the validity of chosen panel types into one property. On OK, if every panel validates, it writes
 * all panels into the existing cluster context. The connection tests build a throwaway context
 * from the values currently in the panels, so unsaved edits can be tried without touching the
 * stored settings.
 */
package com.brabevex.kafkio.gui.cluster.properties;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterProperties;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ClusterSettingsForm {

	@Getter
	private final List<SettingsPanel> panels;
	private final CompositeValidator validator = new CompositeValidator();
	private final ClusterContext clusterContext;
	private final KafkIoServices guiContext;

	public ClusterSettingsForm(ClusterContext clusterContext, List<SettingsPanel> panels,
			KafkIoServices guiContext) {
		this.panels = panels;
		this.clusterContext = clusterContext;
		this.guiContext = guiContext;
	}

	public final void refreshValues() {
		for (var panel : panels) {
			// Each panel reloads its fields from its own source.
			panel.setValues();
		}
	}

	/**
	 * Selects panels whose runtime class exactly equals one of the given classes; subclasses do
	 * not match. The returned property stays bound and is true only while every selected panel's
	 * validator is valid. With two matching panels where one is invalid, it is false. If no panel
	 * matches, allMatch over an empty list gives true.
	 */
	public final BooleanProperty validProperty2(Class<?>... classes) {
		var property = new SimpleBooleanProperty();
		var validProperties = panels.stream()
				.filter(panel -> {
					boolean personalFilter = false;
					for (var personalClazz : classes) {
						if (panel.getClass().equals(personalClazz)) {
							personalFilter = true;
						}
					}
					return personalFilter;
				})
				.toList()
				.stream()
				.map(panel -> panel.validator().validProperty())
				.toList();
		SimpleBooleanProperty value;
		(value = new SimpleBooleanProperty()).bind(Bindings.createBooleanBinding(() ->
						validProperties.stream()
								.allMatch(ObservableBooleanValue::get),
				validProperties.toArray(new ReadOnlyBooleanProperty[0])));
		property.bind(value);
		return property;
	}

	public final ClusterContext handleButtonResult(ButtonType buttonType) {
		// Only a button whose type code matches OK applies settings. Cancel or any other button
		// returns null.
		if (!buttonType.getButtonData().getTypeCode().equals(ButtonType.OK.getButtonData().getTypeCode())) {
			return null;
		}

		boolean valid = true;
		// Stops at the first panel that fails validation. No panel is written unless all pass, so
		// the settings never receive a partial update.
		for (var panel : panels) {
			if (!panel.validateSettings()) {
				valid = false;
				break;
			}
		}

		if (valid) {
			for (var panel : panels) {
				// Writes into the existing context's properties in place and returns that same
				// context.
				panel.populateWithSettings(clusterContext.getClusterProperties());
			}

			return clusterContext;
		} else {
			return null;
		}
	}

	public final void testBrokers(Region region) {
		// Each test uses a fresh context built from the current panel inputs, not the saved
		// cluster context.
		ConnectionTester.testConnection(guiContext, region, clusterFacade -> clusterFacade.validateKafka(buildClusterContext()));
	}

	public final void testSchemaRegistry(Region region) {
		ConnectionTester.testConnection(guiContext, region, clusterFacade -> clusterFacade.validateSchemaRegistry(buildClusterContext()));
	}

	public final void testKsqlDb(Region region) {
		ConnectionTester.testConnection(guiContext, region, clusterFacade -> clusterFacade.validateKsqlDb(buildClusterContext()));
	}

	public final void testKafkaConnect(Region region) {
		ConnectionTester.testConnection(guiContext, region, clusterFacade -> clusterFacade.validateKafkaConnect(buildClusterContext()));
	}

	private ClusterContext buildClusterContext() {
		// A new properties object on every call keeps test runs from changing the stored settings.
		var clusterProperties = new ClusterProperties();

		for (var panel : panels) {
			panel.populateWithSettings(clusterProperties);
		}

		var context = new ClusterContext();
		context.setClusterProperties(clusterProperties);
		return context;
	}


}
