/*
 * Action that reads the issue page URL from the current profile and asks the profile context to
 * open it; a failure to open is logged rather than thrown, so execute never reports it to its
 * caller.
 */
package app.action;

import app.settings.GeneralSettings;

import ct.action.ActionBase;
import ct.profile.ProfileContext;

import java.io.IOException;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

/**
 * Opens the vendor's contact page (the issue page) in the browser.
 */
@Slf4j
public final class IssueDialogAction extends ActionBase<IssueDialogAction> {

    private final ProfileContext profileContext;

    public IssueDialogAction(Node owner, ProfileContext profileContext, GeneralSettings settings) {
        super(owner);
        this.profileContext = profileContext;
    }

    @Override
    public void execute() {
        String url = profileContext.getCurrentProfile().issuePageUrl;
        try {
            profileContext.openUrl(url);
        } catch (IOException e) {
            log.error("Could not open {}", url, e);
        }
    }
}
