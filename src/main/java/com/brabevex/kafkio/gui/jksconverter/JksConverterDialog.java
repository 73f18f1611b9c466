/*
 * Action that opens the JKS converter dialog, with at most one open view per action instance. If
 * the view is still showing, its window is brought forward instead of a second one being created.
 */
package com.brabevex.kafkio.gui.jksconverter;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.ViewHelper;

import ct.action.ActionBase;

import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JksConverterDialog extends ActionBase<JksConverterDialog> {

    private final KafkIoServices context;
    private JksConverterView view;

    public JksConverterDialog(Node node, KafkIoServices context) {
        super(node);
        this.context = context;
    }

    @Override
    public void execute() {
        if (view != null && view.isShowing()) {
            // The pane may not be in a scene yet. Only a Stage window can be brought forward; in
            // every other case this just returns.
            if (view.getDialogPane().getScene() != null) {
                Window window = view.getDialogPane().getScene().getWindow();
                if (window instanceof Stage stage) {
                    ViewHelper.bringToFront(stage);
                }
            }
            return;
        }
        // Replaces the previous view once it has closed, so each run after closing shows a fresh
        // form.
        view = context.getObjectFactory().create(getNode(), JksConverterView.class, context);
        context.getDialogService().showDialog(view);
    }
}
