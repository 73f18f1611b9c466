/*
 * A reusable VBox that edits one HTTP endpoint. It loads its own FXML with itself as root, and its
 * EndpointType sets the prompt, label and URL check. initialize creates an EndpointViewModel and
 * binds the URL, proxy and basic-auth controls both ways to it. It also attaches validation
 * decorations and draws one grid row per header already in the model's list. addHeader and the
 * per-row remove links keep that list and the grid rows in step. The header grid is shown only
 * while the list is non-empty.
 */
package com.brabevex.kafkio.gui.cluster.properties.common;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.InfoCheckBoxField;
import com.brabevex.common.javafx.gui.controls.InfoCustomTextField;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.gui.controls.helpers.ControlHelpers;
import com.brabevex.common.javafx.gui.util.ValidationDecoration;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.topic.produce.HeaderModel;
import com.brabevex.kafkio.gui.common.LabelAndNote;

import ct.layout.GridPaneUtil;

import de.saxsys.mvvmfx.utils.validation.visualization.ControlsFxVisualizer;

import jakarta.inject.Inject;

import javafx.application.Platform;
import javafx.beans.NamedArg;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ListProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.Subscription;

import lombok.Getter;
import lombok.experimental.Accessors;

// UI for editing "http endpoint" properties such as Schema Registry, Kafka Connect, or KSQLDB.
public class HttpEndpointPropertiesView extends VBox {

    /**
     * Injected during ViewLoader's load, before initialize runs, where it is needed to build the
     * view model.
     */
    @Inject
    private KafkIoServices context;

    /**
     * Null until initialize has run.
     */
    @Getter
    private EndpointViewModel viewModel;

    @FXML
    @Getter
    @Accessors(fluent = true)
    private GridPane endpointGrid;

    @FXML
    @Getter
    @Accessors(fluent = true)
    private InfoTextField url;

    @FXML
    @Getter
    @Accessors(fluent = true)
    private InfoCheckBoxField useProxyIfConfigured;

    @FXML
    @Getter
    @Accessors(fluent = true)
    private GridPane basicAuthGrid;


    @FXML
    @Getter
    @Accessors(fluent = true)
    private InfoTextField basicAuthUserPass;

    @FXML
    private Label urlsLabel;

    @FXML
    private LabelAndNote basicAuthLbl;

    @FXML
    private GridPane headersGridPane;

    /**
     * The view model's header list, cached here so the row methods can add to and remove from it.
     */
    private ListProperty<HeaderModel> headers;

    /**
     * Non-null only until the initial header rows have been handled; addHeaderRow checks for null
     * before unsubscribing.
     */
    private Subscription headersSubscription;

    private final EndpointType type;

    private final ControlsFxVisualizer urlVisualizer = new ControlsFxVisualizer();
    private final ControlsFxVisualizer userPassVisualizer = new ControlsFxVisualizer();

    public HttpEndpointPropertiesView(@NamedArg("type") EndpointType type) {
        this.type = type;
        ViewLoader.view(this)
                .root(this)
                .load();
    }

    @FXML
    protected void initialize() {
        viewModel = new EndpointViewModel(context, type);

        url.setPromptText(type.getUrlPromptText());
        // Only multi-URL types change the label and the info text; the others keep what the FXML
        // sets.
        if (type.isAllowMultipleUrls()) {
            urlsLabel.setText(Messages.translate("URL(s)"));
            url.setTextContentForInfoPopOver("One or more endpoint URLs."
                    + " If multiple URLs are provided, separate them with commas."
                    + " Requests go to one URL; if it can't be reached, the next URL is tried,"
                    + " providing automatic failover.");
        }
        // The model's validator checks the URL, so just bind to the property.
        url.textProperty().bindBidirectional(viewModel.urlProperty());
        // The info popover follows the general "show info" preference.
        url.addShowInfoBoolean(context.getPreferencesService().getGeneralSettings().showInfoProperty());
        useProxyIfConfigured.selectedProperty().bindBidirectional(viewModel.proxyProperty());
        basicAuthUserPass.textProperty().bindBidirectional(viewModel.userPassProperty());

        setupValidationVisualizers();

        headers = viewModel.headersProperty();
        // This fills rows for the headers already in the list; the subscription ends once rows
        // are filled (or at the first addHeaderRow call), so later list changes don't re-render
        // every row.
        headersSubscription = headers.subscribe(l -> {
            for (HeaderModel h : headers) {
                addHeaderRow(h);
            }
        });
        // With headers present, the immediate call has drawn their rows, so the subscription is
        // ended here.
        if (!headers.isEmpty()) {
            headersSubscription.unsubscribe();
            headersSubscription = null;
        }

        // Only show headers if there's at least one
        BooleanBinding notEmpty = Bindings.isNotEmpty(headers);
        ControlHelpers.bindVisibility(headersGridPane, notEmpty);
    }

    private void setupValidationVisualizers() {
        urlVisualizer.setDecoration(new ValidationDecoration());
        userPassVisualizer.setDecoration(new ValidationDecoration());
        // Visualizer setup is posted to a later FX event, so it runs after initialize returns.
        Platform.runLater(() -> {
            urlVisualizer.initVisualization(viewModel.urlValidationStatus(), url.getField());
            userPassVisualizer.initVisualization(viewModel.userPassValidationStatus(), basicAuthUserPass.getField());
        });
    }



    /**
     * Passes the note to the basic-auth LabelAndNote label.
     */
    public void setNoteForBasicAuthLbl(String note) {
        basicAuthLbl.setNote(note);
    }

    /**
     * Appends an empty row and a new HeaderModel to the list.
     */
    public void addHeader() {
        addHeaderRow(null);
    }

    // Adds a new header (a row with an editable label and value and a "remove" link).
    private void addHeaderRow(HeaderModel header) {
        // Unwire the initial headers, if not already done.
        if (headersSubscription != null) {
            headersSubscription.unsubscribe();
            headersSubscription = null;
        }
        final GridPane outerGridPane = headersGridPane;
        // The new row goes below the current rows; for example, with rows 0 and 1 in use,
        // getRowCount is 2 and the controls go in row 2.
        int currentRowNum = outerGridPane.getRowCount();
        InfoCustomTextField headerKey = new InfoCustomTextField(true);
        headerKey.setPromptText(Messages.translate("Header key"));
        InfoCustomTextField helperValue = new InfoCustomTextField(true);
        helperValue.setPromptText(Messages.translate("Header value"));
        final HeaderModel h;
        if (header == null) {
            // The new model is built on the two fields' text properties, so typing changes the
            // header. Adding it to the list makes the grid visible.
            h = new HeaderModel(headerKey.textProperty(), helperValue.textProperty(), null);
            headers.get().add(h);
        } else {
            // Initial headers, when the tab first opened.
            headerKey.textProperty().set(header.keyProperty().get());
            helperValue.textProperty().set(header.valueProperty().get());
            h = header;
            header.keyProperty().bind(headerKey.textProperty());
            header.valueProperty().bind(helperValue.textProperty());
        }

        Hyperlink removeButton = new Hyperlink("remove");
        removeButton.setOnAction(evt -> {
            // The row is read from the key field when the link is clicked, not taken from
            // currentRowNum.
            int deletedRow = GridPane.getRowIndex(headerKey);
            GridPaneUtil.removeRow(outerGridPane, deletedRow);
            // Removing the last header empties the list, which hides the grid through the notEmpty
            // binding.
            headers.get().remove(h);
        });
        GridPane.setConstraints(headerKey, 0, currentRowNum);
        GridPane.setConstraints(helperValue, 1, currentRowNum);
        GridPane.setConstraints(removeButton, 2, currentRowNum);
        outerGridPane.getChildren().addAll(headerKey, helperValue, removeButton);
    }

    @FXML
    private void showNetworkTool() {
        // Runs the connection test for the current URL text, with this view as the task's view.
        viewModel.runNetworkTool(this);
    }

}
