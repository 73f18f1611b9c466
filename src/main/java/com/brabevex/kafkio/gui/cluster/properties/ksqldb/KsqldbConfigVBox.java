/*
 * Stacks the ksqlDB cluster, HTTP endpoint and truststore views of one configuration and keeps an
 * observable list of the validators that currently apply to them. The consumer form of subscribe
 * runs once immediately with the current two-way SSL value, so the list is filled during
 * construction. It is rebuilt from scratch on every toggle. The keystore chooser's validators are
 * included only while two-way SSL is on.
 */
package com.brabevex.kafkio.gui.cluster.properties.ksqldb;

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

/**
 * Lays out the ksqlDB cluster, HTTP endpoint and truststore views of one configuration.
 */
@Getter
public class KsqldbConfigVBox extends VBox {
   private final KsqldbClusterPropertiesView ksqldbClusterPropertiesView;
   private final HttpEndpointPropertiesView httpEndpointPropertiesView;
   private final TruststorePropertiesView truststorePropertiesView;
   /**
    * Never edited in place; always cleared and refilled as a whole.
    */
   private final ObservableList<Validator> validators = FXCollections.observableArrayList();

   /**
    * The list is handed only to the cluster properties view.
    */
   public KsqldbConfigVBox(List<KsqldbViewModels> securityViewModels) {
      super();

      this.ksqldbClusterPropertiesView = new KsqldbClusterPropertiesView(securityViewModels);
      this.httpEndpointPropertiesView = new HttpEndpointPropertiesView(EndpointType.KSQLDB);
      this.truststorePropertiesView = new TruststorePropertiesView();

      getChildren().addAll(ksqldbClusterPropertiesView,
                           httpEndpointPropertiesView,
                           truststorePropertiesView);

      // Rebuild the validator list whenever two-way SSL is toggled, so that the
      // keystore validators are only included while a keystore is required.
      truststorePropertiesView.getViewModel().twoWaySslProperty().subscribe(n -> {
         // clear followed by addAll fires two separate change events, so observers briefly see an
         // empty list.
         validators.clear();
         validators.addAll(collectValidators());
      });

   }

   /**
    * Adds validators in a fixed order: cluster name, URL, user/password, truststore, then the
    * keystore validators only when two-way SSL is enabled.
    */
   private List<Validator> collectValidators() {
      List<Validator> l = new ArrayList<>();
      l.add(ksqldbClusterPropertiesView.getViewModel().getValidator());
      l.add(httpEndpointPropertiesView.getViewModel().urlValidator());
      l.add(httpEndpointPropertiesView.getViewModel().userPassValidator());
      l.addAll(truststorePropertiesView.truststoreLocationChooser().getValidators());
      if (truststorePropertiesView.getViewModel().twoWaySslProperty().get()) {
         l.addAll(truststorePropertiesView.keystoreLocationChooser().getValidators());
      }
      return l;
   }

   /**
    * Each call returns a new wrapper around the same three view models held by the child views.
    */
   public KsqldbViewModels getViewModels() {
      return new KsqldbViewModels(ksqldbClusterPropertiesView.getViewModel(), httpEndpointPropertiesView.getViewModel(), truststorePropertiesView.getViewModel());
   }

}
