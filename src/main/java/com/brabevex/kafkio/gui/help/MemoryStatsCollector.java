/*
 * Samples JVM memory, GC, thread, class-loading, compilation and system metrics from the platform
 * MXBeans on a background scheduler. Each snapshot is published to the state manager's memory
 * stats property. refreshStats starts a self-renewing chain: the first sample runs after 2
 * seconds, and each successful sample schedules the next one 5 seconds later. collectStats also
 * writes every 20th snapshot to the log, using the text report built by MemoryStats.toString.
 */
package com.brabevex.kafkio.gui.help;

import app.settings.ServerEntry;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;
import com.brabevex.common.util.ByteSizeFormatter;
import com.brabevex.kafkio.gui.KafkIoServices;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Periodically collects memory stats.
 */
@Slf4j
public class MemoryStatsCollector {

	/** Dialog host for notifications. */
	private final DialogHost uiContext;

	/** Preferences set by the user. */
	private final ServerEntry settings;

	/** Scheduler for background executions. */
	private final RefreshScheduler scheduler;
	private final KafkIoServices appContext;

	/**
	 * Ctor.
	 */
	public MemoryStatsCollector(KafkIoServices appContext) {

		// The dialog host and the task executor must be present; otherwise construction fails with
		// a NullPointerException.
		this.uiContext = Objects.requireNonNull(appContext.getDialogHost());
		this.scheduler = Objects.requireNonNull(appContext.getTaskExecutor());
		this.appContext = appContext;
		this.settings = appContext.getPreferencesService().getCertificate();
	}

	/**
	 * An immutable snapshot of JVM metrics taken at construction time. Because it is an inner
	 * class, each instance holds a reference to its collector.
	 */
	public final class MemoryStats {

		// Memory metrics
		@Getter
		private final long heapUsed;
		@Getter
		private final long heapCommitted;
		@Getter
		private final long heapMax;
		@Getter
		private final long nonHeapUsed;
		@Getter
		private final long nonHeapCommitted;
		private final long nonHeapMax;
		@Getter
		private final long gcTime;
		@Getter
		private final long gcCount;

		// Thread metrics
		@Getter
		private final int threadCount;
		@Getter
		private final int peakThreadCount;
		@Getter
		private final int daemonThreadCount;
		@Getter
		private final long totalStartedThreads;

		// Class loading metrics
		@Getter
		private final long loadedClasses;
		@Getter
		private final long totalLoadedClasses;
		@Getter
		private final long unloadedClasses;

		// Compilation metrics
		@Getter
		private final long compilationTime;

		// System metrics
		@Getter
		private final long uptime;

		@Getter
		private final double systemLoadAverage;
		@Getter
		private final int availableProcessors;
		@Getter
		private final double processCpuLoad;

		public MemoryStats() {
			// Memory

			var memoryMXBean = ManagementFactory.getMemoryMXBean();
			this.heapUsed = memoryMXBean.getHeapMemoryUsage().getUsed();
			this.heapCommitted = memoryMXBean.getHeapMemoryUsage().getCommitted();
			// MemoryUsage reports -1 for the maximum when it is undefined, so heapMax can be
			// negative.
			this.heapMax = memoryMXBean.getHeapMemoryUsage().getMax();
			this.nonHeapUsed = memoryMXBean.getNonHeapMemoryUsage().getUsed();
			this.nonHeapCommitted = memoryMXBean.getNonHeapMemoryUsage().getCommitted();
			this.nonHeapMax = memoryMXBean.getNonHeapMemoryUsage().getMax();

			// GC

			var gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
			// Totals over all garbage collectors. For example, a young collector with 120 ms and
			// an old one with 30 ms give a gcTime of 150.
			this.gcTime = gcBeans.stream().mapToLong(GarbageCollectorMXBean::getCollectionTime).sum();
			this.gcCount = gcBeans.stream().mapToLong(GarbageCollectorMXBean::getCollectionCount).sum();

			// Threads

			var threadBean = ManagementFactory.getThreadMXBean();
			this.threadCount = threadBean.getThreadCount();
			this.peakThreadCount = threadBean.getPeakThreadCount();
			this.daemonThreadCount = threadBean.getDaemonThreadCount();
			this.totalStartedThreads = threadBean.getTotalStartedThreadCount();

			// Class loading

			ClassLoadingMXBean classLoadingBean = ManagementFactory.getClassLoadingMXBean();
			this.loadedClasses = classLoadingBean.getLoadedClassCount();
			this.totalLoadedClasses = classLoadingBean.getTotalLoadedClassCount();
			this.unloadedClasses = classLoadingBean.getUnloadedClassCount();

			// Compilation

			CompilationMXBean compilationBean = ManagementFactory.getCompilationMXBean();
			// -1 marks a JVM that cannot report compilation time.
			this.compilationTime = compilationBean.isCompilationTimeMonitoringSupported()
					? compilationBean.getTotalCompilationTime()
					: -1L;

			// System

			this.uptime = ManagementFactory.getRuntimeMXBean().getUptime();

			var osMxBean = ManagementFactory.getOperatingSystemMXBean();
			// The platform returns a negative load average where it is not available.
			this.systemLoadAverage = osMxBean.getSystemLoadAverage();
			this.availableProcessors = osMxBean.getAvailableProcessors();

			// CPU

			if (osMxBean instanceof com.sun.management.OperatingSystemMXBean bean) {
				// The JDK bean reports load as a fraction from 0 to 1, so 0.25 becomes 25.0
				// percent. The -1 below marks a runtime without this bean.
				this.processCpuLoad = bean.getProcessCpuLoad() * 100;
			} else {
				this.processCpuLoad = -1;

			}
		}

		@Override
		public String toString() {

			// Builds a multi-line report with memory, GC, threading, class and system sections.
			// Byte counts go through ByteSizeFormatter with two decimals.
			return
			/*
			 * Memory
			 */
			"JVM Statistics:\n\n=== Memory ===\n"
					+ String.format("Heap Used: %s\n", ByteSizeFormatter.format(this.heapUsed, 2))
					+ String.format("Heap Committed: %s\n", ByteSizeFormatter.format(this.heapCommitted, 2))
					+ String.format("Heap Max: %s\n", ByteSizeFormatter.format(this.heapMax, 2))
					+ String.format("Non-Heap Used: %s\n\n", ByteSizeFormatter.format(this.nonHeapUsed, 2))

					/*
					 * GC
					 */
					+ "=== GC ===\n"
					+ String.format("Total GC Time: %d ms\n", this.gcTime)
					+ String.format("Total GC Count: %d\n\n", this.gcCount)

					/*
					 * Threads
					 */
					+ "=== Threading ===\n"
					+ String.format("Thread Count: %d (Peak: %d, Daemon: %d)\n\n", this.threadCount, this.peakThreadCount,
							this.daemonThreadCount)

					/*
					 * Classes
					 */
					+ "=== Classes ===\n"
					+ String.format("Loaded: %d (Total: %d, Unloaded: %d)\n\n", this.loadedClasses,
							this.totalLoadedClasses, this.unloadedClasses)

					/*
					 * System
					 */
					+ "=== System ===\n"
					+ String.format("Uptime: %d ms\n", this.uptime)
					+ String.format("CPU Load: %.2f%%\n", this.processCpuLoad)
					+ String.format("System Load Average: %.2f\n", this.systemLoadAverage);
		}

	}

	/**
	 * Counts the samples taken since the last log line.
	 */
	private int sampleCount = 0;

	private MemoryStats collectStats() {

		MemoryStats stats = new MemoryStats();
		sampleCount++;
		// Logs every 20th sample. With the 2-second start and the 5-second interval, the first
		// report comes after about 2 + 19 × 5 = 97 seconds, then about every 100 seconds.
		if (sampleCount == 20) {
			log.info("Memory stats: {}", stats);
			sampleCount = 0;
		}
		return stats;
	}

	/**
	 * Each call starts its own refresh chain, so calling it more than once runs several chains
	 * side by side.
	 */
	public final void refreshStats() {

		scheduleRefresh(2);
	}

	private void scheduleRefresh(final int delaySeconds) {

		// The background task collects the stats. Its success handler publishes the snapshot and
		// schedules the next run, so the 5-second delay starts only after a sample has finished.
		BackgroundTask.of(this::collectStats).onSuccess(info -> {

			appContext.getStateManager().memoryStatsProperty().set(info);

			// start next job
			scheduleRefresh(5);

		}).onFailure((Consumer<Exception>) this::logStatsError).schedule(this.scheduler, delaySeconds, TimeUnit.SECONDS);
	}

	/**
	 * Only logs the failure; no further refresh is scheduled from here.
	 */
	private void logStatsError(Exception e) {

		log.error("Could not get memory stats.", e);

	}

}
