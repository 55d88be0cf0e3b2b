package com.obsavio.android.datasources;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.obsavio.android.container.RootView;
import com.obsavio.android.runtime.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Returns a simple list of images available to the user.
 * This may be all photos on the phone or limited to a single
 * picture folder.
 *
 */
public class CameraDataSource extends AbstractDataSourceProvider {

    /**
     * The list of image paths that we return.
     */
    private ArrayList<String> imagePaths = null;

    public CameraDataSource(DataSource context) {
        super(context);
    }

    /**
     * Same as the four-argument execute with no data. The query is ignored.
     */
    @Override
    public void execute(RootView view, String query, String folderName) {
        execute(view, query, folderName, false);
    }

    /**
     * The result count is the the number of images read from the
     * gallery.
     */
    @Override
    public int getResultCount() {
        return (imagePaths == null ? 0 : imagePaths.size());
    }

    /**
     * Does nothing for camera data sources.
     */
    @Override
    public void refresh() {

    }

    /**
     * Camera data sources return no result list.
     */
    @Override
    public List<Object> getResults() {
        return null;
    }

    /**
     * The query paramater is unused -- camera data sources always return all pictures
     * for the given bucket regardless of query.
     */
    @Override
    public void setQuery(String query) {

    }

    /**
     * Executes the query against the the Android gallery.  Currently only
     * supports querying by folder name.  Querying by a 'normal' query is
     * not supported.
     */
    @Override
    public void execute(RootView view, String query, String folderName, boolean hasData) {

        // Data-backed execution is refused outright rather than ignored.
        if(hasData) {
            throw new UnsupportedOperationException("Camera data sources do not support setting the 'data' attribute.");
        }

        String bucketClause = null;
        // The bucket id is the String hash of the lowercased path of the named folder under the
        // public Pictures directory. For example, "<pictures>/Holiday" is lowercased, then hashed.
        // It is computed even when no folder filter ends up being used.
        String bucketId = String.valueOf((Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + folderName).toLowerCase().hashCode());
        // A null folder or "Camera Roll" leaves the selection null, which returns every image in
        // external storage.
        if(folderName != null && !folderName.equals("Camera Roll")) {
            bucketClause = "bucket_id = " + bucketId;
        }

        Context context = ApplicationContext.getAppContext();
        String[] fields = { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE };

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fields, bucketClause, null, null);
        // Replaces any earlier result list, sized to the row count.
        this.imagePaths = new ArrayList<String>(cursor.getCount());
        if(cursor.moveToFirst()) {
            // Only the file path column is kept. The other projected columns are never read.
            int ordinal = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            do {
                String imagePath = cursor.getString(ordinal);
                this.imagePaths.add(imagePath);
            } while(cursor.moveToNext());
        }
        cursor.close();

        // Notify the data source that the data set has changed.
        this.context.notifyQueryComplete();
    }



    /**
     * Returns a set of keys representing the data at the given index.
     * For a camera data source, this is the image URL and its
     * one-based index.
     *
     * @param i the index to return
     * @return the data at the index i
     */
    @Override
    public Map<String, String> getValuesMap(int i) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Here i is zero-based while dataSourceIndex is one-based, so i = 0 gives "1".
        map.put("url", "file://" + imagePaths.get(i));
        map.put("dataSourceIndex", String.valueOf(i + 1));
        return map;
    }

    /**
     * Returns an indexed URL.  Only the "url" attribute is
     * supported.
     *
     * @param key the key
     * @param i the one-based index
     * @return the URL for the image at index i
     */
    @Override
    public String getIndexedProperty(String key, int i) {

        // Indices outside the loaded images yield an empty string.
        if(imagePaths == null || i > imagePaths.size() || i < 1) {
            return "";
        }
        // The key match ignores case, so "URL" also works. The index is one-based: with 3 images,
        // i = 1..3 reach paths 0..2.
        if(key.toLowerCase().equals("url")) {
            return "file://" + imagePaths.get(i - 1);
        }

        // Other keys are not supported.
        return null;
    }
}
