package org.lordelio.toolkit.api.car;

import java.util.HashMap;
import java.util.Map;

/**
 * The web state of a migrated component: the web component that shows it, an optional element and
 * its properties.
 */
public class WebUIState {

	/**
	 * Handed out as is, so callers fill or change the props in place.
	 */
	private final Map<String, String> props = new HashMap<>();
	private String element;
	private String webComponent;

	/**
	 * Only the Builder makes instances.
	 */
	private WebUIState() {
	}

	public Map<String, String> getProps() {
		return props;
	}

	public String getElement() {
		return element;
	}

	public String getWebComponent() {
		return webComponent;
	}

	public static class Builder {

		private final WebUIState state = new WebUIState();

		public static Builder forWebComponent(String webComponent) {
			Builder builder = new Builder();
			builder.state.webComponent = webComponent;
			return builder;
		}

		/**
		 * Returns the builder's one instance; a second call gives the same object.
		 */
		public WebUIState build() {
			return state;
		}
	}
}
