/*
 * Caches decoded bitmaps per image file, keyed by the file's hashCode in a SparseArray of Entry
 * records, and hands out EntryDrawable objects that are registered on their entry as
 * weak-referenced holders. Depending on the request flags, acquire loads at once on the calling
 * thread, posts a MESSAGE_LOAD to a low-priority HandlerThread, or only records the entry (and
 * optionally its bounds) for later loading. load decodes through BitmapRegionDecoder or
 * BitmapFactory and splits images larger than 512 pixels per side into 512-pixel tiles, then
 * pulses the holders, on the main looper when the load came from the queue. purge recycles bitmaps
 * of loaded entries that have no live holders, and holdLoading/pushLoading defer immediate loads
 * until the outermost push. An optional pool hands recycled bitmaps back to decoding as inBitmap,
 * gated by a static switch.
 */
package de.evlator.graphics;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.SparseArray;
import android.widget.ImageView;

import de.evlator.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class BitmapCache
{
	/**
	 * Request flags are bit masks and may be combined; with neither FLAG_ON_DRAW nor FLAG_QUEUED
	 * set, acquire loads synchronously unless holdLoading is active.
	 */
	public static final int FLAG_IMMEDIATE                   = 0;
	/**
	 * With this bit set, acquire registers the holder but neither loads nor enqueues, even when
	 * FLAG_QUEUED is also set.
	 */
	public static final int FLAG_ON_DRAW                     = 1;	// ansosten wird gleich aus dem acquire geladen
	/**
	 * Only honoured by acquire when FLAG_ON_DRAW is clear and loading is not held; the entry is
	 * then loaded on the background thread.
	 */
	public static final int FLAG_QUEUED                      = 2;	// ansosten wird in einen Thread "nebenbei" geladen
	public static final int FLAG_ON_DRAW_QUEUED              = FLAG_ON_DRAW | FLAG_QUEUED;
	/**
	 * getEntry also forces this bit on whenever a positive width and height are requested, so only
	 * the bounds are read and a sample size is computed.
	 */
	public static final int FLAG_PREFETCH_SIZE               = 4;	// ansosten wird nur die Größe ermittelt
	public static final int FLAG_QUEUED_PREFRETCH_SIZE       = FLAG_QUEUED | FLAG_PREFETCH_SIZE;
	public static final int FLAG_ON_DRAW_QUEUED_PREFRETCH_SIZE = FLAG_ON_DRAW_QUEUED | FLAG_PREFETCH_SIZE;
	/**
	 * getEntry turns this into ENTRY_FLAG_CROP_REQUEST; acquiring an already loaded entry with it
	 * runs the crop scan on the calling thread.
	 */
	public static final int FLAG_CROP                        = 8;	// transparent borders will get cropped
	public static final int FLAG_FIT_ASPECT                  = 16;
	/**
	 * Copied unchanged into Entry.flags (value 32, clear of the ENTRY_FLAG bits 1 to 8), where
	 * load reads it to pick RGB_565.
	 */
	public static final int FLAG_OPAQUE                      = 32;	// color depth does not have to support alpha, 16 bit is enough
	private static final boolean DEFAULT_DITHER 			 = false;
	private static final Config  DEFAULT_PREFERRED_CONFIG	 = Config.ARGB_8888;
	
	/**
	 * what codes for the background handler; MESSAGE_LOAD carries the entry key in arg1.
	 */
	private static final int MESSAGE_LOAD = 1;
	private static final int MESSAGE_PURGE = 2;
	private static final int MESSAGE_CROP = 3;

	/**
	 * Bits kept in Entry.flags next to FLAG_OPAQUE; ALPHA_TESTED marks that the hasAlpha scan has
	 * run so it is done once per entry.
	 */
	static final int ENTRY_FLAG_ALPHA_TESTED = 1;
	static final int ENTRY_FLAG_HAS_ALPHA    = 2;
	static final int ENTRY_FLAG_CROP_REQUEST = 4;	// we need to crop after load
	static final int ENTRY_FLAG_CROP_PASSED  = 8;	// we already have a crop-mask 
	
	final boolean 			aUseDP = false;
	
	Resources				aResources;
	private PulseHandler			aPulseHandler;
	private BitmapCacheQueueHandler	aBackgroundHandler;
	/**
	 * Decode scratch buffer for loads on the calling thread; the background handler owns a
	 * separate one, so the two threads never share a buffer.
	 */
	byte[]					aTempStorage = new byte[0x8000]; // 32k

	/**
	 * Keyed by File.hashCode, so two files with equal hashes share one entry; structural changes
	 * happen under synchronized(aEntries), while acquire(int), isLoaded and isFile read without
	 * that lock.
	 */
	private SparseArray<Entry> aEntries = new SparseArray<Entry>();
	/**
	 * Zero-length initial holder array shared by all entries; addHolder replaces it with a fresh
	 * array before writing, so the shared one is never modified.
	 */
	private static final WeakReference<EntryDrawable>[] EMPTY_HOLDERS = new WeakReference[0];

	/**
	 * Nesting counter of holdLoading calls; while nonzero, immediate requests only register
	 * holders and pushLoading later performs the loads.
	 */
	private int		aHoldImmediate;
	/**
	 * Scratch output for sizeOf, only written inside getEntry while aEntries is locked.
	 */
	private Point aSize = new Point();
	
	/*
	 * enables reusing bitmaps through inBitmap
	 */
	private static boolean BITMAP_REUSE_ENABLED = false;

	/**
	 * Only the first aReuseableBitmapSize slots of the pool array hold bitmaps; all pool fields
	 * are accessed under aReuseableBitmapMutex.
	 */
	private int				aReuseableBitmapSize;
	private Bitmap[]		aReuseableBitmaps = new Bitmap[0];
	private SoftReference<Finalizer>	aReuseableBitmapsFinalizer;
	private Object			aReuseableBitmapMutex = new Object();

	/**
	 * Reachable only through a soft reference, so when the collector clears and finalizes it under
	 * memory pressure the pooled bitmaps are recycled; offerBitmaps creates a new one when needed.
	 */
	class Finalizer
	{
		@Override
		protected void finalize() throws Throwable
		{
			Log.d(this, ".finalize()");
			recycleBitmaps();
			super.finalize();
		}
	}

	/*
	 * run background caching routines with low priority in own thread
	 */
	public BitmapCache(Resources resources, Looper mainLooper)
	{
		aResources = resources;
		// Background priority keeps decoding from competing with the UI thread; getLooper waits
		// until the thread's looper exists and yields null if the thread is not alive.
		final HandlerThread lBackgroundThread = new HandlerThread("BitmapCacheQueue", Process.THREAD_PRIORITY_BACKGROUND);
		lBackgroundThread.start();
		final Looper lBackgroundLooper = lBackgroundThread.getLooper(); 
		if (lBackgroundLooper != null)
			aBackgroundHandler = new BitmapCacheQueueHandler(lBackgroundLooper, this);
		else
			throw new RuntimeException("failed to create bitmap cache queue");
		// Holder pulses for queued loads are posted here so they run on the thread of the given
		// main looper.
		aPulseHandler = new PulseHandler(mainLooper);
	}

	static class Entry
	{
		int key;
		File file;	// for asset relative to "appdata/"
		boolean asset;
		int flags;
		private boolean loadIsActive;
		private WeakReference<EntryDrawable>[] holders = EMPTY_HOLDERS;
		EntryState state = EntryState.EMPTY;
		/**
		 * Stays -1 until getEntry chooses a value; load passes it to BitmapFactory as
		 * inSampleSize.
		 */
		int sampleSize = -1;
		/**
		 * Tiles are stored row by row, so the tile in row r and column c sits at index r * columns
		 * + c.
		 */
		int columns, tileSize;	// if we have multiple bitmaps
		Bitmap[] bitmaps;
		int realWidth = -1, realHeight = -1, width = -1, height = -1;	// decoded dimensions and dimensions scaled for @2x
		/**
		 * Offsets in decoded pixels from the top-left corner to the first non-transparent row and
		 * column.
		 */
		int cropX, cropY;	// additional crop for content
		int cropWidth = -1, cropHeight = -1;	// cropped dimensions scaled for @2x
		int realCropWidth = -1, realCropHeight = -1;

		/**
		 * {@code realWidth} holds the size of the decoded image.
		 * {@code width} holds the size scaled down for @2x files.
		 */
		private void setSize(BitmapCache cache, int w, int h)
		{
			// Only a real size change resets the crop, so re-applying the same size keeps an
			// existing crop mask.
			if(w != realWidth || h != realHeight)
			{
				// Names containing "@2x" halve the logical size, e.g. a decoded 1024x768 yields
				// width 512 and height 384; integer division drops the remainder, so 1025 gives
				// 512.
				int sampleSize = file != null && file.getName().contains("@2x") ? 2 : 1;

				cache.getClass(); // just to get rid of useless warning
				realWidth = w;
				width = realWidth / sampleSize;
				realHeight = h;
				height = realHeight / sampleSize;
				// Any stored crop refers to the old dimensions and must be recomputed by crop.
				flags &= ~BitmapCache.ENTRY_FLAG_CROP_PASSED;	// marked as obsolete
				cropWidth = cropHeight = -1; // also invalid
			}
		}

		/**
		 * Finds the bounding box of pixels with nonzero alpha by scanning rows from the top and
		 * bottom, then columns from the left and right inside the found rows; a tiled or missing
		 * bitmap gets the full image as its crop. Example: a 10x10 image opaque only at x 2..5, y
		 * 3..7 gives cropY 3, realCropHeight 5, cropX 2, realCropWidth 4.
		 */
		synchronized void crop(BitmapCache cache)
		{
			if((flags & ENTRY_FLAG_CROP_PASSED) != ENTRY_FLAG_CROP_PASSED)
			{
				if(bitmaps != null && bitmaps.length == 1)
				{
					final Bitmap bitmap = bitmaps[0];

					// top
					int y = 0;
					
					// Stops at the first row holding any pixel whose alpha byte is nonzero;
					// getPixel per pixel makes this O(width * height) in the worst case.
					for(boolean out = false; y < realHeight; y++)
					{
						for(int x = 0; x < realWidth; x++)
							if((bitmap.getPixel(x, y) & 0xff000000) != 0)
							{
								out = true;
								break;
							}
						if(out)
							break;
					}
					cropY = y;

					// No visible pixel at all: every crop size becomes 0 and the entry is marked
					// as cropped so the scan is not repeated.
					if(y >= realHeight)	// all transparent
					{
						cropX = cropWidth = cropHeight = realCropWidth = realCropHeight = 0;
						flags = (flags | ENTRY_FLAG_CROP_PASSED) & ~ENTRY_FLAG_CROP_REQUEST;
						return;
					}
					// Row cropY is known to contain a visible pixel, so the bottom scan always
					// stops at some row at or below it; yMax is the exclusive bottom bound used by
					// the column scans.
					int yMax = 0;

					// bottom
					for(y = realHeight - 1, yMax = 0; y >= cropY; y--)
					{
						for(int x = 0; x < realWidth; x++)
							if((bitmap.getPixel(x, y) & 0xff000000) != 0)
							{
								realCropHeight = y - cropY + 1;
								yMax = y + 1;
								y = -1;	// ends the outer loop
								break;
							}
					}

					// left
					int x = 0;
					// Column scans only look at rows cropY to yMax - 1, where the visible content
					// lies.
					for(boolean out = false; x < realWidth; x++)
					{
						for(y = cropY; y < yMax; y++)
							if((bitmap.getPixel(x, y) & 0xff000000) != 0)
							{
								out = true;
								break;
							}
						if(out)
							break;
					}
					cropX = x;
					// The right scan stops by setting xMax to -1, which also ends the loop after
					// its decrement.
					int xMax = realWidth - 1;

					// right
					for(xMax = realWidth - 1; xMax >= cropX; xMax--)
					{
						for(y = cropY; y < yMax; y++)
							if((bitmap.getPixel(xMax, y) & 0xff000000) != 0)
							{
								realCropWidth = xMax - cropX + 1;
								xMax = -1;
								break;
							}
					}
					
					// Crop sizes follow the same @2x halving as setSize, while cropX and cropY
					// stay in decoded pixels.
					int nodpi = file != null && file.getName().contains("@2x") ? 2 : 1;
					cache.getClass(); // just to get rid of useless warning
					cropWidth = realCropWidth / nodpi;
					cropHeight = realCropHeight / nodpi;
				}
				else
				{
					// cropY keeps its current value here; only cropX and the sizes are set.
					cropX = 0;
					cropWidth = width;
					cropHeight = height;
					realCropWidth = realWidth;
					realCropHeight = realHeight;
				}
				flags |= ENTRY_FLAG_CROP_PASSED;
			}
			// The request is cleared even when a valid crop already existed.
			flags &= ~ENTRY_FLAG_CROP_REQUEST;
		}
	}

	enum EntryState
	{
		EMPTY,
		LOADING,
		LOADED,
		BROKEN
	}

	/**
	 * Process-wide instance; getInstance() returns null until the two-argument overload or the
	 * constructor path has created it, and destroy resets it.
	 */
	private static BitmapCache aInstance;

	public static BitmapCache getInstance()
	{
		return aInstance;
	}

	/*
	 * run background caching routines with low priority in own thread
	 * @param mainLooper Looper of the main-thread to pulse updates to calling view
	 */
	public static BitmapCache getInstance(Resources resources, Looper mainLooper)
	{
		// The unlocked first check skips the monitor once an instance exists; the second check
		// under the class lock keeps two threads from each creating one.
		if(aInstance == null)
			synchronized(BitmapCache.class)
			{
				if(aInstance == null)
					aInstance = new BitmapCache(resources, mainLooper);
			}
		return aInstance;
	}

	/**
	 * Takes a pooled bitmap whose size matches exactly, for use as inBitmap, or returns null; with
	 * BITMAP_REUSE_ENABLED false it always returns null.
	 */
	private Bitmap requestBitmap(final int width, final int height)
	{
		if(BITMAP_REUSE_ENABLED) synchronized(aReuseableBitmapMutex)
		{
			for(int i = 0; i < aReuseableBitmapSize; i++)
				if(aReuseableBitmaps[i].getWidth() == width && aReuseableBitmaps[i].getHeight() == height)
				{
					final Bitmap ret = aReuseableBitmaps[i];
					// The last valid bitmap moves into the freed slot, keeping valid slots
					// contiguous; pool order carries no meaning.
					if(i + 1 < aReuseableBitmapSize)
						aReuseableBitmaps[i] = aReuseableBitmaps[aReuseableBitmapSize - 1];
					aReuseableBitmaps[--aReuseableBitmapSize] = null;
					Log.d(this, ".requestBitmap(" + width + ", " + height + ") " + aReuseableBitmapSize + " entries remaining");
					return ret;
				}

			/*
			 * when we run out of memory we should recycle the offered bitmaps
			 */
			Runtime runnable = Runtime.getRuntime();
			// Threshold is twice the ARGB_8888 size of the requested bitmap, e.g. 512x512 gives
			// 512 * 512 * 4 * 2 = 2,097,152 bytes of free heap.
			if(runnable.freeMemory() < width * height * 4 * 2)
			{
				Log.d(this, ".requestBitmap(" + width + ", " + height + ") kick in recycling (" + runnable.freeMemory() + " / " + runnable.totalMemory() + ")");
				recycleBitmaps();
			}
		}

		return null;
	}

	/**
	 * Takes the first count bitmaps of the array into the pool, or, with reuse disabled, recycles
	 * them and nulls their slots in the caller's array.
	 */
	private void offerBitmaps(final Bitmap[] bitmaps, final int count)
	{
		if(BITMAP_REUSE_ENABLED)
		{
			synchronized(aReuseableBitmapMutex)
			{
				if(aReuseableBitmapSize + count > aReuseableBitmaps.length)
				{
					// Grows by whole blocks of 16 slots at least one larger than count, e.g. an
					// empty pool offered 20 bitmaps grows to (20 / 16 + 1) * 16 = 32 slots.
					final Bitmap[] bitmaps2 = new Bitmap[aReuseableBitmaps.length + (count / 16 + 1) * 16];
					if(aReuseableBitmaps.length > 0)
						System.arraycopy(aReuseableBitmaps, 0, bitmaps2, 0, aReuseableBitmapSize);
					aReuseableBitmaps = bitmaps2;
				}

				for(int i = 0; i < count; i++)
					aReuseableBitmaps[aReuseableBitmapSize++] = bitmaps[i];

				// The finalizer is recreated when cleared so a full pool can still be released
				// under memory pressure.
				if(aReuseableBitmapsFinalizer == null || aReuseableBitmapsFinalizer.get() == null)
					aReuseableBitmapsFinalizer = new SoftReference<Finalizer>(new Finalizer());

				Log.d(this, ".offerBitmaps(...) " + aReuseableBitmapSize + " entries remaining");
			}
		} else
		{
			for(int i = 0; i < count; i++)
			{
				bitmaps[i].recycle();
				bitmaps[i] = null;
			}
		}
	}

	/**
	 * 
	 * @return {@code true} if recycling was proceeded
	 */
	private boolean recycleBitmaps()
	{
		// Returns true only when reuse is enabled and the pool held bitmaps; the out-of-memory
		// retries in load use this result to decide whether a second attempt is worthwhile.
		if(BITMAP_REUSE_ENABLED) synchronized(aReuseableBitmapMutex)
		{
			if(aReuseableBitmapSize > 0)
			{
				for(int i = 0; i < aReuseableBitmapSize; i++)
				{
					aReuseableBitmaps[i].recycle();
					aReuseableBitmaps[i] = null;
				}
				aReuseableBitmapSize = 0;
				Log.d(this, ".recycleBitmaps() 0 entries remaining");
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the existing entry for the file's hash whatever width, height and flags are given
	 * now; otherwise builds one through one of three paths (immediate load, size prefetch,
	 * deferred) and stores it.
	 */
	private Entry getEntry(File file, int width, int height, int flags, byte[] tempStorage, boolean asset)
	{
		synchronized(aEntries)
		{
			final int key = file.hashCode();
			final int idx = aEntries.indexOfKey(key);
			if(idx >= 0)
				return aEntries.valueAt(idx);

			if(width > 0 && height > 0)
				flags |= FLAG_PREFETCH_SIZE;

			Entry entry = null;

			// Immediate path: the entry is built now and, unless loading is held, decoded at once.
			if((flags & (FLAG_ON_DRAW | FLAG_QUEUED)) == 0)	// neither is set
			{
				// we need it in any case, therefore load it now
				entry = new Entry();
				entry.key = key;
				entry.file = file;
				entry.asset = asset;
				// Caller flags become entry flags: FLAG_CROP maps to ENTRY_FLAG_CROP_REQUEST and
				// FLAG_OPAQUE is kept as is.
				entry.flags = ((flags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0) | (flags & FLAG_OPAQUE);
				if(width > 0 && height > 0)
					if(sizeOf(file, aSize, asset))
					{
						// Example: a 200x150 request on a 1600x1200 file gives max(8, 8) = 8, so
						// the entry is sized 200x150 and decoded at one eighth.
						entry.sampleSize = calculateSampleSize(width, height, aSize.x, aSize.y); 
						entry.setSize(this, aSize.x / entry.sampleSize, aSize.y / entry.sampleSize);
					}
					else
						entry = null;
				else
					entry.sampleSize = 1;

				// Keeps the entry when it is null, when loading is held, when load succeeds, or
				// when load failed without marking it BROKEN (such as out of memory, retried
				// later); only a BROKEN result drops it. Short-circuiting means load runs only for
				// a non-null entry while nothing is held.
				if(entry == null || aHoldImmediate != 0 || load(entry, tempStorage) || entry.state != EntryState.BROKEN) {}
				else
					entry = null;

			} else if((flags & FLAG_PREFETCH_SIZE) != 0)
			{
				// only the size we are interested in
				if(sizeOf(file, aSize, asset))
				{
					// When the bounds cannot be read no entry is created here and null is stored
					// below.
					entry = new Entry();
					entry.key = key;
					entry.file = file;
					entry.asset = asset;
					entry.flags = ((flags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0) | (flags & FLAG_OPAQUE);
					entry.sampleSize = calculateSampleSize(width, height, aSize.x, aSize.y);
					entry.setSize(this, aSize.x / entry.sampleSize, aSize.y / entry.sampleSize);
				}

			} else
			{
				// Deferred path: nothing is read from the file, so the sizes stay -1 until a later
				// load.
				entry = new Entry();
				entry.key = key;
				entry.file = file;
				entry.asset = asset;
				entry.flags = ((flags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0) | (flags & FLAG_OPAQUE);
				entry.sampleSize = 1;
			}
			// A null result is stored as well, so later calls for the same key find it and return
			// null without another attempt until destroy clears the map.
			aEntries.put(key, entry);
			return entry;
		}
	}

	/**
	 * Decodes the entry's bitmaps and returns true once it is LOADED; false means either BROKEN
	 * (no retry) or a transient out-of-memory failure that leaves the state as it was. Runs on the
	 * calling thread from acquire, getEntry and pushLoading, and on the background thread from the
	 * queue handler with its own buffer.
	 */
	boolean load(Entry entry, byte[] tempStorage)
	{
		if(entry.state == EntryState.BROKEN)
			return false;
		if(entry.state == EntryState.LOADED)
			return true;

		// The flag only logs overlapping calls; it does not stop a second decode of the same
		// entry.
		if(entry.loadIsActive)
			Log.e(this, "EY, DA LÄUFT NOCH EINER!!!!");
		entry.loadIsActive = true;
		try
		{
			boolean decoded = false;
			boolean outOfMemory = false;

			// Region decoding is tried for files, not assets, on API 10 and later, when the size
			// is unknown (both -1) or either side exceeds 2048.
			if(!entry.asset && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 &&
					((entry.realWidth < 0 && entry.realHeight < 0) ||
							entry.realWidth > 2048 || entry.realHeight > 2048)
			)
				// possibly huge image, use decoder reading regions
			{
				BitmapRegionDecoder decoder = null;

				try {
					try {
						decoder = BitmapRegionDecoder.newInstance(entry.file.toString(), false);
					} catch(OutOfMemoryError e)
					{
						// && binds tighter than ||, so with reuse disabled this reduces to
						// purge(false): one retry happens only if purging recycled at least one
						// unheld entry.
						if((BITMAP_REUSE_ENABLED && recycleBitmaps()) || purge(false) && (!BITMAP_REUSE_ENABLED || recycleBitmaps()))
							try {
								decoder = BitmapRegionDecoder.newInstance(entry.file.toString(), true);
							} catch(OutOfMemoryError e2) {
								Log.e(this, e2);
								return false;
							}
						else
						{
							Log.e(this, e);
							return false;
						}
					}
					// Set only once a decoder exists; an IOException leaves it false, so the
					// BitmapFactory path below is used instead.
					decoded = true;
				} catch(IOException e) {
					Log.e(this, e);
				}

				if(decoded)
				{
					if(decoder == null) // don't do again
					{
						synchronized(entry)
						{
							entry.state = EntryState.BROKEN;
							entry.file = null; // we don't need that and give up this reference now, so let gc do it for us
						}

						return false;
					}

					try
					{
						// The region path always decodes at full resolution (inSampleSize 1), so a
						// sample size chosen by getEntry does not apply here.
						entry.setSize(this, decoder.getWidth(), decoder.getHeight());
						final BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = DEFAULT_PREFERRED_CONFIG;
						opt.inDither = DEFAULT_DITHER;
						opt.inPreferQualityOverSpeed = true;
						opt.inSampleSize = 1;
						opt.inTempStorage = tempStorage;
						if((entry.flags & FLAG_OPAQUE) != 0)
							opt.inPreferredConfig = Config.RGB_565;
						// Decoded bitmaps are made mutable on API 11 and later.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								opt.inMutable = true;

						// Example: 1300x700 gives 3 columns and 2 rows, six tiles; the last column
						// is 276 wide and the last row 188 high.
						if(entry.realWidth > 512 || entry.realHeight > 512)
						{
							final Rect rect = new Rect(0, 0, 512, Math.min(512, entry.realHeight));

							entry.columns = entry.realWidth / 512 + (entry.realWidth % 512 != 0 ? 1 : 0);
							final int bitmapIndex = entry.columns * (entry.realHeight / 512 + (entry.realHeight % 512 != 0 ? 1 : 0));
							final Bitmap[] bitmaps = new Bitmap[bitmapIndex];

							// The outer step moves the rectangle one row down and clamps its
							// bottom to the image; i advances only in the inner loop, once per
							// tile.
							for(int i = 0; i < bitmaps.length; rect.offset(0, 512), rect.bottom = Math.min(rect.bottom, entry.realHeight))
							{
								rect.left = 0;
								rect.right = Math.min(512, entry.realWidth);
								// Each inner step shifts the rectangle 512 to the right and clamps
								// its right edge to the image width.
								for(; rect.left < entry.realWidth; i++, rect.offset(512, 0), rect.right = Math.min(rect.right, entry.realWidth))
								{

									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
										opt.inBitmap = requestBitmap(rect.width(), rect.height());

									try
									{
										bitmaps[i] = decoder.decodeRegion(rect, opt);
									} catch(OutOfMemoryError e)
									{
										if((BITMAP_REUSE_ENABLED && recycleBitmaps()) || purge(false) && (!BITMAP_REUSE_ENABLED || recycleBitmaps()))
											try
											{
												bitmaps[i] = decoder.decodeRegion(rect, opt);
											} catch(OutOfMemoryError e2)
											{
												Log.e(this, e2);
												outOfMemory = true;
											}
										else
										{
											Log.e(this, e);
											outOfMemory = true;
										}
									}

									// A supplied pooled bitmap that did not end up as the result,
									// because decoding failed or returned a bitmap that is not the
									// same, is recycled here.
									if(Build.VERSION.SDK_INT >= 11 && opt.inBitmap != null)
										if(bitmaps[i] == null)
										{
											opt.inBitmap.recycle();
											Log.d(this, ".load(...) recycled requested bitmap");
										} else if(Build.VERSION.SDK_INT >= 12 && !bitmaps[i].sameAs(opt.inBitmap))
										{
											opt.inBitmap.recycle();
											Log.d(this, ".load(...) recycled requested bitmap");
										}

									// something went wrong, abort
									if(bitmaps[i] == null)
									{
										// Only tiles 0 to i - 1 exist at this point, and those are
										// given to offerBitmaps.
										offerBitmaps(bitmaps, i);	// i wasn't incremented, yet

										entry.columns = 0; // EMPTY implicitely
										entry.bitmaps = null;

										// An out-of-memory failure keeps the state so a later
										// request can retry; any other null result marks the entry
										// BROKEN.
										if(outOfMemory)
											return false; // temporarily problem, try again later
										
										entry.state = EntryState.BROKEN;

										entry.file = null; // we don't need that and give up this reference now, so let gc do it for us
										return false;
									}
								}
							}

							// Tiles are published only after all of them decoded, so a partly
							// filled array is never seen through the entry.
							entry.bitmaps = bitmaps;
							entry.tileSize = 512;
						} else
						{
							// Images up to 512 per side are read as a single region covering the
							// whole image.
							final Rect rect = new Rect(0, 0, entry.realWidth, entry.realHeight);

							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								opt.inBitmap = requestBitmap(rect.width(), rect.height());

							Bitmap bmp;
							try
							{
								bmp = decoder.decodeRegion(rect, opt);
							} catch(OutOfMemoryError e)
							{
								if((BITMAP_REUSE_ENABLED && recycleBitmaps()) || purge(false) && (!BITMAP_REUSE_ENABLED || recycleBitmaps()))
									try
									{
										bmp = decoder.decodeRegion(rect, opt);
									} catch(OutOfMemoryError e2)
									{
										Log.e(this, e2);
										return false;
									}
								else	// ooops
								{
									Log.e(this, e);
									return false;
								}
							}

							if(Build.VERSION.SDK_INT >= 11 && opt.inBitmap != null)
								if(bmp == null)
								{
									opt.inBitmap.recycle();
									Log.d(this, ".load(...) recycled requested bitmap");
								} else if(Build.VERSION.SDK_INT >= 12 && !bmp.sameAs(opt.inBitmap))
								{
									opt.inBitmap.recycle();
									Log.d(this, ".load(...) recycled requested bitmap");
								}

							if(bmp != null)
							{
								entry.columns = 1;
								entry.bitmaps = new Bitmap[1];
								entry.bitmaps[0] = bmp;
								// In this path tileSize equals the decoded width, while the
								// BitmapFactory path below uses 512 for a single bitmap.
								entry.tileSize = bmp.getWidth();
							} else
							{
								entry.state = EntryState.BROKEN;

								entry.file = null; // we don't need that and give up this reference now, so let gc do it for us
								
								return false;
							}
						}
					} finally
					{
						// Runs on every exit from the block, including the early returns, so the
						// native decoder is always recycled.
						if(decoder != null)
							decoder.recycle();
					}
				}
			}

			// Reached for assets, for APIs before 10, for known sizes up to 2048, or when the
			// region decoder failed with an IOException.
			if(!decoded)
			{
				final boolean recycling = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
				final BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inTempStorage = tempStorage;
				opt.inPreferredConfig = DEFAULT_PREFERRED_CONFIG;
				opt.inDither = DEFAULT_DITHER;
				// Here the sample size from getEntry applies, so realWidth and realHeight become
				// the subsampled dimensions via setSize below.
				opt.inSampleSize = entry.sampleSize;
				if((entry.flags & FLAG_OPAQUE) != 0)
					opt.inPreferredConfig = Config.RGB_565;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
				{
					opt.inPreferQualityOverSpeed = true;

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						opt.inMutable = true;
				}
				// While the size is still unknown (-1) no pooled bitmap can match and null is
				// passed.
				if(recycling)
					opt.inBitmap = requestBitmap(entry.realWidth, entry.realHeight);

				Bitmap bmp = null;

				if(entry.asset)
				{
					final AssetManager mgr = aResources.getAssets();
					if(mgr != null)
					{
						InputStream stream = null;
						try {
							// Asset paths are resolved below the "appdata/" folder of the assets.
							stream = mgr.open("appdata/" + entry.file.toString());
							try {
								bmp = BitmapFactory.decodeStream(stream, null, opt);
							} catch(OutOfMemoryError e)
							{
								if((BITMAP_REUSE_ENABLED && recycleBitmaps()) || purge(false) && (!BITMAP_REUSE_ENABLED || recycleBitmaps()))
								{
									// The first decode consumed part of the stream, so a fresh one
									// is opened for the retry.
									stream.close();
									stream = mgr.open("appdata/" + entry.file.toString());
									try
									{
										bmp = BitmapFactory.decodeStream(stream, null, opt);
									} catch(OutOfMemoryError e2)
									{
										Log.e(this, e2);
										return false;
									}
								}
								else
								{
									Log.e(this, e);
									return false;
								}
							}
						} catch(FileNotFoundException e) {
						} catch(IOException e) {
							Log.e(this, e);
						} finally
						{
							try {
								if(stream != null)
									stream.close();
							} catch(FileNotFoundException e) {
							} catch(IOException e) {
								Log.e(this, e);
							}
						}
					}
				} else
				{
					try {
						bmp = BitmapFactory.decodeFile(entry.file.toString(), opt);
					} catch(OutOfMemoryError e) {
						if((BITMAP_REUSE_ENABLED && recycleBitmaps()) || purge(false) && (!BITMAP_REUSE_ENABLED || recycleBitmaps()))
						{
							try
							{
								bmp = BitmapFactory.decodeFile(entry.file.toString(), opt);
							} catch(OutOfMemoryError e2)
							{
								Log.e(this, e2);
								return false;
							}
						}
						else
						{
							Log.e(this, e);
							return false;
						}
					}
				}

				if(recycling && opt.inBitmap != null)
					if(bmp == null)
					{
						opt.inBitmap.recycle();
						Log.d(this, ".load(...) recycled requested bitmap");
					} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && !bmp.sameAs(opt.inBitmap))
					{
						opt.inBitmap.recycle();
						Log.d(this, ".load(...) recycled requested bitmap");
					}

				// A missing asset, an IO error or a decode returning null all end here, and the
				// entry is marked BROKEN so it is not tried again.
				if(bmp == null)
				{
					synchronized(entry)
					{
						entry.state = EntryState.BROKEN;

						entry.file = null; // we don't need that and give up this reference now, so let gc do it for us
						return false;
					}
				}

				entry.setSize(this, bmp.getWidth(), bmp.getHeight());
				if(entry.realWidth > 512 || entry.realHeight > 512)	// split into tiles
				{
					Config config = bmp.getConfig();

					if(config == null)
						config = Config.RGB_565;

					// Same tile count formula as the region path: ceiling of each dimension
					// divided by 512.
					entry.columns = entry.realWidth / 512 + (entry.realWidth % 512 != 0 ? 1 : 0);
					entry.bitmaps = new Bitmap[entry.columns * (entry.realHeight / 512 + (entry.realHeight % 512 != 0 ? 1 : 0))];

					// top moves down 512 per row; i advances only in the inner loop, once per
					// tile.
					for(int i = 0, top = 0; i < entry.bitmaps.length; top += 512)
					{
						for(int left = 0; left < entry.realWidth; i++, left += 512)
						{
							try {
								// Edge tiles are clamped, e.g. left 1024 on a 1300-wide image
								// gives a width of 276.
								entry.bitmaps[i] = Bitmap.createBitmap(bmp, left, top, left + 512 > entry.realWidth ? (entry.realWidth - left) : 512, top + 512 > entry.realHeight ? (entry.realHeight - top) : 512);
							} catch(OutOfMemoryError e)
							{
								if((BITMAP_REUSE_ENABLED && recycleBitmaps()) || purge(false) && (!BITMAP_REUSE_ENABLED || recycleBitmaps()))
									try
									{
										entry.bitmaps[i] = Bitmap.createBitmap(bmp, left, top, left + 512 > entry.realWidth ? (entry.realWidth - left) : 512, top + 512 > entry.realHeight ? (entry.realHeight - top) : 512);
									} catch(OutOfMemoryError e2)
									{
										Log.e(this, e2);
										outOfMemory = true;
									}
								else	// ooops
								{
									Log.e(this, e);
									outOfMemory = true;
								}
							}

							// On failure the full-size source is recycled and the tiles made so
							// far are handed to offerBitmaps.
							if(entry.bitmaps[i] == null)
							{
								bmp.recycle();
								offerBitmaps(entry.bitmaps, i);

								entry.columns = 0; // EMPTY implicitely
								entry.bitmaps = null;

								if(!outOfMemory)
								{
									entry.state = EntryState.BROKEN;
									entry.file = null; // we don't need that and give up this reference now, so let gc do it for us
								}
								return false;
							}
						}
					}

					// Tiles are separate copies, so the full-size source is no longer needed.
					bmp.recycle();

					entry.tileSize = 512;
				} else
				{
					entry.columns = 1;
					entry.bitmaps = new Bitmap[1];
					entry.bitmaps[0] = bmp;
					entry.tileSize = 512;
				}
			}

			// HAS_ALPHA is set as soon as any tile reports alpha; the scan runs once per entry.
			if((entry.flags & ENTRY_FLAG_ALPHA_TESTED) != ENTRY_FLAG_ALPHA_TESTED)
			{
				for(int i = 0; i < entry.bitmaps.length; i++)
					if(entry.bitmaps[i].hasAlpha())
					{
						entry.flags |= ENTRY_FLAG_HAS_ALPHA;
						break;
					}
				entry.flags |= ENTRY_FLAG_ALPHA_TESTED;
			}

			if((entry.flags & ENTRY_FLAG_CROP_REQUEST) == ENTRY_FLAG_CROP_REQUEST)
				entry.crop(this);

			synchronized(entry)
			{
				// LOADING means the load came from the queue, so holders are pulsed through
				// PulseHandler on the main looper; other loads pulse them directly on the current
				// thread.
				if(entry.state == EntryState.LOADING)	// will be queued because of waiting holders
				{
					entry.state = EntryState.LOADED;
					Message.obtain(aPulseHandler, 0, entry).sendToTarget();
					return true;
				}
				else
					entry.state = EntryState.LOADED;
				pulseHolders(entry);

				return true;
			}
		} finally
		{
			entry.loadIsActive = false;
		}
	}

	/**
	 * Chooses by entry state whether to load now, register and possibly enqueue, or just register
	 * a new drawable as holder.
	 */
	private EntryDrawable acquire(Entry entry, int flags)
	{
		EntryDrawable drawable;

		switch(entry.state)
		{
			case BROKEN:
				synchronized(aEntries)
				{
					// The key is kept with a null value, so later acquires of the same file return
					// null until destroy clears the map.
					aEntries.put(entry.key, null); // forget the broken entry
				}
				return null;
			case EMPTY:
				// Loading is deferred while held or when ON_DRAW or QUEUED is requested; otherwise
				// load runs now and null is returned if it fails.
				if((aHoldImmediate != 0 || (flags & (FLAG_ON_DRAW | FLAG_QUEUED)) != 0))
				{
					drawable = new EntryDrawable(this, entry, flags);
					addHolder(entry, drawable);
					// enqueue adds the same holder again, which addHolder ignores as a duplicate.
					if(aHoldImmediate == 0 && (flags & BitmapCache.FLAG_ON_DRAW) == 0 && (flags & BitmapCache.FLAG_QUEUED) != 0)
						enqueue(entry, drawable);
					return drawable;
				}
				else if(load(entry, aTempStorage))
				{
					drawable = new EntryDrawable(this, entry, flags);
					addHolder(entry, drawable);
					return drawable;
				}
				break;
			case LOADING:	// so we have a message queued
				drawable = new EntryDrawable(this, entry, flags);
				addHolder(entry, drawable);
				// While LOADING, enqueue only adds the holder; no second load message is posted.
				enqueue(entry, drawable);
				return drawable;
			case LOADED:
				// For a loaded entry the crop scan runs at once on the calling thread.
				if((flags & FLAG_CROP) == FLAG_CROP)
					entry.crop(this);
				drawable = new EntryDrawable(this, entry, flags);
				addHolder(entry, drawable);
				return drawable;
		}

		return null;
	}

	public EntryDrawable acquire(final int key, final int flags)
	{
		// Unknown keys and keys stored with null both yield null.
		final Entry entry = aEntries.get(key);

		return entry == null ? null : acquire(entry, flags);
	}

	public EntryDrawable acquire(File file, int flags)
	{
		return acquire(file, -1, -1, flags, false);
	}

	/**
	 * 
	 * @param asset {@code true} if {@code file} is relative to the assets
	 */
	public EntryDrawable acquire(File file, int flags, boolean asset)
	{
		return acquire(file, -1, -1, flags, asset);
	}

	public EntryDrawable acquire(File file, int width, int height, int flags, boolean asset)
	{
		if(file == null)
			return null;

		final Entry entry = getEntry(file, width, height, flags, aTempStorage, asset);
		if(entry == null)
			return null;

		return acquire(entry, flags);
	}

	/**
	 * 
	 * @param view target
	 * @return {@code true} in case of success
	 */
	public boolean acquire(ImageView view, File file, int flags)
	{
		if(view != null && file != null)
		{
			// The old drawable is released only after the view shows the new one, and only when
			// they differ.
			final Drawable oldDrawable = view.getDrawable(), newDrawable = acquire(oldDrawable, file, flags);
			if(oldDrawable != newDrawable)
			{
				view.setImageDrawable(newDrawable);
				release(oldDrawable);
			}

			return newDrawable != null;
		}

		return false;
	}

	/**
	 * 
	 * @return <ul><li>{@code drawable} if equivalent {@code file}</li>
	 * 			<li>a drawable loaded from {@code file}</li>
	 *  		<li>{@code null}.</li></ul>
	 */
	public Drawable acquire(Drawable drawable, File file, int flags)
	{
		return acquire(drawable, file, -1, -1, flags, false);
	}

	/**
	 * 
	 * @return <ul><li>{@code drawable} if equivalent {@code file}</li>
	 * 			<li>a drawable loaded from {@code file}</li>
	 *  		<li>{@code null}.</li></ul>
	 */
	public Drawable acquire(Drawable drawable, File file, int width, int height, int flags)
	{
		return acquire(drawable, file, width, height, flags, false);
	}

	/**
	 * 
	 * @return <ul><li>{@code drawable} if equivalent {@code file}</li>
	 * 			<li>a drawable loaded from {@code file}</li>
	 *  		<li>{@code null}.</li></ul>
	 */
	public Drawable acquire(Drawable drawable, File file, int flags, boolean asset)
	{
		return acquire(drawable, file, -1, -1, flags, asset);
	}
	
	/**
	 * 
	 * @return <ul><li>{@code drawable} if equivalent {@code file}</li>
	 * 			<li>a drawable loaded from {@code file}</li>
	 *  		<li>{@code null}.</li></ul>
	 */
	public Drawable acquire(Drawable drawable, File file, int width, int height, int flags, boolean asset)
	{
		if(file == null)
			return null;

		// A drawable already showing an entry with the same key is returned unchanged; the new
		// size and flags are not applied to it.
		if(drawable instanceof EntryDrawable && ((EntryDrawable) drawable).aEntry.key == file.hashCode())
			return drawable;

		return acquire(file, width, height, flags, asset);
	}

	public static void release(ImageView view)
	{
		final Drawable drawable = view.getDrawable();
		if(drawable != null)
		{
			view.setImageDrawable(null);
			release(drawable);
		}
	}
	
	/**
	 * Walks into ScaleLevelDrawable children and into the current drawable of other drawables,
	 * unregistering each EntryDrawable it reaches; recursion stops when getCurrent returns the
	 * drawable itself.
	 */
	public static void release(Drawable drawable)
	{
		if(drawable == null) {}
		else if(drawable instanceof EntryDrawable)
		{
			EntryDrawable drawbl = (EntryDrawable) drawable;
			removeHolder(drawbl.aEntry, drawbl);
		} else if(drawable instanceof ScaleLevelDrawable)
		{
			Drawable[] drawables = ((ScaleLevelDrawable) drawable).getDrawables();
			for(Drawable drawbl : drawables)
				release(drawbl);
		} else
		{
			final Drawable current = drawable.getCurrent();
			if(current != null && current != drawable)
				release(current);
		}
	}

	/**
	 * Reads only the image bounds through inJustDecodeBounds; returns false and leaves size
	 * untouched when no positive width and height were found, including for a missing asset.
	 */
	private boolean sizeOf(final File file, final Point size, boolean asset)
	{
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		if(asset)
		{
			final AssetManager mgr = aResources.getAssets();
			if(mgr != null)
			{
				InputStream stream;
				try {
					stream = mgr.open("appdata/" + file.toString());
					try {
						BitmapFactory.decodeStream(stream, null, opt);
					} finally
					{
						stream.close();
					}
				} catch(FileNotFoundException e) {
				} catch(IOException e) {
					Log.e(this, e);
				}
			}
		} else
			BitmapFactory.decodeFile(file.toString(), opt);

		if(opt.outWidth > 0 && opt.outHeight > 0)
		{
			size.x = opt.outWidth;
			size.y = opt.outHeight;
			return true;
		}
		return false;
	}

	/**
	 * Under the entry lock: LOADED or LOADING entries only gain the holder, BROKEN ones return
	 * false without it, and only an EMPTY entry switches to LOADING and posts one load message.
	 */
	boolean enqueue(Entry entry, EntryDrawable drawable)
	{
		synchronized(entry)
		{
			if(entry.state == EntryState.LOADED)
			{
				addHolder(entry, drawable);
				return true;
			}
			if(entry.state == EntryState.BROKEN)
				return false;

			addHolder(entry, drawable);

			if(entry.state == EntryState.EMPTY)
			{
				// add bitmap request, loading=true is implied
				entry.state = EntryState.LOADING;
				// The key rather than the entry is sent, so the handler looks the entry up again
				// and does nothing if it has gone.
				Message.obtain(aBackgroundHandler, MESSAGE_LOAD, entry.key, 0).sendToTarget();
			}
			return true;
		}
	}

	/*
	 * public methods
	 */
	public boolean purge()
	{
		return purge(true);
	}
	public boolean purge(boolean defered)
	{
		return purge(defered, 0);
	}
	public boolean purge(int deferedMillis)
	{
		return purge(true, deferedMillis);
	}
	/**
	 * With defered true nothing is recycled here; a MESSAGE_PURGE is posted instead, optionally
	 * delayed, and the background handler later calls purge(false).
	 */
	public boolean purge(boolean defered, int deferedMillis)
	{
		synchronized(aEntries)
		{
			// A pending deferred purge makes a new deferred call a no-op, while an immediate purge
			// cancels the pending one.
			if(defered)
				if(aBackgroundHandler.hasMessages(MESSAGE_PURGE))
					return true;
				else {}
			else
				aBackgroundHandler.removeMessages(MESSAGE_PURGE);

			boolean bitmapsRecycled = false;
			Entry entry;
			for(int i = 0, len = aEntries.size(); i < len; i++)
			{
				entry = aEntries.valueAt(i);
				if(entry != null)
					synchronized(entry)
					{
						// Eligible entries are LOADED and have no live holder as judged by
						// hasHolders.
						if(entry.state == EntryState.LOADED && !hasHolders(entry))
						{
							if(!BitmapCache.BITMAP_REUSE_ENABLED)
							{
								if(defered)
								{
									// Posting happens at the first eligible entry and returns
									// whether the message was queued; without any eligible entry
									// nothing is posted.
									return deferedMillis > 0 ? aBackgroundHandler.sendEmptyMessageDelayed(MESSAGE_PURGE, deferedMillis) : aBackgroundHandler.sendEmptyMessage(MESSAGE_PURGE);
								}
								// The entry returns to EMPTY with no bitmaps, so a later acquire
								// or enqueue loads it again.
								for(int j = 0; j < entry.bitmaps.length; j++)
								{
									entry.bitmaps[j].recycle();
									entry.bitmaps[j] = null;
								}
								entry.bitmaps = null;
								entry.state = EntryState.EMPTY;
								bitmapsRecycled = true;
							} else
								offerBitmaps(entry.bitmaps, entry.bitmaps.length);
						}
					}
			}
			if(bitmapsRecycled)
				System.gc();

			// The load retries rely on the false/true result of the immediate form to know whether
			// memory was freed.
			return  defered ? false : bitmapsRecycled;
		}
	}

	/**
	 * Clears cleared references while scanning, reuses the first free slot, ignores a drawable
	 * already present and otherwise grows the array by four slots, e.g. four live holders grow to
	 * eight with the new one at index 4.
	 */
	static void addHolder(Entry entry, EntryDrawable drawable)
	{
		synchronized(entry)
		{
			int idxFound = -1;
			for(int i = 0; i < entry.holders.length; i++)
				if(entry.holders[i] != null)
				{
					final EntryDrawable sDrawable = entry.holders[i].get();
					if(sDrawable == null)
					{
						if(idxFound == -1)
							idxFound = i;
						entry.holders[i] = null;
					} else if(sDrawable == drawable)
						return;
				} else if(idxFound == -1)
					idxFound = i;

			if(idxFound == -1)
			{
				idxFound = entry.holders.length;
				@SuppressWarnings("unchecked")
				WeakReference<EntryDrawable>[] holders = new WeakReference[idxFound + 4];
				System.arraycopy(entry.holders, 0, holders, 0, idxFound);
				entry.holders = holders;
			}

			entry.holders[idxFound] = new WeakReference<EntryDrawable>(drawable);
		}
	}

	/**
	 * Clears the slot of the given drawable plus any cleared references met before it.
	 */
	private static void removeHolder(Entry entry, EntryDrawable drawable)
	{
		synchronized(entry)
		{
			for(int i = 0; i < entry.holders.length; i++)
				if(entry.holders[i] != null)
				{
					final EntryDrawable sDrawable = entry.holders[i].get();
					if(sDrawable == null)
						entry.holders[i] = null;
					else if(sDrawable == drawable)
					{
						entry.holders[i] = null;
						return;
					}
				}
		}
	}

	/**
	 * On API 11 and later a live drawable counts only when it has a callback set; before that any
	 * live drawable counts. Cleared references found on the way are nulled.
	 */
	private static boolean hasHolders(Entry entry)
	{
		synchronized(entry)
		{
			final boolean honeycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

			for(int i = 0; i < entry.holders.length; i++)
				if(entry.holders[i] != null)
				{
					final EntryDrawable sDrawable = entry.holders[i].get();
					if(sDrawable == null)
						entry.holders[i] = null;
					else if(!honeycomb)
						return true;
					else if(sDrawable.getCallback() != null)
						return true;
				}

			return false;
		}
	}

	/**
	 * Calls pulse on every live holder on the current thread; PulseHandler routes queued loads
	 * through here on the main looper.
	 */
	private static void pulseHolders(Entry entry)
	{
		synchronized(entry)
		{
			for(int i = 0; i < entry.holders.length; i++)
				if(entry.holders[i] != null)
				{
					EntryDrawable sDrawable = entry.holders[i].get();
					if(sDrawable == null)
						entry.holders[i] = null;
					else
						sDrawable.pulse();
				}
		}
	}

	/**
	 * Unregisters the singleton, stops the background looper, recycles the pool and every loaded
	 * entry's bitmaps, marks those entries BROKEN so held drawables can't reload them, and empties
	 * the map.
	 */
	public void destroy()
	{
		synchronized(BitmapCache.class)
		{
			if(this == aInstance)
				aInstance = null;
		}

		aBackgroundHandler.getLooper().quit(); // soft removal (currently running might finish)
		recycleBitmaps(); // at least recycle current cached ones
		synchronized(aEntries)
		{
			for(int i = 0, len = aEntries.size(); i < len; i++)
			{
				Entry entry = aEntries.valueAt(i);
				if(entry != null)
					synchronized(entry)
					{
						if(entry.state == EntryState.LOADED)
						{
							entry.holders = EMPTY_HOLDERS;
							for(int j = 0; j < entry.bitmaps.length; j++)
							{
								entry.bitmaps[j].recycle();
								entry.bitmaps[j] = null;
							}
							entry.bitmaps = null;
							entry.state = EntryState.BROKEN;
						}
						entry.holders = EMPTY_HOLDERS;
					}
			}

			aEntries.clear();
		}
	}

	/**
	 * Every call must be paired with pushLoading; the counter is changed without a lock.
	 */
	public void holdLoading()
	{
		aHoldImmediate++;
	}

	/**
	 * Only the outermost push (counter at 1) does work: it first loads EMPTY entries whose live
	 * holders asked for immediate loading, then enqueues those that asked for queued loading;
	 * entries loaded by the first pass are no longer EMPTY and are skipped by the second.
	 */
	public void pushLoading()
	{
		if(aHoldImmediate == 0) {}
		else if(aHoldImmediate == 1)
		{
			synchronized(aEntries)
			{
				Entry entry;

				// first load sync
				for(int i = 0, len = aEntries.size(); i < len; i++)
				{
					entry = aEntries.valueAt(i);
					if(entry != null)
						synchronized(entry)
						{
							if(entry.state == EntryState.EMPTY)
								for(int j = 0; j < entry.holders.length; j++)
								{
									WeakReference<EntryDrawable> holder = entry.holders[j];
									if(holder != null)
									{
										EntryDrawable drawable = holder.get();
										if(drawable == null)
											entry.holders[j] = null;
										else if((drawable.aFlags & (BitmapCache.FLAG_ON_DRAW | BitmapCache.FLAG_QUEUED)) == 0)
											load(entry, aTempStorage);
									}
								}
						}
				}

				// then queued requests
				for(int i = 0, len = aEntries.size(); i < len; i++)
				{
					entry = aEntries.valueAt(i);
					if(entry != null)
						synchronized(entry)
						{
							if(entry.state == EntryState.EMPTY)
								for(int j = 0; j < entry.holders.length; j++)
								{
									WeakReference<EntryDrawable> holder = entry.holders[j];
									if(holder != null)
									{
										EntryDrawable drawable = holder.get();
										if(drawable == null)
											entry.holders[j] = null;
										else if((drawable.aFlags & BitmapCache.FLAG_ON_DRAW) == 0 && (drawable.aFlags & BitmapCache.FLAG_QUEUED) != 0)
											enqueue(entry, drawable);
									}
								}
						}
				}
			}

			// The counter drops only after the deferred work, so it stays nonzero while that work
			// runs.
			aHoldImmediate--;
		} else
			aHoldImmediate--;
	}

	/**
	 * Returns 1 when any size is unknown or the image is not at least twice the request; otherwise
	 * the largest power of two at or below the larger ratio.
	 */
	private static int calculateSampleSize(int reqWidth, int reqHeight, int width, int height)
	{
		if(reqWidth <= 0 || reqHeight <= 0 || width <= 0 || height <= 0)
			return 1;

		// Example: 1600x1200 for a 200x150 request gives max(8, 8) = 8; a ratio of 6 gives 4.
		final int maxSize = Math.max(width / reqWidth, height / reqHeight);
		if(maxSize <= 1)
			return 1;

		// highest power of two not above maxSize
		for(int i = Integer.MIN_VALUE; ; i >>= 1)
		{
			// The arithmetic shift fills ones from the top, so i masks bits 31 down to k; the
			// first nonzero AND with positive maxSize leaves only its highest set bit, e.g. 6
			// (110) yields 4. maxSize of at least 2 always has such a bit, so the loop ends.
			final int res = i & maxSize;
			if(res != 0)
				return res;
		}
	}

	private static class BitmapCacheQueueHandler extends Handler
	{
		/**
		 * Separate decode buffer for the background thread so it never shares aTempStorage with
		 * callers on other threads.
		 */
		private byte[] aTempStorage = new byte[0x8000]; // 32k

		private BitmapCache			aBitmapCache;

		private BitmapCacheQueueHandler(Looper looper, BitmapCache bitmapCache)
		{
			super(looper);
			aBitmapCache = bitmapCache;
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Skips entries that are no longer LOADING; with no live holders left it drops
				// back to EMPTY instead of decoding.
				case MESSAGE_LOAD:
				{
					Entry entry;
					synchronized(aBitmapCache.aEntries)
					{
						entry = aBitmapCache.aEntries.get(msg.arg1);
					}
					if (entry != null)
					{
						synchronized(entry)
						{
							if (entry.state != EntryState.LOADING)
								return;
							if (!BitmapCache.hasHolders(entry))
							{
								entry.state = EntryState.EMPTY;
								return;
							}
						}
						// A failed load that did not end in BROKEN returns LOADING to EMPTY so a
						// later enqueue can post a new request.
						if (!aBitmapCache.load(entry, aTempStorage))
							synchronized(entry)
							{
								if (entry.state == EntryState.LOADING)
									entry.state = EntryState.EMPTY;
							}
					}
					break;
				}
				// Crops only entries that are loaded and still held; the scan runs outside the
				// entry lock, with crop taking it itself.
				case MESSAGE_CROP:
				{
					Entry entry;
					synchronized(aBitmapCache.aEntries)
					{
						entry = aBitmapCache.aEntries.get(msg.arg1);
					}
					if (entry != null)
					{
						synchronized(entry)
						{
							if (entry.state != EntryState.LOADED)
								return;
							if (!BitmapCache.hasHolders(entry))
								return;
						}
						entry.crop(aBitmapCache);
					}
					break;
				}
				case MESSAGE_PURGE:
				{
					// Runs the immediate form on this thread, which also cancels any further
					// pending purge message.
					aBitmapCache.purge(false);
					break;
				}
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	private static class PulseHandler extends Handler
	{
		public PulseHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// msg.obj carries the entry whose holders are pulsed on the main looper's thread.
			pulseHolders((Entry)msg.obj);
		}
	}

	/**
	 * Looks the file up by hashCode without taking the map lock; an unknown key or stored null
	 * counts as not loaded.
	 */
	public boolean isLoaded(File key)
	{
		if(key == null)
			return false;
		final int id = key.hashCode();
		final Entry entry = aEntries.get(id);
		if(entry == null)
			return false;

		return entry.state == EntryState.LOADED;
	}

	/**
	 * True only when the drawable is an EntryDrawable bound to the very entry currently stored for
	 * the file's hash.
	 */
	public boolean isFile(Drawable drawable, File file)
	{
		if(file == null || !(drawable instanceof EntryDrawable))
			return false;
		final int id = file.hashCode();
		final Entry entry = aEntries.get(id);
		if(entry == null)
			return false;

		return ((EntryDrawable)drawable).aEntry == entry;
	}
}
