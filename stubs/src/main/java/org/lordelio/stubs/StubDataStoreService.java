// Stand-in for the data store: the real host keeps data on the server; this one keeps files under a local folder.
package org.lordelio.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.lordelio.ext.services.DataStoreService;

public class StubDataStoreService implements DataStoreService {

	private static File fileFor(String type, String id) {
		String root = System.getProperty("lordelio.dataStore.dir", new File(System.getProperty("java.io.tmpdir"), "lordelio-datastore").getPath());
		return new File(new File(root, type), id);
	}

	@Override
	public InputStream readData(String type, String id, long timeBudget) throws IOException {
		File file = fileFor(type, id);
		long deadline = System.currentTimeMillis() + timeBudget;
		while (!file.isFile()) {
			if (System.currentTimeMillis() >= deadline) {
				throw new FileNotFoundException("No data " + type + "/" + id + " in " + file.getParent());
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new FileNotFoundException("Interrupted while waiting for data " + type + "/" + id);
			}
		}
		return new FileInputStream(file);
	}

	@Override
	public void storeData(String type, String id, InputStream in, boolean isLocalFile) throws IOException {
		File file = fileFor(type, id);
		Files.createDirectories(file.getParentFile().toPath());
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public void verifyFileUpload(File file, String clientFileName) throws Exception {
		if (file == null || !file.isFile()) {
			throw new IOException("Uploaded file is missing: " + file);
		}
		if (file.length() == 0) {
			throw new IOException("Uploaded file is empty: " + file);
		}
		if (clientFileName == null || clientFileName.trim().isEmpty()) {
			throw new IOException("Uploaded file has no client file name");
		}
	}
}
