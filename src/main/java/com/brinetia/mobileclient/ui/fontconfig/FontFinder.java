/*
 * Finds installed font files by the names stored inside them. getFontMap scans three system and
 * data folders once, reads each file's name with one TtfNameReader, and caches a map from absolute
 * path to font name in a static field. findFontPath searches that cached map for a given name.
 */
package com.brinetia.mobileclient.ui.fontconfig;

import java.io.File;
import java.util.HashMap;

public class FontFinder {

    static HashMap<String,String> fontMap;

    public static HashMap<String,String> getFontMap()
    {
        if (fontMap == null)
        {
            // The map is assigned before the scan runs. If the scan finds nothing, an empty map
            // stays cached, later calls do not rescan, and every call returns null.
            fontMap = new HashMap<>();
            // Build a map of filepath -> font name for each font file in several folders
            String[] paths = {"/system/fonts","/system/font","/data/fonts"};

            // Iterate through font locations
            TtfNameReader ttfNameReader = new TtfNameReader();
            for(String path: paths)
            {
                File dirFiles = new File(path);
                if(dirFiles.exists())
                {
                    File[] files = dirFiles.listFiles();
                    if (files != null)
                    {
                        for (File file: files)
                        {
                            String fontName = ttfNameReader.readFontName(file.getAbsolutePath());
                            // Files the reader cannot read as a supported font give null and are
                            // left out of the map.
                            if (fontName != null)
                            {
                                fontMap.put(file.getAbsolutePath(), fontName);
                            }
                        }
                    }
                }
            }
        }

        return (fontMap.isEmpty() ? null : fontMap);
    }

    public static String findFontPath(String targetName)
    {
        String fontPath = null;

        HashMap<String,String> map = getFontMap();
        // containsValue needs an exact-case match. A name that differs only in case returns null,
        // even though the loop below compares ignoring case.
        if (map != null && map.containsValue(targetName))
        {
            for (String key: fontMap.keySet())
            {
                String val = fontMap.get(key);
                if(val.equalsIgnoreCase(targetName))
                {
                    fontPath = key;
                    break;
                }
            }
        }

        return fontPath;
    }
}
