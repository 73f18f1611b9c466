/*
 * Wraps a CheckComboBox of partitions with an info button. It installs a converter that turns
 * partitions into display text and never parses text back.
 */
package com.brabevex.kafkio.gui.cluster.topic;

import com.brabevex.common.javafx.gui.controls.InfoFieldBase;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;

import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

/**
 * A partition picker with an info button. Partitions show by id; id -1 stands for all partitions.
 */
public class InfoInternalPartitionCheckComboBox extends InfoFieldBase<CheckComboBox<PartitionInfo3>> {

    public InfoInternalPartitionCheckComboBox() {
        super(new CheckComboBox<>());
        field.setConverter(new StringConverter<>() {
            @Override
            public String toString(PartitionInfo3 partition) {
                // Without this check the converter would throw on a null item.
                if (partition == null) {
                    return "";
                }
                // For example, id 3 shows as "3", while id -1 shows the translated "All
                // partitions".
                return partition.getId() == -1 ? Messages.get("All partitions") : String.valueOf(partition.getId());
            }

            @Override
            public PartitionInfo3 fromString(String text) {
                // Text is never turned back into a partition.
                return null;
            }
        });
    }
}
