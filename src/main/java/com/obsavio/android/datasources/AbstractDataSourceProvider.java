/*
 * Base class for data source providers that keeps the post body, the post file and the source, and
 * sends the HTTP request for its owning DataSource through HttpConnection. executeRequest chooses
 * PUT, DELETE, a file POST, a body POST or a GET from the DataSource's method code and whether
 * there is post content. It adds headers from an optional named "httpheader" set and passes the
 * DataSource's cache duration. Replies go to the Handler the caller supplies. Operations a
 * provider does not support fall back to defaults here: authenticated download reports failure,
 * getProperty warns and returns an empty string, and the rest do nothing.
 */
package com.obsavio.android.datasources;

import android.os.Handler;

import com.obsavio.android.action.ActionRunner;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.cache.HttpConnection;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDataSourceProvider implements DataSourceProvider {

    /**
     * Returned by getSource; nothing in this class assigns it.
     */
    String source;
    /**
     * Starts as an empty string, so executeRequest takes the read path until content is set;
     * setting it to null also counts as no content.
     */
    String postContent = "";
    String postFileName;
    DataSource context;

    String postMime;
    private UriDataSource postFileInfo;

    AbstractDataSourceProvider(DataSource context) {
        this.context = context;
    }

    // HTTP method codes: 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
    void executeRequest(String uri, Handler handler) {

        // The write path runs when there is post content or the method code is 1, 2 or 3. A GET
        // (code 0) with post content such as "a=1" therefore becomes a POST in the final else
        // branch.
        if ((getPostContent() != null && getPostContent().length() > 0) || context.getHttpMethod() == 3 || context.getHttpMethod() == 1 || context.getHttpMethod() == 2) {

            Map<String, String> headers;

            if (context.getAttributes().hasAttribute("httpheader")) {

                // The attribute holds the name of a header set, which is looked up through the
                // DataSource's container.
                String header = context.getAttributes().getString("httpheader", context.container);

                HttpHeader h = context.container.getHttpHeader(header);

                if (h != null) {
                    headers = h.copyHeaders();
                } else {
                    // A header set that is named but cannot be resolved aborts the request with an
                    // unchecked exception; the request is not sent without headers.
                    throw new RuntimeException("httpheader " + header + " couldn't be found.");
                }

            } else {

                // With no header attribute an empty map is used, so every connection call below
                // gets a non-null header map.
                headers = new HashMap<String, String>();

            }

            // PUT and DELETE are checked before the post file, so an attached file is not used for
            // them; they send the post content instead.
            if (context.getHttpMethod() == 2) {

                HttpConnection conn = new HttpConnection(handler);
                conn.put(uri, context.getCacheDuration(), getPostContent(), headers);


            } else if (context.getHttpMethod() == 3) {

                HttpConnection conn = new HttpConnection(handler);
                conn.delete(uri, context.getCacheDuration(), getPostContent(), headers);

            } else if (getPostFileInfo() != null) {

                // openStream can throw FileNotFoundException, which is rethrown unchecked with the
                // file's path attached.
                try {
                    HttpConnection conn = new HttpConnection(handler);
                    conn.postFile(uri, context.getCacheDuration(), getPostFileInfo().openStream(), getPostFileInfo().getLength(), headers);

                } catch (FileNotFoundException e) {
                    throw new RuntimeException("File to be posted (%s) couldn't be found. " + getPostFileInfo().getPath());
                }
            } else {
                // A plain body POST, also reached when the method is GET but post content is
                // present.
                HttpConnection conn = new HttpConnection(handler);
                conn.postStream(uri, context.getCacheDuration(), getPostContent(), headers);
            }

        } else {

            // This is the read path: method code not 1, 2 or 3 and no post content. Named headers
            // are applied only when the code is exactly 0.
            if (context.getAttributes().hasAttribute("httpheader") && context.getHttpMethod() == 0) {

                String header = context.getAttributes().getString("httpheader", context.container);

                HttpHeader h = context.container.getHttpHeader(header);

                if (h != null) {

                    Map<String, String> headers = h.copyHeaders();

                    HttpConnection conn = new HttpConnection(handler);
                    conn.getStreamWithHeaders(uri, context.getCacheDuration(), headers);
                } else {
                    throw new RuntimeException("httpheader " + header + " couldn't be found.");
                }

            } else {
                // Without a header attribute this is a plain GET using only the cache duration.
                HttpConnection conn = new HttpConnection(handler);
                conn.getStream(uri, context.getCacheDuration());
            }
        }
    }


    @Override
    public String getSource() {
        return source;
    }

    public void setPostFileName(String postFileName) {
        this.postFileName = postFileName;
    }

    /**
     * Get the DataSource context that this DataSourceProvider is associated with
     *
     * @return the DataSource context
     */
    DataSource getContext() {
        return context;
    }

    public String getPostContent() {
        return postContent;
    }

    String getPostFileName() {
        return postFileName;
    }

    @Override
    public void setPostContent(String postcontent) {
        postContent = postcontent;
    }

    @Override
    public UriDataSource getPostFileInfo() {

        return postFileInfo;
    }


    @Override
    public void setPostFileInfo(UriDataSource postFileInfo) {
        this.postFileInfo = postFileInfo;
    }

    @Override
    public void downloadAuthenticated(final String source, final String targetPath, final ActionRunner successAction, final ActionRunner failureAction) {
        // The four-argument form delegates with a null Handler.
        downloadAuthenticated(source, targetPath, successAction, failureAction, null);
    }

    @Override
    public void downloadAuthenticated(final String source, final String targetPath, final ActionRunner successAction, final ActionRunner failureAction, Handler handler) {
        // The failure action runs before the error is logged, and the success action is never run.
        failureAction.run();
        Logger2.error("DataSourceProviderImpl", "This datasource type doesn't support authenticated downloads.");
    }

    @Override
    public String getProperty(String property) {
        Logger2.warn("DataSourceProviderImpl", "Invalid datasource property string provided for datasource " + this.getClass().toString() + ": " + property);
        // Unknown properties give an empty string, not null, so callers can concatenate the result
        // directly.
        return "";
    }

    @Override
    public void removeIndex(int index) {
        // No op
    }

    @Override
    public void setAttribute(String key, String value) {
        // No op
    }

    /**
     * Events are ignored by default; DataSource's "add" key ends up here unless a subclass
     * overrides it.
     */
    @Override
    public void onEvent(String event) {

    }

}
