/*
 * Maps the stored ksqlDB section of the cluster properties to a list of per-configuration view
 * model groups, matched by list position. load copies stored securities into the groups, and save
 * rebuilds the stored list from them in the same order. The group list is filled from outside
 * through its getter, while load and save only read it. Callers add validators to a composite
 * validator and can later remove them. removeSecurity narrows a copy of the current state to one
 * named security and runs a ksqlDB connection test against it.
 */
package com.brabevex.kafkio.gui.cluster.properties.ksqldb;

import com.brabevex.common.javafx.gui.controls.helpers.ValidationBinder;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.properties.ClusterPropertiesViewModel;
import com.brabevex.kafkio.gui.cluster.properties.ConnectionTester;
import com.brabevex.kafkio.gui.cluster.properties.common.EndpointViewModel;
import com.brabevex.kafkio.gui.cluster.properties.common.SslViewModel;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterProperties;
import com.brabevex.kafkio.model.cluster.Header;
import com.brabevex.kafkio.model.cluster.Ksqldb;
import com.brabevex.kafkio.model.cluster.Security;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lombok.Getter;

public class KsqldbPropertiesPresenter implements ClusterPropertiesViewModel {
   @Getter private final BooleanProperty use = new SimpleBooleanProperty();
   /**
    * Keeps every validator ever added so removeValidators can detach them all; this list is never
    * cleared.
    */
   private final List<Validator> validators = new ArrayList<>();
   private final ClusterContext clusterContext;
   private final KafkIoServices parentView;
   @Getter private final List<KsqldbViewModels> securityViewModels = new ArrayList<>();
   private CompositeValidator validator;

   public KsqldbPropertiesPresenter(ClusterContext clusterContext, KafkIoServices parentView) {
      this.clusterContext = clusterContext;
      this.parentView = parentView;

      validator = new CompositeValidator();
      new ValidationBinder(validator);
   }

   public final void addValidators(List<Validator> l) {
      validators.addAll(l);
      // The composite takes varargs, so the list is converted to an array.
      validator.addValidators(l.toArray(new Validator[0]));
   }

   public final void removeValidators() {
      // Detaches the validators from the composite but leaves them in the local list, so a second
      // call passes the same ones again.
      validator.removeValidators(validators.toArray(new Validator[0]));
   }

   public final ValidationStatus validationStatus() {
      return validator.getValidationStatus();
   }

   @Override
   public final void load() {
      // Expects the stored properties to have a ksqlDB section; a null section ends in a
      // NullPointerException.
      Ksqldb clusterProperties = clusterContext.getClusterProperties().getKsqlDb();
      use.setValue(clusterProperties.isUse());

      // Group i is loaded from stored security i. With two groups and only one stored security,
      // the second pass throws IndexOutOfBoundsException. When the stored list is null, only the
      // use flag is loaded.
      for (int i = 0; i < securityViewModels.size(); i++) {
         KsqldbViewModels vm = securityViewModels.get(i);
         KsqldbClusterViewModel cluster = vm.getClusterViewModel();
         SslViewModel truststore = vm.getTruststoreViewModel();
         EndpointViewModel http = vm.getHttpEndpointViewModel();
         List<Security> securities = clusterProperties.getSecurities();
         if (securities != null) {
            Security security = securities.get(i);
            use.set(clusterProperties.isUse());
            cluster.getName().set(security.getName());
            truststore.loadFromEndpoint(security);
            http.userPassProperty().set(security.getBasicAuthUserPass());
            http.urlProperty().set(security.getUrl());
            // setAll replaces the headers instead of appending, so repeated loads do not
            // duplicate them.
            http.headersProperty().get().setAll(Header.convertFromList(security.getAdditionalHeaders()));
            http.proxyProperty().set(security.isUseProxyIfConfigured());
         }
      }

   }

   @Override
   public final ClusterProperties save(ClusterProperties props) {
      Ksqldb clusterProperties = props.getKsqlDb();
      // save writes into the props argument, not into the cluster context that load reads from.
      clusterProperties.setUse(use.get());
      List<Security> securities = clusterProperties.getSecurities();
      // Creates the list when it is absent so that the clear and add calls below always have a
      // target.
      if (clusterProperties.getSecurities() == null) {
         clusterProperties.setSecurities(new ArrayList<>());
         securities = clusterProperties.getSecurities();
      }
      // The list is rebuilt from scratch in view-model order, matching the indexing used in
      // load. Stored entries beyond the view models are dropped.
      securities.clear();
      for (int i = 0; i < securityViewModels.size(); i++) {
         KsqldbViewModels vm = securityViewModels.get(i);
         // A fresh Security object is built per group, so any stored field not set below falls
         // back to the Security defaults instead of being carried over.
         Security security = new Security();
         KsqldbClusterViewModel cluster = vm.getClusterViewModel();
         security.setName(cluster.getName().get());
         SslViewModel truststore = vm.getTruststoreViewModel();
         EndpointViewModel http = vm.getHttpEndpointViewModel();
         truststore.saveToEndpoint(security);
         security.setUrl(http.urlProperty().get());
         security.setAdditionalHeaders(Header.convertToList(http.headersProperty().get()));
         security.setBasicAuthUserPass(http.userPassProperty().get());
         security.setUseProxyIfConfigured(http.proxyProperty().get());
         securities.add(security);
      }
      // Returns the same instance it was given, now modified.
      return props;
   }

   public final void removeSecurity(KsqldbPropertiesView view, String name) {
      // Builds a separate context from this presenter's current state, so the stored configuration
      // is not touched.
      ClusterContext context = ConnectionTester.buildContext(this);
      // removeIf drops every security whose name differs, so only those named exactly as given
      // (case-sensitive) remain for the test. A stored security with a null name would throw here.
      context.getClusterProperties().getKsqlDb().getSecurities().removeIf(e -> !e.getName().equals(name));
      ConnectionTester.testConnection(parentView, view, target -> target.validateKsqlDb(context));
   }

}
