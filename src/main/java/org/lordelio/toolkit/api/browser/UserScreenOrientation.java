package org.lordelio.toolkit.api.browser;

/** The orientation types a browser reports for a screen. */
public enum UserScreenOrientation {
	/**
	 * The text is the browser's hyphenated form of each orientation and differs from the constant
	 * names.
	 */
	landscapePrimary("landscape-primary"), landscapeSecondary("landscape-secondary"), portraitPrimary("portrait-primary"), portraitSecondary("portrait-secondary");

	private final String text;

	UserScreenOrientation(String text) {
		this.text = text;
	}

	/** The constant with that text, null for anything else. */
	public static UserScreenOrientation fromString(String text) {
		// Compares exactly, so a null text or one that differs only in case gives null.
		for (UserScreenOrientation o : values()) {
			if (o.text.equals(text)) {
				return o;
			}
		}
		return null;
	}
}
