package com.brabevex.kafkio.gui.cluster.acl.create;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ValidationBinder;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.CreateConsumerAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.CreateProducerAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.CreateStreamAppAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.KafkaAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.PatternTypeDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ResourceTypeDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.base.Strings;

import app.acl.AclLoader;
import app.consumergroup.tasks.ConsumersListTask;
import app.topic.tasks.LoadTopicsTask;
import ct.kafka.mapping.AclMapper;

import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ObservableRuleBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.layout.Region;

import lombok.AccessLevel;
import lombok.Generated;
import lombok.Getter;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.resource.PatternType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Backing model. */
@Getter
public class CreateAclViewModel extends BaseViewModel {

    @Generated
    private static final Logger LOG = LoggerFactory.getLogger(CreateAclViewModel.class);

    private final ObjectProperty<AclType> aclType = new SimpleObjectProperty<>(AclType.CUSTOM);
    private final StringProperty host = new SimpleStringProperty("*");
    private final StringProperty principal = new SimpleStringProperty("User:my_user");
    private final ObjectProperty<ResourceTypeDTO> resourceType = new SimpleObjectProperty<>();
    private final ObservableList<KafkaAclDTO.OperationDTO> operations = FXCollections.observableArrayList();
    private final StringProperty permission = new SimpleStringProperty("");
    private final StringProperty patternType = new SimpleStringProperty("");
    private final StringProperty resourceName = new SimpleStringProperty("");
    private final StringProperty topicPatternType = new SimpleStringProperty("");
    private final ObservableList<String> topics = FXCollections.observableArrayList();
    private final StringProperty topicsPrefix = new SimpleStringProperty("");
    private final StringProperty groupPatternType = new SimpleStringProperty("");
    private final ObservableList<String> consumerGroups = FXCollections.observableArrayList();
    private final StringProperty consumerGroupsPrefix = new SimpleStringProperty("");
    private final StringProperty producerTopicPatternType = new SimpleStringProperty("");
    private final ObservableList<String> producerTopics = FXCollections.observableArrayList();
    private final StringProperty producerTopicsPrefix = new SimpleStringProperty("");
    private final StringProperty transactionPatternType = new SimpleStringProperty("");
    private final StringProperty transactionalId = new SimpleStringProperty("");
    private final BooleanProperty idempotent = new SimpleBooleanProperty();
    private final ObservableList<String> streamAppTopics = FXCollections.observableArrayList();
    private final ObservableList<String> streamAppGroups = FXCollections.observableArrayList();
    private final StringProperty applicationId = new SimpleStringProperty("");
    private final ObservableList<String> pickedEntries = FXCollections.observableArrayList();
    private final ObservableList<String> pickedGroups = FXCollections.observableArrayList();
    @Getter(AccessLevel.NONE)
    private final ClusterContext clusterContext;
    @Getter(AccessLevel.NONE)
    private final KafkIoServices app;
    @Getter(AccessLevel.NONE)
    private CompositeValidator validator;
    @Getter(AccessLevel.NONE)
    private FunctionBasedValidator<String> hostValidator;
    @Getter(AccessLevel.NONE)
    private FunctionBasedValidator<String> principalValidator;
    @Getter(AccessLevel.NONE)
    private FunctionBasedValidator<String> patternValidator;
    @Getter(AccessLevel.NONE)
    private ValidationBinder ruleVisibility;
    @Getter(AccessLevel.NONE)
    private ObservableRuleBasedValidator consumerValidator;
    @Getter(AccessLevel.NONE)
    private ObservableRuleBasedValidator producerValidator;
    @Getter(AccessLevel.NONE)
    private ObservableRuleBasedValidator streamAppValidator;

    public CreateAclViewModel(final KafkIoServices app, final ClusterContext clusterContext) {
        this.app = Objects.requireNonNull(app);
        this.clusterContext = clusterContext;

        this.validator = new CompositeValidator();
        this.ruleVisibility = new ValidationBinder(validator);

        this.principalValidator = new FunctionBasedValidator<>(
                principal,
                v -> TextUtils.isNotBlank(v) && v.contains(":"),
                ValidationMessage.error(Messages.translate("Please enter a principal value (in the format <principalType>:<principalName>)."))
        );

        this.hostValidator = new FunctionBasedValidator<>(
                host,
                TextUtils::isNotBlank,
                ValidationMessage.error(Messages.translate("Please enter a host value (or *)."))
        );

        this.patternValidator = new FunctionBasedValidator<>(
                resourceName,
                v -> {
                    final boolean wasCreated = AclType.CUSTOM.equals(aclType.get());
                    final boolean wasEntered = TextUtils.isNotBlank(resourceName.get());
                    if (wasCreated && !wasEntered) {
                        return false;
                    }
                    return true;
                },
                ValidationMessage.error(Messages.translate("Please enter a pattern value."))
        );

        this.consumerValidator = new ObservableRuleBasedValidator();
        this.consumerValidator.addRule(Bindings.createBooleanBinding(
                () -> {
                    return (
                                (isLiteral(topicPatternType) ? !topics.isEmpty() : TextUtils.isNotBlank(topicsPrefix.get()))
                                        || (isLiteral(groupPatternType) ? !consumerGroups.isEmpty() : TextUtils.isNotBlank(consumerGroupsPrefix.get()))
                    );
                },
                topicPatternType, topics, topicsPrefix, groupPatternType, consumerGroups, consumerGroupsPrefix
        ), ValidationMessage.error("Please specify at least one literal or prefix for a topic or consumer group."));

        this.producerValidator = new ObservableRuleBasedValidator();
        this.producerValidator.addRule(Bindings.createBooleanBinding(
                () -> {
                    return (
                            (isLiteral(producerTopicPatternType) ? !producerTopics.isEmpty() : TextUtils.isNotBlank(producerTopicsPrefix.get()))
                                    || (TextUtils.isNotBlank(transactionalId.get()))
                                    || idempotent.get()
                    );
                },
                producerTopicPatternType, producerTopics, producerTopicsPrefix, transactionalId, idempotent
        ), ValidationMessage.error("Please specify at least a topic, transaction ID or idempotency."));

        this.streamAppValidator = new ObservableRuleBasedValidator();
        this.streamAppValidator.addRule(Bindings.createBooleanBinding(
                () -> {
                    return (
                            (!streamAppGroups.isEmpty()) || (!streamAppTopics.isEmpty()) || TextUtils.isNotBlank(applicationId.get())
                    );
                },
                applicationId, streamAppTopics, streamAppGroups
        ), ValidationMessage.error("Please specify at least a topic or application ID"));

        this.validator.addValidators(this.principalValidator, this.hostValidator, this.patternValidator);

        // only the validator of the selected ACL type takes part in validation
        this.aclType.addListener((observable, oldValue, newValue) -> {
            this.ruleVisibility.setEnabled(AclType.CUSTOM.equals(newValue), this.patternValidator);
            this.ruleVisibility.setEnabled(AclType.CONSUMER.equals(newValue), this.consumerValidator);
            this.ruleVisibility.setEnabled(AclType.PRODUCER.equals(newValue), this.producerValidator);
            this.ruleVisibility.setEnabled(AclType.STREAM_APP.equals(newValue), this.streamAppValidator);
        });
    }

    private static boolean isLiteral(StringProperty v) {
        if (v.get() != null && v.get().equals(PatternType.LITERAL.name())) {
            return true;
        } else {
            return false;
        }
    }

    public final ValidationStatus getCompositeStatus() {
        return this.validator.getValidationStatus();
    }

    public final ValidationStatus getPatternStatus() {
        return this.patternValidator.getValidationStatus();
    }

    public final ValidationStatus getConsumerStatus() {
        return this.consumerValidator.getValidationStatus();
    }

    public final ValidationStatus getStreamAppStatus() {
        return this.streamAppValidator.getValidationStatus();
    }

    public final ValidationStatus getProducerStatus() {
        return this.producerValidator.getValidationStatus();
    }

    public final ValidationStatus getPrincipalStatus() {
        return this.principalValidator.getValidationStatus();
    }

    public final ValidationStatus getHostStatus() {
        return this.hostValidator.getValidationStatus();
    }

    public final void pickTopics(final Region region) {
        LoadTopicsTask task = new LoadTopicsTask(region, app, clusterContext);
        task.onSuccess(e -> {
            List<String> lst = new ArrayList<>();
            e.stream()
                    .map(t -> ((TopicInfo2) t).getName())
                    .forEach(lst::add);

            this.pickedEntries.addAll(lst);
        });

        task.submitInRegion(region);
    }

    public final void pickConsumerGroups(final Region region) {
        final ConsumersListTask task = new ConsumersListTask(region, this.app, this.clusterContext);
        task.onSuccess(groups -> pickedGroups.setAll((List<String>) groups));
        task.start(region);
    }

    public final void createAcls(final Region region) {
        final BackgroundTask<Boolean> task = BackgroundTask.create(
                () -> {
                    final AclType type = aclType.get();
                    final String curHost = host.get();
                    final String curPrincipal = principal.get();

                    LOG.info("Creating ACLs for type, host: {}, principal: {}", curHost, curPrincipal);
                    switch (type) {
                        case CONSUMER: {
                            final CreateConsumerAclDTO dto = new CreateConsumerAclDTO();
                            dto.setPrincipal(curPrincipal);
                            dto.setHost(curHost);
                            if (isLiteral(topicPatternType)) {
                                dto.setTopics(topics);
                            } else {
                                dto.setTopicsPrefix(Strings.emptyToNull(topicsPrefix.get()));
                            }
                            if (isLiteral(groupPatternType)) {
                                dto.setConsumerGroups(consumerGroups);
                            } else {
                                dto.setConsumerGroupsPrefix(Strings.emptyToNull(consumerGroupsPrefix.get()));
                            }
                            final var result = this.app.getKafkaAclsWrapperService().createConsumerAcl(clusterContext, dto);
                            return (Boolean) result.throwIfFailed().getValue();
                        }
                        case PRODUCER: {
                            final CreateProducerAclDTO dto = new CreateProducerAclDTO();
                            dto.setPrincipal(curPrincipal);
                            dto.setHost(curHost);
                            if (isLiteral(producerTopicPatternType)) {
                                dto.setTopics(producerTopics);
                            } else {
                                dto.setTopicsPrefix(Strings.emptyToNull(producerTopicsPrefix.get()));
                            }
                            if (!Strings.isNullOrEmpty(transactionalId.get())) {
                                if (isLiteral(transactionPatternType)) {
                                    dto.setTransactionalId(transactionalId.get());
                                } else {
                                    dto.setTransactionsIdPrefix(transactionalId.get());
                                }
                            }
                            if (idempotent.get()) {
                                dto.setIdempotent(Boolean.TRUE);
                            }
                            final var result = this.app.getKafkaAclsWrapperService().createProducerAcl(clusterContext, dto);
                            return (Boolean) result.throwIfFailed().getValue();
                        }
                        case STREAM_APP: {
                            final CreateStreamAppAclDTO dto = new CreateStreamAppAclDTO();
                            dto.setPrincipal(curPrincipal);
                            dto.setHost(curHost);
                            dto.setApplicationId(Strings.emptyToNull(applicationId.get()));
                            dto.setTopics(streamAppTopics);
                            dto.setConsumerGroups(streamAppGroups);
                            final var result = this.app.getKafkaAclsWrapperService().createStreamAppAcl(clusterContext, dto);
                            return (Boolean) result.throwIfFailed().getValue();
                        }
                        case CUSTOM: {
                            final List<KafkaAclDTO> dtos = new ArrayList<>();
                            for (KafkaAclDTO.OperationDTO op : this.operations) {
                                final KafkaAclDTO dto = new KafkaAclDTO();
                                dto.setPrincipal(curPrincipal);
                                dto.setHost(curHost);
                                dto.setResourceType(resourceType.get());
                                dto.setPermission(permission.get().equals("ALLOW") ? KafkaAclDTO.PermissionTypeDTO.ALLOW : KafkaAclDTO.PermissionTypeDTO.DENY);
                                dto.setOperation(op);

                                final PatternTypeDTO newPatternType;
                                if (patternType.get().equals(PatternType.LITERAL.name())) {
                                    newPatternType = PatternTypeDTO.LITERAL;
                                } else {
                                    newPatternType = PatternTypeDTO.PREFIXED;
                                }
                                dto.setNamePatternType(newPatternType);
                                dto.setResourceName(resourceName.get());
                                dtos.add(dto);
                            }
                            final List<AclBinding> acls = AclMapper.toAclBindings(dtos);
                            final var result = this.app.getKafkaAclsWrapperService().createAcls(clusterContext, acls);
                            return (Boolean) result.throwIfFailed().getValue();
                        }
                    }
                    return null;
                }
        );

        task
                .onError(error -> app.getDialogService().showError(ButtonFactory.getWindow(region),
                        Messages.translate("Error updating ACLs"),
                        error.getMessage(),
                        error))
                .onSuccess(result -> {
                    new AclLoader(region, app, clusterContext).refresh();
                    app.getDialogService().showInfo(ButtonFactory.getWindow(region), "ACLs updated", "The ACLs were successfully updated!");
                });
        app.getMaskerService().runMasked(region, "Updating ACLs...", task, true);
    }

}
