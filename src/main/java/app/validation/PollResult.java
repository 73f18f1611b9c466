/*
 * An immutable page of a topic read, built through Lombok's builder. The getters expose the
 * messages and cursor fields under the names getRecords and getCompletionInfo.
 */
package app.validation;

import com.brabevex.kafkio.logic.kafka.pt.model.CompletionInfo;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.ProgressInfo;

import java.util.List;

import lombok.Builder;

/** One drained page of a topic read: its records, the last progress and the cursor of the next page. */
@Builder
public class PollResult {
    private final ProgressInfo progress;
    private final CompletionInfo cursor;
    private final List<ConsumedRecord> messages;

    /**
     * Returns the list the builder was given.
     */
    public List<ConsumedRecord> getRecords() {
        return messages;
    }

    /** Null when the read is exhausted. */
    public CompletionInfo getCompletionInfo() {
        return cursor;
    }
}
