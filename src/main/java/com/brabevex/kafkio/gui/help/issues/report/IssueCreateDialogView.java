/*
 * The constructor stores the starting type, text and fixed-type flag, then loads the FXML as the
 * dialog pane, which runs initialize. initialize builds the view model, binds the combo, name
 * field and description two ways to it, seeds the type and text, and derives the status label and
 * button states from the model's validation. Changing the type swaps in that type's template only
 * while the description is blank or still a template, so typed text is kept. The send, browser and
 * contact handlers pass the dialog pane to the model.
 */
package com.brabevex.kafkio.gui.help.issues.report;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.BaseDialog;

import jakarta.inject.Inject;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

/**
 * The feedback form: a feature request, bug report or error report, sent to the vendor's server
 * (Send) or pasted into its web page (Submit in Browser). A report of a failure comes with its text.
 */
public class IssueCreateDialogView extends BaseDialog<Void> {

    @Inject
    private KafkIoServices services;

    private final IssueType initialType;
    private final String initialText;
    /** The report type stays as given (a report made from an error dialog). */
    private final boolean typeFixed;

    private IssueReportViewModel viewModel;

    @FXML
    private ComboBox<IssueType> issueTypeCombo;
    @FXML
    private TextField nameEmailField;
    @FXML
    private TextArea descriptionArea;
    @FXML
    private Label descriptionStatusLbl;
    @FXML
    private Button sendBtn;
    @FXML
    private Button browserBtn;

    public IssueCreateDialogView(IssueType issueType, String text, Boolean typeFixed) {
        this.initialType = issueType;
        this.initialText = text;
        this.typeFixed = typeFixed;
        // initialize runs during this load and reads the three fields set above.
        ViewLoader.view(this).load().setAsDialogPane(this);
        setTitle(Messages.get("Feedback"));
    }

    @FXML
    private void initialize() {
        viewModel = new IssueReportViewModel(services);
        issueTypeCombo.getItems().setAll(IssueType.values());
        issueTypeCombo.valueProperty().bindBidirectional(viewModel.getIssueType());
        // Only the combo is disabled; the model's type property can still change from code.
        issueTypeCombo.setDisable(typeFixed);
        // An untouched template follows the chosen type.
        issueTypeCombo.valueProperty().addListener((o, old, type) -> {
            // Tests the current description, so text the user has edited is left alone when the
            // type changes.
            if (IssueTemplates.isBlankOrTemplate(viewModel.getDescription().get())) {
                viewModel.getDescription().set(templateOf(type));
            }
        });
        nameEmailField.textProperty().bindBidirectional(viewModel.getNameEmail());
        descriptionArea.textProperty().bindBidirectional(viewModel.getDescription());
        // The combo follows through the two-way binding, which can fire the template listener; the
        // next line sets the description either way.
        viewModel.getIssueType().set(initialType);
        // Null or blank starting text gets the type's template, e.g. FEATURE_REQUEST with "" gives
        // featureRequestTemplate, while ERROR's template is empty.
        viewModel.getDescription().set(initialText == null || initialText.isBlank() ? templateOf(initialType) : initialText);

        // Shows the text of getHighestMessage for the description's validation, or nothing,
        // recomputed whenever that message list changes.
        descriptionStatusLbl.textProperty().bind(Bindings.createStringBinding(
                () -> viewModel.getDescriptionStatus().getHighestMessage().map(m -> m.getMessage()).orElse(""),
                viewModel.getDescriptionStatus().getMessages()));
        // Not ready while the description is blank or an untouched template, or while the form
        // validation fails.
        var notReady = Bindings.createBooleanBinding(
                () -> IssueTemplates.isBlankOrTemplate(viewModel.getDescription().get()), viewModel.getDescription())
                .or(viewModel.getFormStatus().validProperty().not());
        // Send also stays off while getSubmitted is true; the browser button depends only on
        // readiness.
        sendBtn.disableProperty().bind(notReady.or(viewModel.getSubmitted()));
        browserBtn.disableProperty().bind(notReady);
    }

    private static String templateOf(IssueType type) {
        // Exhaustive switch over IssueType, so adding a constant without a case here fails to
        // compile.
        return switch (type) {
            case FEATURE_REQUEST -> IssueTemplates.featureRequestTemplate;
            case BUG_REPORT -> IssueTemplates.bugReportTemplate;
            case ERROR -> "";
        };
    }

    @FXML
    private void send() {
        viewModel.submit(getDialogPane());
    }

    @FXML
    private void submitInBrowser() {
        viewModel.openInBrowser(getDialogPane());
    }

    @FXML
    private void openContactPage() {
        viewModel.showDialog(getDialogPane());
    }
}
