/*
 * Implements the download action, which fetches either a store product or a plain file and reports
 * the result through onsuccess and oncancel action callbacks. run2 reads the attributes into
 * fields, then startDownload hooks an optional progress bar and picks the route. downloadProduct
 * builds a JSON credentials body and hands it to WireDownloader, while authenticateAndDownload
 * uses a data source provider or an HttpConnection. Network work is started on the UI thread,
 * where DownloadHandler is created to receive start, error and success messages. run2 completes
 * the action without waiting for the download result.
 */
package com.obsavio.android.action;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.ProgressBarContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.WireDownloader;
import com.obsavio.android.util.billing.FacebookAuthHelper;
import com.obsavio.android.util.billing.PlayBillingException;
import com.obsavio.android.cache.HttpConnection;

import java.util.Map;

public class DownloadAction extends CallbackAction {
    private String apptoken = "";
    private String productId = "";
    private String toFile = "";
    private String url = "";
    // hook into the specified progress bar
    private String progressTargetName = "";
    /**
     * Set only when startDownload made a hidden progress bar visible; it tells the error and
     * success paths to hide the bar again.
     */
    private boolean progressAutoShown = false;
    /**
     * Resolved from progressTargetName at the start of each download; stays null when no usable
     * progress bar is named.
     */
    private ProgressBarContainer progressTarget;
    private String externalSubAccount = "";
    private String externalSubParam = "";

    public DownloadAction(final ActionManager mgr, final Action parent, final Map<String, String> q) {
        super(mgr, parent, q);
    }

    /**
     * Looks the name up from this.container, so setContainer2 must have run first. A null or empty
     * name returns null without logging; a name that matches nothing or matches a container that
     * is not a progress bar logs a warning and returns null. A match is reset to not complete
     * before it is returned.
     */
    private ProgressBarContainer findProgressTarget(final String pt) {
        if ((pt != null) && (pt.isEmpty() == false)) {
            final Container target = this.container.findContainer(pt);

            if (target instanceof ProgressBarContainer) {
                Logger2.info("Download", "Progress target %s is hooked in: %s", pt, target.toString());

                // ensure that the progress bar is in it's default state
                final ProgressBarContainer pbc = (ProgressBarContainer) target;
                pbc.setComplete(false);
                
                return pbc;
            }
            else {
                Logger2.warn("Download", "The `progresstarget` attribute of the `download` tag (%s) didn't refer to a progress bar.", pt);
            }
        }

        return null;
    }

    private void startDownload() throws WireParseException {
        this.progressTarget = this.findProgressTarget(this.progressTargetName);

        // Alpha at or below 0 counts as hidden. The alpha attribute is set right away, while show
        // and the view alpha change are posted to the UI thread.
        if ((this.progressTarget != null) && (this.progressTarget.getAlpha() <= 0)) {
            // if the progress bar is not visible, show it
            Logger2.info("Download", "Automatically showing progress bar %s.", this.progressTarget);
            this.progressAutoShown = true;
            this.progressTarget.getAttributeManager().setAttribute("alpha", "1");
            WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DownloadAction.this.progressTarget.show();
                    DownloadAction.this.progressTarget.setAlpha(1.0f);
                }
            });
        }

        // Product routes are checked first: apptoken with productid, or apptoken with both
        // external subscription attributes. Only if neither set is present is the file route
        // tried, which needs non-empty tofile and url; for example apptoken, url and tofile
        // without productid or the subscription attributes go to the file route.
        if (this.hasAllAttributes("apptoken", "productid") || this.hasAllAttributes("apptoken", "externalsubid", "externalsubparam")) {
            try {
                this.downloadProduct();
            }
            catch (final PlayBillingException e) {
                // A billing failure, such as a product with no receipt, is only logged; no
                // oncancel action runs for it.
                logError(e);
            }
        }
        else if ((this.toFile != null) && (this.toFile.isEmpty() == false) && (this.url != null) && (this.url.isEmpty() == false)) {
            this.authenticateAndDownload();
        }
        else {
            // run2 catches this and shows it through the fragment's error display.
            throw new WireParseException("The `download` tag requires either the `apptoken` and `productid` attributes be set, or the `tofile` and `url` attributes be set.");
        }
    }

    @SuppressLint("HandlerLeak")
    class DownloadHandler extends Handler {
        final String fileUrl;

        public DownloadHandler(final String fUrl) {
            this.fileUrl = fUrl;
        }

        /**
         * we received a message from the HTTP connection.
         */
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case 0:
                Logger2.warn("Download", "Download of file %s started.", this.fileUrl);
                break;

            case 1:
                // The cast and getMessage are guarded together: a null obj or a non-Exception obj
                // lands in the Throwable catch and logs a generic message instead.
                try {
                    final Exception exc = (Exception) msg.obj;
                    Logger2.warn("Download", exc, "Download of file %s terminated in error: %s.", this.fileUrl, exc.getMessage());
                }
                catch (final Throwable e2) {
                    Logger2.warn("Download", "Download of file %s terminated in an unidentified error.", this.fileUrl);
                }

                // On error the oncancel action runs, and an auto-shown progress bar is hidden
                // again.
                DownloadAction.this.runOnCancel(DownloadAction.this.getContainer());

                if (DownloadAction.this.progressAutoShown) {
                    DownloadAction.this.hideProgressBar();
                }

                break;

            case 2:
                Logger2.warn("Download", "Download of file %s succeeded.", this.fileUrl);
                
                // The root attribute key records what was installed: productId "pro" gives
                // "pro-installed"; with no productId it is the external sub param and account
                // joined by a dash, e.g. "plan-42".
                String installedKey = DownloadAction.this.productId + "-installed";
                if (DownloadAction.this.productId == null) {
                    installedKey = DownloadAction.this.externalSubParam + "-" + DownloadAction.this.externalSubAccount;
                } // end of if productId is null

                // get the receipt
                String token = null;
                
                try {
                    // A receipt lookup failure is logged and leaves token null, which triggers the
                    // timestamp fallback below.
                    final String receipt = FacebookAuthHelper.getReceipt(DownloadAction.this.productId);
                    
                    token = FacebookAuthHelper.getPurchaseToken(receipt);
                } catch (final PlayBillingException e) {
                    Logger2.error("Download", "An error was encountered while retrieving receipt information from Google Play: %s", e.getMessage());
                } // end of catch

                // store the purchase token, or the current system time if no token could be retrieved
                DownloadAction.this.getContainer().setRootAttribute(installedKey, token == null ? String.valueOf(System.currentTimeMillis()) : token);
                // The installed key is stored before the onsuccess action runs.
                DownloadAction.this.runOnSuccess(DownloadAction.this.getContainer());

                // The success path hides the bar the same way hideProgressBar does, and then also
                // runs the bar's complete actions.
                if (DownloadAction.this.progressAutoShown) {
                    final ProgressBarContainer progressTarget = DownloadAction.this.progressTarget;
                    if (progressTarget == null) {
                        Logger2.warn("Download", "Progress target was null when I tried to auto-hide it - this is a programming error.");
                    }
                    else {
                        Logger2.info("Download", "Hiding progress bar %s.", progressTarget);

                        progressTarget.setAlpha(0);
                        progressTarget.hide();
                        progressTarget.getAttributeManager().setAttribute("alpha", "1");                        
                        progressTarget.runCompleteActions();
                    }                    
                }
                
                break;
            } // end of switch
        } // end of handleMessage
    }

    @Override
    public void run2(final Container currentContainer) {
        try {
            this.loadAttributes();
            // The container must be set before startDownload, since findProgressTarget and the
            // product route read this.container.
            this.setContainer2(currentContainer);
            this.apptoken = this.getAttribute("apptoken");
            this.productId = this.getAttribute("productid");
            this.externalSubAccount = this.getAttribute("externalsubid");
            this.externalSubParam = this.getAttribute("externalsubparam");
            this.toFile = this.getAttribute("tofile");
            // filename, when present, overrides tofile.
            if (this.hasAttribute("filename")) {
                this.toFile = this.getAttribute("filename");
            }
            this.url = this.getAttribute("url");
            this.progressTargetName = this.getAttribute("progresstarget");
            this.setOnCancel(this.getAttribute("oncancel"));
            this.setOnSuccess(this.getAttribute("onsuccess"));

            // downloadcomplete, when present, replaces the onsuccess action set just above.
            if (this.hasAttribute("downloadcomplete")) {
                this.setOnSuccess(this.getAttribute("downloadcomplete"));
            }

            try {
                this.startDownload();
            }
            catch (final WireParseException e) {
                ((WireFragment)WireFragment.getInstance()).showWireError(e);
                Logger2.error("Download", e, e.getMessage());
            }
        } // end of try
        finally {
            // Completion does not wait for the download; onsuccess and oncancel are run
            // separately, from DownloadHandler or from the provider's ActionRunner callbacks.
            this.complete(currentContainer);
        } // end of finally
    }

    /**
     * Hides the bar on screen and sets its alpha attribute back to 1; unlike the success path in
     * DownloadHandler, it does not run the bar's complete actions.
     */
    void hideProgressBar() {
        final ProgressBarContainer progressTarget = this.progressTarget;

        if (progressTarget == null) {
            Logger2.warn("Download", "Progress target was null when I tried to auto-hide it - this is a programming error.");
        }
        else {
            Logger2.info("Download", "Hiding progress bar %s.", progressTarget);

            progressTarget.setAlpha(0);
            progressTarget.hide();
            progressTarget.getAttributeManager().setAttribute("alpha", "1");
        }
    }

    private String encodeReceipt(final String receipt) {
        // NO_WRAP keeps the Base64 output on one line with no newline characters, so it can sit
        // inside a JSON string value; getBytes uses the platform default charset.
        final byte[] encoded = Base64.encode(receipt.getBytes(), Base64.NO_WRAP);       

        return new String(encoded);
    }

    private void authenticateAndDownload() {
        if (this.hasAttribute("authenticate")) {
            final String authDsName = this.getAttribute("authenticate");
            // Data sources are looked up on the root view; the container itself is used when it
            // already is one.
            final RootView rv = (this.container instanceof RootView) ? ((RootView) this.container) : (this.container.getRootView());
            final DataSource ds = rv.findDataSource(authDsName);

            if (ds != null) {
                // The provider receives ActionRunners for the onsuccess and oncancel actions, so
                // neither DownloadHandler nor the progress auto-hide is involved on this route.
                ds.getProvider().downloadAuthenticated(this.url, this.toFile, new ActionRunner(rv, this.getOnSuccess(), this.getContainer()), new ActionRunner(rv, this.getOnCancel(), this.getContainer()));
            }
            else {
                Logger2.error("Download", "Datasource %s (specified in `authenticate` attribute of download tag) not found.", authDsName);
                // A missing data source is treated like a failed download: oncancel runs on the UI
                // thread, and an auto-shown bar is hidden.
                WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadAction.this.runOnCancel(DownloadAction.this.getContainer());

                        if (DownloadAction.this.progressAutoShown) {
                            DownloadAction.this.hideProgressBar();
                        }
                    }
                });
            }
        }
        else {
            WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new HttpConnection(DownloadAction.this.new DownloadHandler(DownloadAction.this.url)).getToFile(DownloadAction.this.url, 0, DownloadAction.this.toFile, DownloadAction.this.progressTarget);
                }
            });
        }
    }

    private void downloadProduct() throws PlayBillingException {
    	// Default endpoint, with productId appended; only the purchase-receipt branch replaces it.
    	String baseUrl = "https://store.example/get-product/" + this.productId;
    	final String postContent;

        // External subscription credentials take precedence over a purchase receipt, even when
        // productid is also set.
        if (this.hasAllAttributes("externalsubid", "externalsubparam")) {
        	// this is an external sub - build the credential list accordingly
        	postContent = String.format("{ \"credentials\" : [ { \"type\" : \"%s\", \"account\": \"%s\" } ] }", this.externalSubParam, this.externalSubAccount);
            Logger2.info("Download", "External sub type %s, account %s.", this.externalSubParam, this.externalSubAccount);        	
        }        
        else if (this.hasAllAttributes("productid", "apptoken") && FacebookAuthHelper.isProductAvailable(this.properties.getString("productid", this.container))) {
            // use the product credentials
        	baseUrl = String.format("https://store.example/api/v2/buildservice/package/release/%s", this.apptoken);
            // A missing receipt aborts with PlayBillingException, which startDownload catches and
            // logs, so no download starts.
            final String receipt = FacebookAuthHelper.getReceipt(this.productId);
            
            if (receipt == null) {
                // no receipt found - maybe the item hasn't been purchased?
                throw new PlayBillingException("The product " + this.productId + " has not yet been purchased.");
            }
            
            final String b64Receipt = this.encodeReceipt(receipt);
            final String signature = FacebookAuthHelper.getSignature(this.productId);
            
            postContent = String.format("{\"credentials\": [ {\"type\": \"googleplay\", \"receipt\": \"%s\", \"signature\": \"%s\"} ]}", b64Receipt, signature);
        }
        else {
            // no external subscription and no purchase receipt - download without credentials
            postContent = "{ \"credentials\" : [ { \"type\" : \"None\" } ] }";
        } // end of else - use no credentials

        // baseUrl is reassigned above, so final copies are needed for use inside the anonymous
        // Runnable.
        final String callbackUrl = baseUrl;
        final String contents = postContent;

        WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final DownloadHandler handler = DownloadAction.this.new DownloadHandler(callbackUrl);
                
                Logger2.info("Download", "Downloading product %s from URL %s.", DownloadAction.this.productId, callbackUrl);

                if ((DownloadAction.this.progressTarget != null) && (DownloadAction.this.progressTarget.getAttributeManager().hasAttribute("ondownloadcomplete") == false)) {
                    // we know that the progressTarget is not null, and that onDownloadComplete was not specified, so we'll take on the responsibility of notifying it
                    DownloadAction.this.progressTarget.setManual(true);
                }

                final WireDownloader downloader = new WireDownloader(handler);
                downloader.setAppContainer(DownloadAction.this.container.getRootView());
                downloader.startDownload(DownloadAction.this.apptoken, contents, DownloadAction.this.progressTarget);
            }
        });
    }
}
