/*
 * Shows a read-only sample Docker Compose file for a single local Kafka node inside a dialog owned
 * by the action's window. The dialog is handed to the services' dialog host, which puts it on
 * screen. The header text tells the user the bootstrap address, localhost:9092. This address must
 * match the advertised listener in the sample.
 */
package com.brabevex.kafkio.gui.cluster.properties.general.docker;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;

import ct.action.ActionBase;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;

/** Shows a sample Docker Compose file that runs a local one-node Kafka cluster (Tools › Sample Docker Compose). */
public class DockerSetupTask extends ActionBase<DockerSetupTask> {

    /**
     * Text block with the indentation stripped. Only port 9092 is published to the host; the
     * controller listener on 9093 stays inside the container. The node is both broker and
     * controller, so the internal topics get replication factor 1 and min ISR 1.
     */
    private static final String COMPOSE = """
            services:
              kafka:
                image: apache/kafka:4.1.1
                ports:
                  - "9092:9092"
                environment:
                  KAFKA_NODE_ID: 1
                  KAFKA_PROCESS_ROLES: broker,controller
                  KAFKA_LISTENERS: PLAINTEXT://:9092,CONTROLLER://:9093
                  KAFKA_ADVERTISED_LISTENERS: PLAINTEXT://localhost:9092
                  KAFKA_CONTROLLER_LISTENER_NAMES: CONTROLLER
                  KAFKA_LISTENER_SECURITY_PROTOCOL_MAP: CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
                  KAFKA_CONTROLLER_QUORUM_VOTERS: 1@localhost:9093
                  KAFKA_OFFSETS_TOPIC_REPLICATION_FACTOR: 1
                  KAFKA_TRANSACTION_STATE_LOG_REPLICATION_FACTOR: 1
                  KAFKA_TRANSACTION_STATE_LOG_MIN_ISR: 1
                  KAFKA_GROUP_INITIAL_REBALANCE_DELAY_MS: 0
            """;

    /**
     * Supplies the dialog host that shows the dialog.
     */
    private final KafkIoServices services;

    public DockerSetupTask(Node owner, KafkIoServices services) {
        super(owner);
        this.services = services;
    }

    /**
     * Builds a new dialog on each call, so repeated runs never share state.
     */
    @Override
    public void execute() {
        Dialog<Void> dialog = new Dialog<>();
        // Setting the owner window ties the dialog to the window the action was started from.
        dialog.initOwner(getOwnerWindow());
        dialog.setTitle(Messages.translate("Sample Docker Compose"));
        dialog.setHeaderText(Messages.translate("Save as docker-compose.yml and run \"docker compose up -d\"; then add a cluster with bootstrap servers localhost:9092."));
        TextArea text = new TextArea(COMPOSE);
        text.setEditable(false);
        text.setPrefRowCount(20);
        dialog.getDialogPane().setContent(text);
        // CLOSE is the only button, and its data is CANCEL_CLOSE, so the dialog can be closed;
        // with the Void result type, closing yields no value.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        services.getDialogHost().showDialog(dialog);
    }
}
