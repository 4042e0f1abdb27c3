/*
 * Implements each DataStoreService method it overrides by passing the arguments to a default
 * implementation and returning its result unchanged, so a subclass can override only what it
 * needs. The default is given through setDefaultImpl, and that call must come first because every
 * other method dereferences it and throws NullPointerException while it is unset. Exceptions from
 * the default implementation reach the caller unchanged, since the adapter catches nothing.
 */
package org.lordelio.ext.services.adapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.lordelio.ext.services.DataStoreService;

public abstract class DataStoreServiceAdapter implements DataStoreService, ServiceAdapter<DataStoreService> {
	/**
	 * Target of all forwarding, null until setDefaultImpl runs.
	 */
	private DataStoreService defaultImpl;

	@Override
	public void initialize() {
		defaultImpl.initialize();
	}

	@Override
	public void setDefaultImpl(DataStoreService defaultImplementor) {
		defaultImpl = defaultImplementor;
	}

	@Override
	public boolean isDirectTransferEnabled() {
		return defaultImpl.isDirectTransferEnabled();
	}

	@Override
	public InputStream readData(String type, String id) throws IOException {
		return defaultImpl.readData(type, id);
	}

	@Override
	public InputStream readData(String type, String id, long timeBudget) throws IOException {
		return defaultImpl.readData(type, id, timeBudget);
	}

	@Override
	public void storeData(String type, String data, InputStream msgFile, boolean isLocalFile) throws IOException {
		defaultImpl.storeData(type, data, msgFile, isLocalFile);
	}

	@Override
	public boolean registerFile(File file, String name, long duration, TimeUnit timeUnit, String command, String debuginfo) {
		return defaultImpl.registerFile(file, name, duration, timeUnit, command, debuginfo);
	}

	@Override
	public boolean registerFile(File file, String name, long duration, TimeUnit timeUnit, String command, String debuginfo, boolean cleanupOverride) {
		return defaultImpl.registerFile(file, name, duration, timeUnit, command, debuginfo, cleanupOverride);
	}

	@Override
	public boolean registerFileWhenReady(File file, String name, long duration, TimeUnit timeUnit, String command, String debuginfo,
			String exception) {
		// The exception string is only passed on, never thrown here.
		return defaultImpl.registerFileWhenReady(file, name, duration, timeUnit, command, debuginfo, exception);
	}

	@Override
	public boolean registerData(byte[] data, String name, long duration, TimeUnit timeUnit, String command, String debuginfo, boolean cleanupOverride) {
		return defaultImpl.registerData(data, name, duration, timeUnit, command, debuginfo, cleanupOverride);
	}

	@Override
	public boolean dataExists(String type, String name) {
		return defaultImpl.dataExists(type, name);
	}

	@Override
	public void deleteData(String type, String name) throws IOException {
		defaultImpl.deleteData(type, name);
	}

	@Override
	public void writeStreamToFile(InputStream binaryStream, File f) throws IOException {
		defaultImpl.writeStreamToFile(binaryStream, f);
	}

	@Override
	public void verifyFileUpload(File f, String clientfilename) throws Exception {
		defaultImpl.verifyFileUpload(f, clientfilename);
	}

	@Override
	public void cleanupAndShutdown() {
		defaultImpl.cleanupAndShutdown();
	}

}
