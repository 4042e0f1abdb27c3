package org.lordelio.toolkit.api.component;

public interface LordelioDockableWindow {

	/** Whether the window undocks into its own browser tab by itself. */
	boolean isAutoUndock();
}
