/*
 * Backs the topic messages tab: it turns the user's search settings into a KafkaConsumerClient
 * query, consumes records either as a paged search on a background task or as a live stream, and
 * exposes results, a summary line and validation warnings as JavaFX properties. Consumer callbacks
 * put incoming records in the bounded pending queue, and flushPending later moves them into the
 * observable messages list, numbering and trimming them. BufferState holds the last progress
 * record and flags that limit how often the summary is rebuilt. stopStreaming is the shared
 * teardown, run before each paged search and whenever streaming changes to false.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.gui.util.FxThreadUtil;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.ByteSizeFormatter;
import com.brabevex.common.util.DisplayTypes;
import com.brabevex.common.util.EventBusUtils;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.topic.RecordDetails;
import com.brabevex.kafkio.gui.cluster.topic.actions.FetchMessagesAction;
import com.brabevex.kafkio.logic.kafka.client.KafkaConsumerClient;
import com.brabevex.kafkio.logic.kafka.client.MaxPageSize;
import com.brabevex.kafkio.logic.kafka.client.MaxSizeBeforeTrim;
import com.brabevex.kafkio.logic.kafka.pt.model.CompletionInfo;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.DeserializerOption;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;
import com.brabevex.kafkio.logic.kafka.pt.model.SearchType;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.collect.EvictingQueue;

import app.notify.ClusterTabAction;
import app.notify.ClusterTabNotificationEvent;
import app.result.Result;
import ct.serde.SerdeType;
import app.sound.SoundPlayer;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ObservableRuleBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.util.Duration;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

import reactor.core.Disposable;

/**
 * Handles only business logic and communicates with the View via properties and
 * observable collections
 */
@Slf4j
public class TopicMessagesViewModel extends BaseViewModel {

  /**
   * Whether records come from a live subscription; a change to false from any caller runs
   * stopStreaming through the listener registered in the constructor.
   */
  @Getter
  private final BooleanProperty streaming = new SimpleBooleanProperty(false);
  /**
   * When on, each message that arrives on a live stream plays the notification sound.
   */
  @Getter
  private final BooleanProperty autoScroll = new SimpleBooleanProperty(false);

  // Atomic because it can be updated by background or event threads
  private final AtomicBoolean searching = new AtomicBoolean(false);

  private final KafkIoServices appContext;

  private final ClusterContext cluster;

  private final SoundPlayer soundPlayer;

  /**
   * Not final because refreshTopic replaces it with freshly fetched details; queries built
   * afterwards use the new topic.
   */
  private TopicInfo2 topic;

  /**
   * Holds the validators that gate a search; it starts empty, and the shown code only ever adds
   * offsetValidator, while an offset-based start position is selected.
   */
  private final CompositeValidator validators;
  private final FunctionBasedValidator<Number> offsetValidator;

  /**
   * Defaults to LATEST, so offsetValidator stays out of the composite until the position changes
   * to FROM_OFFSET or TO_OFFSET.
   */
  private final ObjectProperty<SearchType> startPosition =
      new SimpleObjectProperty<>(SearchType.LATEST);

  /**
   * Null means no start time; buildQuery then passes null instead of epoch milliseconds.
   */
  private final ObjectProperty<LocalDateTime> startTime = new SimpleObjectProperty<>();
  /**
   * Its size is the capacity of each new pending queue, the trim limit for the streamed list, and
   * the page size sent to the consumer.
   */
  @Getter
  private final ObjectProperty<MaxPageSize> pageSize =
      new SimpleObjectProperty<>(MaxPageSize.FIVE_THOUSAND);
  /**
   * Per-record size limit passed to the consumer as maxSize.
   */
  @Getter
  private final ObjectProperty<MaxSizeBeforeTrim> maxMessageSize =
      new SimpleObjectProperty<>(MaxSizeBeforeTrim.FIVE_HUNDRED_KB);
  private final ObjectProperty<DeserializerOption> keySerDes = new SimpleObjectProperty<>();
  private final ObjectProperty<DeserializerOption> valueSerDes = new SimpleObjectProperty<>();
  private final StringProperty filterText = new SimpleStringProperty();
  @Getter
  private final BooleanProperty caseSensitive = new SimpleBooleanProperty(false);
  /**
   * True only when the last paged search left a cursor to resume from.
   */
  private final BooleanProperty hasNextPage = new SimpleBooleanProperty(false);

  @Getter
  private final BooleanProperty includeKeys = new SimpleBooleanProperty(true);
  @Getter
  private final BooleanProperty includeValues = new SimpleBooleanProperty(true);
  @Getter
  private final BooleanProperty includeHeaders = new SimpleBooleanProperty(true);
  /**
   * Set by checkSchemaEncoding when a value looks binary, cleared at the start of each search or
   * stream; it drives the value warning.
   */
  private final BooleanProperty valueSchemaEncoded = new SimpleBooleanProperty(false);
  private final BooleanProperty keySchemaEncoded = new SimpleBooleanProperty(false);
  /**
   * Every partition of the topic as currently known; reloadPartitions replaces its contents.
   */
  private final ReadOnlyListWrapper<PartitionInfo3> partitions =
      new ReadOnlyListWrapper<>(FXCollections.observableArrayList());
  /**
   * The user's choice; buildQuery drops any entry whose id is -1 before passing the rest on.
   */
  private final ListProperty<PartitionInfo3> selectedPartitions =
      new SimpleListProperty<>(FXCollections.observableArrayList());
  /**
   * Records shown in the view; only drainPending adds to it, in one batch per flush, while clears
   * and trims remove from it.
   */
  @Getter
  private final ListProperty<ConsumedRecord> messages =
      new SimpleListProperty<>(FXCollections.observableArrayList());
  @Getter
  private final ObservableList<DeserializerOption> keyDeserializers =
      FXCollections.observableArrayList();
  @Getter
  private final ObservableList<DeserializerOption> valueDeserializers =
      FXCollections.observableArrayList();
  @Getter
  private final StringProperty resultsSummary = new SimpleStringProperty("No results");
  /**
   * Start offset for offset-based searches; offsetValidator requires it to be zero or more.
   */
  private final LongProperty offset = new SimpleLongProperty(0L);
  /**
   * Resume point from the last paged search; loadNextPage reads it, and a first-page search that
   * ends without a progress record clears it.
   */
  private CompletionInfo cursor = null;
  /**
   * Handle to the running consumer subscription, disposed and cleared by stopStreaming.
   */
  private Disposable subscription;
  /**
   * Buffer between the consumer thread and the view, created per search with pageSize capacity;
   * Guava's EvictingQueue drops the oldest record when a new one arrives while full. It is null
   * after stopStreaming.
   */
  private EvictingQueue<ConsumedRecord> pending;
  /**
   * Running record number: drainPending gives each record the next value, so the first record
   * after a reset gets 1; stopStreaming resets it to 0, and it also gates the first-records schema
   * check.
   */
  private final AtomicInteger receivedCount = new AtomicInteger();
  /**
   * Shared between consumer callbacks and flushPending; it decides when the summary may be rebuilt
   * and when the end-of-search notice is due.
   */
  private final BufferState bufferState = new BufferState();
  private ObservableRuleBasedValidator messageSchemaValidator;
  private ObservableRuleBasedValidator keySchemaValidator;

  /**
   * Guards against overlapping unforced flushes: a flush claims it with compareAndSet and releases
   * it after draining.
   */
  final AtomicBoolean flushScheduled = new AtomicBoolean(false);
  /**
   * Set once the page-size tip has been posted; after that only page sizes of 500 or less show it
   * again.
   */
  private boolean sizeOptionsShown = false;

  /**
   * Wires the listeners and validators, then loads the partitions of the given topic; services
   * must not be null or construction fails.
   */
  public TopicMessagesViewModel(final ClusterContext clusterCtx,
      final TopicInfo2 topicInfo, final KafkIoServices services) {
    this.appContext = Objects.requireNonNull(services);
    this.cluster = clusterCtx;
    this.soundPlayer = services.getNotificationSoundService();
    topic = topicInfo;

    // stopStreaming itself sets streaming to false, which does not fire this listener again
    // because the value is already false.
    streaming.addListener((observable, oldValue, newValue) -> {
      if (!newValue) {
        stopStreaming();
      }
    });

    // the offset validator is only active for offset-based start positions
    validators = new CompositeValidator();
    offsetValidator = new FunctionBasedValidator<>(offset,
        value -> {
          try {
            // An empty offset field reads as -1 and fails this rule.
            return offset.getValue() >= 0;
          } catch (NumberFormatException e) {
            return false;
          }
        },
        ValidationMessage.error(Messages.translate("An offset value is required")));
    // Removing first keeps the composite from holding offsetValidator twice; for example
    // FROM_OFFSET to TO_OFFSET removes it and adds it back once.
    startPosition.addListener((observable, oldValue, newValue) -> {
      validators.removeValidators(offsetValidator);
      final var offsetRequired =
          SearchType.FROM_OFFSET.equals(newValue) || SearchType.TO_OFFSET.equals(newValue);
      if (offsetRequired) {
        validators.addValidators(offsetValidator);
      }
    });

    /*
     * Warnings shown once schema-encoded values or keys have been seen
     */
    final var _this = this;
    // Each rule holds while its flag is false, so the warning appears once the flag flips to true
    // and clears when a new search resets it.
    messageSchemaValidator = new ObservableRuleBasedValidator();
    messageSchemaValidator.addRule(
        Bindings.createBooleanBinding(() -> !_this.valueSchemaEncoded.get(),
            _this.valueSchemaEncoded),
        ValidationMessage.warning(
            "Schema-encoded messages were found. Consider specifying a Schema Registry and "
                + "using the Schema Registry deserializer."
        ));

    keySchemaValidator = new ObservableRuleBasedValidator();
    keySchemaValidator.addRule(
        Bindings.createBooleanBinding(() -> !_this.keySchemaEncoded.get(),
            _this.keySchemaEncoded),
        ValidationMessage.warning("Schema-encoded keys were found. Consider specifying a Schema "
            + "Registry and using the Schema Registry deserializer.")
    );

    reloadPartitions();
  }

  /**
   * Replaces the list with the values of the topic's partition map.
   */
  private void reloadPartitions() {
    partitions.setAll(topic.getPartitions().values());
  }

  /**
   * Builds a first-page query with no resume point and hands it to FetchMessagesAction together
   * with the view.
   */
  public final void searchFirstPage(final TopicMessagesTabView view) {
    new FetchMessagesAction(view, appContext, cluster, topic, buildQuery(null)).execute();
  }

  /**
   * Setting streaming to false fires the listener, so a live stream stops before runSearch starts
   * a fresh first page.
   */
  public final void restartSearch(final TopicMessagesTabView view) {
    hasNextPage.set(false);
    streaming.set(false);
    runSearch(view, null);
  }

  /**
   * Unlike runSearch this does not block: the subscription keeps feeding pending until
   * stopStreaming disposes it, and flushPending moves records into the list. With no topic loaded
   * only the two flags change.
   */
  public final void startStreaming(final TopicMessagesTabView view) {
    hasNextPage.set(false);
    streaming.set(true);
    if (topic != null) {
      resetSummary();
      bufferState.reset();
      final var query = buildQuery(null);
      final var source =
          appContext.getKafkaWrapperService().consume(query, cluster, topic);
      messages.clear();
      valueSchemaEncoded.set(false);
      keySchemaEncoded.set(false);
      // Capacity equals the page size, for example 5,000: a burst larger than that between flushes
      // keeps only the newest 5,000 records.
      pending = EvictingQueue.create(pageSize.get().getSize());
      streaming.set(true);

      subscription = source
          .doOnNext(w -> {
            // CONSUMING events carry progress only; they become BufferState's last record for the
            // summary but are never shown in the list.
            if (w.getType().equals(ConsumedRecord.EventType.CONSUMING)) {
              bufferState.update(w);
            }
            if (w.getType().equals(ConsumedRecord.EventType.MESSAGE)) {
              MessageHelper.track(w.getRecord(), query.getOptions());
              // Schema sniffing runs only while fewer than ten records have been numbered by
              // drainPending.
              if (receivedCount.get() < 10) {
                checkSchemaEncoding(w);
              }
              pending.add(w);
              if (autoScroll.get()) {
                soundPlayer.play();
              }
            }
          })
          .onErrorComplete(e -> {
            // Returning true turns the error into normal completion; teardown and the error dialog
            // run on the FX thread.
            log.error("Error retrieving messages", e);
            FxThreadUtil.runLater(() -> {
              stopStreaming();
              appContext.getNotifier().showExceptionWithMessage(ButtonFactory.getWindow(view),
                  Messages.translate("Error streaming messages"),
                  ExceptionUtils.getMessage(e), e);
            });
            return true;
          }).subscribe();
    }
  }

  /**
   * With no cursor this passes null, which runSearch treats as a first page; either way runSearch
   * clears the list, so a next page replaces the current one.
   */
  public final void loadNextPage(final TopicMessagesTabView view) {
    final var query = cursor != null ? cursor.getResumePoint() : null;
    runSearch(view, query);
  }

  /**
   * Moves queued records into messages and refreshes the summary. Unless forced, a flush that
   * finds flushScheduled already claimed skips draining. While streaming, the oldest records are
   * dropped once the list passes the page size; otherwise pending is simply drained. After a
   * search ends with an unannounced progress record, a final summary and count notification are
   * posted.
   */
  public final void flushPending(final boolean forced) {
    // read before draining: a search that has ended has put all its records in pending
    final boolean searchDone = !searching.get() && (subscription == null || subscription.isDisposed());
    if (pending != null && !pending.isEmpty() &&
        (forced || flushScheduled.compareAndSet(false, true))) {
      if (streaming.get() && !pending.isEmpty()) {
        drainPending();
        // Worked example: limit 5,000 and 5,100 messages give trimCount min(500, 5,100) = 500,
        // leaving 4,600.
        final int limit = pageSize.get().getSize();
        boolean trimmed = false;
        if (messages.size() > limit) {
          log.info("Trimming list that exceeds the maximum allowed size: {}", limit);
          // drop the oldest tenth of the limit
          int trimCount = Math.min((int) (limit * 0.10), messages.size());
          messages.subList(0, trimCount).clear();
          trimmed = true;
        }
        // allow a summary refresh after trimming or every 20 messages
        if (trimmed || receivedCount.get() % 20 == 0) {
          // Clearing dirty lets the updateSummary call below rebuild the text; otherwise it only
          // rebuilds if something else already cleared the flag.
          bufferState.getDirty().set(false);
        }
        updateSummary(bufferState, messages.size());
      } else if (!streaming.get() && !pending.isEmpty()) {
        // flush pending for last page
        drainPending();
      }
      // Released only after draining, so an unforced flush that arrives meanwhile skips the drain
      // instead of interleaving.
      flushScheduled.set(false);
    }
    // Schedules a rebuild on the FX thread only while the summary is stale.
    if (streaming.get() && !bufferState.getDirty().get()) {
      FxThreadUtil.runLater(() -> updateSummary(bufferState, messages.size()));
    }
    // isPending means a last record exists that has not been announced; setting rendered first
    // makes the notice go out once per finished search.
    if (!streaming.get() && bufferState.isPending() && searchDone) {
      bufferState.getRendered().set(true);
      // Captured now so the later FX update reports the list size at this moment.
      final var total = messages.size();
      FxThreadUtil.runLater(() -> {
        updateSummary(bufferState, total);
        appContext.getNotifier().showNotification(
            Messages.translate(
                "Retrieved %0 messages", TextUtils.formatNumber(total)));
      });
    }
  }

  /**
   * Numbers records in arrival order and adds them with one addAll, so list listeners see one
   * change per flush rather than one per record.
   */
  private void drainPending() {
    final var batch = new ArrayList<ConsumedRecord>();
    ConsumedRecord w;
    while ((w = pending.poll()) != null) {
      w.setIndex(receivedCount.incrementAndGet());
      batch.add(w);
    }
    messages.addAll(batch);
  }

  /**
   * Runs a paged search on a masked background task; query is a resume point, or null for a first
   * page. The caller thread clears results and stops any stream first; the task then blocks until
   * the consumer finishes, leaving records in pending for flushPending.
   */
  private void runSearch(final TopicMessagesTabView view, final String query) {
    if (topic != null) {
      resetSummary();
      bufferState.reset();
      messages.clear();
      final var task = new BackgroundTask<Void>() {
        @Override
        public final Void call() throws Exception {
          // Cleared on every path out of the task and in stopStreaming; flushPending treats a
          // search as done only after this is false.
          searching.set(true);
          pending = EvictingQueue.create(pageSize.get().getSize());
          valueSchemaEncoded.set(false);
          keySchemaEncoded.set(false);
          resetSummary();
          final var d = buildQuery(query);
          // we'll show some tips to improve performance when using text filters
          if (query == null && d.hasFilter()
              && d.getPageSize() <= MaxPageSize.TEN_THOUSAND.getSize()
              && (!sizeOptionsShown || d.getPageSize() <= MaxPageSize.FIVE_HUNDRED.getSize())) {
            // Reached only for a first page with a filter and a page size of at most ten thousand;
            // for example a 5,000 page shows the tip once, while a 500 page shows it on every such
            // search.
            sizeOptionsShown = true;
            // Each action sets the page size, so the tip's buttons change the size of the next
            // search.
            final var fiftyThousandAction =
                new ClusterTabAction(MaxPageSize.FIFTY_THOUSAND.toString(),
                    val -> pageSize.set(MaxPageSize.FIFTY_THOUSAND));
            final var hundredThousandAction =
                new ClusterTabAction(MaxPageSize.ONE_HUNDRED_THOUSAND.toString(),
                    val -> pageSize.set(MaxPageSize.ONE_HUNDRED_THOUSAND));
            final var twoHundredThousandAction =
                new ClusterTabAction(MaxPageSize.TWO_HUNDRED_THOUSAND.toString(),
                    val -> pageSize.set(MaxPageSize.TWO_HUNDRED_THOUSAND));
            EventBusUtils.post(ClusterTabNotificationEvent.builder()
                .graphic(ClusterTabNotificationEvent.informationGraphic)
                .text("For performance, use a larger page/poll size when using text filters")
                .actions(List.of(fiftyThousandAction, hundredThousandAction,
                    twoHundredThousandAction))
                .duration(Duration.minutes(1))
                .build());
          }
          // publish().refCount(2) connects once both subscribers are present. The subscribe call and
          // blockLast then share one upstream consumer, so each record is handled once.
          final var source = appContext.getKafkaWrapperService().consume(d, cluster, topic)
              .doOnNext(w -> {
                if (w.getType().equals(ConsumedRecord.EventType.CONSUMING)) {
                  // With a filter the text starts with the current list size as Matched and the
                  // consumer's count as Checked; without one it starts with Messages.
                  final var desc = new StringBuilder();
                  if (d.hasFilter()) {
                    desc.append("Matched: ").append(messages.size()).append(" | ")
                        .append("Checked: ");
                  } else {
                    desc.append("Messages: ");
                  }
                  desc.append(TextUtils.formatNumber(w.getProgress().getCount()));
                  desc.append(" | Data: ").append(
                      ByteSizeFormatter.format(w.getProgress().getBytes(), 1));
                  // Sets the running task's progress text; the record then becomes BufferState's
                  // last record.
                  updateMessage(desc.toString());
                  bufferState.update(w);
                }
                if (w.getType().equals(ConsumedRecord.EventType.MESSAGE)) {
                  MessageHelper.track(w.getRecord(), d.getOptions());
                  if (receivedCount.get() < 10) {
                    checkSchemaEncoding(w);
                  }
                  pending.add(w);
                }
              })
              .onErrorComplete(e -> {
                log.error("Error retrieving messages", e);
                FxThreadUtil.runLater(() -> {
                  stopStreaming();
                  appContext.getNotifier()
                      .showExceptionWithMessage(ButtonFactory.getWindow(view), Messages.translate("Error retrieving messages"),
                          ExceptionUtils.getMessage(e), e);
                });
                searching.set(false);
                return true;
              })
              .publish()
              .refCount(2);
          // The stored Disposable is what stopStreaming disposes to end this search.
          subscription = source.subscribe();
          ConsumedRecord last = null;
          // blocks until the stream completes; throws when the search is cancelled
          try {
            last = source.blockLast();
          } catch (Exception e) {
            log.warn("User likely cancelled search: {}", e.getMessage());
          }
          searching.set(false);
          // Only a record that carries progress updates the cursor and buffer state. For a resumed
          // page, a null result leaves the previous cursor in place.
          if (last != null && last.getProgress() != null) {
            // Storing the final progress record clears dirty and rendered, which lets flushPending
            // post the end-of-search summary once searching is false.
            bufferState.update(last);
            cursor = last.getCursor();
          } else if (query == null) {
            cursor = null;
          }
          hasNextPage.set(cursor != null);
          return null;
        }
      };
      // Reports exceptions that escape call(); consumer errors were already turned into completion
      // above.
      task.onFailure(e -> appContext.getNotifier()
          .showException(ButtonFactory.getWindow(view), Messages.translate("Error retrieving messages"),
              e));
      // Starting a search always stops any live stream first (before call() sets up pending).
      stopStreaming();
      task.onSuccess(aVoid -> {
      });
      if (query == null) {
        appContext.getMaskerService().runMasked("Retrieving messages...", task, true);
      } else {
        appContext.getMaskerService().runMasked("Retrieving messages...", task);
      }
    }
  }

  /**
   * Posted to the FX thread because the background task calls it too.
   */
  private void resetSummary() {
    Platform.runLater(() -> resultsSummary.set("No results"));
  }

  /**
   * Builds the Showing, Received and Received size line from the last progress record. It returns
   * early with no last record, when dirty was already set, or when that record has no progress;
   * getAndSet marks it dirty, so repeated calls rebuild the text once until update or a caller
   * clears the flag.
   */
  private void updateSummary(final BufferState state, final int total) {
    if (state.hasMessage()) {
      final var last = state.getLastMessage();

      final var stats = last.getProgress();
      // refresh only once until the state changes again
      if (state.getDirty().getAndSet(true) || stats == null) {
        return;
      }

      // Received is the consumer's count, while Showing is the list size passed in, which can be
      // smaller after trimming or filtering.
      final var received = stats.getCount();
      final var sb = new StringBuilder();

      sb.append("Showing: ")
          .append(TextUtils.formatNumber(total));
      sb.append(" | ");
      sb.append("Received: ")
          .append(TextUtils.formatNumber(received));
      sb.append(" | ");
      sb.append("Received size: ")
          .append(ByteSizeFormatter.format(stats.getBytes(), 1));
      resultsSummary.set(sb.toString());
    }
  }

  /**
   * Flags key or value as schema-encoded when its text bytes look binary; a flag only moves from
   * false to true here and stays set until the next search resets it.
   */
  private boolean checkSchemaEncoding(final ConsumedRecord w) {
    if (w != null) {
      final var details = RecordDetails.fromRecord(w);
      final var value = details.getValueText();
      final var key = details.getKeyText();
      if (!keySchemaEncoded.get() && DisplayTypes.isBinary(key.getBytes())) {
        keySchemaEncoded.set(true);
      }
      if (!valueSchemaEncoded.get() && DisplayTypes.isBinary(value.getBytes())) {
        valueSchemaEncoded.set(true);
      }
      return valueSchemaEncoded.get() && keySchemaEncoded.get();
    }
    return false;
  }

  /**
   * Snapshots the current settings into a consumer query; query carries a resume point, or null
   * for a first page.
   */
  private KafkaConsumerClient buildQuery(final String query) {
    final var startType = startPosition.get();
    final var partitions = selectedPartitions.get().stream()
        .filter(p -> p.getId() != -1)
        .toList();
    // Only the ticked parts are requested; with all three unticked the list is empty.
    final var components = new ArrayList<KafkaConsumerClient.Component>();
    if (includeKeys.get()) {
      components.add(KafkaConsumerClient.Component.KEY);
    }
    if (includeValues.get()) {
      components.add(KafkaConsumerClient.Component.VALUE);
    }
    if (includeHeaders.get()) {
      components.add(KafkaConsumerClient.Component.HEADERS);
    }
    // The start time is read in the system time zone and sent as epoch milliseconds, or null when
    // unset.
    return KafkaConsumerClient.builder()
        .caseSensitive(caseSensitive.get())
        .components(components)
        .filter(filterText.get())
        .keySerDes(keySerDes.get())
        .pageSize(pageSize.get().getSize())
        .maxSize(maxMessageSize.get().getSize())
        .valueSerDes(valueSerDes.get())
        .partitions(partitions)
        .startTime(
            startTime.get() != null ? startTime.get().atZone(
                ZoneId.systemDefault()).toInstant().toEpochMilli() : null)
        .offset(offset.get())
        .startPosition(startType)
        .query(query)
        .build();
  }

  public final ObjectProperty<SearchType> startPositionProperty() {
    return startPosition;
  }

  public final ObjectProperty<DeserializerOption> keySerDesProperty() {
    return keySerDes;
  }

  public final ObjectProperty<DeserializerOption> valueSerDesProperty() {
    return valueSerDes;
  }

  public final ReadOnlyListProperty<PartitionInfo3> partitionsProperty() {
    return partitions.getReadOnlyProperty();
  }

  public final ListProperty<PartitionInfo3> selectedPartitionsProperty() {
    return selectedPartitions;
  }

  public final StringProperty filterTextProperty() {
    return filterText;
  }

  public final LongProperty offsetProperty() {
    return offset;
  }

  public final ObjectProperty<LocalDateTime> startTimeProperty() {
    return startTime;
  }

  /**
   * Warning status of messageSchemaValidator, driven by valueSchemaEncoded.
   */
  public final ValidationStatus valueSchemaStatus() {
    return messageSchemaValidator.getValidationStatus();
  }

  public final ValidationStatus keySchemaStatus() {
    return keySchemaValidator.getValidationStatus();
  }

  public final ValidationStatus offsetStatus() {
    return offsetValidator.getValidationStatus();
  }

  /**
   * Status of the composite, which holds offsetValidator only for offset-based start positions.
   */
  public final ValidationStatus validationStatus() {
    return validators.getValidationStatus();
  }

  public final ObservableValue<Boolean> hasNextPageProperty() {
    return hasNextPage;
  }

  /**
   * Starts two independent masked tasks, one per role; each replaces its list only on success and
   * reports the count found, so one failing leaves the other list untouched.
   */
  public final void loadDeserializers(final TopicMessagesTabView view) {
    final var keyTask = BackgroundTask.of(() -> appContext.getDeserializationService()
            .listDeserializers(cluster, topic.getName(), SerdeType.SerdeRole.KEY))
        .onFailure(e -> {
          log.error(e.getMessage(), e);
          appContext.getNotifier().showException(ButtonFactory.getWindow(view),
              Messages.translate("Error retrieving deserializers list."), e);
        })
        .onSuccess(list -> {
          appContext.getNotifier().showNotification(
              Messages.translate("Found %0 key SerDes", list.size()));
          keyDeserializers.setAll(list);
        });
    appContext.getMaskerService().runMasked("Retrieving key deserializers list...", keyTask);
    final var valueTask = BackgroundTask.of(() -> appContext.getDeserializationService()
            .listDeserializers(cluster, topic.getName(), SerdeType.SerdeRole.VALUE))
        .onFailure(e -> {
          log.error(e.getMessage(), e);
          appContext.getNotifier().showException(ButtonFactory.getWindow(view),
              Messages.translate("Error retrieving deserializers list."), e);
        })
        .onSuccess(list -> {
          appContext.getNotifier().showNotification(
              Messages.translate("Found %0 value SerDes", list.size()));
          valueDeserializers.setAll(list);
        });
    appContext.getMaskerService().runMasked("Retrieving value deserializers list...", valueTask);
  }

  /**
   * Reloads topic details in the background; throwIfFailed turns a failed result into an exception
   * for onFailure. On success the topic and the partitions list are replaced, while
   * selectedPartitions keeps its entries.
   */
  public final void refreshTopic(final TopicMessagesTabView view) {
    final var task = BackgroundTask.of(() -> {
          final Result result =
              appContext.getKafkaWrapperService().getTopicDetails(cluster, topic.getName());
          log.info("Getting topic: {}", result.getValue());
          return (TopicInfo2) result.throwIfFailed().getValue();
        })
        .onFailure(e -> appContext.getNotifier()
            .showExceptionWithMessage(ButtonFactory.getWindow(view), Messages.translate("Error getting topic details"),
                e.getMessage(), e))
        .onSuccess(refreshed -> {
          this.topic = refreshed;
          appContext.getNotifier().showNotification(Messages.translate("Refreshed topic"));
          reloadPartitions();
        });
    appContext.getMaskerService().runMasked((Parent) view, "Retrieving topic details...", task,
        true);
  }

  /**
   * Shared teardown: searching is cleared first, a forced flush moves queued records into the
   * list, and the summary is rebuilt on the FX thread with dirty cleared. Then the counter resets
   * to 0, pending is dropped and the subscription is disposed.
   */
  public final void stopStreaming() {
    log.info("Stopping/resetting stream for topic messages tab.");
    searching.set(false);
    flushPending(true);
    Platform.runLater(() -> {
      bufferState.getDirty().set(false);
      updateSummary(bufferState, messages.size());
    });
    receivedCount.set(0);
    // No change when already false, so a call from the streaming listener does not run this method
    // again.
    streaming.set(false);
    if (pending != null) {
      pending.clear();
    }
    pending = null;
    if (subscription != null) {
      subscription.dispose();
      subscription = null;
    }
  }

  /**
   * Tracks the last record carrying progress plus two flags: dirty, set once the summary reflects
   * that record, and rendered, set once the end-of-search notice went out.
   */
  @Getter
  public static final class BufferState {

    private AtomicBoolean dirty = new AtomicBoolean(false);
    private AtomicBoolean rendered = new AtomicBoolean(false);
    private ConsumedRecord lastMessage = null;

    /**
     * Synchronized because consumer callbacks and search setup call it from different threads;
     * each new record makes both flags false again.
     */
    public synchronized void update(final ConsumedRecord message) {
      dirty.set(false);
      rendered.set(false);
      this.lastMessage = message;
    }

    /**
     * With no record, hasMessage and isPending stay false until the next update.
     */
    public synchronized void reset() {
      update(null);
    }

    public boolean hasMessage() {
      return lastMessage != null;
    }

    public boolean isPending() {
      return hasMessage() && !rendered.get();
    }
  }
}
