/*
 * Turns a topic name, setting key and value into an UpdateInfo request and submits an
 * UpdateTopicSettingTask that carries the view, services, cluster context and settings reload
 * task. updateSetting and deleteSetting share buildSettingRequest, so their requests differ only
 * in change type, UPDATE or DELETE. Running the change and reloading afterwards are left to the
 * submitted task.
 */
package com.brabevex.kafkio.gui.cluster.topic.settings;

import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.topic.tasks.LoadTopicSettingsTask;
import app.topic.tasks.UpdateInfo;
import app.topic.tasks.UpdateTopicSettingTask;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TopicSettingViewModel extends BaseViewModel {
  private final ClusterContext clusterContext;
  private final KafkIoServices app;

  private final List<Validator> validators = new ArrayList<>();
  private CompositeValidator compositeValidator;

  public TopicSettingViewModel(KafkIoServices app,
                               ClusterContext clusterContext) {
    // A null services object fails here with a NullPointerException, while a null cluster context
    // is accepted as is.
    this.app = Objects.requireNonNull(app);
    this.clusterContext = clusterContext;

    compositeValidator = new CompositeValidator();
  }

  public final void updateSetting(EditTopicSettingView view, String topic,
                                  String name, String value, LoadTopicSettingsTask settingsTask) {

    // The builder returned by the helper is still open, so the change type is set here before
    // build().
    UpdateInfo settingRequest = buildSettingRequest(topic, name, value)
        .type(UpdateInfo.ChangeType.UPDATE)
        .build();

    UpdateTopicSettingTask updateTopicSettingTask = new UpdateTopicSettingTask(
        view,
        app,
        clusterContext,
        settingRequest,
        settingsTask);

    // Returns right after submitting; this method does not wait for the result.
    updateTopicSettingTask.submit();
  }

  /**
   * Returns an unfinished builder so each caller adds its own change type before build().
   */
  private static UpdateInfo.UpdateInfoBuilder buildSettingRequest(String topic, String name, String value) {
    return UpdateInfo
      .builder()
      .topic(topic)
      .key(name)
      .value(value);
  }

  public final void deleteSetting(EditTopicSettingView view, String topic,
                                  String name, String value, LoadTopicSettingsTask settingsTask) {

    // Same fields as an update, including the value, but marked DELETE.
    UpdateInfo settingRequest = buildSettingRequest(topic, name, value)
        .type(UpdateInfo.ChangeType.DELETE)
        .build();

    UpdateTopicSettingTask updateTopicSettingTask = new UpdateTopicSettingTask(
        view,
        app,
        clusterContext,
        settingRequest,
        settingsTask);

    updateTopicSettingTask.submit();
  }

}
