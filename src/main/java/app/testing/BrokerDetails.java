/*
 * Immutable Lombok value bundling one broker's info, disk usage, configs and log dirs so the view
 * can show them together.
 */
package app.testing;

import com.brabevex.kafkio.logic.kafka.pt.model.BrokerConfigDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerDiskUsageDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerInfo;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerLogdirDTO;

import java.util.List;

import lombok.Value;

/**
 * One broker of the brokers view: the broker, its disk usage, its settings and its log dirs.
 */
@Value
public class BrokerDetails {
    BrokerInfo brokerInfo;
    BrokerDiskUsageDTO diskUsage;
    List<BrokerConfigDTO> configs;
    List<BrokerLogdirDTO> logDirs;

    public BrokerInfo getBroker() {
        return brokerInfo;
    }
}
