package app.kafka.consume;

/**
 * The offsets [start, end) of one partition read in one seek window.
 */
public record PartitionOffsetRange(long start, long end) {
}
