/*
 * Builds a row of an auto-refresh checkbox, an interval dropdown in seconds and a spinner, and
 * drives repeated refreshes of a FocusGuard source through a RefreshScheduler. Checking the box
 * starts a schedule at the chosen interval, unchecking cancels it, and changing the interval while
 * checked cancels and starts again. Each scheduled run uses a source whose callbacks are wrapped:
 * before shows the spinner, success cancels the pending task and schedules the next run, and
 * failure either schedules again or unchecks the box. The refreshTask field holds the pending
 * schedule shared by all these paths.
 */
package com.brabevex.common.javafx.gui.controls;

import com.brabevex.common.javafx.gui.util.FocusGuard;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * Combined UI: checkbox, dropdown, and spinner with internal scheduling logic.
 */
public class AutoRefreshCheckBox<T> extends HBox {

    private final CheckBox checkBox;
    private final ComboBox<Integer> intervalBox;
    private final ProgressIndicator spinner;
    private final RefreshScheduler scheduler;
    /**
     * When true, a failed refresh schedules another run; when false, a failure unchecks the box
     * and stops refreshing.
     */
    private final boolean autoRefresh;
    private final FocusGuard<T> source;

    /**
     * Handle of the pending scheduled run, or null when none; replaced on every schedule and
     * cleared on cancel.
     */
    private Future<?> refreshTask;

    public AutoRefreshCheckBox(List<Integer> availableIntervals,
                               RefreshScheduler scheduler,
                               FocusGuard<T> source, boolean autoRefresh) {

        this.checkBox = new CheckBox("Auto-refresh");
        this.intervalBox = new ComboBox<>();
        this.spinner = new ProgressIndicator();
        this.autoRefresh = autoRefresh;

        this.source = source;
        Objects.requireNonNull(availableIntervals);

        this.scheduler = scheduler;

        setAlignment(Pos.CENTER);
        spinner.setPrefSize(16, 16);
        spinner.setVisible(false);

        intervalBox.getItems().addAll(availableIntervals);
        intervalBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                // Shows 30 as "30s"; fromString strips the s, so "30s" reads back as 30 and an
                // empty string as null.
                return value == null ? "" : value + "s";
            }

            @Override
            public Integer fromString(String string) {
                return (string == null || string.isEmpty()) ? null : Integer.parseInt(string.replace("s", ""));
            }
        });
        // An empty interval list makes getFirst throw, so at least one interval is required. This
        // runs before the value listener is added, so it starts nothing.
        intervalBox.setValue(availableIntervals.getFirst());

        setSpacing(10);
        getChildren().addAll(checkBox, intervalBox, spinner);

        ChangeListener<Object> restartRefresh = (_, _, _) -> {
            if (checkBox.isSelected()) {
                restartRefresh();
            }
        };

        // Added after the initial setup, so nothing is scheduled until the box is checked by the
        // user or by setChecked(true).
        checkBox.selectedProperty().addListener((_, _, selected) -> {
            if (selected) {
                startRefresh();
            } else {
                cancelRefresh();
            }
        });

        intervalBox.valueProperty().addListener(restartRefresh);
    }

    /**
     * Cancels any pending run first so that refreshTask holds at most one schedule.
     */
    private void startRefresh() {
        cancelRefresh();

        var refreshableSource= configureSource();

        refreshTask = scheduler.schedule(
                refreshableSource,
                intervalBox.getValue(),
                TimeUnit.SECONDS);
    }

    /**
     * Reads the model's current callbacks and installs wrappers that still call them, adding the
     * spinner and rescheduling around them.
     */
    private FocusGuard<T> configureSource() {
        FocusGuard<T> refreshableSource = source.getModel();

        Runnable originalBeforeTask = refreshableSource.getBeforeTask();
        refreshableSource.setBeforeTask(() -> {
            spinner.setVisible(true);
            if (originalBeforeTask != null) {
                originalBeforeTask.run();
            }
        });

        Consumer<T> originalSuccess = refreshableSource.getOnSuccess();
        // The pending task is cancelled before the caller's success handler runs, then
        // scheduleNext decides whether to continue.
        refreshableSource.setOnSuccess(data -> {
            cancelRefresh();
            if (originalSuccess != null) {
                originalSuccess.accept(data);
            }
            scheduleNext();
        });

        Consumer<Exception> originalFailure = refreshableSource.getOnFailure();
        refreshableSource.setOnFailure(e -> {
            cancelRefresh();
            if (autoRefresh) {
                scheduleNext();
            } else {
                checkBox.setSelected(false);
            }
            if (originalFailure != null) {
                originalFailure.accept(e);
            }
        });
        return refreshableSource;
    }

    /**
     * Continues only while the source reports inactive; an active source unchecks the box and
     * cancels, which ends the cycle.
     */
    private void scheduleNext() {
        if (!source.isActive()) {
            var refreshableSource = configureSource();
            refreshTask = scheduler.schedule(
                    refreshableSource,
                    intervalBox.getValue(),
                    TimeUnit.SECONDS);
        } else {
            checkBox.setSelected(false);
            cancelRefresh();
        }
    }

    private void cancelRefresh() {
        if (refreshTask != null) {
            // cancel(false) lets a run already in progress finish and only stops one that has not
            // started.
            refreshTask.cancel(false);
            refreshTask = null;
        }
        this.hideSpinnerLater();
    }

    private void restartRefresh() {
        this.cancelRefresh();
        this.startRefresh();
    }

    public void shutdown() {
        this.cancelRefresh();
    }

    /**
     * Hides the spinner 500 ms after each cancel, so it stays visible at least that long after a
     * run ends.
     */
    private void hideSpinnerLater() {
        PauseTransition pause = new PauseTransition(Duration.millis(500));
        pause.setOnFinished(_ -> spinner.setVisible(false));
        pause.play();
    }

    /** @param selected if checkBox should be checked */
    public void setChecked(boolean selected) {
        checkBox.setSelected(selected);
    }
}
