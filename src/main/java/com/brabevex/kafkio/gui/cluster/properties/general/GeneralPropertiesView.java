/*
 * Builds the General tab, whose name, bootstrap servers and colour controls are bound both ways to
 * a GeneralPropertiesViewModel. Edits therefore land in the model at once, and load() shows up in
 * the controls at once. The Test link and the Docker link pass their work to the model. Validation
 * marks are attached to the name and bootstrap fields on a later turn of the FX thread.
 */
package com.brabevex.kafkio.gui.cluster.properties.general;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.gui.util.ValidationDecoration;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.properties.AbstractClusterPropertiesTabView;
import com.brabevex.kafkio.gui.common.LabelAndNote;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.visualization.ControlsFxVisualizer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/** "General" tab: cluster name, bootstrap servers and colour. */
public class GeneralPropertiesView extends AbstractClusterPropertiesTabView<GeneralPropertiesViewModel> {

    /**
     * There is one visualizer per checked field, so each field shows its own validation state.
     */
    private final ControlsFxVisualizer nameVisualizer = new ControlsFxVisualizer();
    private final ControlsFxVisualizer bootstrapVisualizer = new ControlsFxVisualizer();

    public GeneralPropertiesView(Node node, ClusterContext clusterContext) {
        // These two fields satisfy the base class's rule that they are set before the dialog calls
        // setValues or populateWithSettings.
        this.clusterContext = clusterContext;
        // The services come from afterburner's Injector, because this tab is not built through
        // FXML.
        viewModel = new GeneralPropertiesViewModel(node, clusterContext, Injector.instantiateModelOrService(KafkIoServices.class));

        InfoTextField name = new InfoTextField();
        name.setId("clusterName");
        // The binding goes both ways, so load() fills the field and typing updates the model that
        // save() reads.
        name.textProperty().bindBidirectional(viewModel.nameProperty());
        InfoTextField bootstrapServers = new InfoTextField();
        bootstrapServers.setId("bootstrapServers");
        // The prompt shows the expected form: comma-separated host:port pairs.
        bootstrapServers.setPromptText("host1:9092, host2:9092");
        bootstrapServers.textProperty().bindBidirectional(viewModel.bootstrapServersProperty());
        Hyperlink test = new Hyperlink(Messages.get("Test"));
        test.setId("bootstrapNetworkTest");
        // The tab itself is passed to testConnection.
        test.setOnAction(e -> viewModel.testConnection(this));
        CheckBox useColor = new CheckBox(Messages.get("Colour"));
        useColor.selectedProperty().bindBidirectional(viewModel.getUseColor());
        ColorPicker color = new ColorPicker();
        color.valueProperty().bindBidirectional(viewModel.getColor());
        // The picker is disabled while the box is unticked, but its value stays bound to the
        // model.
        color.disableProperty().bind(useColor.selectedProperty().not());
        Hyperlink docker = new Hyperlink(Messages.get("Sample Docker Compose"));
        docker.setOnAction(e -> viewModel.runDockerSetup());

        GridPane grid = new GridPane(10, 10);
        ColumnConstraints grow = new ColumnConstraints();
        grow.setHgrow(Priority.ALWAYS);
        // The first column keeps the labels at their natural width, and the second takes all spare
        // width for the fields.
        grid.getColumnConstraints().addAll(new ColumnConstraints(), grow);
        grid.addRow(0, new LabelAndNote(Messages.get("Name"), ""), name);
        // The note under the label names the client setting that this field holds.
        grid.addRow(1, new LabelAndNote(Messages.get("Bootstrap Servers"), "bootstrap.servers"), bootstrapServers, test);
        grid.addRow(2, useColor, color);
        getChildren().addAll(grid, docker);
        setSpacing(10);
        setPadding(new Insets(10));

        nameVisualizer.setDecoration(new ValidationDecoration());
        bootstrapVisualizer.setDecoration(new ValidationDecoration());
        // Visualisation starts only after the constructor has returned and the fields sit in the
        // grid. The third argument marks each field as required.
        Platform.runLater(() -> {
            nameVisualizer.initVisualization(viewModel.nameValidationStatus(), name.getField(), true);
            bootstrapVisualizer.initVisualization(viewModel.bootstrapValidationStatus(), bootstrapServers.getField(), true);
        });
    }

    @Override
    public String getTabName() {
        return Messages.get("General");
    }

    @Override
    public ValidationStatus validator() {
        return viewModel.validationStatus();
    }
}
