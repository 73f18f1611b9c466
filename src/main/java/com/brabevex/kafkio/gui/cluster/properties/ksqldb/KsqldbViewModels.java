/*
 * Groups the cluster-name, HTTP endpoint and SSL view models of one ksqlDB configuration. The
 * presenter and the duplicate-name check reach all three through one list entry.
 */
package com.brabevex.kafkio.gui.cluster.properties.ksqldb;

import com.brabevex.kafkio.gui.cluster.properties.common.EndpointViewModel;
import com.brabevex.kafkio.gui.cluster.properties.common.SslViewModel;

import lombok.Getter;

@Getter
public class KsqldbViewModels {
   /**
    * Its name property is the one checked for duplicates across the list.
    */
   private final KsqldbClusterViewModel clusterViewModel;
   private final EndpointViewModel httpEndpointViewModel; // e.g. username/password auth etc
   private final SslViewModel truststoreViewModel; // e.g. client, server or both sides

   public KsqldbViewModels(KsqldbClusterViewModel clusterViewModel, EndpointViewModel httpEndpointViewModel, SslViewModel truststoreViewModel) {
      this.clusterViewModel = clusterViewModel;
      this.httpEndpointViewModel = httpEndpointViewModel;
      this.truststoreViewModel = truststoreViewModel;
   }
}
