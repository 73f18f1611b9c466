/*
 * Holds one label, set through a fluent setter that returns this.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

/** The step a topic read is in, as a label. */
public class PhaseInfo {
    private String label;

    public PhaseInfo label(String label) { this.label = label; return this; }
}
