/*
 * Turns broker setting edits into UpdateInfo requests and runs each one as an
 * UpdateBrokerSettingTask with progress, tied to the calling edit view. Updates and deletions
 * share one builder helper that fills in the broker id, key and value. Each public method then
 * stamps its own change type before building the request.
 */
package com.brabevex.kafkio.gui.cluster.broker.tabs.settings;

import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.broker.UpdateBrokerSettingTask;
import app.broker.UpdateInfo;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BrokerSettingsActions extends BaseViewModel { // NOSONAR

    private final KafkIoServices appContext;
    private final ClusterContext clusterContext;

    private final List<Validator> validators = new ArrayList<>();
    private CompositeValidator compositeValidator;

    public BrokerSettingsActions(KafkIoServices appContext, ClusterContext clusterContext) {
        // Fails at construction if the services object is null. The cluster context is stored
        // without a check.
        this.appContext = Objects.requireNonNull(appContext);
        this.clusterContext = clusterContext;
        this.compositeValidator = new CompositeValidator();

    }

    /**
     * Builds an UPDATE request for the given broker and key and starts it at once. The method
     * returns without waiting for the task to finish.
     */
    public final void updateSetting(EditBrokerSettingView view,int brokerId, String key, String value) {
        new UpdateBrokerSettingTask(view, appContext, clusterContext, buildSettings(brokerId, key, value).setType(UpdateInfo.ChangeType.UPDATE).build()).runWithProgress();
    }

    /**
     * The value is passed on for deletions too, so the request carries the same three fields as an
     * update and differs only in its type.
     */
    public final void deleteSetting(EditBrokerSettingView view,int brokerId, String key, String value) {

        new UpdateBrokerSettingTask(view, appContext, clusterContext, buildSettings(brokerId, key, value).setType(UpdateInfo.ChangeType.DELETE).build()).runWithProgress();
    }

    /**
     * Returns an unfinished builder so that each caller can set the change type before calling
     * build().
     */
    private static UpdateInfo.UpdateInfoBuilder buildSettings(int brokerId, String key, String value) {
        return UpdateInfo.builder()
                .setBrokerId(brokerId)
                .setKey(key)
                .setValue(value);
    }


}
