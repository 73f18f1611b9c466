/*
 * Maps each documentation page to its site path, which getPageName returns.
 */
package app.docs;

public enum DocPage {
	CONTENTS("/docs/getting-started/introduction");
	
	private final String pageName;
	
	DocPage(String page) {
		this.pageName = page;
	}
	
	public final String getPageName() {
		return pageName;
	}
}
