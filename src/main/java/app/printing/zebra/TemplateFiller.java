/*
 * Loads a print template from the repository and fills it by plain text replacement. Entries whose
 * keys start with "$image" are not text values. replaceValues skips them, and collectImagePaths
 * returns their values for image upload.
 */
package app.printing.zebra;

import app.cache.list.StorageLocation;
import app.scanner.FileStorage;
import app.util.Services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateFiller {

    private static String IMAGE_PREFIX = "$image";

    public static String fillTemplate(String templateFilePath, Map<String, String> replacements) throws IOException {
        String template = loadTemplate(templateFilePath);
        return replaceValues(template, replacements);
    }

    /**
     * Every occurrence of each key is replaced literally, in the map's iteration order.
     */
    public static String replaceValues(String printTemplate, Map<String, String> replacements) {
        for (Map.Entry<String, String> pairData : replacements.entrySet()) {
            if (pairData.getKey().startsWith(IMAGE_PREFIX))
                continue;

            printTemplate = printTemplate.replace(pairData.getKey(), pairData.getValue());

        }
        return printTemplate;
    }

    /**
     * Only the file name of the given path is used, so "/a/b/label.prn" is looked up as
     * "label.prn" in the repository location. A missing file throws FileNotFoundException with the
     * resolved path.
     */
    public static String loadTemplate(String templateFilePath) throws IOException {

        File realPath = new File(templateFilePath);
        String p = FileStorage.getFullPath(Services.fileOptions.getAppState(), realPath.getName(), StorageLocation.REPOSITORY);
        File file = new File(p);
        if (!file.exists())
            throw new FileNotFoundException(p);

        return FileStorage.readFileText(file.getAbsolutePath());
    }

    public static List<String> collectImagePaths(Map<String, String> lbData) { // $image1 = imagePath|setting
        List<String> images = new ArrayList<>();
        // The returned paths follow the map's iteration order, which sets the order in which
        // images are stored on the printer.
        for (Map.Entry<String, String> entry : lbData.entrySet()) {
            if (entry.getKey().startsWith(IMAGE_PREFIX))
                images.add(entry.getValue());
        }

        return images;
    }

}
