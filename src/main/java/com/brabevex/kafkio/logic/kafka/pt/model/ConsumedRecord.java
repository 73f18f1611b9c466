/*
 * One mutable object per event. Each fluent setter fills one field and returns this, so an event
 * is built in a single chain such as new ConsumedRecord().type(MESSAGE).message(record). Only the
 * fields that suit the type are set.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Getter;

/**
 * One event of a topic read: a record (MESSAGE), a progress update (CONSUMING), a phase label
 * (PHASE) or the end (DONE, with the cursor of the next page, null when nothing is left).
 */
@Getter
public class ConsumedRecord implements Comparable<ConsumedRecord> {

    public enum EventType { MESSAGE, CONSUMING, PHASE, DONE }

    private EventType type;
    private DecodedRecord record;
    private ProgressInfo progress;
    private CompletionInfo cursor;
    private PhaseInfo phase;
    /** Arrival number in the messages table. */
    private int index;

    public ConsumedRecord type(EventType type) { this.type = type; return this; }

    public ConsumedRecord message(DecodedRecord record) { this.record = record; return this; }

    public ConsumedRecord progress(ProgressInfo progress) { this.progress = progress; return this; }

    public ConsumedRecord completion(CompletionInfo cursor) { this.cursor = cursor; return this; }

    public ConsumedRecord phase(PhaseInfo phase) { this.phase = phase; return this; }

    public void setIndex(int index) { this.index = index; }

    /**
     * getDecoded and Lombok's getRecord return the same field.
     */
    public DecodedRecord getDecoded() { return record; }

    /**
     * Orders events by index alone, so two events with the same index compare as equal. equals is
     * not overridden, so ordering and equality differ.
     */
    @Override
    public int compareTo(ConsumedRecord other) {
        return Integer.compare(index, other.index);
    }
}
