/*
 * Checks whether a cluster can be reached and reports the outcome in dialogs. The asynchronous
 * overload runs a caller-supplied check on a background task under a masking overlay. It shows a
 * success message, or passes the failure to showConnectionError. For timeouts, that method builds
 * an explanatory panel with a link to the network tool, seeded with the cluster's bootstrap hosts.
 * A blocking overload and a helper that builds a context from a properties view model are also
 * provided.
 */
package com.brabevex.kafkio.gui.cluster.properties;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.networktool.ConnectionTestTask;
import com.brabevex.kafkio.gui.networktool.NetworkTool;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterProperties;

import app.admin.ClusterFacade;
import app.testing.ConnectionTestResult;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.common.errors.TimeoutException;

@Slf4j
public class ConnectionTester {

	public static void testConnection(KafkIoServices guiContext, Region parent,
			Function<ClusterFacade, ConnectionTestResult<Boolean>> testerFunc) {

		log.info("Testing connection(s)");

		// Carries the tested context from the background task to the error handler. It stays null
		// if the check throws before returning, which showConnectionError allows for.
		var context = new AtomicReference<ClusterContext>();

		var testConnections = BackgroundTask
				.of(() -> {
					// The check receives the Kafka wrapper service as its facade and returns the
					// combined test result.
					var result = testerFunc.apply(guiContext.getKafkaWrapperService());

					context.set(result.getClusterContext());

					var kafkaResult = result.getKafkaResult();

					log.info("Connected: {}", kafkaResult);
					// Only the Kafka part of the result is checked. A failure here is thrown so
					// that onError shows it.
					kafkaResult.throwIfFailed();
					return result;
				})
				.onError(e -> showConnectionError(guiContext, context.get(), parent, e))
				.onSuccess(result -> {
					// The plural message is used when the result covers more than one connection
					// test.
					if (result.getTestSize() > 1) {
						guiContext.getDialogHost().showInfo(ButtonFactory.getWindow(parent),
								"Connections success", "All connections were successfully made!");
					} else {
						guiContext.getDialogHost().showInfo(ButtonFactory.getWindow(parent),
								"Connection success", "A connection was successfully made!");
					}
				});
		guiContext.getMaskerService().runTask(parent, "Testing connection(s)...", testConnections, true);
	}

	/** Blocking: throws when the cluster's brokers cannot be reached with its settings. */
	public static void testConnection(KafkIoServices guiContext, ClusterContext context) throws Exception {
		// Only the Kafka part of the validation result is checked.
		guiContext.getKafkaWrapperService().validateKafka(context).getKafkaResult().throwIfFailed();
	}

	public static void showConnectionError(KafkIoServices guiContext,
			ClusterContext clusterContext, Node parent, Exception e) {

		// Checks the root cause, so a timeout wrapped in other exceptions still gets the detailed
		// help dialog.
		if (ExceptionUtils.getRootCause(e) instanceof TimeoutException) {
			// Stays null when there is no context or no properties, and the network tool is then
			// opened without hosts.
			List<String> hosts = null;
			if (clusterContext != null && clusterContext.getClusterProperties() != null) {
				hosts = NetworkTool.parseHosts(clusterContext.getClusterProperties().getBootstrapServers());
			}
			DialogHost dialogHost = guiContext.getDialogHost();
			Window window = ButtonFactory.getWindow(parent);
			String title = Messages.get("Timeout error connecting");
			// A copy that is never reassigned is needed because the link's lambda cannot capture
			// the reassigned hosts variable.
			List<String> finalHosts = hosts;

			var content = new VBox(0.0);
			content.setId("tipsTimeoutErrorContext");
			var boldText = new Text("Kafka cluster timeout errors can be misleading.\n\n");
			boldText.setStyle("-fx-font-weight: bold;");
			var textFlow = new TextFlow(
					new Text(e.getMessage() + "\n\n"),
					boldText,
					new Text("Timeouts can occur due to network issues, firewall rules, misconfiguration, or short timeout settings. \n"
							+ "Use the Network Tool to check connectivity to your bootstrap servers. \n\n"
							+ "If a host and port are reachable but you still see a timeout error, the broker is likely ignoring the request. \n"
							+ "This is usually due to missing or incorrect security settings in your KafkIO cluster configuration. \n\n"
							+ "If connections are just slow, try increasing timeouts under File → Preferences → Kafka.\n"));
			var hyperlinkNetworkTool = new Hyperlink("Network Tool");
			hyperlinkNetworkTool.getStyleClass().add("hyper-link-helper");
			hyperlinkNetworkTool.setAlignment(Pos.CENTER_RIGHT);
			hyperlinkNetworkTool.setOnAction(actionEvent -> {
				// Each click starts a new network tool run against the bootstrap hosts of the
				// failed context.
				new ConnectionTestTask(parent, guiContext, finalHosts).execute();
			});
			var boxloc = new HBox(hyperlinkNetworkTool);
			boxloc.setAlignment(Pos.TOP_RIGHT);
			var linkBox = new VBox(0.0);
			linkBox.getChildren().addAll(boxloc);
			content.getChildren().addAll(textFlow, linkBox);
			dialogHost.showExceptionWithContent(window, title, content, e);
		} else {
			// Any other failure gets a plain dialog with the exception message.
			guiContext.getDialogHost().showExceptionWithMessage(ButtonFactory.getWindow(parent), Messages.get("Error connecting"), e.getMessage(), e);
		}

	}

	public static ClusterContext buildContext(ClusterPropertiesViewModel model) {
		var clusterProperties = new ClusterProperties();
		// The view model writes its current values into a new properties object, which is wrapped
		// in a new context.
		model.save(clusterProperties);
		var clusterContext = new ClusterContext();
		clusterContext.setClusterProperties(clusterProperties);
		return clusterContext;
	}
}
