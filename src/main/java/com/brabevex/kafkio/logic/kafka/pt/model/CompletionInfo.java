/*
 * result sets the resume point and returns the same object, so one expression both creates and
 * fills it.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Getter;

/** Where the next page of a topic read resumes: the id of the stored read state. */
@Getter
public class CompletionInfo {
    private String resumePoint;

    public CompletionInfo result(String resumePoint) { this.resumePoint = resumePoint; return this; }
}
