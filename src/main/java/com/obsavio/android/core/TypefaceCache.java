package com.obsavio.android.core;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.obsavio.android.WireFragment;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Loads and caches typefaces from app assets, system fonts and fetched font files.
 */

public class TypefaceCache {
    /**
     * Typefaces keyed by the requested name. getTypeface locks this table around both the lookup
     * and the load, so a name is loaded at most once.
     */
    private static final Hashtable<String, Typeface> loadedTypefaces = new Hashtable<String, Typeface>();


    /**
     * Loads the named font from the app's assets, trying `.ttf` first and
     * then `.otf`.
     * @return whether a typeface was loaded.
     */
    private static boolean loadAssetFont(String fontName) {
        // An exception from the .otf attempt ends the lookup with false. The .otf name is tried
        // when the .ttf call throws or returns null.
        String assetName = fontName + ".ttf";
        // Needs a current activity to reach its assets.
        AssetManager manager = WireFragment.getCurrentActivity().getAssets();
        Typeface typeface;

        try {
            try {
                typeface = Typeface.createFromAsset(manager, assetName);
            } catch (RuntimeException e) {
                typeface = null;
            }

            if (typeface != null) {
                loadedTypefaces.put(fontName, typeface);
            } else {
                assetName = fontName + ".otf";
                typeface = Typeface.createFromAsset(manager, assetName);
                if (typeface != null) {
                    loadedTypefaces.put(fontName, typeface);
                }
            }
        } catch (Exception e) {
            Logger2.error("Typefaces", "Couldn't find font file for typeface %s.", fontName);
            return false;
        }

        return (typeface != null);
    }

    /**
     * Load the named font as a system font.
     * @param fontName The name of the font to load.
     */
    private static void loadSystemFont(String fontName) {
        Typeface typeface = null;

        // The three generic names match in any case. Every other name goes to Typeface.create as a
        // family name.
        if (fontName.equalsIgnoreCase("MONOSPACE"))
            typeface = Typeface.MONOSPACE;
        else if (fontName.equalsIgnoreCase("SERIF"))
            typeface = Typeface.SERIF;
        else if (fontName.equalsIgnoreCase("SANS_SERIF"))
            typeface = Typeface.SANS_SERIF;
        else
            typeface = Typeface.create(fontName, Typeface.NORMAL);

        // Always caches a result, so later requests for this name never retry assets or a fetch.
        loadedTypefaces.put(fontName, typeface);
    }

    /**
     * Fetches the specified font file into a temporary file and loads it;
     * falls back to a system font if it can't be read.
     * @param fontName the font to fetch.
     */
    private static void downloadFont(String fontName) {
        // The temporary file is named after the font and is deleted in the finally block whether
        // or not loading worked.
        File imageCacheFile = new File(FileUtils.cacheDir + File.separator + fontName);

        try {
            InputStream input = FileUtils.getInstance().openStream(fontName, ApplicationContext.getInstance().getContainer());
            if (input == null)
                throw new IOException("Font file for " + fontName + " not found.");

            imageCacheFile.getParentFile().mkdirs();
            OutputStream output = new FileOutputStream(imageCacheFile);
            FileUtils.copyStream(input, output);

            // The typeface must be created before the finally block deletes the file.
            Typeface typeface = Typeface.createFromFile(imageCacheFile);
            loadedTypefaces.put(fontName, typeface);
        } catch (IOException e) {
            loadSystemFont(fontName);
        } catch (RuntimeException e) {
            loadSystemFont(fontName);
        } finally {
            if (imageCacheFile.exists())
                imageCacheFile.delete();
        }
    }

    /**
     * Return the requested typeface.
     * @param fontName the name of the font to return.
     * @return the typeface with the given name.
     */
    public static Typeface getTypeface(String fontName) {
        // Synchronized so the same font isn't loaded by several threads at once.
        synchronized (loadedTypefaces) {
            if (loadedTypefaces.containsKey(fontName)) {
                return loadedTypefaces.get(fontName);
            }

            // A name with a dot is treated as a fetchable file name. Any other name tries assets
            // first, then system fonts.
            if (fontName.indexOf('.') != -1) {
                downloadFont(fontName);
            } else {
                if (!loadAssetFont(fontName))
                    loadSystemFont(fontName);
            }

            return loadedTypefaces.get(fontName);
        }
    }
}
