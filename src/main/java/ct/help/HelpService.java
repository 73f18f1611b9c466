/*
 * Builds an ErrorConsoleAction from the window's scene root and from the AppInfo and ObjectFactory
 * that the afterburner Injector supplies, then runs it at once. The window must already have a
 * scene.
 */
package ct.help;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.kafkio.gui.help.ErrorConsoleAction;

import ct.app.AppInfo;
import ct.factory.ObjectFactory;

import javafx.stage.Window;

/**
 * Opens the Help menu's event log for places that have only a window, e.g. a notification.
 */
public class HelpService {

    public void showEventLog(Window owner) {
        new ErrorConsoleAction(owner.getScene().getRoot(), Injector.instantiateModelOrService(AppInfo.class),
                Injector.instantiateModelOrService(ObjectFactory.class)).execute();
    }
}
