/*
 * Offers fixed page sizes from 500 to 200,000 records. toString formats the number with the
 * default locale's grouping, so 5000 shows as "5,000" in an English locale.
 */
package com.brabevex.kafkio.logic.kafka.client;

import java.text.NumberFormat;

import lombok.Getter;

/** The most records one page of a topic read holds. */
@Getter
public enum MaxPageSize {
    FIVE_HUNDRED(500),
    FIVE_THOUSAND(5_000),
    TEN_THOUSAND(10_000),
    FIFTY_THOUSAND(50_000),
    ONE_HUNDRED_THOUSAND(100_000),
    TWO_HUNDRED_THOUSAND(200_000);

    private final int size;

    MaxPageSize(int size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return NumberFormat.getIntegerInstance().format(size);
    }
}
