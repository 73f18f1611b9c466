/*
 * Builds the ksqlDB tab from a use checkbox, a column of per-cluster blocks and an add link, all
 * disabled while the checkbox is off. Each block adds its view models to the presenter's list.
 * refreshValidators rebuilds the presenter's validator set from the boxes still shown. Blocks for
 * saved clusters are created in the constructor.
 */
package com.brabevex.kafkio.gui.cluster.properties.ksqldb;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.properties.AbstractClusterPropertiesTabView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** "ksqlDB" tab: the use flag and one block per ksqlDB cluster. */
public class KsqldbPropertiesView extends AbstractClusterPropertiesTabView<KsqldbPropertiesPresenter> {

   /**
    * Translated once, when the class is loaded.
    */
   public static final String TAB_NAME = Messages.get("ksqlDB");

   private final VBox blocks = new VBox(10);
   /**
    * Runs alongside blocks; only the boxes here feed refreshValidators.
    */
   private final List<KsqldbConfigVBox> boxes = new ArrayList<>();

   public KsqldbPropertiesView(ClusterContext clusterContext) {
      this.clusterContext = clusterContext;
      viewModel = new KsqldbPropertiesPresenter(clusterContext, Injector.instantiateModelOrService(KafkIoServices.class));
      CheckBox use = new CheckBox(Messages.get("Use ksqlDB"));
      use.setId("useKsqlDb");
      use.selectedProperty().bindBidirectional(viewModel.getUse());
      Hyperlink add = new Hyperlink(Messages.get("Add ksqlDB cluster"));
      add.setId("addKsqlDbCluster");
      add.setOnAction(e -> addBlock());
      VBox settings = new VBox(10, blocks, add);
      // When the checkbox is off the blocks are disabled, and their values are kept.
      settings.disableProperty().bind(use.selectedProperty().not());
      // one block per saved cluster, made before load() fills them in order
      clusterContext.getClusterProperties().getKsqlDb().getSecurities().forEach(s -> addBlock());
      getChildren().addAll(use, settings);
      setSpacing(10);
      setPadding(new Insets(10));
   }

   /**
    * The box receives the shared list before its own entry is appended, so it sees only the
    * earlier blocks.
    */
   private void addBlock() {
      KsqldbConfigVBox box = new KsqldbConfigVBox(viewModel.getSecurityViewModels());
      KsqldbClusterViewModel name = box.getKsqldbClusterPropertiesView().getViewModel();
      viewModel.getSecurityViewModels().add(box.getViewModels());
      Hyperlink test = new Hyperlink(Messages.get("Test"));
      test.setOnAction(e -> viewModel.removeSecurity(this, name.getName().get()));
      Hyperlink remove = new Hyperlink(Messages.get("Remove"));
      VBox block = new VBox(5, box, new HBox(10, test, remove), new Separator());
      // Undoes addBlock for this block. The list entry is matched by identity (==) of its cluster
      // view model, so two blocks with the same name never affect each other.
      remove.setOnAction(e -> {
         boxes.remove(box);
         blocks.getChildren().remove(block);
         viewModel.getSecurityViewModels().removeIf(s -> s.getClusterViewModel() == name);
         refreshValidators();
      });
      // A change to this box's validators rebuilds the whole set, so its own later changes are
      // counted.
      box.getValidators().addListener((ListChangeListener<Validator>) c -> refreshValidators());
      boxes.add(box);
      blocks.getChildren().add(block);
      refreshValidators();
   }

   /**
    * Clears and then re-adds, so validators of removed boxes disappear and none is counted twice.
    */
   private void refreshValidators() {
      viewModel.removeValidators();
      boxes.forEach(b -> viewModel.addValidators(b.getValidators()));
   }

   @Override
   public String getTabName() {
      return TAB_NAME;
   }

   @Override
   public ValidationStatus validator() {
      return viewModel.validationStatus();
   }
}
