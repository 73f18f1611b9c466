/*
 * Runs a non-modal dialog that sends one or more messages to a single topic, with key, value,
 * headers, partition, serializers, send count and delay between sends. Loading the FXML runs
 * initialize, which creates the ProduceViewModel and binds the controls to it, so the view model
 * holds all send state and performs the send. Header rows are grid controls built at runtime and
 * mirrored into headerRows, which both the view model and the template save and load code read.
 * When a consumed record is given, the key, value, partition, headers and serializer choices are
 * pre-filled from it. Templates store key, value and headers by name through TemplateStore.
 */
package com.brabevex.kafkio.gui.cluster.topic.produce;

import static com.brabevex.common.javafx.gui.controls.helpers.ControlHelpers.bindVisibility;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.CodeAreaSearchTextBar;
import com.brabevex.common.javafx.gui.controls.InfoButton;
import com.brabevex.common.javafx.gui.controls.InfoCheckBoxField;
import com.brabevex.common.javafx.gui.controls.InfoComboBox;
import com.brabevex.common.javafx.gui.controls.InfoCustomTextField;
import com.brabevex.common.javafx.gui.controls.InfoIntegerSpinner;
import com.brabevex.common.javafx.gui.controls.InfoSearchableComboBox;
import com.brabevex.common.javafx.gui.controls.codearea.BaseCodeArea;
import com.brabevex.common.javafx.gui.controls.codearea.CodeAreaFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.ValidationDecoration;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.DurationFormatter;
import com.brabevex.common.util.NameGenerator;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ClosableClusterDialog;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.DeserializerOption;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.base.Strings;
import com.google.common.primitives.Longs;

import ct.binding.ComboItemBinder;
import ct.layout.GridPaneUtil;
import ct.serde.SerdeType.SerdeRole;
import ct.serde.SerializerDescriptor;
import ct.serde.SerializerDescriptor.SerializerOption;
import app.template.Template;
import app.template.TemplateStore;

import de.saxsys.mvvmfx.utils.validation.visualization.ControlsFxVisualizer;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Closing the dialog calls the view model's stopSend, so a multi-message send in progress is asked
 * to stop with the window.
 */
@Slf4j
public class TopicProduceMessageDialogView extends ClosableClusterDialog<Void> {
	
	/**
	 * Read by initialize during the FXML load, so it must be assigned in the constructor before
	 * the load call.
	 */
	private final ClusterContext clusterContext;
	/**
	 * Supplies the name shown in the dialog and is passed to the view model. Like clusterContext,
	 * it is read during the FXML load.
	 */
	private final TopicInfo2 topicInfo;
	
	@FXML
	private Label descriptionLabel;
	@FXML
	private Label topicName;
	@FXML
	private Label sentMessage;

	@FXML
	private InfoCheckBoxField sendNullKeyCheckbox;
	@FXML
	private InfoCheckBoxField sendNullMessageCheckbox;
	
	@FXML
	private GridPane messageHeadersGridPane;
	@FXML
	private KeyValueGridPane sentMessageGridPane;
	
	@FXML
	private CodeAreaSearchTextBar messageSearchTextBar;
	@FXML
	private CodeAreaSearchTextBar keySearchTextBar;

	@FXML
	private InfoIntegerSpinner delayMs;
	@FXML
	private Label delayMsLbl;
	@FXML
	private HBox delayMsLinks;

	@FXML
	private VBox sentMessageVBox;

	@FXML 
	private ComboBox<String> templateComboBox;
	@FXML 
	private Button loadTemplateBtn;
	@FXML 
	private InfoButton saveTemplateBtn;
	@FXML 
	private Button deleteTemplateBtn;
	@FXML
	private TabPane topicMessagesLowerTabPane;
	@FXML
	private Button produceMsgBtn;
	@FXML
	private Tab keyDetailsViewTab;
	@FXML
	private Tab messageDetailsViewTab;
	@FXML
	private VBox topVbox;
	
	@FXML
	private InfoComboBox<PartitionInfo3> partitionDropdown;

	@FXML
	private BorderPane keyViewBorderPane;
	@FXML
	private BorderPane messageViewBorderPane;
	@FXML
	private BorderPane headerViewBorderPane;
	@FXML
	private BorderPane rawViewBorderPane;
	
	@FXML
	private InfoComboBox<DeserializerOption> keySerdeDropdown;
	@FXML
	private InfoComboBox<DeserializerOption> valueSerdeDropdown;

	@FXML
	private Label keySubjectLbl;
	@FXML
	private InfoSearchableComboBox<SerializerDescriptor.SerializerOption> keySubjectCombo;
	@FXML
	private Label valueSubjectLbl;
	@FXML
	private InfoSearchableComboBox<SerializerDescriptor.SerializerOption> valueSubjectCombo;
    

    
	@Inject
	private KafkIoServices services;
	
	/**
	 * Created in initialize rather than the constructor, so it is null until the FXML load has
	 * run.
	 */
	@Getter
	private ProduceViewModel viewModel;

	private final ControlsFxVisualizer visualizer = new ControlsFxVisualizer();

	private BaseCodeArea messageArea;
	private BaseCodeArea keyArea;

	@FXML
	private InfoIntegerSpinner sendAmount;
	
	/**
	 * Record to pre-fill from. It stays null for an empty dialog; initialize and the serializer
	 * list listeners check it.
	 */
	private ConsumedRecord initialMessage = null;

    @FXML
    private InfoCheckBoxField variableSubstitution;

	@FXML private Hyperlink showVariableExamples;

	/**
	 * Created in initialize from the application paths. Every template action and refreshTemplates
	 * depend on it.
	 */
	private TemplateStore templateStore;

	// UI tracked rows for headers
	private final ObservableList<HeaderModel> headerRows = FXCollections.observableArrayList();

	public TopicProduceMessageDialogView(KafkIoServices services, ClusterContext clusterContext, TopicInfo2 topicInfo, ConsumedRecord initialMessage) {
		super(clusterContext);
		
		// Assigned before the FXML load below, because initialize and the serializer listeners
		// read initialMessage.
		this.initialMessage = initialMessage;
		this.clusterContext = clusterContext;
		this.topicInfo = topicInfo;
		
		this.initModality(Modality.NONE);
		
		ViewLoader.view(this)
			.load()
			.setAsDialogPane(this);
		// Must follow the load, since initialize (run by the load) is what assigns viewModel.
		// Replacing the key and value serializer lists here fires the listeners installed in
		// initialize.
		viewModel.loadDeserializers(this.getDialogPane());

	}

	public TopicProduceMessageDialogView(KafkIoServices services, ClusterContext clusterContext,
			TopicInfo2 topicInfo) {
		// Opens an empty dialog with no record to pre-fill.
		this(services, clusterContext, topicInfo, null);
	}

	@FXML
	private void initialize() {
		viewModel = new ProduceViewModel(this.getDialogPane(), clusterContext, topicInfo, this.services);
		this.templateStore = new TemplateStore(services.getAppPaths());

		visualizer.setDecoration(new ValidationDecoration());
		this.setOnCloseRequest(e -> {
			// attempt to cancel any in-flight sends
			viewModel.stopSend();
		});

		setTitle(Messages.get("Produce Message(s)"));
		
		topicName.setText(topicInfo.getName());
		
		descriptionLabel.setGraphic(IconCatalog.Icon.TOPIC_PRODUCE_MESSAGE.getGraphicNode());
		descriptionLabel.setText(Messages.get("You can produce one or more messages from this dialog (with variable substitution and message delaying, if required)."));
		produceMsgBtn.disableProperty().bind(viewModel.getValidationStatus().validProperty().not());
		
		// Delay controls are disabled unless the count parses to more than one. For example, "1"
		// or a null parse result disables them, and "3" enables them.
		var delayDisabled = 
			Bindings.createBooleanBinding(() -> {
				var amt = TextUtils.parseInteger(sendAmount.getField().getEditor().textProperty().get());
				return amt == null || amt <= 1;
			}, sendAmount.getField().getEditor().textProperty());
		delayMsLinks.disableProperty().bind(delayDisabled);
		delayMsLbl.disableProperty().bind(delayDisabled);
		
		delayMs.setTextContentForInfoPopOver("How long to wait between sending messages when producing multiple messages. This setting is ignored when producing a single message.");
		
		delayMs.getField().getValueFactory().valueProperty().bindBidirectional(viewModel.getPartitionNumber());
		delayMs.getField().getEditor().textProperty().subscribe(s -> updateDelayLabel(s, delayMsLbl));
		delayMs.disableProperty().bind(delayDisabled);
		
		// The label tracks both the count text and the delay text. For count 5 and delay 200 the
		// total is 1000 ms, giving "Produce 5 Messages (in …)". The cast to long happens before
		// the multiply, so large products such as 100000 × 100000 do not overflow int.
		produceMsgBtn.textProperty().bind(Bindings.createStringBinding(() -> {
			Integer amount = TextUtils.parseInteger(sendAmount.getField().getEditor().textProperty().get());
			
			if(amount != null && amount > 1) {
				String delayStr = "";
				
				var parsedDelay = TextUtils.parseInteger(delayMs.getField().getEditor().textProperty().get());
				
				if(parsedDelay != null && parsedDelay > 0) {
					long totalDelayMs = (long) parsedDelay*amount;
					delayStr = "(in "+DurationFormatter.format(totalDelayMs)+")";
				}
				
				return Messages.get("Produce %0 Messages", TextUtils.formatNumber(amount))+" "+delayStr;
			}
			
			return Messages.get("Produce Message");
		}, sendAmount.getField().getEditor().textProperty(), delayMs.getField().getEditor().textProperty()));
		
		
		keySerdeDropdown.getField().valueProperty().bindBidirectional(viewModel.getKeySchema());
		valueSerdeDropdown.getField().valueProperty().bindBidirectional(viewModel.getValueSchema());
		
		new ComboItemBinder<DeserializerOption>()
			.withLabel(x -> x.getName())
			.to(keySerdeDropdown.getField());
		
		keySerdeDropdown.getField().itemsProperty().bind(viewModel.getKeyDeserializers());
		
		// Runs each time the key serializer list is replaced. It selects the option flagged as
		// default, or clears the selection with null when none is flagged. For a pre-filled dialog
		// it then overrides that choice with the record's key serde name and asks the view model
		// to suggest parameters.
		viewModel.getKeyDeserializers().addListener((obs, oldList, newList) -> {
		    var defaultOption = newList.stream()
		            .filter(DeserializerOption::isDefault)
		            .findFirst()
		            .orElse(null);
		    keySerdeDropdown.getField().getSelectionModel().select(defaultOption);
			if(initialMessage != null) {
				selectSerdeByName(initialMessage.getRecord().getKeySerde(), keySerdeDropdown);
				viewModel.suggestParameters(SerdeRole.KEY, initialMessage.getRecord());
			}
		});

		new ComboItemBinder<DeserializerOption>()
		.withLabel(x -> x.getName())
		.to(valueSerdeDropdown.getField());

		// Filled before the button bindings below, which keep load and delete disabled while no
		// template is selected.
		refreshTemplates();
		loadTemplateBtn.disableProperty().bind(templateComboBox.getSelectionModel().selectedItemProperty().isNull());
		deleteTemplateBtn.disableProperty().bind(templateComboBox.getSelectionModel().selectedItemProperty().isNull());
		
		valueSerdeDropdown.getField().itemsProperty().bind(viewModel.getValueDeserializers());	
		
		// Same sequence as the key listener, for the value serializer list and the record's value
		// serde.
		viewModel.getValueDeserializers().addListener((obs, oldList, newList) -> {
		    var defaultOption = newList.stream()
		            .filter(DeserializerOption::isDefault)
		            .findFirst()
		            .orElse(null);
		    valueSerdeDropdown.getField().getSelectionModel().select(defaultOption);
			if(initialMessage != null) {
				selectSerdeByName(initialMessage.getRecord().getValueSerde(), valueSerdeDropdown);
				viewModel.suggestParameters(SerdeRole.VALUE, initialMessage.getRecord());
			}
		});


		setupSubjectCombo(keySubjectLbl, keySubjectCombo, viewModel.getKeySerializer());
		setupSubjectCombo(valueSubjectLbl, valueSubjectCombo, viewModel.getValueSerializer());
		
		topicMessagesLowerTabPane.getSelectionModel().select(messageDetailsViewTab);
		
		// Items with no id or a negative id show as "Auto". Text is never parsed back into an
		// item.
		partitionDropdown.getField().setConverter(new StringConverter<PartitionInfo3>() {
			@Override
			public PartitionInfo3 fromString(String string) {
				return null;
			}

			@Override
			public String toString(PartitionInfo3 object) {
				if(object == null || object.getId() < 0) {
					return "Auto";
				}
				return String.valueOf(object.getId());
			}
		});
		
		// The dropdown items follow the view model's partition list. The pre-fill loop further
		// down searches these items.
		Bindings.bindContent(partitionDropdown.getField().getItems(), viewModel.getPartitions());
		
		// One-way binding, so the view model's selected partition is always whatever the dropdown
		// shows.
		viewModel.getSelectedPartition().bind(partitionDropdown.getField().getSelectionModel().selectedItemProperty());
		
		keyArea = createCodeArea(keyViewBorderPane, "keyMessageCodeArea");
		keySearchTextBar.setCodeArea(keyArea);
		viewModel.getMessageKey().bind(keyArea.textProperty());
		// The count starts at 1 before being bound, so the view model starts with a single-message
		// send.
		setSpinnerValue(sendAmount, 1);
		viewModel.getMessageCount().bind(sendAmount.getField().valueProperty());
		
		messageArea = createCodeArea(messageViewBorderPane, "messageMessageCodeArea");
		messageSearchTextBar.setCodeArea(messageArea);
		
		viewModel.getMessageValue().bind(messageArea.textProperty());
		
		// The "last sent" box is shown only while sentMessage has text. The metadata listener
		// below clears that text to hide it again.
		bindVisibility(sentMessageVBox, sentMessage.textProperty().isNotEmpty());

		// On new metadata, the label shows the local clock time when the listener fires, in the
		// default locale's medium style. The grid lists the returned partition, offset, serialized
		// sizes and timestamp. Null metadata clears both the grid and the label, which also hides
		// the box.
		viewModel.getLastMetadata().addListener((obs, prev, meta) -> {
		    if (meta != null) {
		        var sentAt = java.time.Instant.now().atZone(ZoneId.systemDefault());
		        String friendly = java.time.format.DateTimeFormatter.ofLocalizedDateTime(java.time.format.FormatStyle.MEDIUM)
		            .withLocale(java.util.Locale.getDefault())
		            .format(sentAt);
		        sentMessage.setText("Last message sent at " + friendly);

		        sentMessageGridPane.clear();
		        sentMessageGridPane.add("Partition", meta.partition());
		        sentMessageGridPane.add("Offset", meta.offset());
		        sentMessageGridPane.add("Serialized key size", meta.serializedKeySize());
		        sentMessageGridPane.add("Serialized message size", meta.serializedValueSize());
		        sentMessageGridPane.add("Timestamp", meta.timestamp());
		    } else {
		        sentMessageGridPane.clear();
		        sentMessage.setText("");
		    }
		});

		viewModel.getSendHeaders().bind(variableSubstitution.selectedProperty());

		viewModel.getKeyNull().bind(sendNullKeyCheckbox.selectedProperty());
		// While "null key" is ticked, the key editor is disabled but keeps its text, so unticking
		// restores it.
		keyArea.disableProperty().bind(viewModel.getKeyNull());
		viewModel.getValueNull().bind(sendNullMessageCheckbox.selectedProperty());	
		messageArea.disableProperty().bind(viewModel.getValueNull());
		// View model headers mirror headerRows, so rows added or removed through addHeader, its
		// remove link, or clearHeaders reach the send.
		Bindings.bindContent(viewModel.getHeaders(), headerRows);
		
		// Variable substitution starts switched on.
		variableSubstitution.getField().setSelected(true);
        
        if (initialMessage != null) {
            // populate with provided message
            var record = initialMessage.getRecord();
            // The record's partition is matched by id against the dropdown items. If no item has
            // that id, or the partition is null or negative, the selection is left unchanged.
            if (record.getPartition() != null && record.getPartition() >= 0) {
                var val = record.getPartition();
                for (var po : partitionDropdown.getField().getItems()) {
                    if (po != null && val.equals(po.getId())) {
                        partitionDropdown.getField().getSelectionModel().select(po);
                        break;
                    }
                }
            }
            // A null key or value in the record is shown by ticking the matching null checkbox
            // rather than leaving the editor empty, which keeps null distinct from empty text.
            if (record.getKeyString() != null) {
                keyArea.appendText(record.getKeyString());
            } else {
                sendNullKeyCheckbox.selectedProperty().set(true);
            }
            if (record.getValueString() != null) {
                messageArea.appendText(record.getValueString());
            } else {
                sendNullMessageCheckbox.selectedProperty().set(true);
            }
            // Each header gets a new row through addHeader, and the last element of headerRows is
            // that row's model. A null header value ticks the row's null checkbox instead of
            // setting text.
            if (record.getHeaders() != null) {
                for (var e : record.getHeaders().entrySet()) {
                    addHeader();
                    var m = headerRows.get(headerRows.size() - 1);
                    m.keyProperty().set(e.getKey());
                    // support header value null => checkbox
                    if (e.getValue() == null) {
                        m.nullValueProperty().set(true);
                    } else {
                        m.valueProperty().set(e.getValue());
                    }
                }
            }
        }
        
        // Runs last, after every control it touches has been set up.
        bindInfoPopovers();
	}
	
	/**
	 * Wires one subject chooser to a serializer selection. The label and combo are visible only
	 * while a schema is selected. The label shows the schema's label, or "" with no schema. The
	 * combo's items and value follow the selection's entries and selected entry.
	 */
	private void setupSubjectCombo(Label subjectLbl,
			InfoSearchableComboBox<SerializerDescriptor.SerializerOption> subjectCombo, SerializerSelection serializer) {
		
		bindVisibility(subjectLbl, serializer.schemaSelectedBinding());
		bindVisibility(subjectCombo, serializer.schemaSelectedBinding());
		
		subjectLbl.textProperty().bind(Bindings.createStringBinding(() -> 
			serializer.getSchema().getValue() == null ? "" : serializer.getSchema().getValue().getLabel(),
			serializer.getSchema()));
		
		subjectCombo.getField().setMaxWidth(Double.MAX_VALUE);
		subjectCombo.getField().itemsProperty().bind(serializer.getEntries());
		subjectCombo.getField().valueProperty().bindBidirectional(serializer.getSelectedEntry());
		subjectCombo.getField().setConverter(new StringConverter<SerializerOption>() {
			@Override
			public SerializerOption fromString(String id) {
				// Maps typed text back to the first entry whose name equals it, or null when none
				// matches.
				return serializer.getEntries().getValue().stream()
					 .filter(x -> x.getName().equals(id))
					 .findFirst()
				     .orElse(null);
			}

			@Override
			public String toString(SerializerOption so) {
				if(so == null) {
					return "";
				}
				
				return so.getName();
			}
		});
		
		// Empty cells clear both text and graphic, so reused cells show nothing stale. Filled
		// cells show only the option name.
		subjectCombo.getField().setCellFactory(lv -> new ListCell<SerializerOption>() {
			@Override
			protected void updateItem(SerializerOption item, boolean empty) {
				super.updateItem(item, empty);

				if(empty) {
					setText(null);
					setGraphic(null);
				}
				else {
					setText(item.getName());
				}
				
			}
		});
	}
	
	/** convert English text to localized text */
	private static String localizeSubjectType(String x) {
		// Only these four exact strings are translated. Any other input is returned unchanged.
		return switch(x) {
		case "Topic subjects" -> Messages.get("topic subject");
		case "Record subjects" -> Messages.get("record subject");
		case "Other topics' subjects" -> Messages.get("other topic's subject");
		case "Other subjects" -> Messages.get("other subject");
		default -> x;
		};
	}
	
	/**
	 * Selects the item whose name equals the given name. There is no break, so if names repeat the
	 * last match wins. A null or empty name, or no match, leaves the current selection, such as
	 * the default chosen by the list listener, in place.
	 */
	private void selectSerdeByName(String name, InfoComboBox<DeserializerOption> serde) {
		if(!Strings.isNullOrEmpty(name)) {
			for(var entry : serde.getField().getItems()) {
				if(name.equals(entry.getName())) {
					serde.getField().getSelectionModel().select(entry);
				}
			}
		}
	}
	
	/**
	 * Each listed control shows its info popover only while the general "show info" preference is
	 * on.
	 */
	private void bindInfoPopovers() {
		var showInfoPopover = services.getPreferencesService().getGeneralSettings().showInfoProperty();
		
		sendNullMessageCheckbox.addShowInfoBoolean(showInfoPopover);
		sendNullKeyCheckbox.addShowInfoBoolean(showInfoPopover);
		
		valueSerdeDropdown.addShowInfoBoolean(showInfoPopover);
		keySerdeDropdown.addShowInfoBoolean(showInfoPopover);
		
		keySubjectCombo.addShowInfoBoolean(showInfoPopover);
		valueSubjectCombo.addShowInfoBoolean(showInfoPopover);
		partitionDropdown.addShowInfoBoolean(showInfoPopover);
	}
	
	/**
	 * Passes the parent pane and empty initial text to the factory, then sets the id on the
	 * returned area.
	 */
	private BaseCodeArea createCodeArea(BorderPane parent, String id) {
		var ca = CodeAreaFactory.create(parent, "", true);
		ca.setId(id);
		return ca;
	}
	
	/**
	 * Guava's Longs.tryParse returns null for text that is not a whole number, such as "" or
	 * "12a". The label is then cleared instead of showing a duration.
	 */
	private void updateDelayLabel(String delayStr, Label delayLbl) {
		var delay = Longs.tryParse(delayStr);
		if(delay == null) {
			delayLbl.setText("");
			return;
		}
		
		delayLbl.setText(DurationFormatter.format(delay));
	}
	
	// called on produce message action from FXML
	@FXML
	private void sendMessage() {
		// A missing, zero or negative count is reset to 1 first. Because messageCount is bound to
		// the spinner value, the view model sees the corrected count before sending.
		if(sendAmount.getField().getValue() == null || sendAmount.getField().getValue() <= 0) {
			sendAmount.getField().getValueFactory().setValue(1);
		}
		
		// call view model method to perform send
		viewModel.sendMessages(this.getDialogPane());
	}

    // called from FXML Hyperlink to show variable substitution examples dialog
    @FXML
    private void showVariableExamples() {
        viewModel.executeVariables();
    }

    // Add a row to the edit pane GridPane (key, value, null flag, remove)
    public void addHeader() {
        GridPane grid = messageHeadersGridPane;
        int rowIndex = grid.getRowCount();

        InfoCustomTextField k = new InfoCustomTextField(true);
        k.setPromptText(Messages.get("Header key"));
        InfoCustomTextField v = new InfoCustomTextField(true);
        v.setPromptText(Messages.get("Header value"));
        InfoCheckBoxField nullCheck = new InfoCheckBoxField(Messages.get("Null value"));
        nullCheck.setTextContentForInfoPopOver(Messages.get("Use this to truly send a null. A null is not the same as empty (i.e., an empty 0-length byte array)."));

        v.disableProperty().bind(nullCheck.selectedProperty());

        HeaderModel m = new HeaderModel(k.textProperty(), v.textProperty(), nullCheck.selectedProperty());
        headerRows.add(m);

        Hyperlink remove = new Hyperlink("remove");
        // The row index is read from the key field when the link is clicked, not taken from
        // rowIndex captured at creation. The model is removed from headerRows as well, so the view
        // model stops sending that header.
        remove.setOnAction(a -> {
            GridPaneUtil.removeRow(grid, GridPane.getRowIndex(k));
            headerRows.remove(m);
        });

        GridPane.setConstraints(k, 0, rowIndex);
        GridPane.setConstraints(v, 1, rowIndex);
        GridPane.setConstraints(nullCheck, 2, rowIndex);
        GridPane.setConstraints(remove, 3, rowIndex);

        grid.getChildren().addAll(k, v, nullCheck, remove);
    }

	/**
	 * Reloads the names from the store. The previous selection is restored only if that name still
	 * exists, so after a delete the selection becomes empty and the load and delete buttons
	 * disable.
	 */
	private void refreshTemplates() {
		String selected = templateComboBox.getSelectionModel().getSelectedItem();
		templateComboBox.getItems().clear();
		templateComboBox.getItems().addAll(templateStore.listTemplates());
		if (selected != null && templateComboBox.getItems().contains(selected)) {
			templateComboBox.getSelectionModel().select(selected);
		}
	}

	@FXML
	private void loadTemplate() {
		String name = templateComboBox.getSelectionModel().getSelectedItem();
		if (name == null) return;
		try {
			Template t = templateStore.load(name);
			// populate UI
			keyArea.clear();
			if (t.getKey() != null && !t.getKey().isEmpty()) {
				keyArea.appendText(t.getKey());
				sendNullKeyCheckbox.selectedProperty().set(false);
			}
			messageArea.clear();
			if (t.getMessage() != null && !t.getMessage().isEmpty()) {
				messageArea.appendText(t.getMessage());
				sendNullMessageCheckbox.selectedProperty().set(false);
			}
			// headers: remove all header rows, then re-add rows from template
			clearHeaders();
			if (t.getHeaders() != null && !t.getHeaders().isEmpty()) {
				for (var entry : t.getHeaders().entrySet()) {
					addHeader();
					var m = headerRows.get(headerRows.size() - 1);
					m.keyProperty().set(entry.getKey());
					m.valueProperty().set(entry.getValue());
				}
			}
			log.info("Loaded template: {}", name);
		} catch (IOException e) {
			log.error("Error loading template", e);
			services.getDialogService().showError(ButtonFactory.ownerOf(getDialogPane()), Messages.get("Error loading template"), e.getMessage());
		}
	}

	@FXML
	private void saveTemplate() {
		// default template name
		String defaultName = templateComboBox.getSelectionModel().selectedItemProperty().getValue();
		if (defaultName == null) defaultName = NameGenerator.generate("my_template","");
		services.getDialogService().askText(ButtonFactory.ownerOf(getDialogPane()), Messages.get("Save Template"), Messages.get("Enter template name:"), defaultName).ifPresent(name -> {
			if (name.isBlank()) return;
			if (templateStore.exists(name)) {
				if (!services.getDialogService().confirm(ButtonFactory.ownerOf(getDialogPane()), Messages.get("Template exists"), Messages.get("A template with this name already exists. Overwrite?"))) {
					return;
				}
			}
			try {
				String key = sendNullKeyCheckbox.selectedProperty().get() ? null : keyArea.getText();
				String message = sendNullMessageCheckbox.selectedProperty().get() ? null : messageArea.getText();
				Map<String,String> headers = collectHeaders();
				templateStore.save(name, key, message, headers);
				refreshTemplates();
				templateComboBox.getSelectionModel().select(name);
				services.getDialogService().showInfo(ButtonFactory.ownerOf(getDialogPane()), Messages.get("Template saved"), Messages.get("Template '%0' saved successfully.", name));
			} catch (IOException e) {
				log.error("Error saving template", e);
				services.getDialogService().showError(ButtonFactory.ownerOf(getDialogPane()), Messages.get("Error saving template"), e.getMessage());
			}
		});
	}

	@FXML
	private void deleteTemplate() {
		String name = templateComboBox.getSelectionModel().getSelectedItem();
		if (name == null) return;
		if (services.getDialogService().confirm(ButtonFactory.ownerOf(getDialogPane()), Messages.get("Delete Template"), Messages.get("Are you sure you want to delete template '%0'?", name))) {
			try {
				templateStore.delete(name);
				refreshTemplates();
				log.info("Deleted template: {}", name);
			} catch (IOException e) {
				log.error("Error deleting template", e);
				services.getDialogService().showError(ButtonFactory.ownerOf(getDialogPane()), Messages.get("Error deleting template"), e.getMessage());
			}
		}
	}

	/**
	 * Rows with an empty or null key are skipped. A null-flagged or null value is stored as "", so
	 * a later load puts "" into the value field and leaves the null box unticked. For a repeated
	 * key the later row's value replaces the earlier one, and the key keeps its first position in
	 * insertion order.
	 */
	private Map<String,String> collectHeaders() {
		Map<String,String> headers = new LinkedHashMap<>();
		for (var m : headerRows) {
			var k = m.keyProperty().get();
			if (k == null || k.isEmpty()) continue;
			String v = m.nullValueProperty().get() ? null : m.valueProperty().get();
			headers.put(k, v != null ? v : "");
		}
		return headers;
	}

	/**
	 * The models are removed first and then every grid child in a row above 0, which clears the
	 * rows that addHeader created.
	 */
	private void clearHeaders() {
		// Remove all rows we track except the header row (row 0)
		while (!headerRows.isEmpty()) {
			headerRows.removeLast();
		}
		messageHeadersGridPane.getChildren().removeIf(n -> {
			var r = GridPane.getRowIndex(n);
			return r != null && r > 0;
		});
	}
	
	@FXML
	private void delayMs(ActionEvent e) {
		int delayMsInt = parseDelayMs(e);
		setSpinnerValue(delayMs, delayMsInt);
	}

	private void setSpinnerValue(InfoIntegerSpinner spi, int value) {
		spi.getField().getValueFactory().setValue(value);
	}
	
	private int parseDelayMs(ActionEvent e) {
		// The value comes from the "ms" entry in the source Hyperlink's properties. A missing
		// entry becomes the text "null", and that text or any other non-integer value makes
		// Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(String.valueOf(((Hyperlink)e.getSource()).getProperties().get("ms")));
	}

	
	
}
