/*
 * Builds a tabbed preferences dialog whose fields are bound to the properties of two pages, the
 * Kafka timeout page and the Kerberos page, which are loaded when the dialog is built. An event
 * filter on the OK button, relabelled Save, checks every page, then either saves them all or keeps
 * the dialog open. The memory-stick checkbox acts at once rather than on Save. It asks a nested
 * dialog which files to copy and copies them through the scheduler. Only after that does it flip
 * the setting and reload the clusters. It restores the box on cancel or failure.
 */
package com.brabevex.kafkio.gui.preferences;

import app.filecopy.FileCopyOrReplace;
import app.settings.ServerEntry;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoFrame;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.preferences.kafka.KafkaTimeoutPreferences;
import com.brabevex.kafkio.gui.preferences.kerberos.KerberosPreferences;
import com.brabevex.kafkio.gui.preferences.memorystick.MemoryStickDialogView;
import com.brabevex.kafkio.gui.preferences.memorystick.MemoryStickResult;
import com.brabevex.kafkio.gui.util.BaseDialog;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * File > Preferences: Kafka and REST timeouts, Kerberos files, and the memory-stick (portable)
 * mode, which is switched at once (its files are copied in the background).
 */
public class PreferencesDialogView extends BaseDialog<Void> {

    private final KafkIoFrame frame;
    private final RefreshScheduler scheduler;
    /**
     * Field initializers run in declaration order, so services must stay above dialogs and above
     * the two pages that read it.
     */
    private final KafkIoServices services = Injector.instantiateModelOrService(KafkIoServices.class);
    private final DialogHost dialogs = services.getDialogHost();
    private final KafkaTimeoutPreferences kafka = new KafkaTimeoutPreferences(dialogs, services.getPreferencesService());
    private final KerberosPreferences kerberos = new KerberosPreferences(dialogs, services.getPreferencesService());
    /**
     * This list sets the order of loading, validating and saving, and the order of the notes in
     * the info message.
     */
    private final List<PreferenceSettings> pages = List.of(kafka, kerberos);
    private final CheckBox memoryStickBox = new CheckBox(Messages.get("Memory stick (portable) mode"));

    public PreferencesDialogView(KafkIoFrame frame, RefreshScheduler scheduler) {
        this.frame = frame;
        this.scheduler = scheduler;
        setTitle(Messages.get("Preferences"));
        // Pages are loaded before the fields are built, so each field starts from the stored
        // value.
        pages.forEach(PreferenceSettings::load);

        GridPane timeouts = grid();
        addRow(timeouts, "Kafka request timeout (ms)", intField(kafka.getRequestTimeout()));
        addRow(timeouts, "Kafka API timeout (ms)", intField(kafka.getApiTimeout()));
        addRow(timeouts, "Schema Registry connect timeout (ms)", intField(kafka.getSchemaRegistryConnectTimeout()));
        addRow(timeouts, "Schema Registry read timeout (ms)", intField(kafka.getSchemaRegistryReadTimeout()));
        addRow(timeouts, "Kafka Connect connect timeout (ms)", intField(kafka.getKafkaConnectConnectTimeout()));
        addRow(timeouts, "Kafka Connect read timeout (ms)", intField(kafka.getKafkaConnectReadTimeout()));
        addRow(timeouts, "ksqlDB connect timeout (ms)", intField(kafka.getKafkaConnectorConnectTimeout()));
        addRow(timeouts, "ksqlDB read timeout (ms)", intField(kafka.getKafkaConnectorReadTimeout()));
        CheckBox tls = new CheckBox(Messages.get("TLS enabled"));
        tls.selectedProperty().bindBidirectional(kafka.getTlsEnabled());
        CheckBox autoRegister = new CheckBox(Messages.get("Auto-register schemas"));
        autoRegister.selectedProperty().bindBidirectional(kafka.getAutoRegisterSchemas());
        // The empty label keeps the two checkboxes in the field column.
        addRow(timeouts, "", new VBox(6, tls, autoRegister));

        GridPane krb = grid();
        Button browse = new Button(Messages.get("Browse..."));
        browse.setOnAction(e -> kerberos.browseKrb5Path());
        addRow(krb, "krb5.conf", new HBox(6, textField(kerberos.krb5PathProperty()), browse));
        addRow(krb, "Realm", textField(kerberos.realmProperty()));
        addRow(krb, "KDC", textField(kerberos.kdcProperty()));
        addRow(krb, "", new Label(Messages.get("Kerberos settings apply at the next start.")));

        ServerEntry appSettings = services.getPreferencesService().getCertificate();
        // setSelected fires no action event, and the handler runs only on user clicks. For the
        // same reason, the reverts in switchMemoryStick do not start another switch.
        memoryStickBox.setSelected(appSettings.isAutoConnect());
        memoryStickBox.setOnAction(e -> switchMemoryStick(appSettings, memoryStickBox.isSelected()));
        Label memoryStickText = new Label(Messages.get("Keeps the configuration files in the program's folder, e.g. on a memory stick."));
        memoryStickText.setWrapText(true);

        TabPane tabs = new TabPane(
                new Tab(Messages.get("Kafka"), timeouts),
                new Tab(Messages.get("Kerberos"), krb),
                new Tab(Messages.get("Memory Stick"), new VBox(10, memoryStickBox, memoryStickText)));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        getDialogPane().setContent(tabs);
        getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) getDialogPane().lookupButton(ButtonType.OK)).setText(Messages.get("Save"));
        // A filter is used because consuming the event keeps the dialog open when a page is
        // invalid.
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, this::save);
    }

    private void save(ActionEvent event) {
        // All pages are checked before any is saved, so a single invalid page means nothing is
        // written.
        if (!pages.stream().allMatch(PreferenceSettings::isValid)) {
            event.consume();
            return;
        }
        pages.forEach(PreferenceSettings::save);
        // Notes are gathered after saving. With none, the dialog closes without a message.
        // Otherwise one info dialog lists them, followed by the restart hint.
        List<String> notes = pages.stream().flatMap(p -> p.validate().stream()).toList();
        if (!notes.isEmpty()) {
            dialogs.showInfo(frame.getMainStage(), Messages.get("Preferences"),
                    String.join("\n", notes) + "\n" + Messages.get("Restart KafkIO to apply the change."));
        }
    }

    /** Asks which files to copy, copies them, then switches the mode and reloads the clusters. */
    private void switchMemoryStick(ServerEntry appSettings, boolean enabled) {
        // The nested dialog receives the new state, and its result lists the files to copy.
        MemoryStickDialogView dialog = new MemoryStickDialogView(new SimpleBooleanProperty(enabled));
        // Only reached from a click, so the dialog pane already has a scene and a window to own
        // the nested dialog.
        dialog.initOwner(getDialogPane().getScene().getWindow());
        Optional<MemoryStickResult> result = dialogs.showDialog(dialog);
        // Cancelling undoes the click, so the box keeps showing the mode that is actually in
        // force.
        if (result.isEmpty()) {
            memoryStickBox.setSelected(!enabled);
            return;
        }
        BackgroundTask<Void> copy = BackgroundTask.<Void>of(() -> {
            for (FileCopyOrReplace file : result.get().getFiles()) {
                // Files whose origin is missing, or that may not be overwritten, are skipped
                // without notice, and the switch still goes ahead.
                if (file.isOriginExists() && file.isOverwriteAllowed()) {
                    // Parent folders are created first, because Files.copy fails when the
                    // destination folder does not exist.
                    Files.createDirectories(file.getDestination().getParent());
                    Files.copy(file.getOrigin(), file.getDestination(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // An IOException from any copy stops the loop and goes to onFailure. Files already
            // copied stay in place and the mode stays unchanged.
            return null;
        }).onSuccess(v -> {
            // The mode is switched only after every copy has succeeded, and then openClusterConfig
            // reloads the clusters.
            appSettings.setAutoConnect(enabled);
            frame.openClusterConfig();
        }).onFailure(e -> {
            // On failure the box returns to its previous state, and the error is shown over the
            // main stage.
            memoryStickBox.setSelected(!enabled);
            dialogs.showError(frame.getMainStage(), Messages.get("Memory Stick (portable) Mode"),
                    Messages.get("Could not copy the configuration files."), e);
        });
        scheduler.submit(copy);
    }

    private static GridPane grid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        return grid;
    }

    private static void addRow(GridPane grid, String label, Node field) {
        // getRowCount gives the next free row, so rows appear in the order of the calls.
        grid.addRow(grid.getRowCount(), new Label(Messages.get(label)), field);
    }

    private static TextField textField(StringProperty value) {
        TextField field = new TextField();
        field.setPrefColumnCount(28);
        field.textProperty().bindBidirectional(value);
        return field;
    }

    /** Digits only; an empty field holds no value. */
    private static TextField intField(ObjectProperty<Integer> value) {
        TextField field = new TextField(Objects.toString(value.get(), ""));
        // The formatter rejects any edit whose result is not zero to nine digits, so the text
        // always fits a non-negative int. The largest value, 999999999, stays below
        // Integer.MAX_VALUE.
        field.setTextFormatter(new TextFormatter<>(change -> change.getControlNewText().matches("\\d{0,9}") ? change : null));
        // The field only writes to the property. Later changes to the property do not reach the
        // field, unlike the bidirectional text fields.
        field.textProperty().addListener((o, old, text) -> value.set(TextUtils.parseInteger(text)));
        return field;
    }
}
