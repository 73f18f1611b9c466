/*
 * Builds a non-modal JavaFX dialog that gathers input for Kafka ACL entries through one of four
 * forms: custom, consumer, producer and stream app. Loading the FXML in the constructor runs
 * initialize, which creates the view model and then binds every control of every form into view
 * model properties, mostly one-way and some content-bound. A combo box decides which form's grid
 * is visible, and each LITERAL/PREFIXED toggle group swaps a list selection view for a free-text
 * field. Validation decorations are attached once the dialog is on screen, and the Create button
 * stays disabled until the view model's composite status is valid.
 */
package com.brabevex.kafkio.gui.cluster.acl.create;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.CtListSelectionView;
import com.brabevex.common.javafx.gui.controls.CtListSelectionViewSkin;
import com.brabevex.common.javafx.gui.controls.CtReplaceChevronListSelectionView;
import com.brabevex.common.javafx.gui.controls.InfoCheckBoxField;
import com.brabevex.common.javafx.gui.controls.InfoComboBox;
import com.brabevex.common.javafx.gui.controls.InfoSelectionBox;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.gui.controls.InfoYesNoSegmentedButton;
import com.brabevex.common.javafx.gui.controls.helpers.ComboBoxBinder;
import com.brabevex.common.javafx.gui.controls.helpers.ControlHelpers;
import com.brabevex.common.javafx.gui.controls.helpers.SelectionBoxBinder;
import com.brabevex.common.javafx.gui.controls.helpers.TooltipText;
import com.brabevex.common.javafx.gui.util.ValidationDecoration;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ClosableClusterDialog;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.logic.kafka.pt.model.KafkaAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ResourceTypeDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.dlsc.gemsfx.SelectionBox;

import de.saxsys.mvvmfx.utils.validation.visualization.ControlsFxVisualizer;

import jakarta.inject.Inject;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Window;

import lombok.Getter;

import org.apache.kafka.common.resource.PatternType;

public class AclCreateDialogView extends ClosableClusterDialog<Void> {

	/**
	 * Its selected AclType drives both the grid shown by bindAclForm and viewModel.getAclType().
	 */
	@FXML
	private InfoComboBox<AclType> aclFormComboBox;

	@FXML
	private Label descriptionLbl;

	/**
	 * Must be injected before initialize runs, since initialize passes it to the view model and
	 * bindInfoVisibility reads the showInfo preference from it.
	 */
	@Inject
	private KafkIoServices settings;

	/**
	 * Null until FXML loading calls initialize; every bind method dereferences it, so it is
	 * assigned first there.
	 */
	@Getter
	private CreateAclViewModel viewModel;

	/**
	 * One visualizer decorates all validated controls with a ValidationDecoration set in
	 * initValidation.
	 */
	private final ControlsFxVisualizer validationVisualizer = new ControlsFxVisualizer();

	// Common configuration fields for acl management
	@FXML
	private InfoTextField principal;
	@FXML
	private InfoTextField host;

	// Fields for the CUSTOM creation type
	@FXML
	private GridPane customAclGrid;
	@FXML
	private InfoComboBox<ResourceTypeDTO> customResourceTypeCombo;
	@FXML
	private InfoSelectionBox<KafkaAclDTO.OperationDTO> customOperationTypeCombo;
	@FXML
	private InfoYesNoSegmentedButton customOperationTypeAccessBtns; // deny/allow
	@FXML
	private InfoYesNoSegmentedButton customResourcePatternMatchBtns; // literal/prefixed
	@FXML
	private InfoTextField customPatternTxtField;

	// Fields for the CONSUMER creation type
	@FXML
	private GridPane consumerAclGrid;
	@FXML
	private InfoTextField consumerTopicMatchPatternTxtField;
	@FXML
	private InfoYesNoSegmentedButton consumerTopicPatternMatchBtns; // literal/prefixed
	@FXML
	private InfoTextField consumerGrpMatchPatternTxtField;
	/**
	 * Its source items mirror the picked topics and its target items are mirrored into
	 * viewModel.getTopics().
	 */
	@FXML
	private CtReplaceChevronListSelectionView<String> consumerFromTopicListSelectionView;
	@FXML
	private CtReplaceChevronListSelectionView<String> consumerGrpSelectionView;
	@FXML
	private InfoYesNoSegmentedButton consumerGrpPatternMatchBtns; // literal/prefixed

	// Fields for the PRODUCER creation type
	@FXML
	private GridPane producerAclGrid;
	@FXML
	private InfoYesNoSegmentedButton producerTopicPatternMatchBtns;
	@FXML
	private InfoTextField producerTopicMatchPatternTxtField;
	@FXML
	private CtReplaceChevronListSelectionView<String> producerToTopicListSelectionView;
	@FXML
	private InfoYesNoSegmentedButton producerTxIdPatternMatchBtns;
	@FXML
	private InfoCheckBoxField producerIdempotency;
	@FXML
	private InfoTextField producerTxIdPatternOrTxIdTxtField;

	// Fields for the STREAM_APP creation type
	@FXML
	private GridPane streamAppAclGrid;
	@FXML
	private CtReplaceChevronListSelectionView<String> streamToTopicSelectionView;
	@FXML
	private CtReplaceChevronListSelectionView<String> streamFromTopicListSelectionView;
	@FXML
	private InfoTextField streamAppIdMatchPattern;

	@FXML
	private Button createAclsBtn;

	public AclCreateDialogView(ClusterContext context) {
		super(context);
		// Modality.NONE leaves the owner window usable while this dialog is open.
		this.initModality(Modality.NONE);
		// initialize runs while the FXML loads here, so the @FXML fields and the view model only
		// exist after this line.
		ViewLoader.view(this).load().setAsDialogPane(this);
	}

	@FXML
	private void initialize() {
		// Created before the bind calls below because each of them binds into this view model's
		// properties.
		viewModel = new CreateAclViewModel(settings, clusterContext);

		setTitle(Messages.translate("Create ACL Entries"));
		descriptionLbl.setText(Messages.translate(
				"You can create one or more ACL entries from this dialog. Create entries manually, or select other forms for common consumers, producers and Kafka Streams apps setups."));
		descriptionLbl.setGraphic(IconCatalog.Icon.ACL_CREATE.getGraphicNode());

		// Source lists are bound before the form combo selects CUSTOM, so every list view already
		// mirrors the picked topics and groups when its grid becomes visible.
		bindSourceTopics();

		bindAclForm();

		// Bidirectional, so values the view model writes also appear in the host and principal
		// fields, unlike the one-way bindings used for the form fields.
		host.textProperty().bindBidirectional(viewModel.getHost());
		principal.textProperty().bindBidirectional(viewModel.getPrincipal());

		bindCustomAcl();

		bindConsumerAcl();

		bindProducerAcl();

		bindStreamAppAcl();

		initValidation();

		bindInfoVisibility();

	}

	/**
	 * Wires validation in two stages: decorations are deferred to the next pulse, while the
	 * button-disable binding applies immediately.
	 */
	private void initValidation() {
		validationVisualizer.setDecoration(new ValidationDecoration());
		// Establish validation binding once the dialog is visible
		Platform.runLater(() -> {
			// These picks receive the dialog pane and run before any decoration is attached.
			viewModel.pickTopics(getDialogPane());
			viewModel.pickConsumerGroups(getDialogPane());

			validationVisualizer.initVisualization(viewModel.getHostStatus(), host.getField());
			validationVisualizer.initVisualization(viewModel.getPrincipalStatus(), principal.getField());
			validationVisualizer.initVisualization(viewModel.getPatternStatus(), customPatternTxtField.getField());
			// The consumer status decorates four controls, both list views and both pattern text
			// fields, so whichever of each pair is visible shows the same state.
			validationVisualizer.initVisualization(viewModel.getConsumerStatus(),
					getListView(consumerFromTopicListSelectionView));
			validationVisualizer.initVisualization(viewModel.getConsumerStatus(),
					consumerTopicMatchPatternTxtField.getField());
			validationVisualizer.initVisualization(viewModel.getConsumerStatus(), getListView(consumerGrpSelectionView));
			validationVisualizer.initVisualization(viewModel.getConsumerStatus(),
					consumerGrpMatchPatternTxtField.getField());
			// The producer status likewise marks the topic list, topic prefix field, transactional
			// id field and idempotency check box together.
			validationVisualizer.initVisualization(viewModel.getProducerStatus(),
					getListView(producerToTopicListSelectionView));
			validationVisualizer.initVisualization(viewModel.getProducerStatus(),
					producerTopicMatchPatternTxtField.getField());
			validationVisualizer.initVisualization(viewModel.getProducerStatus(),
					producerTxIdPatternOrTxIdTxtField.getField());
			validationVisualizer.initVisualization(viewModel.getProducerStatus(), producerIdempotency.getField());

			// The stream app status decorates the application id field and both topic list views.
			validationVisualizer.initVisualization(viewModel.getStreamAppStatus(), streamAppIdMatchPattern.getField());
			validationVisualizer.initVisualization(viewModel.getStreamAppStatus(),
					getListView(streamToTopicSelectionView));
			validationVisualizer.initVisualization(viewModel.getStreamAppStatus(),
					getListView(streamFromTopicListSelectionView));

		});

		// Disable the Create ACLs button if the form isn't completed or valid
		createAclsBtn.disableProperty().bind(viewModel.getCompositeStatus().validProperty().not());
	}

	/**
	 * Casts the skin to CtListSelectionViewSkin to reach its inner ListView; a different skin
	 * raises ClassCastException, and a missing skin fails when getListView is called on it.
	 */
	private ListView<?> getListView(CtListSelectionView<String> listSelectionView) {
		return ((CtListSelectionViewSkin) listSelectionView.getSkin()).getListView();
	}

	private void bindCustomAcl() {
		// Configure custom resource types
		ComboBoxBinder.of(customResourceTypeCombo.getField())
				.withEnumValues(ResourceTypeDTO.class, ResourceTypeDTO.UNKNOWN) // exclude UNKNOWN
				.select(ResourceTypeDTO.TOPIC);

		// One-way, so the view model's resource type always follows the combo and cannot be set
		// from the view model while bound.
		viewModel.getResourceType().bind(customResourceTypeCombo.getField().valueProperty());
		customResourceTypeCombo.setContentForInfoPopOver(getResourceTypeInfo());

		// Bind deny/allow
		viewModel.getPermission().bind(customOperationTypeAccessBtns.getField().getSelectedButtonTextBinding());
		customOperationTypeAccessBtns.setContentForInfoPopOver(getOperationAccessInfo());

		// Content-bound both ways, so selecting operations in the box and editing
		// viewModel.getOperations() keep each other in sync.
		Bindings.bindContentBidirectional(viewModel.getOperations(),
				customOperationTypeCombo.getField().getSelectionModel().getSelectedItems());
		customOperationTypeCombo.setContentForInfoPopOver(getOperationInfo());

		// Multiple selection is enabled before SelectionBoxBinder applies its select-all button
		// and the CREATE default, so several operations can be selected together.
		customOperationTypeCombo.getField().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		SelectionBox<KafkaAclDTO.OperationDTO> otccModel = customOperationTypeCombo.getField();

		// Configure pattern type buttons
		viewModel.getPatternType()
				.bind(customResourcePatternMatchBtns.getField().getSelectedButtonTextBinding());
		// The resource name follows the free text as typed, under whichever LITERAL or PREFIXED
		// type is selected.
		viewModel.getResourceName().bind(customPatternTxtField.textProperty());
		customResourcePatternMatchBtns.setContentForInfoPopOver(getPatternInfo());


		// Initialize operation combo box
		SelectionBoxBinder.of(customOperationTypeCombo.getField())
				.withEnumValues(KafkaAclDTO.OperationDTO.class, KafkaAclDTO.OperationDTO.UNKNOWN) // exclude UNKNOWN from the selection
				.withSelectAllButton()
				.withClearButton()
				// select create as default
				.select(KafkaAclDTO.OperationDTO.CREATE);

	}

	/**
	 * Labels the two selection views, then links each pattern toggle group to its list or text
	 * field and binds topics, groups and prefixes one-way into the view model.
	 */
	private void bindConsumerAcl() {
		((Label) consumerFromTopicListSelectionView.getSourceHeader()).setText("Available Topic(s)");
		((Label) consumerFromTopicListSelectionView.getTargetHeader()).setText("Give READ & DESCRIBE Access To");
		((Label) consumerGrpSelectionView.getSourceHeader()).setText("Available Consumer Group(s)");
		((Label) consumerGrpSelectionView.getTargetHeader()).setText("Give READ Access To");

		// bind changes in pattern selection to update the form
		consumerTopicPatternMatchBtns.getField().getToggleGroup().selectedToggleProperty().addListener(
				(obs, oldVal, newVal) -> updatePatternFields(newVal, consumerFromTopicListSelectionView,
						consumerTopicMatchPatternTxtField));
		// The listener reacts only to later toggle changes, so which of the list or text field
		// shows first is decided by the FXML, not by this code.
		consumerTopicPatternMatchBtns.setContentForInfoPopOver(getPatternInfo());

		consumerGrpPatternMatchBtns.getField().getToggleGroup().selectedToggleProperty().addListener(
				(obs, oldVal, newVal) -> updatePatternFields(newVal, consumerGrpSelectionView,
						consumerGrpMatchPatternTxtField));
		consumerGrpPatternMatchBtns.getField().getToggleGroup().selectedToggleProperty();
		consumerGrpPatternMatchBtns.setContentForInfoPopOver(getPatternInfo());

		// bind the buttons to the pattern type field
		viewModel.getTopicPatternType()
				.bind(consumerTopicPatternMatchBtns.getField().getSelectedButtonTextBinding());
		// The topics to be read from
		Bindings.bindContent(viewModel.getTopics(), consumerFromTopicListSelectionView.getTargetItems());
		// The prefix text is bound even while the list is shown; both values reach the view model,
		// and the bound pattern type tells which applies.
		viewModel.getTopicsPrefix().bind(consumerTopicMatchPatternTxtField.textProperty());

		viewModel.getGroupPatternType()
				.bind(consumerGrpPatternMatchBtns.getField().getSelectedButtonTextBinding());
		// One-way content binding: the view model list mirrors the chosen consumer groups, and
		// direct edits to it are not reflected in the view.
		Bindings.bindContent(viewModel.getConsumerGroups(), consumerGrpSelectionView.getTargetItems());
		viewModel.getConsumerGroupsPrefix().bind(consumerGrpMatchPatternTxtField.textProperty());
	}

	/**
	 * Same shape as the consumer form for topics, plus transactional id, its pattern type and the
	 * idempotency flag.
	 */
	private void bindProducerAcl() {
		((Label) producerToTopicListSelectionView.getSourceHeader()).setText("Available Topic(s)");
		((Label) producerToTopicListSelectionView.getTargetHeader()).setText("Give CREATE, WRITE, DESCRIBE Access To");

		producerTopicPatternMatchBtns.getField().getToggleGroup().selectedToggleProperty().addListener(
				(obs, oldVal, newVal) -> updatePatternFields(newVal, producerToTopicListSelectionView,
						producerTopicMatchPatternTxtField));
		producerTopicPatternMatchBtns.getField().getToggleGroup().selectedToggleProperty();
		producerTopicPatternMatchBtns.setContentForInfoPopOver(getPatternInfo());

		// The button text, LITERAL or PREFIXED, becomes the producer topic pattern type, matching
		// what updatePatternFields compares against.
		viewModel.getProducerTopicPatternType()
				.bind(producerTopicPatternMatchBtns.getField().getSelectedButtonTextBinding());
		// The topics to be written to
		Bindings.bindContent(viewModel.getProducerTopics(), producerToTopicListSelectionView.getTargetItems());
		viewModel.getProducerTopicsPrefix().bind(producerTopicMatchPatternTxtField.textProperty());

		// Pattern type for the transactional ids
		viewModel.getTransactionPatternType()
				.bind(producerTxIdPatternMatchBtns.getField().getSelectedButtonTextBinding());
		producerTxIdPatternMatchBtns.getField().getToggleGroup().selectedToggleProperty();

		producerTxIdPatternMatchBtns.setContentForInfoPopOver(getPatternInfo());

		// The same field holds either a transactional id or a prefix, read according to the
		// transaction pattern type bound just above.
		viewModel.getTransactionalId().bind(producerTxIdPatternOrTxIdTxtField.textProperty());

		// Follows the check box, so the view model sees true exactly while idempotency is ticked.
		viewModel.getIdempotent().bind(producerIdempotency.getField().selectedProperty());
	}

	/**
	 * Stream apps have no pattern toggles; topics are always chosen from lists and only the
	 * application id is free text.
	 */
	private void bindStreamAppAcl() {
		((Label) streamToTopicSelectionView.getSourceHeader()).setText("Available Topic(s)");
		((Label) streamFromTopicListSelectionView.getSourceHeader()).setText("Available Topic(s)");
		((Label) streamFromTopicListSelectionView.getTargetHeader()).setText("Give READ Access To");
		((Label) streamToTopicSelectionView.getTargetHeader()).setText("Give WRITE Access To");

		// Topics granted READ are mirrored into getStreamAppTopics.
		Bindings.bindContent(viewModel.getStreamAppTopics(), streamFromTopicListSelectionView.getTargetItems());
		// Topics granted WRITE are mirrored into getStreamAppGroups.
		Bindings.bindContent(viewModel.getStreamAppGroups(), streamToTopicSelectionView.getTargetItems());
		viewModel.getApplicationId().bind(streamAppIdMatchPattern.textProperty());
	}

	/**
	 * Each view gets its own copy of the picked lists through one-way content binding, so moving a
	 * topic into one view's target list leaves the other views' source lists unchanged.
	 */
	private void bindSourceTopics() {
		// Bind the list views
		Bindings.bindContent(consumerFromTopicListSelectionView.getSourceItems(), viewModel.getPickedEntries());
		Bindings.bindContent(producerToTopicListSelectionView.getSourceItems(), viewModel.getPickedEntries());
		Bindings.bindContent(streamFromTopicListSelectionView.getSourceItems(), viewModel.getPickedEntries());
		Bindings.bindContent(streamToTopicSelectionView.getSourceItems(), viewModel.getPickedEntries());
		Bindings.bindContent(consumerGrpSelectionView.getSourceItems(), viewModel.getPickedGroups());
	}

	/**
	 * Fills the form combo from AclType, shows the grid for the chosen value and binds that value
	 * into the view model.
	 */
	private void bindAclForm() {
		// The change handler is registered before select(AclType.CUSTOM), so the initial selection
		// can already show the custom grid and hide the others.
		var aclFormModel = ComboBoxBinder.of(aclFormComboBox.getField())
				.withEnumValues(AclType.class)
				.onChange((obs, oldVal, newVal) -> {
					// hide or show panes based on selected value
					if (newVal != null) {
						// Each grid is tested against a different constant, so exactly one grid is
						// shown for any non-null selection.
						ControlHelpers.setShown(newVal.equals(AclType.CUSTOM), customAclGrid);
						ControlHelpers.setShown(newVal.equals(AclType.CONSUMER), consumerAclGrid);
						ControlHelpers.setShown(newVal.equals(AclType.PRODUCER), producerAclGrid);
						ControlHelpers.setShown(newVal.equals(AclType.STREAM_APP), streamAppAclGrid);
						// the window takes the shown form's size at its width and stays on screen, so its buttons stay in view
						if (getDialogPane().getScene() != null) {
							Window window = getDialogPane().getScene().getWindow();
							// Window height minus scene height is the decoration height, for
							// example 700 minus 670 gives a frame of 30.
							double frame = window.getHeight() - window.getScene().getHeight();
							window.sizeToScene();
							// Height becomes frame plus the pane's preferred height at the current
							// width, for example 30 + 520 = 550.
							window.setHeight(frame + getDialogPane().prefHeight(window.getScene().getWidth()));
							Rectangle2D screen = Screen.getPrimary().getVisualBounds();
							// Clamps Y into the visual bounds: with maxY 1040, height 550 and Y
							// 600 the window moves to 490; if the window is taller than the
							// screen, max keeps its top at minY.
							window.setY(Math.max(screen.getMinY(), Math.min(window.getY(), screen.getMaxY() - window.getHeight())));
						}
					}
				})
				.select(AclType.CUSTOM);

		aclFormComboBox.setContentForInfoPopOver(getAclFormInfo());
		// Bound after the selection so the view model starts with CUSTOM and then follows the
		// combo.
		viewModel.getAclType().bind(aclFormModel.valueProperty());
	}


	// Helper to dynamically show/hide fields based on the selected radio button
	private void updatePatternFields(Toggle selectedToggle, CtListSelectionView<String> prefixlessView,
			InfoTextField prefixedTextField) {
		// A null toggle, for instance when a group is deselected, leaves both controls as they
		// are.
		if (selectedToggle != null) {
			// Matching is on button text against PatternType names, so only buttons labelled
			// exactly LITERAL or PREFIXED change visibility; any other text changes nothing.
			String selectedPattern = ((ToggleButton) selectedToggle).getText();

			if (PatternType.LITERAL.name().equals(selectedPattern)) {
				ControlHelpers.setShown(true, prefixlessView); // Show the selection list
				ControlHelpers.setShown(false, prefixedTextField); // Hide the prefixed txt field
			}
			else if (PatternType.PREFIXED.name().equals(selectedPattern)) {
				ControlHelpers.setShown(true, prefixedTextField); // Show the free text prefix
				ControlHelpers.setShown(false, prefixlessView); // Hide the selection list
			}

		}
	}

	/**
	 * Unlike the title and description, these tooltip strings are not passed through
	 * Messages.translate.
	 */
	private Node getAclFormInfo() {
		return TooltipText.of("1. Custom / manual: Create ACL entries manually, one by one. Use this for complete control, and if you know what you're doing.",
				"2. For Consumers: Allows creation of typical consumer ACL configurations.",
				"3. For Producers: Allows creation of typical producer ACL configurations.",
				"4. For Kafka Stream Apps: Allows creation of typical streaming application ACL configurations.");
	}

	private Node getResourceTypeInfo() {
		return TooltipText.of(
				"TOPIC: A category or stream name for organizing and managing data within Kafka.",
				"GROUP: A consumer group that shares the load of processing messages from topics.",
				"CLUSTER: The entire Kafka server infrastructure, including brokers and configurations.",
				"TRANSACTION_ID: Identifier for managing transactional messages across multiple topics and partitions.",
				"DELEGATION_TOKEN: A token used for temporary access, allowing users or services to act on behalf of another user.",
				"USER: The entity or account requesting access to Kafka resources.");
	}

	private Node getOperationAccessInfo() {
		return TooltipText.of(
				"ALLOW: Grants the specified permissions to access Kafka resources.",
				"DENY: Explicitly restricts access to Kafka resources, overriding any granted permissions."
		);
	}

	/**
	 * Called once per toggle group because each returned Node can sit in only one place in the
	 * scene graph; sharing one instance across popovers would move it between them.
	 */
	private Node getPatternInfo() {
		return TooltipText.of("LITERAL: Matches the exact name of the resource specified.",
				"PREFIXED: Matches any resource name that begins with the specified prefix, allowing broader access control. The wildcard * is supported.");
	}

	private Node getOperationInfo() {
		return TooltipText.of(
				"ALL: Grants all permissions on the specified resource types.",
				"READ: Allows reading messages from a topic or consuming messages in a group.",
				"WRITE: Permits writing messages to a topic or performing transactional writes.",
				"CREATE: Allows creating new resources, such as topics or configurations.",
				"DELETE: Grants permission to delete topics or consumer groups.",
				"ALTER: Permits modifications to existing resources like topics and cluster settings.",
				"DESCRIBE: Allows viewing metadata and configurations for resources.",
				"CLUSTER_ACTION: Permits actions that affect the entire cluster, such as administrative tasks.",
				"DESCRIBE_CONFIGS: Allows viewing configurations for topics or clusters.",
				"ALTER_CONFIGS: Permits modifying configurations for topics or clusters.",
				"IDEMPOTENT_WRITE: Enables idempotent writes, ensuring messages are not duplicated in the cluster.",
				"CREATE_TOKENS: Allows creating delegation tokens for temporary access.",
				"DESCRIBE_TOKENS: Permits viewing existing delegation tokens and their details.",
				"TWO_PHASE_COMMIT: Allows participation in transactional operations with exactly-once semantics across partitions.");
	}

	/**
	 * Every listed control shares the general settings' showInfo property, so toggling that
	 * preference shows or hides all their info popovers together.
	 */
	private void bindInfoVisibility() {
		// The list selection views are not given this property, only text fields, combos,
		// segmented buttons and the check box.
		var show = settings.getPreferencesService().getGeneralSettings().showInfoProperty();
		// acl form
		aclFormComboBox.addShowInfoBoolean(show);
		principal.addShowInfoBoolean(show);
		host.addShowInfoBoolean(show);
		// custom acl
		customResourceTypeCombo.addShowInfoBoolean(show);
		customOperationTypeCombo.addShowInfoBoolean(show);
		customOperationTypeAccessBtns.addShowInfoBoolean(show);
		customResourcePatternMatchBtns.addShowInfoBoolean(show);
		customPatternTxtField.addShowInfoBoolean(show);
		// consumer acl
		consumerTopicMatchPatternTxtField.addShowInfoBoolean(show);
		consumerTopicPatternMatchBtns.addShowInfoBoolean(show);
		consumerGrpMatchPatternTxtField.addShowInfoBoolean(show);
		consumerGrpPatternMatchBtns.addShowInfoBoolean(show);
		// producer acl
		producerTopicPatternMatchBtns.addShowInfoBoolean(show);
		producerTopicMatchPatternTxtField.addShowInfoBoolean(show);
		producerTxIdPatternMatchBtns.addShowInfoBoolean(show);
		producerIdempotency.addShowInfoBoolean(show);
		producerTxIdPatternOrTxIdTxtField.addShowInfoBoolean(show);
		// stream app acl
		streamAppIdMatchPattern.addShowInfoBoolean(show);
	}

	/**
	 * Invoked from the FXML; the Create button is disabled while the composite status is invalid,
	 * so this normally runs only with a valid form.
	 */
	@FXML
	private void createAcls() {
		// Passes the dialog pane to the view model, as the topic and group picks do.
		viewModel.createAcls(getDialogPane());
	}
}
