/*
 * One tab of the cluster properties dialog. The dialog fills the tab with setValues, checks it
 * with validateSettings and writes it back through populateWithSettings.
 */
package com.brabevex.kafkio.gui.cluster.properties;

import com.brabevex.kafkio.model.cluster.ClusterProperties;

import de.saxsys.mvvmfx.utils.validation.ValidationStatus;

import javafx.scene.Node;

/** One tab of the cluster properties dialog. */
public interface SettingsPanel {

    /**
     * This is the title shown on the tab.
     */
    String getTabName();

    /** The tab's content. */
    Node getBuilder();

    /** Fills the fields from the saved properties. */
    void setValues();

    /**
     * This gives the status whose validity decides validateSettings.
     */
    ValidationStatus validator();

    boolean validateSettings();

    /**
     * This writes the tab's fields into the properties passed in and returns the result.
     */
    ClusterProperties populateWithSettings(ClusterProperties properties);
}
