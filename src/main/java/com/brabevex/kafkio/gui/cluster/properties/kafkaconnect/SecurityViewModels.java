/*
 * Groups the name, HTTP endpoint and SSL view models of one Kafka Connect configuration.
 * KafkaConnectViewModel loads and saves each group as a unit, and the name model compares names
 * across groups.
 */
package com.brabevex.kafkio.gui.cluster.properties.kafkaconnect;

import com.brabevex.kafkio.gui.cluster.properties.common.EndpointViewModel;
import com.brabevex.kafkio.gui.cluster.properties.common.SslViewModel;

import lombok.Getter;

public class SecurityViewModels {

    @Getter
    private final SecurityNameViewModel nameViewModel;
    @Getter
    private final EndpointViewModel endpointViewModel;
    @Getter
    private final SslViewModel truststoreViewModel;

    public SecurityViewModels(SecurityNameViewModel nameViewModel, EndpointViewModel endpointViewModel, SslViewModel truststoreViewModel) {
        this.nameViewModel = nameViewModel;
        this.endpointViewModel = endpointViewModel;
        this.truststoreViewModel = truststoreViewModel;
    }
}
