/*
 * Backs the topic dump dialog. It holds the target path, the separator text and one flag per
 * optional column, plus flags for the header line and line-break escaping, and turns them into a
 * DumpTask. The constructor fills the path with a default built from the last browsed directory
 * and a timestamped file name. chooseSaveLocation can replace that path through a save dialog and
 * remembers the chosen folder. startDump submits the task to the task executor, while
 * dumpWithProgress runs it under a mask on an anchor region. Both build the task through
 * createDumpTask, which reads the current settings and attaches failure and success handlers that
 * refresh the path afterwards.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.dump;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.FileChooserSpec;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.DurationFormatter;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.client.KafkaConsumerClient;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.dirs.AppPaths;
import ct.files.FileType;
import app.update.CryptoKeyFileType;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Region;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class DumpViewModel extends BaseViewModel {

  private final KafkIoServices mainWindow;
  private final ClusterContext clusterContext;
  private final TopicInfo2 topic;
  private final KafkaConsumerClient consumer;

  private final List<Validator> validators = new ArrayList<>();

  @Getter
  private final StringProperty pathProperty = new SimpleStringProperty();

  /**
   * The default is the two characters backslash and t, as typed in a text field; unescapeSeparator
   * turns it into a real tab when a task is created.
   */
  @Getter
  private final StringProperty separatorProperty = new SimpleStringProperty("\\t");
  @Getter
  private final BooleanProperty escapeProperty = new SimpleBooleanProperty(true);
  @Getter
  private final BooleanProperty isoTimestampProperty = new SimpleBooleanProperty(true);

  @Getter
  private final BooleanProperty keyProperty = new SimpleBooleanProperty(true);
  @Getter
  private final BooleanProperty valueProperty = new SimpleBooleanProperty(true);

  @Getter
  private final BooleanProperty keySchemaIdProperty = new SimpleBooleanProperty(false);
  @Getter
  private final BooleanProperty valueSchemaIdProperty = new SimpleBooleanProperty(false);

  @Getter
  private final BooleanProperty timestampTypeProperty = new SimpleBooleanProperty(false);
  @Getter
  private final BooleanProperty timestampMillisProperty = new SimpleBooleanProperty(false);
  @Getter
  private final BooleanProperty offsetProperty = new SimpleBooleanProperty(false);
  @Getter
  private final BooleanProperty partitionProperty = new SimpleBooleanProperty(false);

  @Getter
  private final BooleanProperty headerLineProperty = new SimpleBooleanProperty(true);
  @Getter
  private final BooleanProperty headersProperty = new SimpleBooleanProperty(false);

  private String separator = "";
  private final ObjectProperty<com.brabevex.kafkio.gui.jksconverter.FileType> converterProperty = new SimpleObjectProperty<>();

  private CompositeValidator compositeValidator;
  private DumpColumnSet dumpColumns = null;

  public DumpViewModel(
      KafkIoServices mainWindow,
      ClusterContext clusterContext,
      TopicInfo2 topic,
      KafkaConsumerClient consumer) {

    this.mainWindow = Objects.requireNonNull(mainWindow);
    this.clusterContext = clusterContext;
    this.topic = topic;
    this.consumer = consumer;
    compositeValidator = new CompositeValidator();

    refreshPath();
  }

  /**
   * Each call yields a new timestamped name, so calling it after a dump keeps the next dump from
   * reusing the previous file name.
   */
  private void refreshPath() {
    Path defaultPath = defaultPath(mainWindow, topic);
    pathProperty.set(defaultPath.toString());
  }

  /**
   * Starts from the last browsed directory. If that path does not exist, its parent is used when
   * the parent is a directory, otherwise the user home directory. If it exists and is a regular
   * file (the success handler stores the output file there), its parent is used. For topic
   * "orders" and an existing directory /data/dumps, the result is
   * /data/dumps/orders_<timestamp>.dump.
   */
  private static Path defaultPath(KafkIoServices mainWindow, TopicInfo2 topic) {
    String suggestedFileName = topic.getName() + "_" + DurationFormatter.FILE_TIMESTAMP.format(LocalDateTime.now()) + ".dump";
    Path defaultPath;
    if(Files.notExists(defaultPath = mainWindow.getPreferencesService().getConnectionInfo().getLastBrowsedDirectory())) {
      if (defaultPath.getParent() != null && Files.isDirectory(defaultPath.getParent())) {
        defaultPath = defaultPath.getParent();
      } else {
        mainWindow.getAppPaths();
        defaultPath = AppPaths.userHome();
      }
    } else {
      if(Files.isRegularFile(defaultPath)) {
        defaultPath = defaultPath.getParent();
      }
    }

    return defaultPath.resolve(suggestedFileName);
  }

  public final ValidationStatus validationStatus() {
    return compositeValidator.getValidationStatus();
  }

  /**
   * Path.resolve returns an absolute argument unchanged, so the stored path, normally absolute,
   * wins; only a relative path is placed under the last browsed directory. The dialog opens in
   * that path's parent and takes its file name as title.
   */
  public final void chooseSaveLocation() {

    String storedPath = pathProperty.get();
    Path finalLocation =
        mainWindow.getPreferencesService().getConnectionInfo().getLastBrowsedDirectory()
            .resolve(storedPath);

    FileChooserSpec fileChooserSpec =
        new FileChooserSpec.Builder()
            .addFileTypes(new FileType[]{CryptoKeyFileType.ANY_FILE})
            .setInitialDirectory(finalLocation.getParent())
            .setTitle(finalLocation
                .getFileName()
                .toString())
            .setDescription("Dump File Save Location")
            .build();

    Optional<Path> selectedPath = mainWindow.getDialogService().saveFile(fileChooserSpec);
    // If the user cancels the dialog, both the path and the remembered directory stay as they
    // were.
    selectedPath.ifPresent(selectedKeyPath -> {
      pathProperty.set(selectedKeyPath.toString());
      Path parent = selectedKeyPath.getParent();
      mainWindow.getPreferencesService().getConnectionInfo().setLastBrowsedDirectory(parent);
    });
  }

  /**
   * Adds the validators to the composite validator, whose combined status validationStatus()
   * exposes.
   */
  public final void addValidators(List<Validator> validators) {
    this.validators.addAll(validators);
    compositeValidator.addValidators(validators.toArray(new Validator[0]));
  }

  /**
   * Runs with no anchor, so a failure dialog is given the owner that ButtonFactory.ownerOf returns
   * for null.
   */
  public final void startDump() {
    DumpTask backgroundTask = createDumpTask(null);
    mainWindow.getTaskExecutor().submit(backgroundTask);
  }

  public final void dumpWithProgress(Region anchor) {
    DumpTask backgroundTask = createDumpTask(anchor);
    mainWindow.getMaskerService().runTask(anchor, "Dumping topic...", backgroundTask, true);
  }

  /**
   * Reads the current settings and builds a new column set each time. The column order is fixed
   * here, from timestamp type through headers, and null is passed for each unchecked column.
   */
  private DumpTask createDumpTask(Region anchor) {
    Path outputPath = Path.of(pathProperty.get());
    dumpColumns = new DumpColumnSet();
    dumpColumns.addColumn(timestampTypeProperty.get() ? DumpColumn.TIMESTAMP_TYPE : null);
    dumpColumns.addColumn(timestampMillisProperty.get() ? DumpColumn.TIMESTAMP_MILLIS : null);
    dumpColumns.addColumn(isoTimestampProperty.get() ? DumpColumn.TIMESTAMP_ISO : null);
    dumpColumns.addColumn(offsetProperty.get() ? DumpColumn.OFFSET : null);
    dumpColumns.addColumn(partitionProperty.get() ? DumpColumn.PARTITION : null);
    dumpColumns.addColumn(keySchemaIdProperty.get() ? DumpColumn.KEY_SCHEMA_ID : null);
    dumpColumns.addColumn(keyProperty.get() ? DumpColumn.KEY : null);
    dumpColumns.addColumn(valueSchemaIdProperty.get() ? DumpColumn.VALUE_SCHEMA_ID : null);
    dumpColumns.addColumn(valueProperty.get() ? DumpColumn.VALUE : null);
    dumpColumns.addColumn(headersProperty.get() ? DumpColumn.HEADERS : null);
    // The separator is unescaped when the task is created, so editing the field while a dump runs
    // does not affect it.
    this.separator = unescapeSeparator(separatorProperty.get());

    DumpTask dumpTask =
        new DumpTask(
            mainWindow,
            clusterContext,
            separator,
            topic,
            headerLineProperty.get(),
            escapeProperty.get(),
            dumpColumns,
            consumer,
            outputPath);

    // The error dialog shows the message of the root cause, not the outer exception's message; the
    // path is then refreshed for a retry.
    dumpTask.setOnFailure(e -> {
      log.info("Topic dump failed", e);
      String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
      mainWindow
          .getDialogService()
          .showError(
              ButtonFactory.ownerOf(anchor),
              Messages.translate("Error dumping topic"),
              rootCauseMessage, e);
      refreshPath(); //update to fresh path
    });

    // The output file itself is stored as the last browsed directory; defaultPath later sees a
    // regular file and uses its parent, so the next default name lands in the same folder.
    dumpTask.setOnSuccess(l -> {
          log.info("Completed topic dump");
          DumpCompleteDialog dumpCompleteDialog = new DumpCompleteDialog(l, topic.getName(), outputPath, mainWindow);
          mainWindow.getPreferencesService().getConnectionInfo().setLastBrowsedDirectory(outputPath);
          mainWindow.getDialogService().showBaseDialog(dumpCompleteDialog);
          refreshPath(); //update to fresh path
    });

    return dumpTask;
  }

  /**
   * Each escape is replaced in turn and other text passes unchanged; "\s;\s" becomes " ; ", "\t"
   * becomes a tab, and "," stays ",".
   */
  private static String unescapeSeparator(String sep) {
    return sep.replace("\\t", "\t")
        .replace("\\n", "\n")
        .replace("\\r", "\r")
        .replace("\\s", " ");
  }
}
