/*
 * Writes the records of a Kafka topic to a text file, one line per record with column values
 * joined by a separator, as a background task that returns how many records it wrote. call() runs
 * dump(). dump() polls once through the services' Kafka wrapper, prepares the output file and
 * writes an optional header line. It then keeps polling from each result's resume point until a
 * poll returns no completion info. Each batch goes through writeEvents, which uses appendValue to
 * build each line from the configured column set. savedCount is shared by the writing code, the
 * cancel listener and the return value.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.dump;

import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.client.KafkaConsumerClient;
import com.brabevex.kafkio.logic.kafka.pt.model.CompletionInfo;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.validation.PollResult;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DumpTask extends BackgroundTask<Long> {

  private final KafkIoServices mainWindow;
  private final ClusterContext clusterContext;
  private final String separator;
  private final TopicInfo2 topic;
  private final boolean includeHeaders;
  private final boolean escapeValues;
  private final DumpColumnSet columns;
  private final KafkaConsumerClient consumer;
  private final Path outputPath;
  /**
   * Raised once per written record line; header lines are not counted.
   */
  private long savedCount = 0;

  public DumpTask(
      KafkIoServices mainWindow,
      ClusterContext clusterContext,
      String separator,
      TopicInfo2 topicInfo,
      boolean includeHeaders,
      boolean escapeValues,
      DumpColumnSet columns,
      KafkaConsumerClient consumer,
      Path outputPath) {
    this.mainWindow = mainWindow;
    this.clusterContext = clusterContext;
    this.separator = separator;
    this.topic = topicInfo;
    this.includeHeaders = includeHeaders;
    this.escapeValues = escapeValues;
    this.columns = columns;
    this.consumer = consumer;
    this.outputPath = outputPath;

    // On cancellation, reports the count reached so far and sets progress to savedCount of
    // savedCount, so a dump cancelled after 1200 records shows 1200/1200 instead of staying at its
    // last value.
    cancelledProperty().addListener((observable, oldValue, newValue) -> {
          if(newValue) {
            this.updateMessage("Cancelled; events saved: " + TextUtils.abbreviateCount(savedCount));
            this.updateProgress(savedCount, savedCount);
          }
        }
    );
  }

  @SuppressWarnings("BusyWait")
  private Long dump() throws Exception {

    messageProperty().set("Dump to " + outputPath.getFileName().toString());

    log.info("Starting topic dump: {}", topic.getName());
    // Clearing the resume point makes the first poll start over rather than continue from wherever
    // an earlier dump with the same consumer stopped.
    consumer.setResumePoint(null);

    updateMessage("Polling events...");
    // Polling happens before the old file is touched, so a first poll that fails (throwIfFailed
    // throws) leaves any existing file in place.
    PollResult firstPollResult =
        mainWindow
            .getKafkaWrapperService()
            .poll(this, consumer, clusterContext, topic)
            .throwIfFailed()
            .getValue();

    // The writer below opens in APPEND mode, so an old regular file at this path must be removed
    // first or the new dump would follow its content; a directory at the path is left alone.
    if(Files.exists(outputPath) && Files.isRegularFile(outputPath)) {
      Files.deleteIfExists(outputPath); //cleanup if exists
    }

    // A path with no parent, such as a bare relative file name, is rejected because
    // createDirectories needs a parent to create.
    if(Objects.isNull(outputPath.getParent())) {
      throw new IllegalArgumentException("Invalid path: " + outputPath);
    }

    Files.createDirectories(outputPath.getParent());
    try (BufferedWriter writer = Files.newBufferedWriter(outputPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {

      long lastFlush = System.currentTimeMillis();
      // The header line labels each column with its getValue() text, using the same separator and
      // line-break stripping as the data lines.
      if(includeHeaders) {
        StringBuilder headerLineB = new StringBuilder();
        // The lambda cannot reassign a local boolean, so an AtomicBoolean marks the first column,
        // which gets no leading separator.
        AtomicBoolean first = new AtomicBoolean(true);
        columns.getColumns().forEach(c -> {
          appendValue(headerLineB, c.getValue(), first.get());
          first.set(false);
        });
        writer.write(headerLineB.toString());
        writer.newLine();
      }
      writeEvents(firstPollResult, writer);

      long now;
      PollResult lastPollResult = firstPollResult;
      // Each poll that returns completion info leads to another poll from its resume point; the
      // loop ends once the records of a poll without completion info have been written.
      while (Objects.nonNull(lastPollResult.getCompletionInfo())) {
         CompletionInfo completionInfo = lastPollResult.getCompletionInfo();
         consumer.setResumePoint(completionInfo.getResumePoint());
        lastPollResult = mainWindow
            .getKafkaWrapperService()
            .poll(this, consumer, clusterContext, topic)
            .throwIfFailed()
            .getValue();
        writeEvents(lastPollResult, writer);
        // The flush check runs after each batch, so flushes happen at most once per 5000 ms; a
        // batch finishing 5200 ms after the last flush triggers one, and one finishing at 4900 ms
        // does not.
        if((now =  System.currentTimeMillis()) - lastFlush >= 5000L) {
          updateMessage("Flushing to disk...");
          writer.flush();
          lastFlush = now;
        }
      }

      updateMessage("Completed, total events saved: " + TextUtils.abbreviateCount(savedCount));
      // A final flush writes the last buffered lines before try-with-resources closes the writer.
      writer.flush();
    }

    return savedCount;
  }

  private void writeEvents(PollResult pollResult, BufferedWriter writer) throws IOException {

    // Each record becomes one line: its columns are extracted from the decoded record, and the
    // count is raised as the line is written.
    for (ConsumedRecord record : pollResult.getRecords()) {

      StringBuilder sb = new StringBuilder();
      DecodedRecord event = record.getRecord();
      AtomicBoolean first = new AtomicBoolean(true);
      columns.getColumns().forEach(c -> {
        appendValue(sb, c.extract(event), first.get());
        first.set(false);
      });

      writer.write(sb.toString());
      savedCount++;
      writer.newLine();
    }
  }

  /**
   * Joins values with the separator, placing it before every value except the first; with ";" the
   * values A, B and C give "A;B;C". When escaping is on, line breaks are first removed with
   * TextUtils.removeLineBreaks so that one record stays on one line.
   */
  private void appendValue(StringBuilder sb, String value, boolean first) {
    if (escapeValues) {
      value = TextUtils.removeLineBreaks(value);
    }
    if (!first) {
      sb.append(separator);
    }
    sb.append(value);
  }

  /**
   * Runs on the task's worker thread; the value returned here is the record count that success
   * handlers receive.
   */
  @Override
  public final Long call() throws Exception {
    return dump();
  }
}
