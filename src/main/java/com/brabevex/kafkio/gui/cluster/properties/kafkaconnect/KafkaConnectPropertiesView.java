/*
 * Builds the Kafka Connect tab from a use checkbox, a column of per-cluster blocks and an add
 * link. The controls go disabled whenever the checkbox is off. Each block adds its view models to
 * the view model's securities list and registers its validators. refreshValidators then rebuilds
 * the view model's whole validator set from the boxes still present. Blocks for saved clusters are
 * created in the constructor, so their count matches the saved list.
 */
package com.brabevex.kafkio.gui.cluster.properties.kafkaconnect;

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

/** "Kafka Connect" tab: the use flag and one block per Kafka Connect cluster. */
public class KafkaConnectPropertiesView extends AbstractClusterPropertiesTabView<KafkaConnectViewModel> {

    /**
     * Translated once, when the class is loaded.
     */
    public static final String TAB_NAME = Messages.get("Kafka Connect");

    /**
     * The visible block containers, in the order they were added.
     */
    private final VBox blocks = new VBox(10);
    /**
     * Runs alongside the blocks; refreshValidators reads only this list, so a box must be removed
     * from it for its validators to stop counting.
     */
    private final List<ConnectConfigVBox> boxes = new ArrayList<>();

    public KafkaConnectPropertiesView(ClusterContext clusterContext) {
        this.clusterContext = clusterContext;
        viewModel = new KafkaConnectViewModel(clusterContext, Injector.instantiateModelOrService(KafkIoServices.class));
        CheckBox use = new CheckBox(Messages.get("Use Kafka Connect"));
        use.setId("useKafkaConnect");
        use.selectedProperty().bindBidirectional(viewModel.getUseConnect());
        Hyperlink add = new Hyperlink(Messages.get("Add Kafka Connect cluster"));
        add.setId("addKafkaConnectCluster");
        add.setOnAction(e -> addBlock());
        VBox settings = new VBox(10, blocks, add);
        // Unticking the checkbox disables the blocks and the add link, but it keeps their values.
        settings.disableProperty().bind(use.selectedProperty().not());
        // one block per saved cluster, made before load() fills them in order
        clusterContext.getClusterProperties().getConnect().getSecurities().forEach(s -> addBlock());
        getChildren().addAll(use, settings);
        setSpacing(10);
        setPadding(new Insets(10));
    }

    /**
     * The box is built with the shared list before its own entry is added, so at that moment the
     * list holds only the other blocks.
     */
    private void addBlock() {
        ConnectConfigVBox box = new ConnectConfigVBox(viewModel.getSecurities());
        SecurityNameViewModel name = box.getKafkaConnectClusterPropertiesView().getViewModel();
        viewModel.getSecurities().add(box.getViewModels());
        Hyperlink test = new Hyperlink(Messages.get("Test"));
        test.setOnAction(e -> viewModel.deleteSecurity(this, name.getNameProperty().get()));
        Hyperlink remove = new Hyperlink(Messages.get("Remove"));
        VBox block = new VBox(5, box, new HBox(10, test, remove), new Separator());
        // Removal undoes every step of addBlock: the box, the block node and the list entry. The
        // entry is found by identity (==) of its name view model, so blocks with equal names are
        // never confused.
        remove.setOnAction(e -> {
            boxes.remove(box);
            blocks.getChildren().remove(block);
            viewModel.getSecurities().removeIf(s -> s.getNameViewModel() == name);
            refreshValidators();
        });
        // Any later change to a box's validator list triggers a full rebuild, so a validator added
        // or removed inside a box is also tracked.
        box.getValidators().addListener((ListChangeListener<Validator>) c -> refreshValidators());
        boxes.add(box);
        blocks.getChildren().add(block);
        refreshValidators();
    }

    /**
     * Clears first and then adds, so removed boxes drop out and nothing is added twice. With two
     * boxes of three validators each, the result is six.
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
