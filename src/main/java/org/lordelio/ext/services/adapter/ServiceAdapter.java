package org.lordelio.ext.services.adapter;

/**
 * An adapter that forwards its calls to the implementation handed in here.
 */
public interface ServiceAdapter<T> {

	void setDefaultImpl(T defaultImpl);
}
