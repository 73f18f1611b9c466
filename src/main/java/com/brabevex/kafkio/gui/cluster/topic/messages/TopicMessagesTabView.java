package com.brabevex.kafkio.gui.cluster.topic.messages;

import atlantafx.base.controls.Spacer;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.controls.CodeAreaSearchTextBar;
import com.brabevex.common.javafx.gui.controls.IconButton;
import com.brabevex.common.javafx.gui.controls.InfoComboBox;
import com.brabevex.common.javafx.gui.controls.InfoCustomTextField;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.gui.controls.codearea.BaseCodeArea;
import com.brabevex.common.javafx.gui.controls.codearea.CodeAreaFactory;
import com.brabevex.common.javafx.gui.controls.codearea.JSONCodeArea;
import com.brabevex.common.javafx.gui.controls.codearea.XMLCodeArea;
import com.brabevex.common.javafx.gui.controls.dock.DockSide;
import com.brabevex.common.javafx.gui.controls.dock.DockToolbar;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ComboBoxBinder;
import com.brabevex.common.javafx.gui.controls.helpers.ControlHelpers;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHboxFactory;
import com.brabevex.common.javafx.gui.controls.helpers.TableSelectionHelper;
import com.brabevex.common.javafx.gui.controls.helpers.TooltipText;
import com.brabevex.common.javafx.gui.controls.table.KeyValueTableView;
import com.brabevex.common.javafx.gui.controls.table.OverlayInfoLabel;
import com.brabevex.common.javafx.gui.icon.IconButtonBuilder;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.gui.util.ValidationDecoration;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.DisplayTypes.DisplayType;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.cluster.topic.HeadersTable;
import com.brabevex.kafkio.gui.cluster.topic.RecordDetails;
import com.brabevex.kafkio.gui.cluster.topic.InfoInternalPartitionCheckComboBox;
import com.brabevex.kafkio.gui.cluster.topic.messages.popup.TopicMessageWindowView;
import com.brabevex.kafkio.gui.cluster.topic.messages.table.MessageTableModel;
import com.brabevex.kafkio.gui.cluster.topic.messages.table.TopicMessageTable;
import com.brabevex.kafkio.gui.common.CleanableView;
import com.brabevex.kafkio.gui.common.StreamingButton;
import com.brabevex.kafkio.gui.util.ClusterAwareDockToolbar;
import com.brabevex.kafkio.logic.kafka.client.MaxPageSize;
import com.brabevex.kafkio.logic.kafka.client.MaxSizeBeforeTrim;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.DeserializerOption;
import com.brabevex.kafkio.logic.kafka.pt.model.SearchType;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.dlsc.gemsfx.CalendarPicker;
import com.dlsc.gemsfx.TimePicker;
import com.google.common.base.Strings;

import de.saxsys.mvvmfx.utils.validation.visualization.ControlsFxVisualizer;

import jakarta.inject.Inject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.LongBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import lombok.Generated;

import org.controlsfx.control.textfield.CustomTextField;
import org.fxmisc.richtext.CodeArea;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.keybinding.KeyBinding;
import app.menu.MenuAction;
import app.table.TableCellBinder;

public class TopicMessagesTabView extends StackPane implements CleanableView {
   @Generated
   private static final Logger logger = LoggerFactory.getLogger(TopicMessagesTabView.class);
   private final ClusterContext clusterContext;
   private final TopicInfo2 topicInfo;
   private final ControlsFxVisualizer validationVisualizer;
   @FXML
   private HBox keyPartitionOffset;
   @FXML
   private HBox valuePartitionOffset;
   @FXML
   private TabPane topicMessagesLowerTabPane;
   @FXML
   private SplitMenuButton searchBtn;
   @FXML
   private com.brabevex.common.javafx.gui.controls.InfoComboBox<SearchType> searchTypeDropdown;
   @FXML
   private Tab keyDetailsViewTab;
   @FXML
   private Tab messageDetailsViewTab;
   private Button nextButton;
   private StreamingButton streamingButton;
   private OverlayInfoLabel overlayInfoLabel;
   @FXML
   private VBox topVbox;
   @FXML
   private InfoInternalPartitionCheckComboBox partitionDropdown;
   @FXML
   private InfoComboBox<DisplayType> keyDisplayAsTypeCombo;
   @FXML
   private InfoComboBox<DisplayType> messageDisplayAsTypeCombo;
   @FXML
   private TitledPane searchTitledPane;
   @FXML
   private BorderPane keyViewBorderPane;
   @FXML
   private BorderPane messageViewBorderPane;
   @FXML
   private BorderPane headerViewBorderPane;
   @FXML
   private BorderPane rawViewBorderPane;
   @FXML
   private HBox keySchemaIdVersion;
   @FXML
   private HBox valueSchemaIdVersion;
   @FXML
   private InfoComboBox<DeserializerOption> keyDeserializerDropdown;
   @FXML
   private InfoComboBox<DeserializerOption> valueDeserializerDropdown;
   @FXML
   private Label dateTimeLbl;
   @FXML
   private HBox dateTimeHbox;
   @FXML
   private CalendarPicker datePicker;
   @FXML
   private TimePicker timePicker;
   @FXML
   private InfoTextField offsetTextField;
   @FXML
   private Label offsetTextLbl;
   @FXML
   private InfoCustomTextField containsStringFilterTextField;
   @FXML
   private AnchorPane messagesAnchorPane;
   @Inject
   private KafkIoServices services;
   private TopicMessagesViewModel viewModel;
   private ConsumedRecord selectedMessage;
   private ObjectBinding<LocalDateTime> dateTimeBinding;
   @FXML
   private CodeAreaSearchTextBar messageSearchTextBar;
   @FXML
   private CodeAreaSearchTextBar keySearchTextBar;
   @FXML
   private CodeAreaSearchTextBar rawSearchTextBar;
   @FXML
   private CheckBox collapseAfter;
   @FXML
   private GridPane searchTitledGridPane;
   @FXML
   private InfoComboBox<MaxPageSize> maxPageSize;
   @FXML
   private InfoComboBox<MaxSizeBeforeTrim> maxSizeBeforeTrim;
   @FXML
   private AnchorPane lowerTabAnchorPane;
   @FXML
   private SplitPane splitPane;
   private Stage stage;
   @FXML
   private IconButton refreshButton;
   @FXML
   private CheckBox textFilterKey;
   @FXML
   private CheckBox textFilterValue;
   @FXML
   private CheckBox textFilterHeaders;
   private ToggleButton filterToggle;
   private TopicMessageTable messageTable;
   private MessageTableModel messageItems;
   private final BooleanProperty streamingProperty;

   public TopicMessagesTabView(ClusterContext clusterContext, TopicInfo2 topicInfo) {
      this.validationVisualizer = new ControlsFxVisualizer();
      this.streamingProperty = new SimpleBooleanProperty(false);
      this.clusterContext = clusterContext;
      this.topicInfo = topicInfo;
      ViewLoader.view(this).root(this).load();
   }

   @FXML
   private void initialize() {
      this.viewModel = new TopicMessagesViewModel(this.clusterContext, this.topicInfo, this.services);
      this.validationVisualizer.setDecoration(new ValidationDecoration());
      Platform.runLater(() -> {
         this.validationVisualizer.initVisualization(this.viewModel.offsetStatus(), this.offsetTextField.getField());
         this.validationVisualizer.initVisualization(this.viewModel.valueSchemaStatus(), this.valueDeserializerDropdown.getField());
         this.validationVisualizer.initVisualization(this.viewModel.keySchemaStatus(), this.keyDeserializerDropdown.getField());
      });
      this.searchBtn.disableProperty().bind(this.viewModel.validationStatus().validProperty().not().or(this.viewModel.getStreaming()));
      Button searchButton = IconType.SEARCH.createIconButton();
      searchButton.setText("Search");
      searchButton.disableProperty().bind(this.viewModel.validationStatus().validProperty().not().or(this.viewModel.getStreaming()));
      searchButton.setOnAction((event) -> this.getMessages());
      MenuItem dumpToFileMenuItem = new MenuItem(MenuAction.TOPIC_DUMP_TO_FILE.getDescription(), ((IconButtonBuilder)MenuAction.TOPIC_DUMP_TO_FILE.getIcon().get()).getGraphicNode());
      dumpToFileMenuItem.setOnAction((event) -> this.dumpToFile());
      dumpToFileMenuItem.setId("dumpToFileMenuItem");
      this.searchTypeDropdown.getField().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
         dumpToFileMenuItem.setDisable(SearchType.TAILING.equals(newValue));
      });
      this.searchBtn.getItems().add(dumpToFileMenuItem);
      this.searchTitledGridPane.disableProperty().bind(this.viewModel.getStreaming());
      (new TableCellBinder()).setTextCallback((e) -> {
         return this.searchTypeText((SearchType)e);
      }).apply(this.searchTypeDropdown.getField());
      ComboBoxBinder.of(this.maxPageSize.getField()).withEnumValues(MaxPageSize.class, new MaxPageSize[0]).allowNull().select(MaxPageSize.FIVE_THOUSAND);
      this.maxPageSize.getField().valueProperty().bindBidirectional(this.viewModel.getPageSize());
      ComboBoxBinder.of(this.maxSizeBeforeTrim.getField()).withEnumValues(MaxSizeBeforeTrim.class, new MaxSizeBeforeTrim[0]).allowNull().select(MaxSizeBeforeTrim.FIVE_HUNDRED_KB);
      this.maxSizeBeforeTrim.getField().valueProperty().bindBidirectional(this.viewModel.getMaxMessageSize());
      this.searchTypeDropdown.setContentForInfoPopOver(this.createSearchHelp());
      DockToolbar toolBar = this.createToolbar();
      toolBar.setToolbarEnabledProperty(this.topicMessagesLowerTabPane.disabledProperty().not());
      this.lowerTabAnchorPane.getChildren().add(toolBar);
      this.topicMessagesLowerTabPane.setDisable(true);
      this.viewModel.keySerDesProperty().bind(this.keyDeserializerDropdown.getField().getSelectionModel().selectedItemProperty());
      this.keyDeserializerDropdown.setContentForInfoPopOver(this.createDeserializerHelp());
      this.viewModel.valueSerDesProperty().bind(this.valueDeserializerDropdown.getField().getSelectionModel().selectedItemProperty());
      this.valueDeserializerDropdown.setContentForInfoPopOver(this.createDeserializerHelp());
      LongBinding binding = (LongBinding)Bindings.createLongBinding(() -> {
         return !Strings.isNullOrEmpty((String)this.offsetTextField.textProperty().get()) ? Long.parseLong((String)this.offsetTextField.textProperty().get()) : -1L;
      }, new Observable[]{this.offsetTextField.textProperty()});
      this.viewModel.offsetProperty().bind(binding);
      this.dateTimeBinding = (ObjectBinding)Bindings.createObjectBinding(() -> {
         return this.datePicker.valueProperty().get() != null && this.timePicker.timeProperty().get() != null ? ((LocalDate)this.datePicker.valueProperty().get()).atTime((LocalTime)this.timePicker.timeProperty().get()) : null;
      }, new Observable[]{this.datePicker.valueProperty(), this.timePicker.timeProperty()});
      this.viewModel.startTimeProperty().bind(this.dateTimeBinding);
      this.offsetTextField.setTextFormatter(ControlHelpers.longFormatter());
      ComboBoxBinder.of(this.searchTypeDropdown.getField()).allowNull().withEnumValues(SearchType.class, new SearchType[0]).onChange((observable, oldValue, newValue) -> {
         ControlHelpers.setShown(false, this.dateTimeLbl, this.dateTimeHbox, this.offsetTextLbl, this.offsetTextField);
         if (newValue.equals(SearchType.TO_TIMESTAMP) || newValue.equals(SearchType.FROM_TIMESTAMP)) {
            ControlHelpers.setShown(true, this.dateTimeLbl, this.dateTimeHbox);
            if (newValue.equals(SearchType.TO_TIMESTAMP)) {
               this.dateTimeLbl.setText(Messages.translate("Before"));
            } else {
               this.dateTimeLbl.setText(Messages.translate("After"));
            }
         }

         if (newValue.equals(SearchType.TO_OFFSET) || newValue.equals(SearchType.FROM_OFFSET)) {
            ControlHelpers.setShown(true, this.offsetTextField, this.offsetTextLbl);
            if (!newValue.equals(SearchType.FROM_OFFSET)) {
               this.offsetTextLbl.setText(Messages.translate("End offset"));
            } else {
               this.offsetTextLbl.setText(Messages.translate("Start offset"));
            }
         }

      }).select(SearchType.LATEST);
      this.searchTypeDropdown.getField().valueProperty().bindBidirectional(this.viewModel.startPositionProperty());
      this.containsStringFilterTextField.textProperty().bindBidirectional(this.viewModel.filterTextProperty());
      CustomTextField searchField = this.containsStringFilterTextField.getField();
      this.filterToggle = FilterSearchHboxFactory.create();
      FilterSearchHboxFactory.attach(searchField, this.filterToggle);
      this.filterToggle.disableProperty().bind(this.containsStringFilterTextField.getField().textProperty().isEmpty());
      this.textFilterKey.disableProperty().bind(this.containsStringFilterTextField.getField().textProperty().isEmpty());
      this.textFilterValue.disableProperty().bind(this.containsStringFilterTextField.getField().textProperty().isEmpty());
      this.textFilterHeaders.disableProperty().bind(this.containsStringFilterTextField.getField().textProperty().isEmpty());
      this.viewModel.getCaseSensitive().bind(this.filterToggle.selectedProperty());
      this.viewModel.getIncludeKeys().bind(this.textFilterKey.selectedProperty());
      this.viewModel.getIncludeValues().bind(this.textFilterValue.selectedProperty());
      this.viewModel.getIncludeHeaders().bind(this.textFilterHeaders.selectedProperty());
      (new TableCellBinder()).setTextCallback((e) -> {
         return ((DeserializerOption)e).getLabel();
      }).apply(this.keyDeserializerDropdown.getField());
      Bindings.bindContent(this.keyDeserializerDropdown.getField().getItems(), this.viewModel.getKeyDeserializers());
      this.keyDeserializerDropdown.getField().getItems().addListener((ListChangeListener.Change<? extends DeserializerOption> change) -> {
         DeserializerOption defaultOption = (DeserializerOption)change.getList().stream().filter(DeserializerOption::isDefault).findFirst().orElse(null);
         this.keyDeserializerDropdown.getField().getSelectionModel().select(defaultOption);
      });
      (new TableCellBinder()).setTextCallback((e) -> {
         return ((DeserializerOption)e).getLabel();
      }).apply(this.valueDeserializerDropdown.getField());
      Bindings.bindContent(this.valueDeserializerDropdown.getField().getItems(), this.viewModel.getValueDeserializers());
      this.valueDeserializerDropdown.getField().getItems().addListener((ListChangeListener.Change<? extends DeserializerOption> change) -> {
         DeserializerOption defaultOption = (DeserializerOption)change.getList().stream().filter(DeserializerOption::isDefault).findFirst().orElse(null);
         this.valueDeserializerDropdown.getField().getSelectionModel().select(defaultOption);
      });
      this.messageDisplayAsTypeCombo.getField().getItems().addAll(DisplayType.values());
      this.messageDisplayAsTypeCombo.getField().getSelectionModel().select(DisplayType.STRING);
      this.messageDisplayAsTypeCombo.getField().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
         if (newValue != null) {
            this.createCodeArea(this.messageViewBorderPane, this.messageSearchTextBar, newValue, TopicMessagesTabView.MessageSection.CONTENT, this.selectedMessage);
         }

      });
      // BINARY is listed under a hex dump label
      StringConverter<DisplayType> displayConverter = new StringConverter<DisplayType>() {
         @Override
         public final DisplayType fromString(String value) {
            return "".equals(value) ? null : DisplayType.valueOf("HEX (pre-deserialization)".equals(value) ? "BINARY" : value);
         }

         @Override
         public final String toString(DisplayType value) {
            DisplayType enumInstance = value;
            if (value == null) {
               return "";
            } else {
               return DisplayType.BINARY == enumInstance ? Messages.translate("HEX (pre-deserialization)") : enumInstance.name();
            }
         }
      };
      this.messageDisplayAsTypeCombo.getField().setConverter(displayConverter);
      this.keyDisplayAsTypeCombo.getField().getItems().addAll(DisplayType.values());
      this.keyDisplayAsTypeCombo.getField().getSelectionModel().select(DisplayType.STRING);
      this.keyDisplayAsTypeCombo.getField().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
         if (newValue != null) {
            this.createCodeArea(this.keyViewBorderPane, this.keySearchTextBar, newValue, TopicMessagesTabView.MessageSection.KEY, this.selectedMessage);
         }

      });
      this.keyDisplayAsTypeCombo.getField().setConverter(displayConverter);
      this.topicMessagesLowerTabPane.getSelectionModel().select(this.messageDetailsViewTab);
      Bindings.bindContent(this.partitionDropdown.getField().getItems(), this.viewModel.partitionsProperty());
      VBox placeHolder = new VBox();
      Label noContentLabel = new Label("Search to display messages...");
      placeHolder.getChildren().add(noContentLabel);
      placeHolder.getChildren().add(searchButton);
      placeHolder.setAlignment(Pos.CENTER);
      this.messageItems = new MessageTableModel((ObservableList)this.viewModel.getMessages().get());
      this.messageTable = new TopicMessageTable(this.messageItems, this.services, this.clusterContext, LegacyServiceHolder.getSettingsCache(), this.viewModel.getStreaming().not(), placeHolder);
      this.nextButton = new Button(Messages.translate("Next"));
      this.nextButton.setId("messagesNextBtn");
      this.nextButton.getStyleClass().add("overlayed");
      this.nextButton.setDefaultButton(true);
      this.nextButton.setVisible(false);
      this.nextButton.visibleProperty().bind(this.viewModel.hasNextPageProperty());
      this.nextButton.setOnAction((event) -> {
         this.messageTable.scrollTo(0);
         this.viewModel.loadNextPage(this);
      });
      this.overlayInfoLabel = new OverlayInfoLabel();
      this.overlayInfoLabel.setTextContentForInfoPopOver("Depending on your search type/settings, the number of messages you see may differ than the actual number received; this is normal.");
      this.overlayInfoLabel.textProperty().bind(this.viewModel.getResultsSummary());
      this.overlayInfoLabel.setVisible(true);
      this.streamingButton = new StreamingButton(this.streamingProperty);
      this.streamingButton.visibleProperty().bind(this.viewModel.getStreaming());
      this.viewModel.getAutoScroll().bind(this.streamingButton.getSoundsProperty());
      this.streamingButton.setOnAction((event) -> {
         this.viewModel.stopStreaming();
      });
      this.streamingProperty.bindBidirectional(this.viewModel.getStreaming());
      this.messagesAnchorPane.getChildren().addAll(new Node[]{this.messageTable, this.overlayInfoLabel, this.nextButton, this.streamingButton});
      TableSelectionHelper.install(this.messageTable);
      AnchorPane.setTopAnchor(this.messageTable, 0.0); AnchorPane.setRightAnchor(this.messageTable, 0.0); AnchorPane.setBottomAnchor(this.messageTable, 0.0); AnchorPane.setLeftAnchor(this.messageTable, 0.0);
      AnchorPane.setBottomAnchor(this.nextButton, (double)5.0F);
      AnchorPane.setRightAnchor(this.nextButton, (double)10.0F);
      AnchorPane.setBottomAnchor(this.overlayInfoLabel, (double)5.0F);
      AnchorPane.setLeftAnchor(this.overlayInfoLabel, (double)5.0F);
      AnchorPane.setBottomAnchor(this.streamingButton, (double)5.0F);
      AnchorPane.setRightAnchor(this.streamingButton, (double)10.0F);
      this.viewModel.getMessages().addListener((observable, oldValue, newValue) -> {
         if (!newValue.isEmpty() && this.collapseAfter.isSelected()) {
            this.searchTitledPane.setExpanded(false);
         }

      });
      this.searchTitledPane.graphicProperty().bind(Bindings.createObjectBinding(() -> {
         HBox box = new HBox();
         Hyperlink link = null;
         Label searchLabel = new Label("Search");
         searchLabel.setGraphic(IconType.SEARCH.getGraphicNode());
         box.getChildren().add(searchLabel);
         if (this.searchTitledPane.isExpanded()) {
            if (!((ObservableList)this.viewModel.getMessages().get()).isEmpty() && ((ObservableList)this.viewModel.getMessages().get()).size() > 10) {
               link = new Hyperlink("collapse search");
            }
         } else {
            link = new Hyperlink("expand search");
         }

         if (link != null) {
            link.setOnAction((event) -> {
               this.searchTitledPane.setExpanded(!this.searchTitledPane.isExpanded());
            });
            Separator separator = new Separator(Orientation.VERTICAL);
            HBox graphicBox = new HBox(new Node[]{separator, link});
            graphicBox.setAlignment(Pos.CENTER);
            graphicBox.getStyleClass().add("text-separator-box");
            box.getChildren().add(graphicBox);
         }

         return box;
      }, new Observable[]{this.searchTitledPane.expandedProperty(), this.viewModel.getMessages()}));
      this.messageTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
      this.messageTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
         if (newValue != null) {
            BackgroundTask task = BackgroundTask.of(() -> {
               return RecordDetails.fromRecord(newValue.getRecord());
            }).onError((ex) -> {
               logger.error(ex.getMessage(), ex);
               this.services.getDialogService().showError(ButtonFactory.getWindow(this), Messages.translate("Error parsing topic content stats."), ex);
            }).onSuccess((recordDetails) -> {
               this.topicMessagesLowerTabPane.setDisable(false);
               this.selectedMessage = newValue.getRecord();
               this.messageDisplayAsTypeCombo.getField().getSelectionModel().select(null);
               this.messageDisplayAsTypeCombo.getField().getSelectionModel().select(recordDetails.getValueView());
               this.keyDisplayAsTypeCombo.getField().getSelectionModel().select(null);
               this.keyDisplayAsTypeCombo.getField().getSelectionModel().select(recordDetails.getKeyView());
               this.showHeaderTable(this.headerViewBorderPane);
               this.createRawArea(this.rawViewBorderPane);
               String keyType = Objects.toString(this.selectedMessage.getDecoded().getKeyMeta().get("type"), "none");
               String keySchemaId = Objects.toString(this.selectedMessage.getDecoded().getKeyMeta().get("schemaId"), "none");
               String valueType = Objects.toString(this.selectedMessage.getDecoded().getValueMeta().get("type"), "none");
               String valueSchemaId = Objects.toString(this.selectedMessage.getDecoded().getValueMeta().get("schemaId"), "none");
               this.fillSchemaInfo(this.keySchemaIdVersion, keySchemaId, keyType);
               this.fillPartitionInfo(this.keyPartitionOffset, String.valueOf(this.selectedMessage.getDecoded().getPartition()), String.valueOf(this.selectedMessage.getDecoded().getOffset()));
               this.fillSchemaInfo(this.valueSchemaIdVersion, valueSchemaId, valueType);
               this.fillPartitionInfo(this.valuePartitionOffset, String.valueOf(this.selectedMessage.getDecoded().getPartition()), String.valueOf(this.selectedMessage.getDecoded().getOffset()));
            });
            this.services.getMaskerService().runTask("Parsing topic content...", task);
         }

      });
      this.datePicker.setEditable(false);
      this.datePicker.setValue(LocalDate.now());
      VBox.setVgrow(this.messageTable, Priority.ALWAYS);
      this.viewModel.loadDeserializers(this);
      this.bindInfoVisibility();
      this.registerPulseListener();
      this.registerKeyHandler();
   }

   private DockToolbar createToolbar() {
      DockToolbar toolbar = new ClusterAwareDockToolbar(this.clusterContext, this.services.getStageService(), DockSide.BOTTOM, new SimpleStringProperty("Topic: " + this.topicInfo.getName()));
      toolbar.setUndockAction(() -> {
         this.splitPane.getItems().remove(this.lowerTabAnchorPane);
         return this.lowerTabAnchorPane;
      });
      toolbar.setRedockAction(() -> {
         this.splitPane.setDividerPosition(0, 0.8);
         this.splitPane.getItems().add(this.lowerTabAnchorPane);
      });
      return toolbar;
   }

   private void bindInfoVisibility() {
      BooleanProperty showInfo = this.services.getPreferencesService().getGeneralSettings().showInfoProperty();
      this.containsStringFilterTextField.addShowInfoBoolean(showInfo);
      this.searchTypeDropdown.addShowInfoBoolean(showInfo);
      this.partitionDropdown.addShowInfoBoolean(showInfo);
      this.keyDeserializerDropdown.addShowInfoBoolean(showInfo);
      this.valueDeserializerDropdown.addShowInfoBoolean(showInfo);
   }

   private VBox createDeserializerHelp() {
      VBox help = TooltipText.create("The deserializer converts raw byte data into readable values based on the chosen format.");
      TooltipText.addLines(help, "1. String (raw): Converts data to a text format (UTF-8).", "2. Schema Registry: Uses a Schema Registry, if configured, to decode data based on a registered schema.", "3. Int (32): Deserializes data as a signed 32-bit integer.", "4. Int (64): Deserializes data as a signed 64-bit integer.", "5. Unsigned Int (32): Deserializes data as an unsigned 32-bit integer.", "6. Unsigned Int (64): Deserializes data as an unsigned 64-bit integer.", "7. Hex: Deserializes data as hexadecimal; useful for binary data.", "8. MessagePack: Deserializes data as a MessagePack message.", "9. Protobuf (raw): Deserializes data as a Protobuf message.");
      return help;
   }

   private VBox createSearchHelp() {
      VBox help = TooltipText.create("You can search for messages using a variety of strategies:");
      TooltipText.addLines(help, "1. Offset start: Start searching from a specific offset.", "2. Offset end: Search up to a specific offset.", "3. Occurring after: Start searching from a specific timestamp.", "4. Occurring before: Search up to a specific timestamp.", "5. Newest: Search the most recent messages.", "6. Oldest: Search the oldest messages.", "7. Stream: Stream messages as they happen.");
      return help;
   }

   private String searchTypeText(SearchType searchTypeValue) {
      String text;
      switch (searchTypeValue) {
         case FROM_OFFSET -> text = Messages.translate("Offset start");
         case TO_OFFSET -> text = Messages.translate("Offset end");
         case FROM_TIMESTAMP -> text = Messages.translate("Occurring after");
         case TO_TIMESTAMP -> text = Messages.translate("Occurring before");
         case LATEST -> text = Messages.translate("Newest");
         case TAILING -> text = Messages.translate("Stream Live");
         case EARLIEST -> text = Messages.translate("Oldest");
         default -> text = null;
      }

      return text;
   }

   private CodeArea createRawArea(BorderPane borderPane) {
      DisplayType type = DisplayType.STRING;
      MessageSection section = TopicMessagesTabView.MessageSection.ALL_RAW;
      ConsumedRecord selectedMessage = this.selectedMessage;
      return this.createCodeArea(borderPane, this.rawSearchTextBar, type, section, selectedMessage);
   }

   private void showHeaderTable(BorderPane borderPane) {
      ClipboardService clipBoardManager = this.services.getClipBoardManager();
      ClusterContext context = this.clusterContext;
      borderPane.setCenter(new KeyValueTableView<>(clipBoardManager, (new HeadersTable(this.selectedMessage.getDecoded(), this.services)).getHeadersTable()));
   }

   @FXML
   private void getMessages() {
      this.viewModel.selectedPartitionsProperty().set(this.partitionDropdown.getField().getCheckModel().getCheckedItems());
      if (((SearchType)this.searchTypeDropdown.getField().getSelectionModel().getSelectedItem()).equals(SearchType.TAILING)) {
         this.streamingProperty.set(true);
         this.viewModel.startStreaming(this);
      } else {
         this.streamingProperty.set(false);
         this.viewModel.restartSearch(this);
      }

      this.messageItems.update();
      this.messageTable.setItems(this.messageItems.getItems());
      this.messageTable.setNotStreamingBinding(this.viewModel.getStreaming().not());
      if (!Strings.isNullOrEmpty(this.containsStringFilterTextField.getText())) {
         if (this.textFilterKey.isSelected()) {
            this.keySearchTextBar.setText(this.containsStringFilterTextField.getText(), this.filterToggle.isSelected());
         } else {
            this.keySearchTextBar.setText("", false);
         }

         if (this.textFilterValue.isSelected()) {
            this.messageSearchTextBar.setText(this.containsStringFilterTextField.getText(), this.filterToggle.isSelected());
         } else {
            this.messageSearchTextBar.setText("", false);
         }
      }

      this.overlayInfoLabel.show();
   }

   @FXML
   private void dumpToFile() {
      this.viewModel.selectedPartitionsProperty().set(this.partitionDropdown.getField().getCheckModel().getCheckedItems());
      this.viewModel.searchFirstPage(this);
   }

   private void registerPulseListener() {
      // flushes pending messages before each layout pulse of the current scene
      Runnable preLayoutHandler = () -> {
         this.viewModel.flushPending(false);
      };
      this.sceneProperty().addListener((observable, oldValue, newValue) -> {
         if (newValue == null && oldValue != null) {
            oldValue.removePreLayoutPulseListener(preLayoutHandler);
         }

         if (newValue != null) {
            newValue.addPreLayoutPulseListener(preLayoutHandler);
         }

      });
   }

   @Override
   public void cleanupToClose() {
      this.viewModel.stopStreaming();
   }

   @FXML
   private void viewSelectedMessageValue() {
      DecodedRecord decodedRecord = this.selectedMessage.getDecoded();
      String valueType = Objects.toString(decodedRecord.getValueMeta().get("type"), "none");
      this.openMessageWindow(Objects.toString(decodedRecord.getValueMeta().get("schemaId"), "none"), valueType, (DisplayType)this.messageDisplayAsTypeCombo.getField().getSelectionModel().getSelectedItem(), TopicMessagesTabView.MessageSection.CONTENT, this.selectedMessage);
   }

   @FXML
   private void viewSelectedMessageKey() {
      DecodedRecord decodedRecord = this.selectedMessage.getDecoded();
      String keyType = Objects.toString(decodedRecord.getKeyMeta().get("type"), "none");
      this.openMessageWindow(Objects.toString(decodedRecord.getKeyMeta().get("schemaId"), "none"), keyType, (DisplayType)this.keyDisplayAsTypeCombo.getField().getSelectionModel().getSelectedItem(), TopicMessagesTabView.MessageSection.KEY, this.selectedMessage);
   }

   private void openMessageWindow(String schemaId, String schemaType, DisplayType displayType, MessageSection section, ConsumedRecord message) {
      HBox schemaIdVersionHBox = new HBox();
      this.fillSchemaInfo(schemaIdVersionHBox, schemaId, schemaType);
      HBox partitionOffsetHBox = new HBox();
      this.fillPartitionInfo(partitionOffsetHBox, String.valueOf(message.getDecoded().getPartition()), String.valueOf(message.getDecoded().getOffset()));
      CodeArea codeArea = this.createCodeArea((BorderPane)null, (CodeAreaSearchTextBar)null, displayType, section, message);
      CodeAreaSearchTextBar textBar = new CodeAreaSearchTextBar(codeArea);
      HBox topBar = new HBox(5.0);
      topBar.getStyleClass().add("message-top-bar");
      topBar.setAlignment(Pos.CENTER);
      topBar.getChildren().addAll(new Node[]{partitionOffsetHBox, new Separator(Orientation.VERTICAL), schemaIdVersionHBox, new Spacer(), textBar});
      TopicMessageWindowView view = this.services.getObjectFactory().create(TopicMessageWindowView.class, new Object[]{this.services, this.clusterContext, this.topicInfo.getName(), message.getDecoded(), topBar, codeArea}).owner(this.topicMessagesLowerTabPane);
      this.services.getStageService().show(view);
   }

   private void fillSchemaInfo(HBox schemaIdVersionHbox, String schemaId, String type) {
      schemaIdVersionHbox.getChildren().clear();
      Label schemaIdLabel = new Label(Messages.translate("Schema ID:"));
      schemaIdLabel.getStyleClass().add("bold");
      Label schemaIdLable = new Label(schemaId);
      Label schemaTypeLabel = new Label(Messages.translate("Schema type:"));
      schemaTypeLabel.getStyleClass().add("bold");
      Label schemaTypeLabel2 = new Label(type);
      schemaIdVersionHbox.setSpacing((double)5.0F);
      schemaIdVersionHbox.getChildren().addAll(new Node[]{schemaIdLabel, schemaIdLable, new Separator(Orientation.VERTICAL), schemaTypeLabel, schemaTypeLabel2});
      schemaIdVersionHbox.setVisible(true);
      schemaIdVersionHbox.setAlignment(Pos.CENTER_LEFT);
   }

   private void fillPartitionInfo(HBox partitionOffsetHbox, String partition, String offset) {
      partitionOffsetHbox.getChildren().clear();
      Label partitionLabel = new Label(Messages.translate("Partition:"));
      partitionLabel.getStyleClass().add("bold");
      Label partitionLable = new Label(partition);
      Label offsetLabel = new Label(Messages.translate("Offset:"));
      offsetLabel.getStyleClass().add("bold");
      Label offsetLable = new Label(offset);
      partitionOffsetHbox.setSpacing((double)5.0F);
      partitionOffsetHbox.getChildren().addAll(new Node[]{partitionLabel, partitionLable, new Separator(Orientation.VERTICAL), offsetLabel, offsetLable});
      partitionOffsetHbox.setVisible(true);
      partitionOffsetHbox.setAlignment(Pos.CENTER_LEFT);
   }

   private CodeArea createCodeArea(BorderPane borderPane, CodeAreaSearchTextBar codeAreaSearchTextBar, DisplayType displayType, MessageSection section, ConsumedRecord message) {
      byte[] bys = null;
      String body;
      if (MessageSection.ALL_RAW.equals(section)) {
         body = RecordDetails.summarize(this.selectedMessage, true);
      } else {
         if (DisplayType.BINARY.equals(displayType)) {
            if (section.equals(MessageSection.CONTENT)) {
               bys = message.getDecoded().getValueBytes();
            } else if (section.equals(MessageSection.KEY)) {
               bys = message.getDecoded().getKeyBytes();
            }
         } else if (section.equals(MessageSection.CONTENT)) {
            bys = TextUtils.toBytes(message.getDecoded().getValueString());
         } else if (section.equals(MessageSection.KEY)) {
            bys = TextUtils.toBytes(message.getDecoded().getKeyString());
         }

         body = bys == null ? "" : (new String(bys)).trim();
      }

      String text = body;
      BaseCodeArea codeArea;
      if (displayType.equals(DisplayType.XML)) {
         codeArea = this.createXmlArea(borderPane, text);
      } else if (displayType.equals(DisplayType.JSON)) {
         codeArea = this.createJsonArea(borderPane, text);
      } else if (!displayType.equals(DisplayType.STRING)) {
         if (displayType.equals(DisplayType.BINARY)) {
            codeArea = this.createTextArea(borderPane, MessageBytes.toHexDump(bys));
         } else {
            codeArea = this.createTextArea(borderPane, text);
         }
      } else {
         codeArea = this.createTextArea(borderPane, text);
      }

      if (codeAreaSearchTextBar != null) {
         codeAreaSearchTextBar.setCodeArea(codeArea);
      }

      return codeArea;
   }

   private XMLCodeArea createXmlArea(BorderPane borderPane, String text) {
      return borderPane == null ? CodeAreaFactory.xmlArea(text) : CodeAreaFactory.xmlArea(borderPane, text);
   }

   private JSONCodeArea createJsonArea(BorderPane borderPane, String text) {
      return borderPane == null ? CodeAreaFactory.create(text, false) : CodeAreaFactory.create(borderPane, text, false);
   }

   private BaseCodeArea createTextArea(BorderPane borderPane, String text) {
      return borderPane == null ? CodeAreaFactory.textArea(text, false) : CodeAreaFactory.textArea(borderPane, text, false);
   }

   private CodeArea createPlainArea(BorderPane borderPane, String text) {
      return borderPane == null ? CodeAreaFactory.textArea(text, false) : CodeAreaFactory.textArea(borderPane, text, false);
   }

   @FXML
   private void refresh() {
      this.viewModel.loadDeserializers(this);
      this.viewModel.refreshTopic(this);
   }

   private void registerKeyHandler() {
      this.addEventHandler(KeyEvent.KEY_PRESSED, (event) -> {
         Optional<KeyBinding> binding = this.services.getKeyBindingRepository().findBinding(event);
         if (binding.isPresent()) {
            switch ((KeyBinding)binding.get()) {
               case ENTER:
                  this.searchBtn.requestFocus();
                  this.getMessages();
                  event.consume();
               default:
            }
         }
      });
   }

   @Generated
   public TopicMessagesViewModel getViewModel() {
      return this.viewModel;
   }

   public static enum MessageSection {
      CONTENT,
      KEY,
      ALL_RAW;
   }
}
