/*
 * Receives streamed rows one at a time under Reactive Streams backpressure, queuing each and
 * throttling intake to 40 rows per second once subscribed. The first constructor keeps only the
 * newest rowCount rows and plays a sound per row when given a listener and the ready flag is true;
 * the second keeps every row and plays nothing. The active binding stays true from onSubscribe
 * until cancel, completion or an error.
 */
package app.query;

import com.google.common.collect.EvictingQueue;
import com.google.common.util.concurrent.RateLimiter;

import io.confluent.ksql.api.client.Row;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import app.sound.SoundPlayer;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

@Slf4j
public class RowSubscriber implements Subscriber {
    private final int rowsPerSecond = 40;
    private RateLimiter limiter;
    @Getter
    private final String label;
    @Getter
    private AtomicInteger receivedCount = new AtomicInteger(0);
    @Getter
    private Queue<Row> rows;
    private BooleanProperty readyFlag;
    private SoundPlayer listener;
    private final BooleanProperty running = new SimpleBooleanProperty(false);
    private final BooleanProperty cancelled = new SimpleBooleanProperty(false);
    private final BooleanProperty completed = new SimpleBooleanProperty(false);
    private final BooleanProperty failed = new SimpleBooleanProperty(false);
    @Getter
    private final BooleanBinding active;
    @Getter
    private String sourceName;
    private Subscription subscription;
    @Getter
    private Throwable error;
    @Getter
    private String query;

    {
        // Runs after the four flags above are initialized, so the binding can combine them.
        this.active = this.running.and(this.cancelled.not()).and(this.completed.not()).and(this.failed.not());
    }

    public RowSubscriber(String query, String label, String sourceName, int rowCount, BooleanProperty readyFlag, SoundPlayer trigger) {
        this.query = query;
        this.sourceName = sourceName;
        this.label = label;
        // Guava's evicting queue drops the oldest row when full; a negative rowCount throws.
        this.rows = EvictingQueue.create(rowCount);
        this.readyFlag = readyFlag;
        this.listener = trigger;
    }

    public RowSubscriber(String query, String label) {
        this.query = query;
        this.label = label;
        this.rows = new ConcurrentLinkedQueue<>();
    }

    @Override
    public synchronized void onSubscribe(Subscription s) {
        this.subscription = s;
        this.running.set(true);
        this.limiter = RateLimiter.create(rowsPerSecond);
        // Requests a single row; each later row is requested only after the previous one is
        // handled in addRow.
        s.request(1L);
    }

    @Override
    public void onNext(Object o) {
        addRow((Row)o);
    }

    public final synchronized void addRow(Row row) {
        if (this.rows != null) {
            this.rows.add(row);
        }

        // Before onSubscribe the limiter is null, so rows added directly skip throttling and
        // sound.
        if (running.get()) {
            // Blocks while holding this object's lock, so cancel and the other callbacks wait too.
            this.limiter.acquire(1);
            if (this.readyFlag != null && this.readyFlag.get() && this.listener != null) {
                this.listener.play();
            }
        }

        this.receivedCount.incrementAndGet();
        // Once cancelled no further demand is signalled, so the stream stops after this row.
        if (this.subscription != null && !this.cancelled.get()) {
            this.subscription.request(1L);
        }

    }

    @Override
    public synchronized void onError(Throwable e) {
        log.error("Received an error ", e);
        this.error = e;
        this.failed.set(true);
    }

    @Override
    public synchronized void onComplete() {
        this.completed.set(true);
    }

    public final synchronized void cancel() {
        this.cancelled.set(true);
        if (this.subscription != null) {
            this.subscription.cancel();
        }

    }
}
