/*
 * Copies a response body into a temporary file and moves it onto the target file only after the
 * copy and the close both succeed. A failed close or move, or no temporary file at all, sets
 * FailureProcessing; an exception from the copy itself propagates after the temporary file is
 * deleted.
 */
package de.evlator.net.http;

import de.evlator.io.FileManager;
import de.evlator.io.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpClientFileDownloadTask extends HttpClientStreamTask {

	private final File aFile;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param pFile
	 *            The target file for the downloaded content.
	 */
	public HttpClientFileDownloadTask(File pFile) {
		aFile = pFile;
	}

	@Override
	public void onProcess(InputStream pInputStream) throws IOException {
		FileManager fileManager = FileManager.getInstance();
		File tempFile = fileManager.createTempFile();
		if (tempFile != null) {
			FileOutputStream outputStream = new FileOutputStream(tempFile);

			boolean success = false;
			try {
				StreamUtil.pump(pInputStream, outputStream);
				success = true;
			} finally {
				try {
					outputStream.close();
				} catch (IOException e) {
					// an incompletely written file must not be moved
					success = false;
				}
				if (!success) {
					FileManager.deleteRecursive(tempFile);
				}
			}

			if (success) {
				// The move's result now decides success, so a failed move leaves the temporary
				// file to be deleted below.
				success = FileManager.move(tempFile, aFile, true);
			}

			if (!success) {
				FileManager.deleteRecursive(tempFile);
			} else {
				return;
			}
		}

		setErrorState(HttpClientTaskState.FailureProcessing, null, null);
	}

}
