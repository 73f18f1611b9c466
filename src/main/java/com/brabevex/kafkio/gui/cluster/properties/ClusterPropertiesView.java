/*
 * Builds the cluster-properties dialog from FXML and turns its result into a ClusterContext.
 * Loading the view runs initialize, which creates the five settings panels and the
 * ClusterSettingsForm (tabsModel), then wraps each panel in a scrollable tab. After loading, the
 * constructor wires the dialog buttons. Save is enabled by panel validity, and four test buttons
 * each call a tabsModel test method. The Schema Registry, Kafka Connect and ksqlDB test buttons
 * are shown only on their own tab and depend on that panel's use flag. The result converter hands
 * the pressed button to tabsModel.
 */
package com.brabevex.kafkio.gui.cluster.properties;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.helpers.ControlHelpers;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.properties.general.GeneralPropertiesView;
import com.brabevex.kafkio.gui.cluster.properties.kafkaconnect.KafkaConnectPropertiesView;
import com.brabevex.kafkio.gui.cluster.properties.ksqldb.KsqldbPropertiesView;
import com.brabevex.kafkio.gui.cluster.properties.schemaregistry.SchemaRegistryPropertiesView;
import com.brabevex.kafkio.gui.cluster.properties.security.SecurityPropertiesView;
import com.brabevex.kafkio.gui.util.BaseDialog;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.base.Strings;

import ct.styling.SceneStyler;

import jakarta.inject.Inject;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

// Dialog for editing the properties of a Cluster.
public class ClusterPropertiesView extends BaseDialog<ClusterContext> {

    @FXML
    private ButtonType testConnectionButton;
    @FXML
    private ButtonType testSchemaRegistryButton;
    @FXML
    private ButtonType testKafkaConnectButton;
    @FXML
    private ButtonType testKsqldbButton;


    @FXML
    private TabPane tabPane;


    @FXML
    private ButtonType saveButton;

    @Inject
    private SceneStyler sceneStyler;

    /**
     * Created in initialize; every button setup and the result converter read it, so none of them
     * can run before the view is loaded.
     */
    private ClusterSettingsForm tabsModel;


    /**
     * Kept in fields because the button setups read their view models' use flags after initialize
     * has built them.
     */
    private SchemaRegistryPropertiesView schemaRegistryView;
    private KafkaConnectPropertiesView kafkaConnectView;
    private KsqldbPropertiesView ksqldbView;
    /**
     * The cluster being edited; it is handed to every panel and to tabsModel.
     */
    private final ClusterContext appContext;
    /**
     * Application services; only tabsModel receives them.
     */
    private final KafkIoServices appContext2;

    public ClusterPropertiesView(KafkIoServices appContext2) {
        // Starts from a fresh ClusterContext instead of an existing cluster's.
        this(new ClusterContext(), appContext2);
    }

    public ClusterPropertiesView(ClusterContext appContext, KafkIoServices appContext2) {
        this.appContext = appContext;
        this.appContext2 = appContext2;

        // load() is where the injected fields, including sceneStyler, and the @FXML initialize
        // method are filled in, so the lines after it can use them.
        ViewLoader.view(this)
                .load()
                .setAsDialogPane(this);
        sceneStyler.applyStyles(getDialogPane().getScene());

        // Must follow load(): it looks up buttons on the dialog pane and reads tabsModel, which
        // initialize has just created.
        findDefaultButton();
    }

    private void findDefaultButton() {
        Button btn = (Button) getDialogPane().lookupButton(saveButton);
        // Save stays disabled while the property that validProperty2 returns for all five panel
        // classes is false.
        BooleanProperty allOthersValid = tabsModel.validProperty2(GeneralPropertiesView.class
                , SchemaRegistryPropertiesView.class, KafkaConnectPropertiesView.class
                , KsqldbPropertiesView.class, SecurityPropertiesView.class);
        btn.disableProperty().bind(allOthersValid.not());

        // The broker test button has no disable or visibility binding here, so it shows on every
        // tab.
        ControlHelpers.addButtonHandler(testConnectionButton, getDialogPane(), evt -> testConnection());

        setupSchemaRegistryButton();

        getDefaultButtonType();
        setupKsqldbButton();

        // Whatever tabsModel.handleButtonResult returns for the pressed ButtonType becomes the
        // dialog's result.
        setResultConverter((ButtonType buttonType) -> tabsModel.handleButtonResult(buttonType));
    }

    /**
     * Wires the Kafka Connect test button in the same pattern as the ksqlDB and Schema Registry
     * buttons.
     */
    private void getDefaultButtonType() {
        // Set up the Kafka Connect test button
        Button defaultKsButton = (Button) getDialogPane().lookupButton(testKafkaConnectButton);
        BooleanProperty allOthersValid = tabsModel.validProperty2(GeneralPropertiesView.class, SecurityPropertiesView.class);
        defaultKsButton.disableProperty().bind(allOthersValid.not());
        BooleanProperty kafkaConnectValid = tabsModel.validProperty2(KafkaConnectPropertiesView.class);
        // Disabled while the Kafka Connect use flag is off or the Kafka
        // Connect panel is invalid.
        BooleanBinding disable = Bindings.createBooleanBinding(() -> {
            // Example: use flag on and panel valid gives !true || !true = false, so the button is
            // enabled; turning the flag off disables it whatever the validity.
            boolean valid = kafkaConnectValid.get();
            return !kafkaConnectView.getViewModel().getUseConnect().get() || !valid;
        }, kafkaConnectView.getViewModel().getUseConnect(), kafkaConnectValid);
        defaultKsButton.disableProperty().bind(disable);

        // The test matches on tab text, so it only works if KafkaConnectPropertiesView's
        // getTabName, which titles its tab in initialize, equals TAB_NAME.
        BooleanBinding shouldShow = Bindings.createBooleanBinding(() -> {
            Tab tab = tabPane.getSelectionModel().selectedItemProperty().get();
            String tabName = tab.getText();
            return tabName.equals(KafkaConnectPropertiesView.TAB_NAME);
        }, tabPane.getSelectionModel().selectedItemProperty());
        ControlHelpers.bindVisibility(defaultKsButton, shouldShow);
        // The handler calls testKafkaConnect, which hands the dialog pane to tabsModel.
        ControlHelpers.addButtonHandler(testKafkaConnectButton, getDialogPane(), evt -> testKafkaConnect());
    }

    private void setupKsqldbButton() {
        Button defaultKsButton = (Button) getDialogPane().lookupButton(testKsqldbButton);
        BooleanProperty allOthersValid = tabsModel.validProperty2(GeneralPropertiesView.class, SecurityPropertiesView.class);
        defaultKsButton.disableProperty().bind(allOthersValid.not());
        BooleanProperty ksqldbValid = tabsModel.validProperty2(KsqldbPropertiesView.class);
        // Disabled while the ksqlDB use flag is off or the ksqlDB panel is
        // invalid.
        BooleanBinding disable = Bindings.createBooleanBinding(() -> {
            // Recomputed whenever the ksqlDB use flag or the panel's validity property changes,
            // because both are listed as dependencies.
            boolean valid = ksqldbValid.get();
            return !ksqldbView.getViewModel().getUse().get() || !valid;
        }, ksqldbView.getViewModel().getUse(), ksqldbValid);
        defaultKsButton.disableProperty().bind(disable);

        // Visible only while the selected tab's text equals KsqldbPropertiesView.TAB_NAME.
        BooleanBinding shouldShow = Bindings.createBooleanBinding(() -> {
            Tab tab = tabPane.getSelectionModel().selectedItemProperty().get();
            String tabName = tab.getText();
            return tabName.equals(KsqldbPropertiesView.TAB_NAME);
        }, tabPane.getSelectionModel().selectedItemProperty());
        ControlHelpers.bindVisibility(defaultKsButton, shouldShow);

        ControlHelpers.addButtonHandler(testKsqldbButton, getDialogPane(), evt -> testKsqldb());
    }

    private void setupSchemaRegistryButton() {
        Button defaultKsButton = (Button) getDialogPane().lookupButton(testSchemaRegistryButton);
        // Starts hidden, before the tab-based visibility binding is attached.
        defaultKsButton.setVisible(false);
        BooleanProperty srValid = tabsModel.validProperty2(SchemaRegistryPropertiesView.class);
        // Disabled while the Schema Registry use flag is off or its panel is
        // invalid.
        BooleanBinding disable = Bindings.createBooleanBinding(() -> {
            boolean valid = srValid.get();
            // Same rule as the other endpoint buttons: the button is enabled only when Schema
            // Registry use is on and its panel is valid.
            return !schemaRegistryView.getViewModel().getUseSchemaRegistry().get() || !valid;
        }, schemaRegistryView.getViewModel().getUseSchemaRegistry(), srValid);
        defaultKsButton.disableProperty().bind(disable);

        // Only visible on the Schema Registry tab
        BooleanBinding shouldShow = Bindings.createBooleanBinding(() -> {
            Tab tab = tabPane.getSelectionModel().selectedItemProperty().get();
            String tabName = tab.getText();
            return tabName.equals(SchemaRegistryPropertiesView.TAB_NAME);
        }, tabPane.getSelectionModel().selectedItemProperty());
        ControlHelpers.bindVisibility(defaultKsButton, shouldShow);

        ControlHelpers.addButtonHandler(testSchemaRegistryButton, getDialogPane(), evt -> testSchemaRegistry());
    }

    /**
     * Each test method only forwards the dialog pane to the matching tabsModel method.
     */
    private void testConnection() {
        tabsModel.testBrokers(getDialogPane());
    }

    private void testSchemaRegistry() {
        tabsModel.testSchemaRegistry(getDialogPane());
    }

    private void testKafkaConnect() {
        tabsModel.testKafkaConnect(getDialogPane());
    }

    private void testKsqldb() {
        tabsModel.testKsqlDb(getDialogPane());
    }

    @FXML
    private void initialize() {
        // These three views are created before the list, so the same instances sit both in the
        // fields and in tabsModel's panels.
        schemaRegistryView = new SchemaRegistryPropertiesView(appContext);
        kafkaConnectView = new KafkaConnectPropertiesView(appContext);
        ksqldbView = new KsqldbPropertiesView(appContext);
        // The list order is the order in which the tabs are added below.
        tabsModel = new ClusterSettingsForm(appContext,
                List.of(new GeneralPropertiesView(getDialogPane(), appContext),
                        new SecurityPropertiesView(appContext),
                        schemaRegistryView,
                        kafkaConnectView,
                        ksqldbView
                ), appContext2);

        // Runs before any values are refreshed, using the name already held in appContext.
        updateTitle();

        for (SettingsPanel panel : tabsModel.getPanels()) {
            // Each panel's content is wrapped in a ScrollPane that stretches to the tab, so panels
            // larger than the dialog scroll.
            ScrollPane scrollPane = new ScrollPane(panel.getBuilder());
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);
            Tab tab = new Tab(panel.getTabName(), scrollPane);
            tabPane.getTabs().add(tab);

            // Only panels of this type get their preferred size bound to the tab pane and the
            // propertiesTab style class.
            if (panel instanceof AbstractClusterPropertiesTabView tabView) {
                tabView.prefHeightProperty().bind(tabPane.tabMaxHeightProperty());
                tabView.prefWidthProperty().bind(tabPane.widthProperty());
                tabView.getStyleClass().add("propertiesTab");
            }

        }
        // Called once after every tab exists, so each panel is filled from appContext.
        tabsModel.refreshValues();
    }

    private void updateTitle() {
        // Example: name "prod" translates the pattern with "prod" as its argument; a null or empty
        // name gives the plain title.
        if (!Strings.isNullOrEmpty(appContext.getClusterProperties().getName())) {
            setTitle(Messages.translate("%0 - Cluster Properties", appContext.getClusterProperties().getName()));
        } else {
            setTitle(Messages.translate("Cluster Properties"));
        }
    }
}
