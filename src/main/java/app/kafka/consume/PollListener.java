/*
 * Single-method callback, so a lambda can receive each poll's byte count.
 */
package app.kafka.consume;

/**
 * Told the byte count of every poll a {@link SingleTopicConsumer} makes.
 */
@FunctionalInterface
public interface PollListener {

    void onPoll(long byteCount);
}
