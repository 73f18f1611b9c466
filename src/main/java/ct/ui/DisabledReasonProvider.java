/*
 * Both reasons are observable, so labels and tooltips bound to them update when the reason
 * changes.
 */
package ct.ui;

import javafx.beans.value.ObservableStringValue;

/**
 * An action that can say why it is disabled: in full (tooltips) and in short (labels).
 */
public interface DisabledReasonProvider {

    ObservableStringValue getDisabledReason();

    ObservableStringValue getCompactedReason();
}
