package de.evlator.io;

import android.content.Context;

import de.evlator.app.ContextProvider;
import de.evlator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * The app's temporary files under one root in the cache directory, plus static file helpers.
 * Temporary files live only as long as the process, so the root is emptied when the manager is
 * created.
 */
public final class FileManager {

	private static final String TAG = "FileManager";

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private static FileManager sInstance;

	private final File mRoot;

	private FileManager(File pRoot) {
		mRoot = pRoot;
		if (mRoot.isDirectory()) {
			final File[] children = mRoot.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
	}

	public static synchronized FileManager getInstance() {
		final Context context = ContextProvider.getAnyContext();
		final File root = new File(context.getCacheDir(), "tmp");
		if (sInstance == null || !sInstance.mRoot.equals(root)) {
			sInstance = new FileManager(root);
		}
		return sInstance;
	}

	/**
	 * The directory holding the temporary files.
	 */
	public File getRoot() {
		return mRoot;
	}

	/**
	 * A new empty file under the root, or null when none can be made.
	 */
	public File createTempFile() {
		try {
			if (!mRoot.isDirectory() && !mRoot.mkdirs()) {
				return null;
			}
			return File.createTempFile("tmp", null, mRoot);
		} catch (IOException e) {
			Log.w(TAG, "createTempFile", e);
			return null;
		}
	}

	/**
	 * A new empty directory under the root, or null when none can be made.
	 */
	public File createTempDirectory() {
		final File file = createTempFile();
		if (file == null) {
			return null;
		}
		final File dir = new File(mRoot, file.getName() + ".d");
		final boolean made = dir.mkdir();
		file.delete();
		return made ? dir : null;
	}

	/**
	 * The whole file as UTF-8 text.
	 */
	public static String getContent(File pFile) throws IOException {
		final InputStream in = new FileInputStream(pFile);
		try {
			return StreamUtil.getContent(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Replaces the file's content with the text as UTF-8. The text is first written beside the
	 * file and then renamed over it, so readers never see a half-written file.
	 */
	public static void putContent(File pFile, String pContent) throws IOException {
		final File temp = new File(pFile.getPath() + ".tmp");
		final OutputStream out = new FileOutputStream(temp);
		try {
			out.write(pContent.getBytes(UTF_8));
		} finally {
			out.close();
		}
		if (!temp.renameTo(pFile)) {
			temp.delete();
			throw new IOException("cannot replace " + pFile);
		}
	}

	/**
	 * Moves a file, creating the target's directory when needed. An existing target is only
	 * replaced with pOverwrite. When renaming fails (another file system), the file is copied and
	 * the source deleted.
	 *
	 * @return true when the file is now at pTarget.
	 */
	public static boolean move(File pSource, File pTarget, boolean pOverwrite) {
		if (!pSource.exists()) {
			return false;
		}
		if (pTarget.exists()) {
			if (!pOverwrite || !deleteRecursive(pTarget)) {
				return false;
			}
		}
		final File parent = pTarget.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			return false;
		}
		if (pSource.renameTo(pTarget)) {
			return true;
		}
		if (!pSource.isFile()) {
			return false;
		}
		try {
			final InputStream in = new FileInputStream(pSource);
			try {
				final OutputStream out = new FileOutputStream(pTarget);
				try {
					StreamUtil.pump(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "move " + pSource + " to " + pTarget, e);
			pTarget.delete();
			return false;
		}
		pSource.delete();
		return true;
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 *
	 * @return true when nothing is left at the path.
	 */
	public static boolean deleteRecursive(File pFile) {
		if (pFile.isDirectory()) {
			final File[] children = pFile.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		return pFile.delete() || !pFile.exists();
	}
}
