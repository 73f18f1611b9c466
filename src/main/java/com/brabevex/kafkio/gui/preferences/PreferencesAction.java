/*
 * Action that opens a new preferences dialog through the frame's dialog service and passes it the
 * frame and the scheduler. Each run builds a fresh dialog, so its pages reload the stored settings
 * every time.
 */
package com.brabevex.kafkio.gui.preferences;

import com.brabevex.common.javafx.gui.util.RefreshScheduler;
import com.brabevex.kafkio.gui.KafkIoFrame;

import ct.action.ActionBase;

import javafx.scene.Node;

/**
 * File > Preferences: the preferences dialog; its changes are saved through the scheduler.
 */
public final class PreferencesAction extends ActionBase<PreferencesAction> {

    private final KafkIoFrame frame;
    private final RefreshScheduler scheduler;

    public PreferencesAction(Node owner, KafkIoFrame frame, RefreshScheduler scheduler) {
        super(owner);
        this.frame = frame;
        this.scheduler = scheduler;
    }

    @Override
    public void execute() {
        frame.getDialogService().showDialog(new PreferencesDialogView(frame, scheduler));
    }
}
