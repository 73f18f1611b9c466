/*
 * Prepares the data for the memory stick dialog. The constructor reads the target mode from
 * memoryStickEnabled, fills the title, description, detail and location texts, and queues two
 * FileCopyOrReplace entries, the SSL truststore and clusters.json, copied toward the executable's
 * folder when turning the mode on and toward the standard directories when turning it off. The
 * dialog binds to the text properties, lists the entries needing a decision through
 * getFilesToReplace, and records user choices with setReplaceFlag.
 */
package com.brabevex.kafkio.gui.preferences.memorystick;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;

import app.dirs.AppPaths;
import app.filecopy.FileCopyOrReplace;
import app.settings.ConfigurationModel;
import ct.profile.ProfileContext;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MemoryStickViewModel extends BaseViewModel {
    private final DialogHost dialogService;
    private final ConfigurationModel settings;
    private final StringProperty description = new SimpleStringProperty("");
    private final StringProperty title = new SimpleStringProperty("");
    private final StringProperty detailText = new SimpleStringProperty("");
    /**
     * Only read in the constructor, so the mode is fixed for the life of this view model.
     */
    private final BooleanProperty memoryStickEnabled;
    private final StringProperty locationText = new SimpleStringProperty("");
    private final BooleanProperty dirty = new SimpleBooleanProperty(false);
    /**
     * Holds both copy entries in a fixed order: truststore first, then clusters.json.
     */
    private final ObservableList<FileCopyOrReplace> files = FXCollections.observableArrayList();
    private final List<Path> touchedPaths = new ArrayList<>();

    private final ProfileContext fileOpener;

    private final KafkIoServices appContext;

    public MemoryStickViewModel(
            BooleanProperty memoryStickEnabled,
            KafkIoServices appContext
    ) {
        // Fails fast with NullPointerException if the services lack a dialog host, settings or
        // profile context.
        this.dialogService = Objects.requireNonNull(appContext.getDialogHost());
        this.settings = Objects.requireNonNull(appContext.getPreferencesService());
        this.fileOpener = Objects.requireNonNull(appContext.getProfileContext());
        this.memoryStickEnabled = memoryStickEnabled;
        this.appContext = appContext;

        appContext.getAppPaths();
        // Directory of the running executable; portable-mode files live directly in it.
        Path appDirectory = appContext.getBuildInfo().executableLocation;

        if (this.memoryStickEnabled.get()){

            // we will provide configuration information based on the location of the app itself (memory stick)
            title.set(Messages.translate("Memory Stick (portable) Mode"));
            description.set(Messages.translate("You have chosen to turn ON memory stick (portable) mode."));
            detailText.set(Messages.translate("Configuration files will be stored in the same folder as the KafkIO executable and can be copied elsewhere."));
            // The location text is also the folder that openConfigFolder opens.
            locationText.set(appDirectory.toAbsolutePath().toString());
        }
        else{

            title.set(Messages.translate("Memory Stick (portable) Mode"));
            description.set(Messages.translate("You have chosen to turn OFF memory stick (portable) mode."));
            detailText.set(Messages.translate("In this (default) mode, configuration files will be stored in the standard location:"));
            locationText.set(appContext.getAppPaths().dataDir().toAbsolutePath().toString());
        }
        log.info("Memory stick mode switched to {} ", memoryStickEnabled.get() ? "on" : "off");

        Path truststorePath = appContext.getAppPaths().sslDir().resolve("ct_truststore.jks");
        Path portableTruststorePath = appDirectory.resolve("ct_truststore.jks");

        Path clustersPath = appContext.getAppPaths().configDir().resolve("clusters.json");
        Path portableClustersPath = appDirectory.resolve("clusters.json");

        Path origin;
        Path destination;

        Path originClusters;
        Path destinationClusters;

        // Direction follows the new mode: turning on copies from the standard ssl and config
        // directories into the executable folder, e.g. sslDir/ct_truststore.jks to the
        // executable's ct_truststore.jks; turning off reverses each pair.
        if(memoryStickEnabled.get()){
            origin = truststorePath;
            destination = portableTruststorePath;

            originClusters = clustersPath;
            destinationClusters = portableClustersPath;


        } else {
            origin = portableTruststorePath;
            destination = truststorePath;

            originClusters = portableClustersPath;
            destinationClusters = clustersPath;
        }


        // The description strings are translated once here; the row view shows them as given.
        this.files.add(new FileCopyOrReplace(
                origin,
                destination,
                Messages.translate("An SSL truststore containing standard and custom SSL certs you may have added.")
        ));

        this.files.add(new FileCopyOrReplace(
                originClusters,
                destinationClusters,
                Messages.translate("A JSON configuration file containing your Kafka clusters configuration.")
        ));


    }

    // *** PROPERTIES ***
    public final Property<String> detailProperty() {
        return detailText;
    }

    public final Property<String> titleProperty() {
        return title;
    }

    public final Property<String> descriptionProperty() {
        return description;
    }

    public final ObservableValue<String> locationProperty(){
        return locationText;
    }

    public final void openConfigFolder() {
        try
        {
            // An IOException from the opener is logged at warn and not rethrown.
            fileOpener.openFolder(Path.of(locationText.get()));

        } catch (IOException e) {
            log.warn("Could not open folder", e);
        }

    }

    /**
     * Returns the live list itself, so the dialog's result shares these entries and any flags set
     * on them.
     */
    public final ObservableList<FileCopyOrReplace> getFiles(){
        return this.files;
    }

    /**
     * The getter of this property is used by a handful of visual controls that are observing this list.
     */
    public final ObservableList<FileCopyOrReplace> getFilesToReplace(){
        // Each call builds a new filtered view over files holding only entries whose
        // isOverwriteDecisionRequired is true; it tracks additions and removals in files.
        return files.filtered(
                FileCopyOrReplace::isOverwriteDecisionRequired
        );
    }

    /**
     * Static because it only touches the passed entry; the change is visible through getFiles
     * since both lists hold the same objects.
     */
    public static void setReplaceFlag(FileCopyOrReplace file, boolean value){
        file.setOverwriteAllowed(value);
    }

}
