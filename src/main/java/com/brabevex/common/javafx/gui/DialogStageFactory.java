/*
 * Creates, shows and tracks dialog stages, and can pull an existing stage to the front with a
 * short shake. createDialog reads a DialogSpec, builds the stage through buildStage, shows it via
 * showAndTrack, then wires the close button, the always-on-top binding and initial focus.
 * showDialog builds and shows a stage the same way but with no owner window. buildStage sizes the
 * stage, wraps content under a header for the EXTENDED style, mirrors the owner scene's
 * stylesheets and installs close hooks. The stages list is the shared state: showAndTrack adds a
 * stage, and closeStage removes it when reached from the close button, a close request or the
 * stage hiding.
 */
package com.brabevex.common.javafx.gui;

import com.brabevex.kafkio.gui.util.BaseDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.Subscription;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import ct.popup.PopupDecorator;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;

import ct.app.DemoDetector;

/**
 * Factory for creating dialog-style stages (popups).
 */
@Slf4j
public class DialogStageFactory {

    /**
     * Stages currently shown by this factory; a stage built by buildStage but never shown through
     * showAndTrack is not in it.
     */
    @Getter private List<Stage> stages = new ArrayList<>();
    private final List<Image> icons;
    /**
     * Passed to each DialogStage and used as the source of its stylesheets, so its scene must be
     * set before buildStage runs.
     */
    private final Stage owner;

    public DialogStageFactory(List<Image> icons, Stage owner) {
        this.icons = icons;
        this.owner = owner;
    }

    /**
     * Un-minimizes, raises and focuses the stage, then shakes it sideways; a null stage is only
     * logged.
     */
    public static void bringToFront(Stage stage) {
        if (stage == null) {
            log.warn("stage is null, cannot bring to front");
            return;
        }

        if (stage.isIconified()) {
            stage.setIconified(false); // Un-minimize
        }

        stage.toFront();
        stage.requestFocus();

        // Shake animation to draw attention
        double originalX = stage.getX();
        double originalY = stage.getY();
        // Ten key frames at 0, 50, …, 450 ms set X alternately to originalX+10 (even i) and
        // originalX-10 (odd i).
        Timeline timeline = new Timeline();
        for (int i = 0; i < 10; i++) {
            int delta = (i % 2 == 0) ? 10 : -10;
            timeline.getKeyFrames().add(
                    new KeyFrame(Duration.millis(i * 50),
                            e -> stage.setX(originalX + delta))
            );
        }
        // The frame at 500 ms puts the stage back at its starting X, so the shake leaves no
        // offset.
        timeline.getKeyFrames().add(
                new KeyFrame(Duration.millis(500),
                        e -> stage.setX(originalX))
        );
        timeline.setOnFinished(e -> stage.toFront());
        timeline.play();
    }

    /**
     * Walks dialog pane, scene and window, and acts only when that window is a Stage; any null
     * link or non-Stage window makes this a no-op.
     */
    public static void bringDialogToFront(BaseDialog dialog) {
        if (dialog != null &&
                dialog.getDialogPane() != null &&
                dialog.getDialogPane().getScene() != null &&
                dialog.getDialogPane().getScene().getWindow() instanceof Stage stage) {
            bringToFront(stage);
        }
    }

    /**
     * The spec's owner node is required, and its window becomes the root window for ownership and
     * placement. Size comes from the content's preferred size, so an unset (negative) preferred
     * size falls back to the 920×650 default in buildStage.
     */
    public final DialogStage createDialog(DialogSpec spec) {
        Node ownerNode = spec.owner();
        if (ownerNode == null)
            throw new IllegalStateException("CtDialogStage owner is null");

        DialogStage dialog = buildStage(spec.getTitle(),
                ButtonFactory.getWindow(ownerNode),
                spec.getContentNode(),
                spec.getModality(),
                spec.getStageStyle(),
                spec.getContentNode().getPrefWidth(),
                spec.getContentNode().getPrefHeight());

        // These classes are removed again by removePopupStyles when the stage closes or hides.
        spec.getContentNode().getStyleClass().addAll("dialog-stage","dialog-pane");
        // The stage is shown before focus is requested, so the focus node is already in a
        // displayed scene.
        showAndTrack(dialog);

        if (spec.getCloseButton() != null) {
            spec.getCloseButton().addEventFilter(ActionEvent.ACTION, event -> closeStage(dialog));
        }

        if (spec.getAlwaysOnTopBinding() != null) {
            // subscribe calls setAlwaysOnTop at once with the current value and again on each
            // change.
            spec.getAlwaysOnTopBinding().subscribe(dialog::setAlwaysOnTop);
        }

        Node focusNode = spec.getFocusNode();
        if (focusNode != null) {
            focusNode.requestFocus();
        }

        return dialog;
    }

    /**
     * Removing a stage that is already gone leaves the list unchanged, so this may run more than
     * once for one stage.
     */
    private void closeStage(Stage stage) {
        stage.close();
        stages.remove(stage);
    }

    private DialogStage showAndTrack(DialogStage stage) {
        stage.show();
        stages.add(stage);
        return stage;
    }

    /**
     * No root window is passed, so the stage gets no owner window and no offset placement.
     */
    public final DialogStage showDialog(StringExpression title,
                                        Region contentNode,
                                        Modality modality,
                                        StageStyle stageStyle,
                                        double width,
                                        double height) {

        DialogStage stage = buildStage(title,
                null,
                contentNode,
                modality,
                stageStyle,
                width,
                height);

        showAndTrack(stage);
        return stage;
    }

    /**
     * Builds the stage but neither shows nor tracks it. A width or height of zero or less is
     * replaced, e.g. (0, 400) becomes 920×400. stageStyle must not be null, since equals is called
     * on it.
     */
    public final DialogStage buildStage(StringExpression title,
                                        Window rootWindow,
                                        Region contentNode,
                                        Modality modality,
                                        StageStyle stageStyle,
                                        double width,
                                        double height) {

        final DialogStage stage = new DialogStage(owner);

        if (width <= 0) width = 920;
        if (height <= 0) height = 650;

        final Region root;

        stage.setMinHeight(260);
        stage.setMinWidth(360);

        // For EXTENDED, initStyle is skipped and the content sits under a header whose title label
        // follows the stage title; other styles use the content itself as scene root.
        if (stageStyle.equals(StageStyle.EXTENDED)) {
            Label titleLabel = new Label();
            titleLabel.getStyleClass().add("header-bar-title");
            titleLabel.textProperty().bind(stage.titleProperty());
            root = HeaderLayout.wrap(HeaderLayout.create(stage, getDefaultName(), new SimpleObjectProperty<Node>(titleLabel)), contentNode);
        } else {
            stage.initStyle(stageStyle);
            root = contentNode;
        }

        final Scene scene = new Scene(root, width, height);
        contentNode.getStyleClass().add("popup-stage");

        if (DemoDetector.isDemo()) {
            new PopupDecorator(root);
        }

        // Keeps the scene's stylesheets a live copy of the owner scene's list, so later changes
        // there reach the dialog.
        Bindings.bindContent(scene.getStylesheets(), owner.getScene().getStylesheets());
        stage.setScene(scene);

        if (title != null) {
            stage.titleProperty().bind(title);
        }

        // Modality and owner can only be set before a stage is first shown, so they are applied
        // here rather than after show.
        stage.initModality(modality);
        stage.getIcons().addAll(icons);

        if (rootWindow != null) {
            // Only window-modal dialogs are owned by the root window, but any dialog with a root
            // window is placed 50 px right of and below it.
            if (Modality.WINDOW_MODAL.equals(modality)) {
                stage.initOwner(rootWindow);
            }
            stage.setX(rootWindow.getX() + 50);
            stage.setY(rootWindow.getY() + 50);
        }

        // The handler removes itself, and a lambda cannot name its own variable, so it reaches
        // itself through this reference.
        AtomicReference<EventHandler<WindowEvent>> ref = new AtomicReference<>();
        EventHandler<WindowEvent> eventHandler = windowEvent -> {
            removePopupStyles(contentNode);
            stage.removeEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, ref.get());
            closeStage(stage);
        };

        ref.set(eventHandler);
        stage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, eventHandler);

        // The subscription fires immediately with the current value; it is ignored until the reference is set
        AtomicReference<Subscription> subscriptionRef = new AtomicReference<>();
        // Handles any hide, not only close requests; both this and the close handler may run for
        // one stage.
        Subscription subscription = stage.showingProperty().subscribe(showing -> {
            if (!showing && subscriptionRef.get() != null) {
                removePopupStyles(contentNode);
                subscriptionRef.get().unsubscribe();
                closeStage(stage);
            }
        });
        subscriptionRef.set(subscription);

        return stage;
    }


    /**
     * Name handed to the header layout for EXTENDED stages; not final, so a subclass can supply
     * its own.
     */
    public String getDefaultName() {
        return "unspecified";
    }

    private static void removePopupStyles(Region owner) {
        owner.getStyleClass().removeAll("popup-stage","dialog-stage","dialog-pane");
    }
}
