/*
 * Base of the cluster properties tabs. It forwards the SettingsPanel calls to a view model:
 * setValues loads, populateWithSettings saves, and validateSettings asks validator() of the
 * subclass. The tab is its own content. A subclass must set viewModel and clusterContext before
 * any of these calls.
 */
package com.brabevex.kafkio.gui.cluster.properties;

import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterProperties;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

/** A tab of the cluster properties dialog backed by one view model. */
public abstract class AbstractClusterPropertiesTabView<VM extends ClusterPropertiesViewModel> extends VBox
        implements SettingsPanel {

    /**
     * This stays null unless the subclass constructor sets it.
     */
    protected ClusterContext clusterContext;
    /**
     * Every panel method except getTabName and validator dereferences this, so it must be set in
     * the subclass constructor.
     */
    protected VM viewModel;

    public VM getViewModel() {
        return viewModel;
    }

    @Override
    public Node getBuilder() {
        return this;
    }

    @Override
    public void setValues() {
        viewModel.load();
    }

    @Override
    public boolean validateSettings() {
        // This is true only when the status from the subclass's validator() holds no errors.
        return validator().isValid();
    }

    @Override
    public ClusterProperties populateWithSettings(ClusterProperties properties) {
        return viewModel.save(properties);
    }
}
