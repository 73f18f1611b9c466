/*
 * Holds the general cluster settings being edited (name, bootstrap server list and an optional
 * color) as JavaFX properties. load copies them from the ClusterContext and save writes them into
 * a given ClusterProperties. Two function-based validators require a non-blank name and bootstrap
 * list, and a CompositeValidator merges them into one status. A connection test runs against hosts
 * parsed from the bootstrap list, and a Docker setup task is built once in the constructor.
 */
package com.brabevex.kafkio.gui.cluster.properties.general;

import com.brabevex.common.javafx.gui.util.ColorUtils;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.properties.ClusterPropertiesViewModel;
import com.brabevex.kafkio.gui.cluster.properties.general.docker.DockerSetupTask;
import com.brabevex.kafkio.gui.networktool.ConnectionTestTask;
import com.brabevex.kafkio.gui.networktool.NetworkTool;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterProperties;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.paint.Color;

import lombok.Getter;

public final class GeneralPropertiesViewModel implements ClusterPropertiesViewModel {

    /**
     * Starts empty, so both validators report errors until load or the user supplies text.
     */
    private final StringProperty name = new SimpleStringProperty("");
    private final StringProperty bootstrapServers = new SimpleStringProperty("");
    @Getter
    private final SimpleObjectProperty<Color> color = new SimpleObjectProperty<>(Color.WHITE);
    @Getter
    private final SimpleBooleanProperty useColor = new SimpleBooleanProperty(false);

    private final KafkIoServices appContext;
    private final ClusterContext clusterContext;
    private Validator nameValidator;
    private Validator bootstrapValidator;
    private CompositeValidator validators;

    private DockerSetupTask dockerSetup;

    /**
     * The node is used only to build the Docker setup task.
     */
    public GeneralPropertiesViewModel(Node node, ClusterContext clusterContext, KafkIoServices appContext) {
        this.appContext = appContext;
        this.clusterContext = clusterContext;

        GeneralPropertiesViewModel self = this;

        // Each validator re-checks its property on every change, and the composite merges their
        // messages into validationStatus.
        validators = new CompositeValidator();
        self.nameValidator = new FunctionBasedValidator<>(self.name, TextUtils::isNotBlank,
                ValidationMessage.error(Messages.get("Please enter a name for the cluster.")));
        self.bootstrapValidator = new FunctionBasedValidator<>(self.bootstrapServers, TextUtils::isNotBlank,
                ValidationMessage.error(Messages.get("Please enter a bootstrap list for the cluster.")));
        self.validators.addValidators(self.nameValidator, self.bootstrapValidator);

        this.dockerSetup = new DockerSetupTask(node, appContext);
    }

    public final ValidationStatus validationStatus() {
        return validators.getValidationStatus();
    }

    @Override
    public final void load() {
        name.set(clusterContext.getClusterProperties().getName());
        bootstrapServers.set(clusterContext.getClusterProperties().getBootstrapServers());
        // A stored color string is parsed with Color.web, which throws IllegalArgumentException on
        // text it cannot read; a null color means no color, with white as the picker value.
        if (clusterContext.getClusterProperties().getColor() != null) {
            useColor.set(true);
            Color.web(clusterContext.getClusterProperties().getColor());
            color.set(Color.web(clusterContext.getClusterProperties().getColor()));
        } else {
            useColor.set(false);
            color.set(Color.WHITE);
        }
    }

    @Override
    public final ClusterProperties save(ClusterProperties properties) {
        properties.setName(name.get());
        properties.setBootstrapServers(bootstrapServers.get());

        // Writes a hex string only when useColor is on and null otherwise, matching the null check
        // in load.
        properties.setColor(useColor.get() ? ColorUtils.toHex(color.get()) : null);
        return properties;
    }

    public final StringProperty bootstrapServersProperty() {
        return bootstrapServers;
    }

    public final StringProperty nameProperty() {
        return name;
    }

    public final ValidationStatus bootstrapValidationStatus() {
        return bootstrapValidator.getValidationStatus();
    }

    public final ValidationStatus nameValidationStatus() {
        return nameValidator.getValidationStatus();
    }

    public final void testConnection(GeneralPropertiesView view) {
        // Hosts are parsed from the current bootstrap text and a new task is created for each
        // test.
        List<String> hosts = NetworkTool.parseHosts(bootstrapServers.getValue());
        ConnectionTestTask connectionTestTask = new ConnectionTestTask(view, appContext, hosts);
        connectionTestTask.execute();
    }

    public final void runDockerSetup() {
        // Runs the single task built in the constructor each time.
        this.dockerSetup.execute();
    }
}
