package com.obsavio.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import com.obsavio.android.WireFragment;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.cache.CacheManager;

/**
 * Wrapper for an Android bitmap, segregated to automatically handle many tasks
 * related to bitmaps, such as caching and resizing. Also contains utility
 * methods that help when resizing bitmaps.
 */

public class BitmapLoader {

	/**
	 * Read once when the class loads. A value of zero or less turns off the clamping in the
	 * setters and in computeSampleSize.
	 */
	private static final int MAX_TEXTURE_SIZE = ApplicationContext
			.getInstance().getMaxTextureSize();

	/**
	 * Caching modes for use with {@link BitmapLoader#loadFileCached}.
	 */
	public enum CacheMode {
		DO_NOT_CACHE, USE_CACHE,
	};

	/**
	 * Alignment flags: the horizontal mode is kept in the low four bits, the
	 * vertical mode in the next four.
	 */
	public static class Alignment {
		public Alignment(int flags) {
			this.flags = flags;
		}

		/** The bit flags this alignment object is based on. */
		private final int flags;

		/**
		 * Returns an integer describing the current horizontal alignment mode.
		 */
		public int getHorizontal() {
			return flags & 0x0F;
		}

		/**
		 * Returns an integer describing the current vertical alignment mode.
		 */
		public int getVertical() {
			// The vertical bits are not shifted down, so vertical modes compare as 16, 32 and 48
			// rather than 1 to 3. Bits above 0xFF belong to neither mode but still count in
			// equals.
			return flags & 0xF0;
		}

		/**
		 * Returns true if the given object is an {@link Alignment} with the
		 * same alignment flags as this one.
		 */
		@Override
		public boolean equals(Object object) {
			return object instanceof Alignment
					&& ((Alignment) object).flags == this.flags;
		}
	}

	/**
	 * {@link #SAMPLE_AUTO} guesses a downsample size to fit as close to the
	 * target size as possible without being larger than it. To alter this
	 * behavior, you may use either:
	 *
	 * {@link #SAMPLE_FULLSIZE} will use the image at full size.
	 *
	 * {@link #SAMPLE_HALFSIZE} will use exactly half the normal bitmap size.
	 *
	 */
	public enum SampleMode {
		SAMPLE_AUTO, SAMPLE_FULLSIZE, SAMPLE_HALFSIZE,
	};

	private Bitmap bitmap = null;
	/**
	 * -1 means no target has been set. With these defaults the ratios in computeSampleSize come
	 * out negative, so only the texture limit decides the sample size.
	 */
	private int height = -1;
	private int width = -1;
	private int sampleSize = 1;
	private String source;

	public BitmapLoader() {
	}

	/**
	 * Both values go through the setters, so they are clamped to MAX_TEXTURE_SIZE.
	 */
	public BitmapLoader(int width, int height) {
		setHeight(height);
		setWidth(width);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Returns a bitmap handle that has been resized to the desired dimensions.
	 *
	 * This method returns a different bitmap handle from the bitmap that is
	 * internally managed by this class. The internal bitmap handle is never
	 * modified by this method.
	 *
	 * If you are creating a new bitmap for display, it is preferable to use
	 * getAligned(alignment) to create a new bitmap once and for all instead of
	 * creating a temporary scaled bitmap and then the aligned bitmap.
	 */
	public Bitmap getScaledBitmap() {
		if (bitmap != null) {
			// The target size must already be set, because createScaledBitmap rejects a width or
			// height of zero or less. Passing false skips bilinear filtering.
			return Bitmap.createScaledBitmap(bitmap, width, height, false);
		}
		return bitmap;
	}

	/**
	 * Loads a local file with a given file path into the RWBitmap.
	 *
	 * @param source
	 *            Path to file from project root.
	 * @param sampleMode
	 *            One of the SAMPLE_ constant values. Controls whether the image
	 *            is downsampled to save memory.
	 * @return The decoded bitmap.
	 */
	private Bitmap decodeFile(String source, SampleMode sampleMode) {
		this.source = source;
		Bitmap newBitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		switch (sampleMode) {
		case SAMPLE_AUTO:
			// This pass only fills outWidth and outHeight; no pixels are allocated and the call
			// returns null.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(source, options);
			sampleSize = computeSampleSize(options, getWidth(), getHeight());
			break;
		case SAMPLE_HALFSIZE:
			sampleSize = 2;
			break;
		case SAMPLE_FULLSIZE:
			sampleSize = 1;
			break;
		}
		options.inSampleSize = sampleSize;
		// This must be reset, or the real decode below would also return only bounds and a null
		// bitmap.
		options.inJustDecodeBounds = false;
		newBitmap = BitmapFactory.decodeFile(source, options);
		return newBitmap;
	}

	/** Returns the cropped bitmap if any alignment flag is set. */
	public Bitmap getAligned(Alignment alignment) {
		if (bitmap == null) {
			return null;
		}
		// Just return the regular bitmap if no alignment flags are set.
		if (alignment.getHorizontal() == 0
				&& alignment.getVertical() == 0) {
			// This is the internal bitmap itself, not a copy.
			return bitmap;
		}
		return cropAndScale(bitmap, alignment);
	}

	/**
	 * Given a large source bitmap (which may need to be cropped), a desired
	 * width and a desired height, returns a scaled bitmap that fits as perfectly
	 * inside the given bounds as possible (without distorting the image).
	 */
	private Bitmap cropAndScale(Bitmap source, Alignment alignment) {
		int cropWidth = getWidth();
		int cropHeight = getHeight();
		int resizeWidth = cropWidth;
		int resizeHeight = cropHeight;

		// Without a horizontal mode, take the full source width; without a
		// vertical mode, take the full source height.
		if (alignment.getHorizontal() == 0) {
			cropWidth = source.getWidth();
			// The +1 makes up for the int truncation. For example, a 200x100 target on a 1000x800
			// source gives 100 * 5 + 1 = 501 rows.
			cropHeight = (int) (getHeight()
					* ((float) source.getWidth() / (float) getWidth()) + 1);
			if (cropHeight > source.getHeight()) {
				cropHeight = source.getHeight();
				// Making the resize height equal to the crop height skips the second scaling pass
				// below.
				resizeHeight = cropHeight;
			}
		} else if (alignment.getVertical() == 0) {
			cropHeight = source.getHeight();
			cropWidth = (int) (getWidth()
					* ((float) source.getHeight() / (float) getHeight()) + 1);
			if (cropWidth > source.getWidth()) {
				cropWidth = source.getWidth();
				resizeWidth = cropWidth;
			}
		}

		// Offsets of the crop area; they are computed but not applied.
		int x = 0;
		if (alignment.getHorizontal() == 2) {
			if (source.getWidth() > cropWidth) {
				x = 0;
			}
		} else if (alignment.getHorizontal() == 1) {
			if (source.getWidth() > cropWidth) {
				x = source.getWidth() - cropWidth;
			}
		} else if (alignment.getHorizontal() == 3) {
			if (source.getWidth() > cropWidth) {
				x = (source.getWidth() - cropWidth) / 2;
			}
		}

		int y = 0;
		if (alignment.getVertical() == 32) {
			if (source.getHeight() > cropHeight) {
				y = 0;
			}
		} else if (alignment.getVertical() == 16) {
			if (source.getHeight() > cropHeight) {
				y = source.getHeight() - cropHeight;
			}
		} else if (alignment.getVertical() == 48) {
			if (source.getHeight() > cropHeight) {
				y = (source.getHeight() - cropHeight) / 2;
			}
		}

		setWidth(cropWidth);
		setHeight(cropHeight);

		float aspectRatio = (float) source.getWidth() / source.getHeight();

		// Scales to the crop size just stored, which the setters may have lowered to the texture
		// limit.
		Bitmap cropBitmap = Bitmap.createScaledBitmap(source, getWidth(),
				getHeight(), true);
		// The aspect correction runs only when both dimensions differ from the targets and both
		// targets are positive.
		if (cropHeight != resizeHeight && resizeHeight > 0
				&& cropWidth != resizeWidth && resizeWidth > 0) {
			// A wide target keeps its height and takes its width from the source aspect. For
			// example, a 1000x800 source (1.25) with a 300x200 target gives 250x200.
			if ((float) resizeWidth / (float) resizeHeight > 1.0F) {
				resizeWidth = (int) (resizeHeight * aspectRatio);
			} else {
				resizeHeight = (int) (resizeWidth / aspectRatio);
			}
			cropBitmap = Bitmap.createScaledBitmap(cropBitmap,
					resizeWidth,
					resizeHeight,
					true);
		}
		return cropBitmap;
	}

	int getWidth() {
		return this.width;
	}

	/** Sets the desired width of this image and warns if it can't be done. */
	public void setWidth(int width) {
		// Values at or below the limit, including zero and negatives, are stored unchanged.
		if (MAX_TEXTURE_SIZE > 0 && width > MAX_TEXTURE_SIZE) {
			Logger2.warn(
					"RWBitmap",
					"Image width %d is greater than this device's maximum texture size (%d).  Lowering it for you.",
					width,
					MAX_TEXTURE_SIZE);
			width = MAX_TEXTURE_SIZE;
		}
		this.width = width;
	}

	int getHeight() {
		return this.height;
	}

	/** Sets the desired height of this image and warns if it can't be done. */
	public void setHeight(int height) {
		if (MAX_TEXTURE_SIZE > 0 && height > MAX_TEXTURE_SIZE) {
			Logger2.warn(
					"RWBitmap",
					"Image height %d is greater than this device's maximum texture size (%d).  Lowering it for you.",
					height,
					MAX_TEXTURE_SIZE);
			height = MAX_TEXTURE_SIZE;
		}
		this.height = height;
	}

	/**
	 * Loads a local file with a given file path into the RWBitmap, and uses a
	 * cache to speed up all types of computations or optimizations for frequent
	 * accesses of the asset.
	 *
	 * @param source
	 *            Path to file from project root.
	 * @param cacheMode
	 *            One of the CACHE_ constant values.
	 * @param sampleMode
	 *            One of the SAMPLE_ constant values. Controls whether the image
	 *            is downsampled to save memory.
	 */
	public void loadFileCached(String source,
			CacheMode cacheMode,
			SampleMode sampleMode) {
		this.source = source;
		// The key is the path alone. A hit ignores both modes, so one path loaded at different
		// sizes shares one entry.
		if (CacheManager.getInstance().isCached(source)) {
			bitmap = CacheManager.getInstance().getBitmap(source);
			return;
		}
		bitmap = decodeFile(source, sampleMode);
		// A failed decode leaves the bitmap null and stores nothing.
		if (bitmap != null) {
			Logger2.verbose(
					"RWBitmap",
					"Sourced bitmap %s (%s) is %dx%d.  I am %dx%d.",
					this.source,
					sampleMode,
					bitmap.getWidth(),
					bitmap.getHeight(),
					getWidth(), getHeight());
			if (CacheMode.USE_CACHE == cacheMode) {
				CacheManager.getInstance().storeBitmap(
						source,
						999999999L,
						bitmap);
			}
		}
	}

	/**
	 * Loads a local file with a given file path into the RWBitmap.
	 *
	 * @param source
	 *            Path to file from project root.
	 */
	public void loadFile(String source) {
		loadFileCached(source, CacheMode.USE_CACHE, SampleMode.SAMPLE_AUTO);
	}

	/**
	 * Sets the Bitmap asset with the given file path to decode and use.
	 *
	 * @param source
	 *            Path to asset from project root.
	 */
	public Bitmap loadAsset(String source) {
		// Returns the bitmap without assigning it to this loader, unlike loadAssetCached.
		return decodeAsset(source, SampleMode.SAMPLE_AUTO,
				WireFragment.getCurrentActivity());
	}

	/** Loads the given asset, scaled according to the given scale method. */
	Bitmap loadAssetSampled(String source, SampleMode sampleMode) {
		return decodeAsset(source, sampleMode,
				WireFragment.getCurrentActivity());
	}

	/**
	 * Tries packaged assets first and falls back to FileUtils when the asset cannot be opened. The
	 * stream is opened a second time because the bounds pass has already consumed the first one.
	 */
	Bitmap decodeAsset(String source,
			SampleMode sampleMode,
			Activity activity) {
		Bitmap newBitmap = null;
		if (source == null) {
			return null;
		}
		this.source = source;
		try {
			Rect paddingRect = new Rect(-1, -1, -1, -1);
			BitmapFactory.Options options = new BitmapFactory.Options();

			InputStream in;
			try {
				in = activity.getAssets().open(source);
			} catch (IOException e) {
				in = FileUtils.getInstance().open(source);
			}
			switch (sampleMode) {
			case SAMPLE_AUTO:
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, paddingRect, options);
				sampleSize = computeSampleSize(
						options,
						getWidth(),
						getHeight());
				break;
			case SAMPLE_HALFSIZE:
				sampleSize = 2;
				break;
			case SAMPLE_FULLSIZE:
				sampleSize = 1;
				break;
			}

			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			closeQuietly(in);

			try {
				in = activity.getAssets().open(source);
			} catch (IOException e) {
				in = FileUtils.getInstance().open(source);
			}
			try {
				newBitmap = BitmapFactory.decodeStream(in, paddingRect, options);
			} finally {
				closeQuietly(in);
			}
		} catch (IOException e) {
			Logger2.error("RWBitmap",
					"Error sampling bitmap from asset: " + this.source, e);
			return null;
		}
		return newBitmap;
	}

	private static void closeQuietly(InputStream in) {
		if (in == null) {
			return;
		}
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Example: a 2000x1000 image with a 500x500 target gives ratios 2 and 4. Taking the smaller
	 * gives 2, which decodes to 1000x500. If only one target is zero, that axis's ratio rounds to
	 * Integer.MAX_VALUE, so the other axis decides.
	 */
	private static int computeSampleSize(BitmapFactory.Options options,
			int targetWidth,
			int targetHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (targetHeight == 0 && targetWidth == 0) {
			return 1;
		}

		// First make sure that we don't have a bitmap that's going to be
		// larger than the max texture size.
		int textureSampleSize = 1;
		if (MAX_TEXTURE_SIZE > 0
				&& (options.outWidth > MAX_TEXTURE_SIZE
				|| options.outHeight > MAX_TEXTURE_SIZE)) {
			// Doubles until both sides fit. For example, 5000 wide with a limit of 2048 goes 2,
			// then 4, which gives 1250.
			while (width / textureSampleSize > MAX_TEXTURE_SIZE
					|| height / textureSampleSize > MAX_TEXTURE_SIZE) {
				textureSampleSize *= 2;
			}
		}

		if (height > targetHeight || width > targetWidth) {
			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height
					/ (float) targetHeight);
			final int widthRatio = Math.round((float) width
					/ (float) targetWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		// The texture limit wins over the target fit. The decoder rounds values that are not
		// powers of two down.
		return Math.max(inSampleSize, textureSampleSize);
	}

	/**
	 * Loads a local file with a given file path into the RWBitmap, and uses a
	 * cache to speed up all types of computations or optimizations for frequent
	 * accesses of the asset.
	 *
	 * @param source
	 *            Path to file from project root (leave out /assets).
	 * @param cacheMode
	 *            One of the CACHE_ constant values.
	 */
	public void loadAssetCached(String source,
			CacheMode cacheMode,
			SampleMode sampleMode) {
		this.source = source;
		if (CacheManager.getInstance().isCached(source)) {
			bitmap = CacheManager.getInstance().getBitmap(source);
			return;
		}
		bitmap = loadAssetSampled(source, sampleMode);
		if (CacheMode.USE_CACHE == cacheMode) {
			CacheManager.getInstance().storeBitmap(source,
					999999999L,
					bitmap);
		}
	}

	/** Loads a content URI. */
	public void loadUri(Uri source) {
		if (source == null) {
			Logger2.error("RWBitmap", "Tried to load a null content URI.");
			return;
		}
		this.source = source.toString();
		try {
			// Decodes at full size, with no sampling and no caching. If the content cannot be
			// opened, the stack trace is printed and the previous bitmap stays.
			InputStream in = WireFragment
					.getCurrentActivity()
					.getContentResolver()
					.openInputStream(
					source);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				closeQuietly(in);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
