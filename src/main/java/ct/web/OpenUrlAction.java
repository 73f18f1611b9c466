/*
 * Keeps an owner node, an address and the services. execute hands the address and the dialog host
 * to the profile context's openUrl, which does the opening.
 */
package ct.web;

import com.brabevex.kafkio.gui.KafkIoServices;

import ct.action.ActionBase;

import javafx.scene.Node;

/**
 * Opens a web address in the browser.
 */
public final class OpenUrlAction extends ActionBase<OpenUrlAction> {

    private final String url;
    private final KafkIoServices context;

    public OpenUrlAction(Node owner, String url, KafkIoServices context) {
        super(owner);
        this.url = url;
        this.context = context;
    }

    @Override
    public void execute() {
        context.getProfileContext().openUrl(url, context.getDialogHost());
    }
}
