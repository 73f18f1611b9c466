/*
 * Runs an update check off the UI thread and acts on its result. call() gathers usage figures
 * (launch count, active days, milliseconds since AppInfo.startTime) into a VersionStats and passes
 * them to UpdateChecker. It then lets versionSource.detect choose a result from the returned list.
 * On success a NewVersionDialog is shown, unless one is already open or the found version matches
 * the one stored as skipped; a manual check ignores the skip. Picking IGNORE stores that version.
 * On failure only a manual check shows an error dialog, but every failure is logged at debug
 * level.
 */
package com.brabevex.kafkio.gui.help;

import ct.app.AppInfo;
import ct.demo.DemoDetector;
import app.settings.ServerEntry;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class VersionTask extends BackgroundTask<Optional<DemoDetector>> {

    private final DemoDetector versionSource;
    private final KafkIoServices context;
    private final DialogHost notifier;
    private final boolean manual;
    private final ServerEntry skippedVersions;
    /**
     * Static, so it is shared by every task instance; a later check sees a dialog that an earlier
     * one opened and does not stack a second.
     */
    private static NewVersionDialog versionDialog;

    public VersionTask(DemoDetector versionSource, KafkIoServices context, boolean manual) {
        this.versionSource = versionSource;
        this.context = context;
        this.skippedVersions = context.getPreferencesService().getCertificate();
        this.notifier = context.getDialogService();
        this.manual = manual;
        onFailure(e -> {
            if (manual) {
                String headerText = Messages.translate("Could not connect to the update server.");
                String contentText = Messages.translate("Please check your network/proxy configuration.");
                notifier.showError(null, Messages.translate("Error"), headerText + "\n" + contentText, e);
            }
            log.debug("Could not connect to the update server.", e);
        });
        onSuccess(optionalVersion -> {
            if (versionDialog != null && versionDialog.isShowing()) {
                log.info("Version dialog is already showing, not actioning");
                return;
            }
            // A version was found, and either it differs from the skipped one or the user asked
            // for the check. A manual check with a found version always takes this branch, so the
            // else below runs only for a manual check that found nothing.
            if (!optionalVersion.isEmpty() && (!optionalVersion.get().equals(skippedVersions.getServer()) || manual)) {
                // An automatic check still shows the dialog only when the certificate settings
                // report active; a manual check always shows it.
                if (manual || context.getPreferencesService().getCertificate().isActive()) {
                    versionDialog = new NewVersionDialog(versionSource, optionalVersion.get(), context);
                    // Closing the dialog without a choice counts as REMIND_LATER, so nothing is
                    // stored and the next check offers the same version again.
                    UpdateChoice updateChoice = notifier.showDialog(versionDialog).orElse(UpdateChoice.REMIND_LATER);
                    if (UpdateChoice.IGNORE.equals(updateChoice)) {
                        skippedVersions.setServer(optionalVersion.get());
                    }
                }
            } else if (manual) {
                notifier.showInfo(Messages.translate("KafkIO %0 is already up-to-date", versionSource.getVersion()));
            }
        });
    }

    @Override
    public final Optional<DemoDetector> call() throws Exception {
        if (context.getPreferencesService().getCertificate().isActive()) {
            log.info("Checking for newer version...");
        }
        int launchCount = context.getAppUsageTrackerService().getLaunchCount();
        int activeDays = context.getAppUsageTrackerService().getActiveDays();
        long runtimeMillis = Duration.between(AppInfo.startTime, Instant.now()).toMillis();
        VersionStats versionStats = new VersionStats.VersionStatsBuilder()
                .setRuntimeMillis(runtimeMillis)
                .setLaunchCount(launchCount)
                .setActiveDays(activeDays)
                .build();
        // The stats and the manual flag go to the checker together; detect then reduces its list
        // to at most one version.
        app.update.UpdateChecker updateChecker = new app.update.UpdateChecker(context);
        List<DemoDetector> updateStrings = updateChecker.checkLatestVersion(manual, versionStats);
        return versionSource.detect(updateStrings);
    }

    /**
     * Immutable holder built with set-prefixed builder methods, such as setLaunchCount.
     */
    @Getter
    @Builder(setterPrefix = "set")
    public static final class VersionStats {
        private final long runtimeMillis;
        private final int launchCount;
        private final int activeDays;
    }
}
