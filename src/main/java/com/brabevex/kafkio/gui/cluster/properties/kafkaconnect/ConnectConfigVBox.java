/*
 * Stacks a Kafka Connect cluster view, an HTTP endpoint view and a truststore view for one Connect
 * configuration. It keeps their validators in one observable list that observers can watch. The
 * list is rebuilt from the child views whenever the two-way SSL flag changes, and keystore file
 * validation is included only while that flag is on.
 */
package com.brabevex.kafkio.gui.cluster.properties.kafkaconnect;

import com.brabevex.kafkio.gui.cluster.properties.common.EndpointType;
import com.brabevex.kafkio.gui.cluster.properties.common.HttpEndpointPropertiesView;
import com.brabevex.kafkio.gui.cluster.properties.common.TruststorePropertiesView;

import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.layout.VBox;

import lombok.Getter;

public class ConnectConfigVBox extends VBox {

    @Getter
    private final KafkaConnectClusterPropertiesView kafkaConnectClusterPropertiesView;
    @Getter
    private final HttpEndpointPropertiesView httpEndpointPropertiesView;
    @Getter
    private final TruststorePropertiesView truststorePropertiesView;
    /**
     * Replaced wholesale on each rebuild, so holders of this list see a clear followed by one
     * addAll.
     */
    @Getter
    private final ObservableList<Validator> validators = FXCollections.observableArrayList();

    public ConnectConfigVBox(List<SecurityViewModels> securities) {
        kafkaConnectClusterPropertiesView = new KafkaConnectClusterPropertiesView(securities);
        httpEndpointPropertiesView = new HttpEndpointPropertiesView(EndpointType.KAFKA_CONNECT);
        truststorePropertiesView = new TruststorePropertiesView();

        getChildren().addAll(
            kafkaConnectClusterPropertiesView,
            httpEndpointPropertiesView,
            truststorePropertiesView
        );

        // rebuild the validator list whenever two-way SSL is toggled
        truststorePropertiesView.getViewModel().twoWaySslProperty().subscribe(enabled -> {
            // Clearing first keeps validators from building up across toggles.
            this.validators.clear();
            this.validators.addAll(collectValidators());
        });
    }

    /**
     * Order: cluster name, URL, user and password, truststore file, then keystore file when
     * two-way SSL is on.
     */
    private List<Validator> collectValidators() {
        List<Validator> validators = new ArrayList<>();
        validators.add(kafkaConnectClusterPropertiesView.getViewModel().getValidators());
        validators.add(httpEndpointPropertiesView.getViewModel().urlValidator());
        validators.add(httpEndpointPropertiesView.getViewModel().userPassValidator());
        validators.addAll(truststorePropertiesView.truststoreLocationChooser().getValidators());

        if (truststorePropertiesView.getViewModel().twoWaySslProperty().get()) {
            validators.addAll(truststorePropertiesView.keystoreLocationChooser().getValidators());
        }

        return validators;
    }

    /**
     * Each call makes a new wrapper, but it wraps the same three view models every time.
     */
    public SecurityViewModels getViewModels() {
        return new SecurityViewModels(
                kafkaConnectClusterPropertiesView.getViewModel(),
                httpEndpointPropertiesView.getViewModel(),
                truststorePropertiesView.getViewModel());
    }
}
