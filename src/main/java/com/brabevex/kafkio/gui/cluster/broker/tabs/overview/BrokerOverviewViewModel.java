/*
 * Copies values from the broker held in an ObservableHolder into four JavaFX properties that the
 * overview cards bind to: broker name, port, formatted segment size and segment count. A listener
 * on the holder refreshes them on each change. The constructor also runs the listener once by
 * hand, so a broker already present is shown at once. The properties start at placeholder values
 * ("unknown" or -1) and keep their last values when the holder becomes empty.
 */
package com.brabevex.kafkio.gui.cluster.broker.tabs.overview;

import app.testing.BrokerDetails;

import com.brabevex.common.util.ByteSizeFormatter;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerDiskUsageDTO;

import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;

import lombok.extern.slf4j.Slf4j;

/**
 * View model for the broker overview tab.
 */
@Slf4j
public class BrokerOverviewViewModel extends BaseViewModel { // NOSONAR

    /**
     * The shared holder; the view model only reads it and listens to it.
     */
    private final ObservableHolder<BrokerDetails> brokerState;
    private final StringProperty segmentSize = new SimpleStringProperty("unknown");
    /**
     * Holds -1 until a broker with disk usage arrives, and it is never reset afterwards.
     */
    private final IntegerProperty segmentCount = new SimpleIntegerProperty(-1);
    private final IntegerProperty port = new SimpleIntegerProperty(-1);
    private final StringProperty brokerName = new SimpleStringProperty("unknown");

    /**
     * Kept in a field so that the weak wrapper registered on the holder stays reachable as long as
     * this view model lives.
     */
    private ChangeListener<Optional<BrokerDetails>> brokerListener;


    public BrokerOverviewViewModel(ObservableHolder<BrokerDetails> brokerState) {
        this.brokerState = brokerState;


        brokerListener = (observable, oldValue, newValue) -> {

            // A null or empty Optional leaves every property unchanged, so the last broker's
            // values stay visible.
            if (newValue != null && newValue.isPresent()) {


                BrokerDetails brokerDetails = newValue.get();

                brokerName.setValue(brokerDetails.getBroker().getName());
                port.setValue(brokerDetails.getBroker().getPort());

                BrokerDiskUsageDTO diskUsage = brokerDetails.getDiskUsage();

                // Shown when the broker has no disk usage; in that case the segment count keeps
                // its previous value.
                String segments = "N/A";


                if (diskUsage != null) {
                    // A null segment size is treated as 0 bytes before formatting. The second
                    // argument is passed to the formatter as 2.
                    segments = ByteSizeFormatter.format(Objects.requireNonNullElse(brokerDetails.getDiskUsage().getSegmentSize(), 0L), 2);
                    segmentCount.setValue(brokerDetails.getDiskUsage().getSegmentCount());
                }
                segmentSize.setValue(segments);


            }
        };


        // weak listener, the view model holds the strong reference
        this.brokerState.addListener(new WeakChangeListener<>(brokerListener));
        // A change listener only fires on later changes, so this call pushes the holder's current
        // value once, with null as the old value.
        brokerListener.changed(this.brokerState, null, this.brokerState.getValue());
    }

    public final StringProperty segmentSizeProperty() {
        return segmentSize;
    }

    public final IntegerProperty segmentCountProperty() {
        return segmentCount;
    }

    public final IntegerProperty portProperty() {
        return port;
    }

    public final StringProperty brokerNameProperty() {
        return brokerName;
    }
}
