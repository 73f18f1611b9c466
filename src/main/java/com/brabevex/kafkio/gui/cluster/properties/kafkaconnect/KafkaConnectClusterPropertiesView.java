/*
 * One row with a label and a name field for a single Kafka Connect cluster block. The field is
 * bound both ways to a name view model, which is built with the tab's shared list of per-cluster
 * view models.
 */
package com.brabevex.kafkio.gui.cluster.properties.kafkaconnect;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.common.LabelAndNote;

import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import lombok.Getter;

/** The name of one Kafka Connect cluster of the Kafka Connect tab. */
public class KafkaConnectClusterPropertiesView extends HBox {

    /**
     * The tab reads this to find the block's entry in the shared list by identity.
     */
    @Getter
    private final SecurityNameViewModel viewModel;

    public KafkaConnectClusterPropertiesView(List<SecurityViewModels> securities) {
        // The list handed in is the tab's live list of all blocks' view models, not a copy made
        // here.
        viewModel = new SecurityNameViewModel(Injector.instantiateModelOrService(KafkIoServices.class), securities);
        InfoTextField name = new InfoTextField();
        name.textProperty().bindBidirectional(viewModel.getNameProperty());
        HBox.setHgrow(name, Priority.ALWAYS);
        setSpacing(10);
        // The note beside the label is empty.
        getChildren().addAll(new LabelAndNote(Messages.get("Name"), ""), name);
    }
}
