/*
 * Holds the issue report form: type, name/email, description and a submitted flag. The description
 * is length-checked by a validator inside a composite, and the composite gives the form status.
 * There are two ways out, both built on buildReport. openInBrowser copies the report to the
 * clipboard and opens the issue page URL. submit sends the report through UpdateChecker on a
 * background task while the node is masked, and sets submitted on success.
 */
package com.brabevex.kafkio.gui.help.issues.report;

import ct.profile.ProfileContext;
import app.action.IssueDialogAction;

import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;

import java.io.IOException;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.layout.Region;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IssueReportViewModel extends BaseViewModel {

    @Getter
    private final IntegerProperty maxDescriptionLength = new SimpleIntegerProperty(40000);
    /**
     * Not exposed, unlike the maximum; only the validator below reads it.
     */
    private final IntegerProperty minDescriptionLength = new SimpleIntegerProperty(10);
    @Getter
    private final ObjectProperty<IssueType> issueType = new SimpleObjectProperty<>(IssueType.FEATURE_REQUEST);
    @Getter
    private final StringProperty nameEmail = new SimpleStringProperty("");
    @Getter
    private final BooleanProperty submitted = new SimpleBooleanProperty(false);
    @Getter
    private final StringProperty description = new SimpleStringProperty("");
    private final KafkIoServices context;
    private CompositeValidator compositeValidator;
    private FunctionBasedValidator<String> descriptionValidator;

    public IssueReportViewModel(KafkIoServices context) {
        this.context = Objects.requireNonNull(context);
        compositeValidator = new CompositeValidator();

        // The error text is formatted once, here, with the bounds of the moment (10 and 40000).
        // Changing either property later alters the check but not the message.
        descriptionValidator = new FunctionBasedValidator<>(
                description,
                this::isDescriptionLengthValid,
                ValidationMessage.error(Messages.translate("Please enter a description between %0 and %1 characters", minDescriptionLength.get(), maxDescriptionLength.get()))
        );

        compositeValidator.addValidators(descriptionValidator);
    }

    public final ValidationStatus getFormStatus() {
        return compositeValidator.getValidationStatus();
    }

    public final ValidationStatus getDescriptionStatus() {
        return descriptionValidator.getValidationStatus();
    }


    /**
     * The lower bound is strict and the upper inclusive. With the defaults, an 11-character
     * description passes, 10 characters fails and 40000 passes. Blank text fails at any length.
     */
    private boolean isDescriptionLengthValid(String s) {
        return TextUtils.isNotBlank(s) && (s.length() > minDescriptionLength.get() && s.length() <= maxDescriptionLength.get());
    }

    public final void openInBrowser(Region node) {
        try {
            String issueDetails = buildReport();
            context.getClipBoardManager();
            ClipboardService.copy(issueDetails);
            // The user is told to paste before the browser is opened, so the copy has to come
            // first.
            context.getDialogService().showInfo(
                    ButtonFactory.getWindow(node),
                    Messages.translate("Submit in Browser"),
                    Messages.translate("The details have been copied to your clipboard. Once you click OK, your browser will be opened.") + " " +
                            Messages.translate("Please paste this information into the message field and submit!"));
            ProfileContext profileContext = context.getProfileContext();
            String issueUrl = context.getBuildInfo().issuePageUrl;
            context.getPreferencesService().getGeneralSettings();
            profileContext.openUrl(issueUrl);
            context.getDialogService().showInfo(Messages.translate("Browser opened"));
        } catch (IOException e) {
            log.error("Problem opening URL", e);
        }
    }

    private String buildReport() {
        // issueType starts as FEATURE_REQUEST; if it is ever set to null, this line throws.
        final String issueTypeText = "Issue type: " + issueType.get().toString();
        final String nameText = "Name/email: " + nameEmail.get();
        final String descriptionText = "Description: " + description.get();
        // Every field is always included, even when empty. Type X with a blank name gives "Issue
        // type: X", "Name/email: " and "Description: …", separated by blank lines.
        return String.join("\n\n", issueTypeText, nameText, descriptionText);
    }

    public final void submit(Region node) {
        BackgroundTask<String> backgroundTask = BackgroundTask
                .create(() -> {
                    // The report is built when the task runs, not when submit is called, so it
                    // reads the form values as they are at that moment.
                    final String details = buildReport();
                    final app.update.UpdateChecker updateChecker = new app.update.UpdateChecker(context);
                    return updateChecker.submitIssue(details);
                })
                .onFailure(e -> {
                    context.getDialogService().showError(
                            ButtonFactory.getWindow(node),
                            Messages.translate("Error submitting issue"),
                            e.getMessage(),
                            e
                    );
                })
                .onSuccess(v -> {
                    // Set before the dialog appears, so bindings on submitted react while the
                    // confirmation is still open.
                    submitted.set(true);
                    context.getDialogService().showInfo(
                            ButtonFactory.getWindow(node),
                            "Submission received!",
                            "Your message was submitted successfully. Ticket ID: " + v);
                });

        context.getMaskerService().mask(node, "Sending submission...", backgroundTask, true);
    }

    /**
     * Opens the separate issue dialog with the profile context and general settings; this model's
     * form state is not passed along.
     */
    public final void showDialog(Node node) {
        new IssueDialogAction(node, context.getProfileContext(), context.getPreferencesService().getGeneralSettings()).execute();
    }
}
