package com.brabevex.kafkio.gui.help;

import app.docs.DocPage;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.KafkIoServices;
import ct.action.ActionBase;
import ct.profile.ProfileContext;

import javafx.scene.Node;

/**
 * Action that opens a specific documentation page.
 */
public final class OpenHelpPageAction extends ActionBase<OpenHelpPageAction> {

	/**
	 * The documentation page to open.
	 */
	private final DocPage pageTarget;
	private final KafkIoServices context;

	/**
	 * Constructor.
	 *
	 * @param ownerNode the node this action belongs to
	 * @param helpPage  the help page
	 * @param context   the application services
	 */
	public OpenHelpPageAction(Node ownerNode, DocPage helpPage, KafkIoServices context) {

		super(ownerNode);
		this.pageTarget = helpPage;
		this.context = context;
	}

	@Override
	final public void execute() {

		final DocPage page = this.pageTarget;
		final OpenHelpPageAction owner = this;

		final ProfileContext navigator = owner.context.getProfileContext();
		final String server = owner.context.getBuildInfo().helpBaseUrl;
		final String path = page.getPageName();
		// Plain concatenation: the base URL must end with a separator unless page names begin with
		// one, e.g. base ending in "/" plus "topics" gives ".../topics".
		final String url =  server + path;
		final DialogHost notifier = owner.context.getDialogHost();
		owner.context.getPreferencesService().getGeneralSettings();
		// The dialog host is passed along with the URL to the profile context.
		navigator.openUrl(url, notifier);

	}
}
