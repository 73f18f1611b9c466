/*
 * Places a record's prepared top bar and code area in a non-modal, decorated window titled with
 * the topic, partition and offset. The caller builds both controls; this class only lays them out
 * and answers DialogSpec's questions.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.popup;

import com.brabevex.common.javafx.gui.DialogSpec;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.DecodedRecord;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;

/**
 * A record's key or value in its own window: the caller's top bar (partition, offset, schema,
 * search) above the code area.
 */
public class TopicMessageWindowView extends BorderPane implements DialogSpec {

  private final String title;

  public TopicMessageWindowView(final KafkIoServices services, final ClusterContext clusterContext,
      final String topicName, final DecodedRecord record, final HBox topBar, final CodeArea codeArea) {
    // For example, "Topic: orders | Partition: 3 | Offset: 42"; the text is fixed at construction.
    this.title = "Topic: " + topicName + " | Partition: " + record.getPartition() + " | Offset: "
        + record.getOffset();
    setTop(topBar);
    // The code area is wrapped in a VirtualizedScrollPane so that long content scrolls.
    setCenter(new VirtualizedScrollPane<>(codeArea));
  }

  @Override
  public StringProperty getTitle() {
    // Each call returns a new property holding the same fixed title.
    return new SimpleStringProperty(title);
  }

  @Override
  public Modality getModality() {
    // Non-modal, so other windows stay usable while this one is open.
    return Modality.NONE;
  }

  @Override
  public StageStyle getStageStyle() {
    return StageStyle.DECORATED;
  }

  @Override
  public Region getContentNode() {
    return this;
  }

  /**
   * Fluent accessors: owner() reads the field, and owner(node) sets it and returns this view.
   */
  @Getter @Setter
  @Accessors(fluent = true, chain = true)
  Node owner;
}
