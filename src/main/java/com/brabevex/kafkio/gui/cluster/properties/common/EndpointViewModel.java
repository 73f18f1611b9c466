/*
 * Holds the editable state of one HTTP endpoint: the URL text, the user:password text, a proxy
 * flag and a list of extra headers. Its two validators are built once from an EndpointType and
 * ClientFactory.isUserPassword. Views bind their controls to the exposed properties and read the
 * validation status objects. runNetworkTool starts a connection test for the current URLs.
 */
package com.brabevex.kafkio.gui.cluster.properties.common;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.topic.produce.HeaderModel;
import com.brabevex.kafkio.gui.networktool.ConnectionTestTask;
import com.brabevex.kafkio.gui.networktool.NetworkTool;

import ct.clusters.ClientFactory;

import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;

public class EndpointViewModel {
    /**
     * Starts as an empty string rather than null, so the validators and parseUrls get text from
     * the start.
     */
    private final StringProperty urlText = new SimpleStringProperty("");
    private final StringProperty userPassText = new SimpleStringProperty("");
    private final BooleanProperty proxyEnabled = new SimpleBooleanProperty();

    private final Validator urlValidator;
    private final Validator userPassValidator;

    /**
     * The same list instance is shared with HttpEndpointPropertiesView, which adds and removes
     * header rows in it.
     */
    private final ListProperty<HeaderModel> headers = new SimpleListProperty<>(FXCollections.observableArrayList());

    private final KafkIoServices context;


    /**
     * The type is used only here to pick the URL check and its message; it is not kept.
     */
    public EndpointViewModel(KafkIoServices context, EndpointType type) {
        this.context = context;

        // FunctionBasedValidator re-runs type's urlCheck whenever urlText changes. The error
        // message is translated once, at construction.
        urlValidator = new FunctionBasedValidator<>(urlText, type.getUrlCheck()
                , ValidationMessage.error(Messages.translate(type.getInvalidUrlMessage())));

        // Any text that ClientFactory.isUserPassword rejects shows the fixed "user:password"
        // error.
        userPassValidator = new FunctionBasedValidator<>(userPassText, ClientFactory::isUserPassword,
                ValidationMessage.error(Messages.translate("Please enter user:password.")));
    }

    public final ValidationStatus urlValidationStatus() {
        return urlValidator.getValidationStatus();
    }

    public final ValidationStatus userPassValidationStatus() {
        return userPassValidator.getValidationStatus();
    }

    /**
     * The URL text is split into a list by NetworkTool.parseUrls, and that whole list is handed to
     * one connection test task.
     */
    public final void runNetworkTool(HttpEndpointPropertiesView view) {
        List<String> urls = NetworkTool.parseUrls(urlText.getValue());
        // The view passed in goes to the task along with the services and the parsed URL list.
        ConnectionTestTask task = new ConnectionTestTask(view, context, urls);
        task.execute();
    }

    public final StringProperty urlProperty() {
        return urlText;
    }

    public final StringProperty userPassProperty() {
        return userPassText;
    }

    public final BooleanProperty proxyProperty() {
        return proxyEnabled;
    }

    public final Validator urlValidator() {
        return urlValidator;
    }

    public final Validator userPassValidator() {
        return userPassValidator;
    }

    public final ListProperty<HeaderModel> headersProperty() {
        return headers;
    }
}
