/*
 * Three report kinds; each keeps an untranslated label and toString translates it on every call,
 * so combo boxes listing the constants show the localized text.
 */
package com.brabevex.kafkio.gui.help.issues.report;

import com.brabevex.common.javafx.logic.l10n.Messages;

/**
 * Kind of a feedback report; its text starts the report sent.
 */
public enum IssueType {
    FEATURE_REQUEST("Feature Request"),
    BUG_REPORT("Bug Report"),
    ERROR("Error Report");

    private final String label;

    IssueType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return Messages.get(label);
    }
}
