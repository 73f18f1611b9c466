/*
 * Offers fixed trim limits in bytes, counted in 1024-byte kilobytes, so ONE_HUNDRED_KB is 100 *
 * 1024 = 102,400 and TEN_MB is 10,485,760, still within int. toString hands the size to
 * ByteSizeFormatter with 0 as its second argument.
 */
package com.brabevex.kafkio.logic.kafka.client;

import com.brabevex.common.util.ByteSizeFormatter;

import lombok.Getter;

/** The most bytes of a record's key or value text kept before it is trimmed. */
@Getter
public enum MaxSizeBeforeTrim {
    TEN_KB(10 * 1024),
    ONE_HUNDRED_KB(100 * 1024),
    FIVE_HUNDRED_KB(500 * 1024),
    ONE_MB(1024 * 1024),
    TEN_MB(10 * 1024 * 1024);

    private final int size;

    MaxSizeBeforeTrim(int size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return ByteSizeFormatter.format(size, 0);
    }
}
