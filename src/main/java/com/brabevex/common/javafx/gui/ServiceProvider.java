/*
 * Declares five getters through which callers obtain shared application objects: profile context,
 * paths, app info, configuration and a dialog host.
 */
package com.brabevex.common.javafx.gui;

import app.dirs.AppPaths;
import app.settings.ConfigurationModel;

import ct.profile.ProfileContext;
import ct.app.AppInfo;

public interface ServiceProvider {
    ProfileContext getTaskRunner();
    AppPaths getThemeManager();
    AppInfo getEventBus();
    ConfigurationModel getCredentials();
    DialogHost getSettings();
}
