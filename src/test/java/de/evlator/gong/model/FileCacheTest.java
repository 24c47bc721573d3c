/*
 * Tests FileCache's size limit and its admission rules. Files are written at paths the cache hands
 * out through FileManager, added under an integer key and read back by key. Once the block-rounded
 * sizes exceed the limit, the cache evicts the least recently added keys, and re-adding a key
 * counts as recent use. It refuses files outside its directory and empty files.
 */
package de.evlator.gong.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.evlator.io.FileManager;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

	/**
	 * Writes pBytes 'x' characters as the file's whole content and returns the same file, so the
	 * result can go straight into add.
	 */
	private static File write(File pFile, int pBytes) throws IOException {
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < pBytes; i++) {
			text.append('x');
		}
		FileManager.putContent(pFile, text.toString());
		return pFile;
	}

	@Test
	public void evictsTheLeastRecentEntriesBeyondTheSizeInWholeBlocks() throws IOException {
		// Robolectric's file system reports 4096-byte blocks, so every non-empty file costs 4096.
		final FileCache cache = new FileCache(2 * 4096);
		final File first = write(cache.newPath(), 1);
		// newPath places files one directory below the FileManager root.
		assertEquals(FileManager.getInstance().getRoot(), first.getParentFile().getParentFile());
		assertTrue(cache.add(first, 1));
		assertTrue(cache.add(write(cache.newPath(), 10), 2));
		// touching key 1 again makes key 2 the oldest
		assertTrue(cache.add(first, 1));
		// The third file takes one block, bringing the total to 3·4096 against a limit of 2·4096.
		// Key 2, the oldest, is evicted, while keys 1 and 3 stay.
		assertTrue(cache.add(write(cache.newPath(), 4096), 3));

		assertNull(cache.get(2));
		assertEquals(first, cache.get(1));
		assertTrue(cache.get(3).isFile());
	}

	@Test
	public void rejectsFilesOutsideItsDirectoryAndDropsEmptyOnes() throws IOException {
		final FileCache cache = new FileCache(4096);
		final File path = write(cache.newPath(), 5);
		assertTrue(cache.add(path, 7));
		// A temp file outside the cache directory is refused even though it has content.
		assertFalse(cache.add(write(FileManager.getInstance().createTempFile(), 5), 8));

		write(path, 0);
		// Once emptied to 0 bytes, the file is refused on re-adding, and its key is dropped rather
		// than kept with the old entry.
		assertFalse(cache.add(path, 7));
		assertNull(cache.get(7));
	}
}
