/*
 * Drives a form that produces records to one Kafka topic. The view binds to its JavaFX properties
 * for key, value, schemas, null flags, headers, partition and message count. Two
 * SerializerSelection helpers follow the key and value schema properties, and their validity
 * bindings feed a composite validator. sendMessages snapshots those properties, cancels any
 * unfinished send and runs a background send through the wrapper service. The send then shows an
 * error or stores the last record metadata, and its finally step refreshes the topic.
 * loadDeserializers fills the key and value option lists, and suggestParameters preselects
 * serializer options from a decoded record.
 */
package com.brabevex.kafkio.gui.cluster.topic.produce;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.CompletionInfo;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.DeserializerOption;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.gui.cluster.topic.produce.variables.VariablesSection;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.result.Result;
import app.topic.tasks.RefreshTopicTask;

import ct.serde.SerdeType;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ObservableRuleBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.Region;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * View model for producing messages to a topic.
 */
@Slf4j
public class ProduceViewModel extends BaseViewModel {

    /**
     * Services facade used for the Kafka send, dialogs, masking, deserializer lookups and the task
     * executor.
     */
    private final KafkIoServices clusterView;
    private final ClusterContext clusterContext;
    /**
     * Every send, lookup and refresh targets this topic's name, and its partitions seed the
     * partition list.
     */
    private final TopicInfo2 topic;
    // The validations applied to this view model.
    private final CompositeValidator validator;
    private final FunctionBasedValidator<Number> offsetValidator;
    // State
    private final ObjectProperty<DeserializerOption> keySchema = new SimpleObjectProperty<>();
    private final ObjectProperty<DeserializerOption> valueSchema = new SimpleObjectProperty<>();
    /**
     * Subscribed to keySchema, so picking another schema resets the option entries and the
     * selected option.
     */
    @Getter
    private final SerializerSelection keySerializer = new SerializerSelection(this.keySchema);
    @Getter
    private final SerializerSelection valueSerializer = new SerializerSelection(this.valueSchema);

    /**
     * Partition choices offered to the view, with a null entry first.
     */
    private final ReadOnlyListWrapper<PartitionInfo3> partitions =
            new ReadOnlyListWrapper<>(FXCollections.observableArrayList());

    /**
     * Null means no partition id is passed to the send.
     */
    private final ObjectProperty<PartitionInfo3> selectedPartition =
            new SimpleObjectProperty<>();

    private final ListProperty<ConsumedRecord> messages =
            new SimpleListProperty<>(FXCollections.observableArrayList());
    private final ListProperty<DeserializerOption> keyDeserializers =
            new SimpleListProperty<>(FXCollections.observableArrayList());

    private final ListProperty<DeserializerOption> valueDeserializers =
            new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Starts at 1. Any value above 1 changes the mask text and lets partitionNumber take effect.
     */
    @Getter
    private final IntegerProperty messageCount =
            new SimpleIntegerProperty(1);
    /**
     * Read by sendMessages only when more than one message is sent. Otherwise 0 is passed.
     */
    @Getter
    private final ObjectProperty<Integer> partitionNumber=
            new SimpleIntegerProperty(0).asObject();
    private final StringProperty messageKey =
            new SimpleStringProperty();
    private final StringProperty messageValue =
            new SimpleStringProperty();
    private final ObjectProperty<RecordMetadata> lastMetadata =
            new SimpleObjectProperty<>();
    /**
     * When true, a null key is sent whatever messageKey holds, and the key subject rule passes.
     */
    private final BooleanProperty keyNull=new SimpleBooleanProperty();
    private final BooleanProperty valueNull=new SimpleBooleanProperty();
    /**
     * Passed unchanged to the send call.
     */
    @Getter
    private final BooleanProperty sendHeaders=new SimpleBooleanProperty();
    /**
     * Header rows edited in the view. Rows with a null key are dropped at send time.
     */
    private final ObservableList<HeaderModel> headers=FXCollections.observableArrayList();
    private final LongProperty offset=new SimpleLongProperty(0);
    private final CompletionInfo defaultSettings=null;
    private final VariablesSection variablesSection;
    /**
     * The most recent send. cancelPendingSend cancels it only while it is still running.
     */
    private BackgroundTask sendTask;

    public ProduceViewModel(final Node root,
            final ClusterContext clusterContext,
            final TopicInfo2 topic,
            final KafkIoServices clusterDetailView) {
        // Checked here because every action dereferences it. The other arguments are not checked.
        this.clusterView = Objects.requireNonNull(clusterDetailView);
        this.clusterContext = clusterContext;
        this.topic = topic;
        this.validator = new CompositeValidator();
        this.offsetValidator = new FunctionBasedValidator<>(offset, value -> {
            try {
                return offset.getValue() > 0 ;
            } catch (NumberFormatException nfe) {
                return false;
            }
        }, ValidationMessage.error(Messages.translate("An offset value is required")));

        // Create rule-based validators for required fields
        ObservableRuleBasedValidator keySubjectValidator = new ObservableRuleBasedValidator();
        // Passes when the key serializer has no descriptor, when it has an option selected, or
        // when the key is sent as null.
        keySubjectValidator.addRule(keySerializer.validityBinding().or(keyNull),
                ValidationMessage.error(Messages.translate("Select a key subject")));

        ObservableRuleBasedValidator valueSubjectValidator = new ObservableRuleBasedValidator();
        // Same rule for the value side, relaxed by valueNull.
        valueSubjectValidator.addRule(valueSerializer.validityBinding().or(valueNull),
                ValidationMessage.error(Messages.translate("Select a value subject")));

        // Add validators to composite validator
        validator.addValidators(keySubjectValidator, valueSubjectValidator);

        // A leading null entry lets the partition stay unset.
        partitions.add(null);
        // The order of the topic's partition map decides the order after the null entry.
        partitions.addAll(topic.getPartitions().values());
       // executeVariables delegates to this section.
       this.variablesSection=new VariablesSection(root,clusterDetailView);
    }


    /**
     * Reads all properties on the calling thread before the task starts, so later edits do not
     * affect this send.
     */
    public final void sendMessages(final Region parent) {
        // Collects the message headers.
        final Map<String,String> headers=new HashMap<>();
        this.headers.forEach(item->{
            // A HashMap keyed by header name, so with duplicate names the later row wins. A row
            // flagged null-valued sends a null value.
            if(item.keyProperty().get()!=null)
                headers.put(item.keyProperty().getValue(),item.nullValueProperty().get()?null:item.valueProperty().getValue());
        });
        // Sends the messages.
        final Integer messageCount=this.messageCount.getValue();
        // Example: with messageCount 5 and partitionNumber 3 the value is 3. With messageCount 1
        // it is 0 whatever the property holds.
        final int partitionNumber=messageCount>1&&this.partitionNumber.get()!=null?this.partitionNumber.get():0;
        // Cancels the unfinished send before replacing sendTask, so only one send is tracked.
        cancelPendingSend();
        sendTask = BackgroundTask.create(() ->{
                    // The partition id, schema names, key and value each become null when not
                    // selected or flagged null.
                    final Result<RecordMetadata> r=clusterView.getKafkaWrapperService().send(clusterContext,
                            this.topic.getName(), selectedPartition.get() == null ?null : selectedPartition.get().getId(),
                            headers, keySchema.getValue() == null ? null : keySchema.getValue().getName(), keySerializer.getSelectedValues(), keyNull.get()? null: messageKey.getValue(),
                            valueSchema.getValue() == null ? null : valueSchema.getValue().getName(), valueSerializer.getSelectedValues(), valueNull.get()?null:this.messageValue.getValue(),
                            sendHeaders.getValue(),messageCount,partitionNumber);
                    // Turns a failed Result into an exception so the onFailure handler receives
                    // it.
                    r.throwIfFailed();
                    return r.getValue();}
                )
                .onFailure(e -> {
                    // Uses the deepest cause's message as the dialog detail and passes the full
                    // exception along.
                    final String errorDetails = ExceptionUtils.getRootCauseMessage(e);
                    clusterView.getDialogService().showError(ButtonFactory.windowOf(parent),
                            Messages.translate("Error sending message(s)"),
                            errorDetails, e);
                })
                .onSuccess(m -> {
                    // Placeholders %0, %1 and %2 take the timestamp, partition and offset of the
                    // returned metadata.
                    final String data = Messages.translate("Last message sent: timestamp: %0 partition: %1, offset: %2",
                            m.timestamp(), m.partition(), m.offset());
                    log.info(data);
                    // Updated only on success. A failed send keeps the previous metadata.
                    lastMetadata.set(m);
                })
                .onFinally(()->new RefreshTopicTask(parent,
                        this.clusterView,this.clusterContext,this.topic.getName()).submitInRegion(parent));
       // Example: a count of 1 gives "Sending message...". Larger counts use the abbreviated count
       // from TextUtils.
       final String info=messageCount==1?"Sending message..."
               :"Sending " + TextUtils.abbreviateCount(messageCount) + " messages...";
        clusterView.getMaskerService().runTask(parent, info, sendTask, true);
    }

    private void cancelPendingSend(){
        // A finished or absent task is left alone. A running one is cancelled and forgotten.
        if(sendTask!=null&&!sendTask.isDone()) {
            log.warn("A send message task is already running, cancelling it.");
            sendTask.cancel();
            sendTask = null;
        }
    }

    public final ObjectProperty<DeserializerOption> getKeySchema() {
        return keySchema;
    }

    public final ObjectProperty<DeserializerOption> getValueSchema() {
        return valueSchema;
    }

    public final ReadOnlyListProperty<PartitionInfo3> getPartitions() {
        return partitions.getReadOnlyProperty();
    }


    public final ObjectProperty<PartitionInfo3> getSelectedPartition() {
        return selectedPartition;
    }


    public final StringProperty getMessageKey() {
        return messageKey;
    }

    public final StringProperty getMessageValue() {
        return messageValue;
    }





    public final ObjectProperty<RecordMetadata> getLastMetadata() {
        return lastMetadata;
    }



    public final BooleanProperty getKeyNull() {
        return keyNull;
    }



    public final BooleanProperty getValueNull() {
        return valueNull;
    }




    public final ValidationStatus getValidationStatus() {
        return validator.getValidationStatus();
    }




    public final ListProperty<DeserializerOption> getKeyDeserializers() {
        return keyDeserializers;
    }


    public final ListProperty<DeserializerOption> getValueDeserializers() {
        return valueDeserializers;
    }




    /**
     * Starts two independent tasks, one per serde role, each masking parent with its own text. On
     * success each replaces its list's contents with setAll. On failure the error is logged and
     * shown, and that list keeps its old contents.
     */
    public final void loadDeserializers(final Region parent){
        final BackgroundTask<List<DeserializerOption>> ktask = BackgroundTask
                .create(() ->
                        clusterView.getDeserializationService().listDeserializers(
                                this.clusterContext, this.topic.getName(), SerdeType.SerdeRole.KEY))
                .onFailure(e -> {
                    log.error(e.getMessage(), e);
                    clusterView.getDialogService().showException(ButtonFactory.windowOf(parent),
                            Messages.translate("Error retrieving deserializers list."), e);
                })
                .onSuccess(vals -> keyDeserializers.setAll(vals));
        clusterView.getMaskerService()
                .mask(parent, "Retrieving key deserializers list...", ktask);

        final BackgroundTask<List<DeserializerOption>> vtask = BackgroundTask
                .create(() ->
                        clusterView.getDeserializationService().listDeserializers(
                                this.clusterContext, this.topic.getName(), SerdeType.SerdeRole.VALUE))
                .onFailure(e -> {
                    log.error(e.getMessage(), e);
                    clusterView.getDialogService().showException(ButtonFactory.windowOf(parent),
                            Messages.translate("Error retrieving deserializers list."), e);
                })
                .onSuccess(vals -> valueDeserializers.setAll(vals));
        clusterView.getMaskerService()
                .mask(parent, "Retrieving value deserializers list...", vtask);

    }


    /**
     * Picks the serde name and parameters for the role from the decoded record and asks the
     * deserialization service for matching serializer options. applySuggestion ignores the result
     * unless the helper still shows that same serde name, so a schema change made meanwhile is not
     * overwritten.
     */
    public final void suggestParameters(final SerdeType.SerdeRole role, final DecodedRecord record) {
        final String param = role == SerdeType.SerdeRole.KEY
                ? record.getKeySerde() : record.getValueSerde();
        final Map<String,String> parameters=role== SerdeType.SerdeRole.KEY? record.getKeyDeserializerParameters(): record.getValueDeserializerParameters();
        final SerializerSelection helper = role == SerdeType.SerdeRole.KEY
                ? keySerializer
                : valueSerializer;
        // Nothing to suggest without a serde name or with empty parameters, so no task is started.
        if(param==null||parameters==null||parameters.isEmpty())return;
        BackgroundTask<Map<String,Object>> task = BackgroundTask.create(() ->
                        clusterView.getDeserializationService().suggestParameters(
                                clusterContext, topic.getName(), role, param, parameters))
                .onFailure(ex -> log.warn("Could not suggest serializer parameters for {} of topic {}",
                        role, this.topic.getName(), ex))
                .onSuccess(suggested -> helper.applySuggestion(param,suggested));
        // Runs on the task executor without a mask. Failures are only logged as warnings.
        clusterView.getTaskExecutor().submit(task);

    }

    public final ObservableList<HeaderModel> getHeaders(){return this.headers;}

    public final void executeVariables(){
        this.variablesSection.execute();
    }

    /**
     * Cancels a running send, if any. It does not undo records already sent.
     */
    public final void stopSend(){
        cancelPendingSend();
    }



}
