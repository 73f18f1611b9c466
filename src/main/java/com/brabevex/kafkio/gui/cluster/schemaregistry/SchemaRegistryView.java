/*
 * Builds the Schema Registry pane for one cluster: a filterable, sortable table of the latest
 * schema subjects, a header with the global compatibility combo and tool bars, and lower tabs
 * showing the selected schema's text and all its versions. Loading fills the FXML fields, then
 * initialize creates the SchemaRegistryViewModel and wires everything to it. The table selection
 * and the state manager's per-cluster schema holder are kept in step by two listeners that skip
 * redundant updates. The compatibility combo pushes user choices to the view model and rolls back
 * when it reports false.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry;

import atlantafx.base.controls.Spacer;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.CodeAreaSearchTextBar;
import com.brabevex.common.javafx.gui.controls.codearea.BaseCodeArea;
import com.brabevex.common.javafx.gui.controls.codearea.CodeAreaFactory;
import com.brabevex.common.javafx.gui.controls.dock.DockSide;
import com.brabevex.common.javafx.gui.controls.dock.DockToolbar;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ClipBoardManager;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHboxFactory;
import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.cluster.ClusterSectionLabel;
import com.brabevex.kafkio.gui.cluster.schemaregistry.table.SchemasTable;
import com.brabevex.kafkio.gui.cluster.schemaregistry.tabs.allversions.AllSchemaVersionsTabView;
import com.brabevex.kafkio.gui.util.ClusterAwareDockToolbar;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.tobiasdiez.easybind.EasyBind;
import com.tobiasdiez.easybind.EasyObservableList;

import ct.mapping.SchemaSubjectMapper;
import app.registry.SchemaRegistryService.VersionedSchema;
import app.schema.SchemaParser;

import jakarta.inject.Inject;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SchemaRegistryView extends BorderPane {

    private final ClusterContext clusterContext;

    private final StringProperty subjectTitle = new SimpleStringProperty("");

    @FXML
    private VBox topVbox;
    private Button refreshButton;

    @FXML
    private BorderPane currentSchemaTabViewBorderPane;

    @FXML
    private BorderPane allSchemaVersionsTabViewBorderPane;

    @FXML
    private TabPane lowerTabPane;

    @FXML
    private HBox keySchemaIdVersion;

    @FXML
    private Button viewButton;

    @FXML
    private Label paneSubTitle;

    @Inject
    private KafkIoServices services;

    private CompatibilityHbox compatibilityBox;

    private SchemaRegistryViewModel viewModel;

    @FXML
    private CodeAreaSearchTextBar searchTextBar;

    @FXML
    private HBox headerBox;

    @FXML
    private AnchorPane lowerTabAnchorPane;

    @FXML
    private SplitPane splitPane;

    @FXML
    private ClusterSectionLabel paneTitle;

    public SchemaRegistryView(final ClusterContext clusterContext) {
        super();
        this.clusterContext = clusterContext;
        // clusterContext is assigned before load because initialize, run while loading, reads it
        // to build the view model and tool bars.
        ViewLoader.view(this).root(this).load();
        // The id joins the class's simple name with a slug of the cluster's id name and converts
        // it to kebab case, so each cluster's pane gets its own id.
        setId(TextUtils.toKebabCase(this.getClass().getSimpleName() + TextUtils.slugify(clusterContext.getIdName())));
    }

    @FXML
    private void initialize() {

        this.viewModel = new SchemaRegistryViewModel(clusterContext, services);
        // The lower tabs stay disabled while the selected schema holder is empty and enable once a
        // subject is selected.
        lowerTabPane.disableProperty().bind(
                viewModel.getSelectedSchemaProperty().presentProperty().not());

        bindSubtitle();
        // setupRefreshButton and setupCompatibility must run before headerBox is filled, since
        // they create refreshButton and compatibilityBox; adding a null child would fail.
        setupRefreshButton();
        setupCompatibility();

        headerBox.getChildren()
                .addAll(
                        new Spacer(),
                        compatibilityBox,
                        new SchemaRegistryToolBar(services, clusterContext),
                        refreshButton);

        final var toolbar = new SchemaToolBar(services, clusterContext);
        // Maps the view model's latest schemas to DTOs as a live list, so table rows follow
        // changes in the state manager.
        final EasyObservableList<SchemaSubjectDTO> subjects = EasyBind.map(viewModel.getSchemas(),
                SchemaSubjectMapper::toDto);

        final var hbox = FilterSearchHboxFactory.create(Messages.get("Filter schemas..."),
                subjects, SchemaSubjectDTO::getSubject);

        hbox.getChildren().addAll(toolbar, refreshButton);

        topVbox.getChildren().add(hbox);

        // The table is built over the filtered list, so typing in the filter narrows the rows.
        final var table = createSchemasTable(hbox.getFilteredList());

        topVbox.getChildren().add(new OverlayTableView(table, "Schemas"));

        // Registers the selection listener that rebuilds the current-schema code area and the
        // versions view.
        bindCompatibilityListener();

        // Initial load: submits the schema refresh task and fetches the global compatibility level
        // for the combo.
        refreshAllSchemas();

        buildSchemaInfoBar(keySchemaIdVersion);

        final var dockToolbar = createDockToolbar();
        dockToolbar.setToolbarEnabledProperty(lowerTabPane.disabledProperty().not());
        lowerTabAnchorPane.getChildren().add(dockToolbar);

        paneTitle.setDuplication(clusterContext, this.getClass());
    }

    private DockToolbar createDockToolbar() {

        // The dock title follows the subtitle, e.g. "Schema Registry" followed by "  —  orders"
        // when subject orders is selected.
        final StringExpression dockingTitle = Bindings.concat("Schema Registry", paneSubTitle.textProperty());
        final var d = new ClusterAwareDockToolbar(clusterContext, services.getStageService(), DockSide.BOTTOM,
                dockingTitle);

        // Undocking detaches the lower anchor pane from the split pane and returns it for the dock
        // toolbar to host; redocking appends it again with the divider at 0.8.
        d.setUndockAction(() -> {
            splitPane.getItems().remove(lowerTabAnchorPane);
            return lowerTabAnchorPane;
        });

        d.setRedockAction(() -> {
            splitPane.setDividerPosition(0, 0.8D);
            splitPane.getItems().add(lowerTabAnchorPane);
        });

        return d;
    }

    private void bindCompatibilityListener() {
        viewModel.getSelectedSchemaProperty().addListener((observable, oldValue, newValue) -> {

            // An empty Optional, as when the selection is cleared, leaves the previous schema's
            // code area and versions view in place.
            newValue.ifPresent(versionedSchema -> {

                final var text = versionedSchema.getSchema();

                final BaseCodeArea bca;

                var schemaTypeOf = schemaTypeOf(versionedSchema);

                // Only a recognised type other than JSON and AVRO uses the two-argument create;
                // JSON, AVRO and a null result from schemaTypeOf pass false as the extra argument.
                if (schemaTypeOf != null && !schemaTypeOf.equals(SchemaParser.JSON) && !schemaTypeOf.equals(SchemaParser.AVRO)) {
                    bca = CodeAreaFactory.create(currentSchemaTabViewBorderPane, text);
                } else {
                    bca = CodeAreaFactory.create(currentSchemaTabViewBorderPane, text, false);
                }

                // The search bar is pointed at the new code area so searches run on the schema now
                // shown.
                searchTextBar.setCodeArea(bca);

                // versions table
                var versions = viewModel.getVersions(versionedSchema.getSubject());
                // The versions list may still be empty here; selectSubject submits a fetch in that
                // case, and the mapped list follows the list it wraps as it fills.
                final EasyObservableList<SchemaSubjectDTO> schemaVersions = EasyBind.map(versions, SchemaSubjectMapper::toDto);

                // create view each time
                final var view = services.getObjectFactory().create(AllSchemaVersionsTabView.class, clusterContext,
                        schemaVersions);
                allSchemaVersionsTabViewBorderPane.setCenter(view);
            });
        });
    }

    /**
     * Returns null and logs a warning when the schema or its type string is null; otherwise it
     * resolves the type string through SchemaParser.fromValue.
     */
    private SchemaParser schemaTypeOf(final VersionedSchema versionedSchema) {
        SchemaParser schemaTypeOf = null;
        if (versionedSchema != null && versionedSchema.getSchemaType() != null) {
            schemaTypeOf = SchemaParser.fromValue(versionedSchema.getSchemaType());
        } else {
            log.warn("Schema type is null for subject: {}", versionedSchema != null ? versionedSchema.getSubject() : "null");
        }
        return schemaTypeOf;
    }

    private SchemasTable createSchemasTable(final FilteredList<SchemaSubjectDTO> filteredList) {

        final var sorted = new SortedList<>(filteredList);

        final var table = new SchemasTable(sorted, services, clusterContext, LegacyServiceHolder.getSettingsCache());

        // we only allow 1 selection
        table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        // model --> table select
        final var selected = services.getStateManager().getSchemaHolder(clusterContext);
        // Model to table: a schema selected elsewhere has its DTO selected in the table, which
        // relies on DTO equality to find the row.
        selected.addListener((observer, oldValue, newValue) -> {

            if (newValue != null && newValue.isPresent()) {

                final var dto = SchemaSubjectMapper.toDto(newValue.get());
                // subject selected, select in table
                table.getSelectionModel().select(dto);
                // scroll into view if the selected row is not visible
                int selectedIndex = table.getSelectionModel().getSelectedIndex();

                boolean visible;
                TableViewSkin ts = (TableViewSkin) table.getSkin();
                if (ts == null) {
                    // if we don't know, might as well scroll
                    visible = false;
                } else {
                    // Takes the skin's second child as the VirtualFlow that holds the rows.
                    VirtualFlow vf = (VirtualFlow) ts.getChildren().get(1);
                    // With no visible cells, the row counts as visible and no scroll happens.
                    if (vf.getFirstVisibleCell() == null || vf.getLastVisibleCell() == null) {
                        visible = true;
                    } else {
                        // calculate indices
                        final int firstVisibleCell = vf.getFirstVisibleCell().getIndex();
                        final int lastVisibleCell = vf.getLastVisibleCell().getIndex();
                        // Example: rows 10 to 30 on screen and selected index 35 gives false, so
                        // the table scrolls; index 20 gives true and the view stays put.
                        visible = selectedIndex >= firstVisibleCell && selectedIndex <= lastVisibleCell;
                    }
                }
                if (!visible) {
                    table.scrollTo(dto);
                }
            }
        });

        // table select --> model
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

            // ensure the model matches the table

            // skip setting the selected if already selected
            if (selected.presentProperty().get()) {
                // Comparing as DTOs stops a loop: selecting the row in the model-to-table listener
                // fires this listener, and returning here keeps selectSubject from running again
                // for the same subject.
                final var dto = SchemaSubjectMapper.toDto(selected.get().get());
                if (dto.equals(newValue)) {
                    return;
                }
            }
            // A null newValue makes selectSubject select null in the shared holder.
            viewModel.selectSubject(this, newValue);
        });

        return table;
    }

    private void setupRefreshButton() {
        refreshButton = ButtonFactory.createButton(Messages.get("Refresh All Schemas"));
        refreshButton.setOnAction(value -> {
            refreshAllSchemas();
        });
    }

    private void bindSubtitle() {

        // The subtitle is a dash and the selected subject, e.g. "  —  orders", or empty when
        // nothing is selected; the dock title reuses it.
        final StringBinding binding = Bindings.createStringBinding(() -> {
            if (viewModel.getSelectedSchemaProperty().get().isPresent()) {
                return "  —  " + viewModel.getSelectedSchemaProperty().get().get().getSubject();
            } else {
                return "";
            }
        }, viewModel.getSelectedSchemaProperty());
        paneSubTitle.textProperty().bind(binding);
        ClipBoardManager.addCopyContextMenu(paneSubTitle, Messages.get("subject"), viewModel::copySubject);
    }

    private void setupCompatibility() {
        this.compatibilityBox = new CompatibilityHbox();

        compatibilityBox.addShowInfoBoolean(services.getPreferencesService().getGeneralSettings().showInfoProperty());

        final var combo = compatibilityBox.getCompatibilityCombo().getField();

        // Model to combo: a level loaded from the registry is shown in the combo. That selection
        // fires the listener below, but changeGlobalCompatibility returns true at once because the
        // level already equals the model's, so no dialog appears.
        viewModel.getCompatibilityLevelProperty().addListener((observable, oldValue, newValue) -> {
            combo.getSelectionModel().select(newValue);
        });

        combo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

            // On false the combo goes back to oldValue; that selection fires this listener again,
            // and since the model still holds the old level it returns true without asking.
            final boolean success = viewModel.changeGlobalCompatibility(this, newValue);
            if (!success) {
                combo.getSelectionModel().select(oldValue);
            }
        });
    }

    private void refreshAllSchemas() {
        // Delegates to the view model's compatibility load, which also submits the schema refresh
        // task.
        viewModel.loadDefaultCompatibility(this);
    }

    private void buildSchemaInfoBar(final HBox infoBar) {
        // Add labels to show the schema id and version

        Label schemaIdLabel = new Label(Messages.get("Schema ID:"));
        schemaIdLabel.getStyleClass().add("bold");

        Label schemaIdValue = new Label();
        // Both value labels are bound to view model bindings that yield the selected schema's id
        // and version, or empty text when none is selected.
        schemaIdValue.textProperty().bind(this.viewModel.getSchemaIdText());

        Label versionLabel = new Label(Messages.get("Version:"));
        versionLabel.getStyleClass().add("bold");

        Label versionValue = new Label("Version: ");
        versionValue.textProperty().bind(this.viewModel.getSchemaVersionText());

        infoBar.setSpacing(5);

        infoBar.getChildren().addAll(schemaIdLabel, schemaIdValue, new Separator(Orientation.VERTICAL),
                versionLabel, versionValue
        );

        infoBar.setVisible(true);

        infoBar.setAlignment(Pos.CENTER_LEFT);

    }

    @FXML
    public void viewSchema() {
        // openSchemaWindow throws when nothing is selected, because it unwraps the holder with
        // orElseThrow.
        this.viewModel.openSchemaWindow(lowerTabAnchorPane);
    }

}
