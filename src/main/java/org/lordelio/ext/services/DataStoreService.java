package org.lordelio.ext.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The server's data store. Types name the store's folders; direct transfers use "transfer".
 */
public interface DataStoreService {
	/**
	 * Waits up to timeBudget milliseconds for the data to be available.
	 */
	InputStream readData(String type, String id, long timeBudget) throws IOException;

	/**
	 * type and id are the same pair that readData takes.
	 */
	void storeData(String type, String id, InputStream in, boolean isLocalFile) throws IOException;

	void verifyFileUpload(File file, String clientFileName) throws Exception;
}
