package app.kafka.consume;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.time.Duration;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.BytesDeserializer;
import org.apache.kafka.common.utils.Bytes;

/**
 * A {@link KafkaConsumer} pinned to a single topic. Provides a timed poll helper that reports
 * progress through a {@link PollListener}.
 */
@SuppressWarnings("UnstableApiUsage")
public final class SingleTopicConsumer extends KafkaConsumer<Bytes, Bytes> {
    private final PollListener pollListener;
    private String topic;

    /**
     * @param config         Kafka consumer configuration
     * @param pollListener   notified after each timed poll
     */
    public SingleTopicConsumer(final Properties config, final PollListener pollListener) {
        // Keys and values stay as raw Bytes.
        super(config, new BytesDeserializer(), new BytesDeserializer());
        this.pollListener = pollListener;
    }

    /**
     * Polls the consumer and returns the records along with the elapsed duration.
     * Invokes the configured {@link PollListener} with the batch's byte count.
     *
     * @param timeout the maximum time to block waiting for records
     * @return a {@link PollBatch} containing the records and elapsed duration
     */
    public final PollBatch pollTimed(final Duration timeout) {
        // Measures only the poll call itself.
        final Stopwatch sw = Stopwatch.createStarted();
        final ConsumerRecords<Bytes, Bytes> records = this.poll(timeout);
        final Duration elapsed = sw.elapsed();
        final PollBatch result = PollBatch.of(records, elapsed);
        // The listener runs on every poll, including polls that return no records.
        pollListener.onPoll(result.byteCount());
        return result;
    }

    @Override
    public final void assign(final Collection<TopicPartition> partitions) {
        // The assignment is applied before the check. A list spanning several topics, or an empty
        // list, is therefore already assigned when checkState throws. topic changes only on
        // success.
        super.assign(partitions);
        final Set<String> topics = partitions.stream().map(TopicPartition::topic).collect(Collectors.toSet());
        Preconditions.checkState(topics.size() == 1);
        topic = topics.iterator().next();
    }

    @Override
    public final void subscribe(final Pattern pattern) {
        // Only assign() is supported, so the assigned partitions always come from the single topic
        // checked there. The same holds for the other subscribe overloads.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void subscribe(final Collection<String> topics) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void subscribe(final Pattern pattern, final ConsumerRebalanceListener callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void subscribe(final Collection<String> topics, final ConsumerRebalanceListener callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void close(final Duration timeout) {
        super.close(timeout);
    }
}
