/*
 * Read totals set through fluent setters that return this; getBytes and getCount read back the
 * byte and record totals.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

/** Running totals of a topic read. */
public class ProgressInfo {
    private Long bytesConsumed;
    private Long elapsedMillis;
    private Boolean cancelled;
    private Integer pollCount;
    private Integer recordsConsumed;

    public ProgressInfo bytesConsumed(long bytesConsumed) { this.bytesConsumed = bytesConsumed; return this; }

    public ProgressInfo elapsedMillis(long elapsedMillis) { this.elapsedMillis = elapsedMillis; return this; }

    public ProgressInfo cancelled(Boolean cancelled) { this.cancelled = cancelled; return this; }

    public ProgressInfo pollCount(int pollCount) { this.pollCount = pollCount; return this; }

    public ProgressInfo recordsConsumed(int recordsConsumed) { this.recordsConsumed = recordsConsumed; return this; }

    /**
     * Null until bytesConsumed is called; that setter boxes a primitive, so once set it never
     * holds null, and getCount follows the same rule for recordsConsumed.
     */
    public Long getBytes() { return bytesConsumed; }

    public Integer getCount() { return recordsConsumed; }
}
