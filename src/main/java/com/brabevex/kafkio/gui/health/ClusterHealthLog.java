package com.brabevex.kafkio.gui.health;

import ct.stats.StatsEvents;
import com.brabevex.common.javafx.gui.util.FxThreadUtil;
import com.brabevex.common.util.EventBusUtils;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterMetrics;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterStatus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Statistics log view model. Is used to log cluster statistics.
 */
public class ClusterHealthLog extends BaseViewModel {

	/**
	 * Reference to the global list of stat log entries.
	 */
	private static final ObservableList<HealthLogEntry> statsLog = FXCollections.observableArrayList();

	static {

		// Runs once per class load, so one subscriber feeds the shared log for the life of the
		// application.
		EventBusUtils.register(new StatsSubscriber());
	}

	/**
	 * Gets the statistics log.
	 * 
	 * @return the stats log
	 */
	public static ObservableList<HealthLogEntry> getStatsLog() {

		return statsLog;
	}

	/**
	 * Event bus subscriber to handle statistics events.
	 */
	private static final class StatsSubscriber {

		/**
		 * Event handler for {@link StatsEvents.StatsUpdatedEvent} events. Adds entries to {@link #statsLog} while limiting its size to
		 * 500 entries. The additions are done on the JavaFX thread context. Cluster statistics are added.
		 * 
		 * @param event the triggered event of class {@link StatsEvents.StatsUpdatedEvent}
		 */
		@Subscribe
		public void handleStatsUpdatedEvent(final StatsEvents.StatsUpdatedEvent event) {

			// Events may arrive on any thread; the observable list is changed only on the FX
			// thread because views are bound to it.
			FxThreadUtil.runLater(() -> {

				// Also excludes code that locks statsLog while reading it.
				synchronized (statsLog) {

					final ClusterMetrics clusterStats = event.getClusterMetrics();
					final List<HealthLogEntry> newEntries = new ArrayList<>();

					// A blank entry separates each event's block from the previous one.
					newEntries.add(HealthLogEntry.of(""));

					if (clusterStats != null) {
						newEntries.add(HealthLogEntry.of(clusterStats.getCluster().getClusterProperties().getName()));
						newEntries.add(
								HealthLogEntry.of("Status: " + clusterStats.getStatus(), styleForStatus(clusterStats, "success")));
						newEntries.add(HealthLogEntry.of(
								"Last error: " + (clusterStats.getLastError() != null ? clusterStats.getLastError().getMessage() : "none"),
								styleForStatus(clusterStats, null)));
						// Shows "unknown" when the controller info or controller is missing.
						newEntries.add(HealthLogEntry.of("Controller ID: "
								+ ((clusterStats.getControllerInfo() != null && clusterStats.getControllerInfo().getController() != null)
										? clusterStats.getControllerInfo().getController().id()
										: "unknown")));
						newEntries.add(HealthLogEntry.of("Topics (visible): " + clusterStats.getTopics().size()));

					} else {
						newEntries.add(HealthLogEntry.of("No statistics available", "error"));

					}

					// Trims before adding to hold the 500-entry cap, e.g. 497 existing plus 6 new
					// removes the 3 oldest.
					int newSize = statsLog.size() + newEntries.size();
					if (newSize > 500) {
						statsLog.remove(0, newSize - 500);

					}
					statsLog.addAll(newEntries);

				}
			});
		}

		/**
		 * Returns "error" when metrics are missing, an error was recorded or the status is not
		 * ONLINE; otherwise the given style, which may be null for none.
		 */
		private static String styleForStatus(ClusterMetrics metrics, String successStyle) {

			if (metrics == null || metrics.getLastError() != null || !(metrics.getStatus().equals(ClusterStatus.ONLINE))
					) {
				return "error";
			} else {
				return successStyle;
			}
		}
	}
}
