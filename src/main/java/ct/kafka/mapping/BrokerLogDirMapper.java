/*
 * Flattens a map from broker id to log directory descriptions into one DTO per broker and
 * directory. Each DTO lists that directory's replicas grouped by topic, with broker id, size and
 * offset lag on every partition entry.
 */
package ct.kafka.mapping;

import com.brabevex.kafkio.logic.kafka.pt.model.BrokerLogdirDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerTopicLogdirsDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerTopicPartitionLogdirDTO;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.LogDirDescription;

public class BrokerLogDirMapper {

  /**
   * For example, broker 1 with two directories and broker 2 with one gives three DTOs. The outer
   * map's iteration order decides their order, and an empty map gives an empty list.
   */
  public List<BrokerLogdirDTO> toBrokerLogDirs(Map<Integer, Map<String, LogDirDescription>> descriptions) {
    return descriptions
        .entrySet()
        .stream()
        .map(e ->
            e.getValue().entrySet().stream().map(entry -> {
              var brokerId = e.getKey();
              var logDir = entry.getKey();
              var logDirDescription = entry.getValue();

              var dto = new BrokerLogdirDTO();
              dto.setName(logDir);

              // Only a directory that reports an error gets a message; otherwise the error field
              // is left unset.
              if (logDirDescription.error() != null) {
                dto.setError(logDirDescription.error().getMessage());
              }

              // groupingBy collects into a hash map, so the input does not decide topic order.
              // Partition order within a topic follows the replica map's iteration order.
              var topics = logDirDescription.replicaInfos().entrySet().stream()
                  .collect(Collectors.groupingBy(el -> el.getKey().topic()))
                  .entrySet()
                  .stream()
                  .map(given -> {
                    var topic = given.getKey();
                    var partitions = given.getValue();

                    var topicLogDirs = new BrokerTopicLogdirsDTO();
                    topicLogDirs.setName(topic);
                    topicLogDirs.setPartitions(partitions.stream().map(given1 -> {
                      var partition = given1.getKey().partition();
                      var info = given1.getValue();
                      var partitionLogDir = new BrokerTopicPartitionLogdirDTO();
                      // The broker id from the outer map entry is copied onto each partition
                      // entry, so each entry names its broker on its own.
                      partitionLogDir.setBroker(brokerId);
                      partitionLogDir.setPartition(partition);
                      partitionLogDir.setSize(info.size());
                      partitionLogDir.setOffsetLag(info.offsetLag());
                      return partitionLogDir;
                    }).toList());

                    return topicLogDirs;
                  }).toList();

              dto.setTopics(topics);

              return dto;
            }).toList()
        )
        .flatMap((el) -> el.stream())
        .collect(Collectors.toList());
  }

}
