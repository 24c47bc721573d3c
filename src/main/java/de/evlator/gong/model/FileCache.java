/*
 * Keeps files that live in one temporary directory, indexed by an int key, and deletes the oldest
 * ones when their total size passes a limit. newPath must run first: it creates the directory,
 * reads the file system block size, and hands out fresh file names there. add only accepts files
 * whose parent is that directory. Entries form a singly linked list with the oldest at head and
 * the most recently added or updated at tail, and size holds the sum of their block-rounded sizes.
 * trim evicts from head until the total fits again.
 */
package de.evlator.gong.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StatFs;

import de.evlator.io.FileManager;
import de.evlator.util.Log;

import java.io.File;

public class FileCache {

    private File dir;

    private long blockSize;

    private int maxSize = 50 * 1024 * 1024;

    /**
     * Sum of the block-rounded sizes of all entries, kept in step by add, remove and trim.
     */
    private int size;

    /**
     * Next number used as a file name by newPath, so names are "0", "1", "2" and so on.
     */
    private int fileCounter;

    /**
     * Oldest entry and first to be evicted; tail is the newest.
     */
    private FileCacheEntry head;

    private FileCacheEntry tail;

    FileCache(int maxSize) {
        super();
        this.maxSize = maxSize;
    }

    /**
     * Linear search from head; the entry's place in the list stays the same, so a read does not
     * protect it from eviction. Returns null when the key is absent.
     */
    public File get(int key) {
        FileCacheEntry current = head;

        // search for given element
        while (current != null) {
            if (current.key == key) {
                return current.file;
            }

            current = current.next;
        }

        return null;
    }

    public boolean add(File file, int key) {
        // A null dir means newPath has not run yet; a file outside that directory is refused.
        if ((dir == null) || (file == null) || (!(dir.equals(file.getParentFile())))) {
            return false;
        }

        // get file size rounded to multiple of block size
        long size = file.length();
        // Entry and total sizes are ints, so larger files cannot be counted.
        if (size > Integer.MAX_VALUE) {
            Log.w(this, "file size too large");
            return false;
        }
        if (size > 0) {
            // Rounds up to whole blocks, e.g. blockSize 4096 and length 5000: 5000 % 4096 = 904,
            // plus 3192 gives 8192; a length of exactly 4096 stays 4096. blockSize was set in
            // newPath together with dir.
            size += ((size % blockSize) > 0) ? (blockSize - (size % blockSize)) : 0;
        } else {
            // An empty or missing file drops any existing entry for the key, deleting its old
            // file, and counts as failure.
            remove(key);
            return false;
        }

        FileCacheEntry current = head;
        FileCacheEntry last = null;

        // search for element
        while (current != null) {
            if (current.key == key) {
                // found it -> update cache size
                this.size -= current.size;
                this.size += current.size = (int) size;

                // delete old file, if file differs
                if (!current.file.equals(file)) {
                    // The replaced file is deleted from disk before the entry points at the new
                    // one.
                    current.file.delete();
                    current.file = file;
                }

                // move current element to tail
                if (current.next != null) {
                    if (last != null) {
                        last.next = current.next;
                    } else {
                        head = current.next;
                    }

                    tail.next = current;
                    tail = current;
                    current.next = null;
                }

                // done
                return true;
            }

            last = current;
            current = current.next;
        }

        // element not found -> fill cache entry
        current = new FileCacheEntry();

        // New entries are appended at tail, so list order is insertion or update order.
        if (tail != null) {
            tail.next = current;
        }

        tail = current;
        if (head == null) {
            head = current;
        }

        current.key = key;
        current.file = file;

        // update cache size
        this.size += current.size = (int) size;

        // check fill level
        trim();

        // done
        return true;
    }

    /**
     * Deletes the file, unlinks the entry and subtracts its size; an unknown key changes nothing.
     */
    public void remove(int key) {
        FileCacheEntry prev = null;
        FileCacheEntry current = head;

        while (current != null) {
            if (current.key == key) {
                current.file.delete();
                size -= current.size;

                if (prev == null) {
                    // When head is removed, prev becomes the new head, so the tail update below
                    // sets tail to null if the list is now empty.
                    prev = head = current.next;
                } else {
                    prev.next = current.next;
                }

                // only the removal of the last element changes the tail
                if (current.next == null) {
                    tail = prev;
                }
                break;
            }

            prev = current;
            current = current.next;
        }
    }

    /**
     * Creates the directory lazily on first call and returns null if that fails. getBlockSizeLong
     * exists only from API 18, so older releases use the int getBlockSize.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public File newPath() {
        if (dir == null) {
            dir = FileManager.getInstance().createTempDirectory();
            if (dir == null) {
                return null;
            }

            StatFs stat = new StatFs(dir.getPath());
            blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSizeLong() : stat.getBlockSize();
        }

        return new File(dir, Integer.toString(fileCounter++));
    }

    /**
     * If the directory has vanished, all entries and dir are dropped so the next newPath creates a
     * new one. Then the oldest entries are deleted until size fits, e.g. maxSize 100 with entries
     * 40, 40, 40 (size 120) evicts the first and leaves 80.
     */
    private void trim() {
        if ((dir != null) && (!dir.isDirectory())) {
            dir = null;
            head = null;
            size = 0;
        }

        while ((size > maxSize) && (head != null)) {
            head.file.delete();
            size -= head.size;
            head = head.next;
        }
        if (head == null) {
            tail = null;
        }
    }

    /**
     * Singly linked list node; size is the block-rounded file size.
     */
    static class FileCacheEntry {
        int size;
        int key;
        File file;
        FileCacheEntry next;
    }

}
