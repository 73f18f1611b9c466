/*
 * Fetches the connector overview for a cluster as a background task behind a mask and reports the
 * outcome. A failed service result becomes an exception in call, which the error handler logs and
 * shows in a dialog owned by the view's window. On success the result may still carry
 * per-connector errors; these are shown in a traversable errors dialog whose text line follows the
 * selected error. A count of the connectors found is shown for every successful result, with or
 * without errors.
 */
package app.load;

import com.brabevex.common.javafx.gui.alerts.TraversableErrorsDialog;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.connect.ConnectView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.ConnectorsResult;

import java.util.List;

import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectorsLoader extends BackgroundTask<ConnectorsResult> {
    private final KafkIoServices controller;
    private final ClusterContext clusterContext;

    /**
     * Constructs an instance of {@link ConnectorsLoader}. Configures the success and error handlers.
     *
     * @param parent         The parent node to anchor the loading UI.
     * @param controller     The {@link KafkIoServices} controller for UI components and services.
     * @param clusterContext The context for the Kafkio cluster being used.
     */
    public ConnectorsLoader(ConnectView parent, KafkIoServices controller, ClusterContext clusterContext) {
        this.controller = controller;
        this.clusterContext = clusterContext;

        // The view passed to the constructor is kept only by this handler, as the owner of the
        // error dialog.
        this.onError(error -> {
            log.error(error.getMessage(), error);
            controller.getDialogService().showError(
                    ButtonFactory.ownerOf(parent)
                    , Messages.translate("Error retrieving connectors list.")
                    , error
            );
        });
        this.onSuccess(result -> {
            // Partial errors do not fail the task: the errors dialog is shown and the found count
            // below still follows.
            if (result.hasErrors()) {
                List<Exception> errors = result.getErrors();
                VBox panel = new VBox(0);
                panel.setId("getConnectorsPartialErrors");
                Text firstLine = new Text("There were " + errors.size() + " errors while retrieving connectors.\n\n");
                firstLine.setStyle("-fx-font-weight: bold;");
                // errorLabel starts empty and sits between the header and the closing advice; the
                // subscription below fills it with the selected error's message.
                Text errorLabel = new Text();
                TextFlow flow = new TextFlow(
                        firstLine,
                        errorLabel,
                        new Text("You may not see all available connectors. Please check the logs for more details.")
                );
                panel.getChildren().addAll(flow);

                TraversableErrorsDialog dialog = new TraversableErrorsDialog(
                        Messages.translate("Partial Failure(s) Retrieving Connectors")
                        , Messages.translate("Partial failure(s) retrieving connectors")
                        , panel
                        , errors
                        , true);
                // subscribe runs the consumer with the current index and again on each change;
                // indexes at or past the list's end are ignored, and with several errors the line
                // is numbered from 1, so index 1 of 3 shows "Error 2: ...", while a single error
                // shows "Error: ..." without a number.
                dialog.selectedExceptionIndexProperty().subscribe(index -> {
                    if (index.intValue() < errors.size()) {
                        if (errors.size() > 1) {
                            errorLabel.setText("Error " + (index.intValue() + 1) + ": " + errors.get(index.intValue()).getMessage() + "\n\n");
                        } else {
                            errorLabel.setText("Error: " + errors.get(index.intValue()).getMessage() + "\n\n");
                        }
                    }
                });
                // The errors dialog goes through the same dialog service as the info notice that
                // follows it.
                controller.getDialogService().showDialog(dialog);
            }
            controller.getDialogService().showInfo(
                    Messages.translate("Found %0 connectors", result.getConnectors().size())
            );
        });
    }

    /**
     * Runs this {@link BackgroundTask}.
     */
    public final void reload(){
        // No node is passed here, so the mask is not tied to the view given to the constructor.
        controller.getMaskerService().runTask( "Retrieving connectors overview...", this);
    }

    @Override
    public final ConnectorsResult call() throws Exception {
        return controller.getKafkaConnectWrapperService().listConnectors(clusterContext).throwIfFailed().getValue();
    }
}
