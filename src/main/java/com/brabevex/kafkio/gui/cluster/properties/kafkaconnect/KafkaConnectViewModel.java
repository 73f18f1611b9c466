/*
 * Holds the Kafka Connect settings of a cluster: a use flag and one SecurityViewModels per Connect
 * configuration. load copies the stored securities into those groups by index, and save rebuilds
 * the stored list from them in the same order. Validators from the per-configuration views are
 * gathered in one CompositeValidator. deleteSecurity tests a trimmed copy of the current settings
 * through ConnectionTester.
 */
package com.brabevex.kafkio.gui.cluster.properties.kafkaconnect;

import com.brabevex.common.javafx.gui.controls.helpers.ValidationBinder;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.properties.ClusterPropertiesViewModel;
import com.brabevex.kafkio.gui.cluster.properties.ConnectionTester;
import com.brabevex.kafkio.gui.cluster.properties.common.EndpointViewModel;
import com.brabevex.kafkio.gui.cluster.properties.common.SslViewModel;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterProperties;
import com.brabevex.kafkio.model.cluster.Connect;
import com.brabevex.kafkio.model.cluster.Header;
import com.brabevex.kafkio.model.cluster.Security;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lombok.Getter;

public class KafkaConnectViewModel implements ClusterPropertiesViewModel {
    @Getter
    private final BooleanProperty useConnect = new SimpleBooleanProperty();
    /**
     * Records each validator added so that removeValidators can take them out of the composite.
     */
    private final List<Validator> validatorList = new ArrayList<>();

    private final ClusterContext clusterContext;
    private final KafkIoServices appContext;
    @Getter
    private final List<SecurityViewModels> securities = new ArrayList<>();
    private CompositeValidator validator;

    public KafkaConnectViewModel(ClusterContext clusterContext, KafkIoServices appContext) {
        this.clusterContext = clusterContext;
        this.appContext = appContext;

        validator = new CompositeValidator();
        new ValidationBinder(validator);
    }

    public final void addValidators(List<Validator> validators) {
        this.validatorList.addAll(validators);
        this.validator.addValidators(validators.toArray(new Validator[0]));
    }

    public final void removeValidators() {
        this.validator.removeValidators(this.validatorList.toArray(new Validator[0]));
    }

    public final ValidationStatus validationStatus() {
        return validator.getValidationStatus();
    }

    @Override
    public final void load() {
        Connect connect = clusterContext.getClusterProperties().getConnect();
        useConnect.setValue(connect.isUse());

        // Entry i is paired with stored security i, so the stored list needs at least as many
        // entries as securities or get throws IndexOutOfBoundsException; a null stored list leaves
        // every group unchanged.
        for (int i = 0; i < securities.size(); i++) {
            SecurityViewModels models = securities.get(i);
            SecurityNameViewModel nameViewModel = models.getNameViewModel();
            SslViewModel truststoreViewModel = models.getTruststoreViewModel();
            EndpointViewModel endpointViewModel = models.getEndpointViewModel();
            List<Security> connectSecurities = connect.getSecurities();
            if (connectSecurities != null) {
                Security security = connectSecurities.get(i);

                useConnect.set(connect.isUse());
                nameViewModel.getNameProperty().set(security.getName());
                truststoreViewModel.loadFromEndpoint(security);

                endpointViewModel.userPassProperty().set(security.getBasicAuthUserPass());
                endpointViewModel.urlProperty().set(security.getUrl());
                // setAll replaces the headers instead of adding to them.
                endpointViewModel.headersProperty().get().setAll(Header.convertFromList(security.getAdditionalHeaders()));
                endpointViewModel.proxyProperty().set(security.isUseProxyIfConfigured());
            }
        }
    }

    @Override
    public final ClusterProperties save(ClusterProperties properties) {
        Connect connect = properties.getConnect();
        connect.setUse(this.useConnect.get());

        List<Security> list = connect.getSecurities();
        // A missing list is created, and any existing one is cleared, so the result holds only the
        // current groups, in list order.
        if (connect.getSecurities() == null) {
            connect.setSecurities(new ArrayList<>());
            list = connect.getSecurities();
        }
        list.clear();

        for (SecurityViewModels models : securities) {
            Security security = new Security();
            security.setName(models.getNameViewModel().getNameProperty().get());

            SslViewModel truststoreViewModel = models.getTruststoreViewModel();
            EndpointViewModel endpointViewModel = models.getEndpointViewModel();

            truststoreViewModel.saveToEndpoint(security);

            security.setUrl(endpointViewModel.urlProperty().get());
            security.setAdditionalHeaders(Header.convertToList(endpointViewModel.headersProperty().get()));
            security.setBasicAuthUserPass(endpointViewModel.userPassProperty().get());
            security.setUseProxyIfConfigured(endpointViewModel.proxyProperty().get());

            list.add(security);
        }

        return properties;
    }

    public final void deleteSecurity(KafkaConnectPropertiesView scene, String securityName) {
        // The context is built by ConnectionTester from this view model, so edits made in the UI
        // are included without saving.
        ClusterContext tempCluster = ConnectionTester.buildContext(this);
        // The predicate returns true for every name that differs, so only securities named
        // securityName stay; a null name throws NullPointerException in equals.
        tempCluster.getClusterProperties().getConnect().getSecurities().removeIf(security -> {
            if (!security.getName().equals(securityName))
                return true;
            return false;
        });

        // The facade checks the trimmed temporary cluster, and the stored cluster stays untouched.
        ConnectionTester.testConnection(appContext, scene, (facade) -> {
            return facade.validateKafkaConnect(tempCluster);
        });
    }
}
