/*
 * One row with a label and a name field for a single ksqlDB cluster block. The field is bound both
 * ways to a cluster view model, which is given the tab's shared list of per-cluster view models.
 */
package com.brabevex.kafkio.gui.cluster.properties.ksqldb;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.common.LabelAndNote;

import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import lombok.Getter;

/** The name of one ksqlDB cluster of the ksqlDB tab. */
public class KsqldbClusterPropertiesView extends HBox {

   /**
    * The tab reads this to find the block's entry in the shared list by identity.
    */
   @Getter
   private final KsqldbClusterViewModel viewModel;

   public KsqldbClusterPropertiesView(List<KsqldbViewModels> configs) {
      // The list passed in is the tab's live list of all blocks' view models.
      viewModel = new KsqldbClusterViewModel(Injector.instantiateModelOrService(KafkIoServices.class), configs);
      InfoTextField name = new InfoTextField();
      name.textProperty().bindBidirectional(viewModel.getName());
      HBox.setHgrow(name, Priority.ALWAYS);
      setSpacing(10);
      // The note beside the label is empty.
      getChildren().addAll(new LabelAndNote(Messages.get("Name"), ""), name);
   }
}
