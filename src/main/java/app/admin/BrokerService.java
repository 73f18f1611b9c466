package app.admin;

import com.brabevex.kafkio.logic.kafka.client.KafkaException;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerInfoDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterMetrics;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.BrokerDiskService;
import app.registry.ConfigService;
import app.result.Result;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Kafka Broker manager that provides broker information and statistics.
 */
@Slf4j
@RequiredArgsConstructor
public class BrokerService {

  private final BrokerDiskService adminClient;

  private final ConfigService statsClient;

  /**
   * Get information from Kafka broker.
   *
   * @param context Cluster context.
   * @return Broker information.
   */
  public Result<BrokerInfoDTO> getBrokerInfo(ClusterContext context) {
    try {
      // block() runs the call synchronously on the caller's thread. Any failure, including one
      // raised while blocking, becomes an error Result.
      final var brokerInfo = adminClient.getBrokerInfo(context)
          .block();
      return new Result<>(brokerInfo);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not get broker information", e));
    }
  }

  /**
   * Get statistics for the Kafka cluster.
   *
   * @param context Cluster context.
   * @return Cluster statistics.
   */
  public Result<ClusterMetrics> getStatistics(ClusterContext context) {
    try {
      // Blocks the caller until the metrics arrive. Errors are wrapped in a Result instead of
      // being thrown.
      final var clusterMetrics = statsClient.getClusterMetrics(context).block();
      return new Result<>(clusterMetrics);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not get statistics", e));
    }
  }

}
