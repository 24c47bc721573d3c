package de.evlator.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

	@Test
	public void putContentReplacesAndGetContentReadsBack() throws IOException {
		final File file = FileManager.getInstance().createTempFile();
		FileManager.putContent(file, "1000:400");
		FileManager.putContent(file, "2000:500");
		assertEquals("2000:500", FileManager.getContent(file));
		assertFalse(new File(file.getPath() + ".tmp").exists());
	}

	@Test
	public void moveReplacesTheTargetOnlyWhenAllowed() throws IOException {
		final FileManager manager = FileManager.getInstance();
		final File source = manager.createTempFile();
		FileManager.putContent(source, "new");
		final File target = new File(manager.createTempDirectory(), "sub/target");

		assertTrue(FileManager.move(source, target, false));
		assertFalse(source.exists());

		final File second = manager.createTempFile();
		FileManager.putContent(second, "newer");
		assertFalse(FileManager.move(second, target, false));
		assertEquals("new", FileManager.getContent(target));
		assertTrue(FileManager.move(second, target, true));
		assertEquals("newer", FileManager.getContent(target));
	}

	@Test
	public void deleteRecursiveRemovesTheWholeTree() throws IOException {
		final File dir = FileManager.getInstance().createTempDirectory();
		assertEquals(FileManager.getInstance().getRoot(), dir.getParentFile());
		FileManager.putContent(new File(dir, "a"), "a");
		assertTrue(new File(dir, "b/c").mkdirs());
		FileManager.putContent(new File(dir, "b/c/d"), "d");
		assertTrue(FileManager.deleteRecursive(dir));
		assertFalse(dir.exists());
	}
}
