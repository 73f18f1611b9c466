/*
 * Writes one broker configuration change to Kafka on a background thread, then starts a reload of
 * the broker list. The UpdateInfo given at construction supplies broker id, key, value and change
 * type, and updateSetting turns the type into the boolean flag the wrapper service takes. On
 * success a dialog owned by the setting view's window and a short status message appear; on
 * failure the error is logged and shown in a dialog.
 */
package app.broker;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.ThreadUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.broker.tabs.settings.EditBrokerSettingView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Updates broker settings to Kafka in the background
 */
@Slf4j
public class UpdateBrokerSettingTask extends BackgroundTask<Object> {

    /* ---------------- *
     * Attributes       *
     * ---------------- */

    private final EditBrokerSettingView settingView;

    private final KafkIoServices appContext;

    private final ClusterContext clusterContext;

    private final UpdateInfo updateInfo;


    /* ---------------- *
     * Methods          *
     * ---------------- */

    public UpdateBrokerSettingTask(EditBrokerSettingView settingView, KafkIoServices appContext,
                                   ClusterContext clusterContext, UpdateInfo updateInfo) {
        this.settingView = settingView;
        this.appContext = appContext;
        this.clusterContext = clusterContext;
        this.updateInfo = updateInfo;

        onError(t -> {
            log.error(t.getMessage(), t);
            appContext.getDialogHost().showError(ButtonFactory.ownerOf(settingView), Messages.get("Error updating broker settings."), t);
        });
        onSuccess(b -> {
            appContext.getDialogHost().showInfo(ButtonFactory.ownerOf(settingView), "Broker Setting Updated",
                    Messages.get("The setting was updated (Kafka reported no error)."));
            appContext.getDialogHost().showMessage(Messages.get("Broker config updated"));
        });
    }


    /**
     * Masks the setting view while the task runs, or uses the overload without a node when the
     * view is null.
     */
    public final void runWithProgress() {
        if (settingView != null)
            appContext.getMaskerService().withProgress(settingView, "Updating broker setting...", this, false);
        else
            appContext.getMaskerService().withProgress("Updating broker setting...", this, false);
    }


    @Override
    public final Object call() throws Exception {
        return updateSetting();
    }


    /* ---------------- *
     * Utility          *
     * ---------------- */

    private Boolean updateSetting() throws Exception {
        Boolean done;

        // Passes true only for ChangeType.UPDATE; DELETE, and a null type since equals is called
        // on the constant, send false. A failed result throws here, which skips the pause and
        // reload below and reaches onError.
        done = (Boolean) appContext.getKafkaWrapperService()
                .updateBrokerConfig(clusterContext, updateInfo.getBrokerId(), updateInfo.getKey(), updateInfo.getValue(), UpdateInfo.ChangeType.UPDATE.equals(updateInfo.getType())).throwIfFailed().getValue();

        // Short pause before reloading the brokers
        ThreadUtils.sleep(1000L, TimeUnit.MILLISECONDS);
        // The reload is started from inside this task's call, after the one-second pause, and
        // masks the same setting view; its own success message then reports the fresh broker
        // count.
        LoadBrokersTask task = new LoadBrokersTask(settingView, appContext, clusterContext);
        task.runWithProgress();

        return done;
    }
}
