/*
 * Shows a progress mask over a node while a background task runs. runTask translates the text and
 * passes control to start on the FX thread. start picks the target node and submits the task; one
 * event later, mask adds an unmanaged MaskerPane to the nearest Pane ancestor, sized to the target
 * and bound to the run's progress. A state listener removes the mask when the run ends. initialize
 * must run first for calls without a node: it tracks focus on every non-popup window in
 * lastFocused, which start reads to find a fallback target.
 */
package com.brabevex.common.javafx.gui;

import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.ViewHelper;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.controlsfx.control.MaskerPane;

/**
 * The {@link MaskerService}: submits the task to the scheduler and lays a {@link MaskerPane} over
 * the node, on top of the nearest pane holding it, until the run ends.
 */
public class ViewRefresher implements MaskerService {

    /**
     * Runs the tasks; the Task it returns drives the mask's progress and its removal.
     */
    private final RefreshScheduler scheduler;
    /** The window focused last: the mask area of tasks started without a node. */
    private volatile Window lastFocused;

    /** The masks need no view helper; the parameter is what the dependency factory passes. */
    public ViewRefresher(RefreshScheduler scheduler, ViewHelper viewHelper) {
        this.scheduler = scheduler;
    }

    @Override
    public void initialize() {
        // Covers the windows already open at this point; the listener below follows each window
        // opened later.
        Window.getWindows().forEach(this::follow);
        Window.getWindows().addListener((ListChangeListener<Window>) c -> {
            while (c.next()) {
                c.getAddedSubList().forEach(this::follow);
            }
        });
    }

    private void follow(Window window) {
        // tooltips, menus and notifications are no mask area
        if (window instanceof PopupWindow) {
            return;
        }
        // A window that is already focused when followed gets no focus change, so it is recorded
        // here.
        if (window.isFocused()) {
            lastFocused = window;
        }
        window.focusedProperty().addListener((_, _, focused) -> {
            if (focused) {
                lastFocused = window;
            }
        });
    }

    @Override
    public void runTask(Node node, String text, BackgroundTask<?> task, boolean silent) {
        // Translated once; the same string becomes the task title and the mask text.
        String shown = Messages.translate(text);
        task.setSilent(silent);
        task.setTitle(shown);
        // start reads window state and the scene graph, so it runs only on the FX thread; a call
        // from any other thread is queued there.
        if (Platform.isFxApplicationThread()) {
            start(node, shown, task);
        } else {
            Platform.runLater(() -> start(node, shown, task));
        }
    }

    private void start(Node node, String text, BackgroundTask<?> task) {
        Window window = lastFocused;
        // Fallback target: the root of the last focused window, if that window is still showing.
        // With no node and no showing window, target is null, paneOf returns null and the task
        // runs without a mask.
        Node target = node != null ? node
                : window != null && window.isShowing() ? window.getScene().getRoot() : null;
        // The task is submitted whether or not a mask can be placed.
        Task<?> run = scheduler.submit(task);
        Pane host = paneOf(target);
        // after the current event, so the press that started the run still reaches its node
        if (host != null) {
            Platform.runLater(() -> mask(host, target, text, run));
        }
    }

    private static void mask(Pane host, Node target, String text, Task<?> run) {
        // the state changes on the FX thread only: a run not ended here is followed by the listener below
        if (ended(run.getState())) {
            return;
        }
        MaskerPane mask = new MaskerPane();
        mask.setText(text);
        // Unmanaged, so the host's layout leaves the mask alone and only the place listener sets
        // its bounds.
        mask.setManaged(false);
        mask.progressProperty().bind(run.progressProperty());
        InvalidationListener place = _ -> {
            // When the target is the host itself, its own layout bounds fit. Otherwise the
            // target's bounds are taken to scene coordinates and back into the host's.
            Bounds b = host == target ? host.getLayoutBounds()
                    : host.sceneToLocal(target.localToScene(target.getLayoutBounds()));
            mask.resizeRelocate(b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight());
        };
        // Places the mask once now; the listener added next follows later size changes of the
        // target.
        place.invalidated(null);
        target.layoutBoundsProperty().addListener(place);
        // Added last among the host's children, so it paints over them.
        host.getChildren().add(mask);
        run.stateProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> o,
                                Worker.State old, Worker.State state) {
                // the state, not isDone(): the run posts SUCCEEDED before its future is done
                if (ended(state)) {
                    host.getChildren().remove(mask);
                    target.layoutBoundsProperty().removeListener(place);
                    // Removes this listener as well, so an ended run keeps no references to the
                    // mask or the host.
                    o.removeListener(this);
                }
            }
        });
    }

    private static boolean ended(Worker.State state) {
        // The three terminal worker states; READY, SCHEDULED and RUNNING keep the mask in place.
        return state == Worker.State.SUCCEEDED || state == Worker.State.FAILED || state == Worker.State.CANCELLED;
    }

    private static Pane paneOf(Node node) {
        Node n = node;
        // The walk starts at the node itself: a Pane target is its own host, otherwise the first
        // Pane ancestor is used. The result is null when there is no such ancestor or the node is
        // null.
        while (n != null && !(n instanceof Pane)) {
            n = n.getParent();
        }
        return (Pane) n;
    }
}
