/*
 * Gets an authentication token for the current user and uses it to open an analytics report in a
 * WebView, or shows an error page instead. The constructor reads server settings from the security
 * profile and sets up the WebView. load() then picks the DOMO path or the ticket path and starts
 * FetchTokenTask, which fetches the token off the UI thread, builds viewUrl or an error page, and
 * loads one of them on the UI thread. After each page loads, JsBridge checks its HTML and swaps in
 * an error page when the server reports an expired ticket.
 */
package app.comm;

import android.net.http.SslError;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.cache.list.SessionTracer;
import app.comm.status.ServerStatus;
import app.device.CryptoHelper;
import app.engine.AppDefinition;
import app.login.ClientState;
import app.marker.Messages;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONArray;

/**
 * @brief Connects to a server and fetches an authentication token so the
 *        device is able to access the analytics view. Prepares part of html
 *        and the full view url along with the token
 */
public class AnalyticsViewHelper {
    /**
     * Host for the ticket request on port 81 and prefix of non-DOMO trusted view URLs; filled from
     * the profile's analyticsBaseUrl.
     */
    private String serverBaseUrl;
    private WebView webView;
    private String userName;
    /**
     * Prefix of DOMO view URLs, filled from the profile's analyticsIframeUrl.
     */
    private String analyticsBaseUrl;
    private String viewName;
    /**
     * Site name sent with the user name in the ticket request and placed after /t/ in trusted view
     * URLs.
     */
    private String tenantId;
    private String reportId;
    /**
     * Error page built by FetchTokenTask when no token comes back; not built when a token is
     * obtained, since viewUrl is shown then.
     */
    private String htmlPage;
    /**
     * Selects the DOMO token and URL format over the ticket format; set only by load(), and once
     * true it stays true for this instance.
     */
    private boolean domoMode;
    /**
     * Set by fetchDomoToken on failure and shown as the error text in DOMO mode.
     */
    private String errorMessage;
    /**
     * Final report address; a non-empty value makes onPostExecute load it, otherwise the error
     * page is shown.
     */
    private String viewUrl;

    public AnalyticsViewHelper(WebView webView, String reportId) {
        this.analyticsBaseUrl = AppMain.appRepository.securityProfile.analyticsIframeUrl;
        this.serverBaseUrl = AppMain.appRepository.securityProfile.analyticsBaseUrl;
        this.tenantId = AppMain.appRepository.securityProfile.analyticsSiteName;
        this.viewName = AppMain.appRepository.securityProfile.analyticsWorkbook;
        this.userName=AppMain.appRepository.getCurrentUser().getUserId();
        this.domoMode = false;
        this.errorMessage = null;
        this.webView = webView;
        this.reportId = reportId;
        // Run here so the JS bridge and page client are in place before load() can navigate the
        // view.
        configureWebView();
    }

    /**
     * Asks the server, through the shared client, for a DOMO token for the current user; returns
     * null on any failure after recording the reason in errorMessage.
     */
    private String fetchDomoToken() {
        String ticket = null;
        try {
            StringBuilder errorContent = new StringBuilder();
            ArrayList<String> errors = new ArrayList();
            // The reply text comes back in errorContent despite its name; 1 and the user id go in
            // as count and device id.
            ServerStatus result = AppMain.appRepository.client.getDomoToken(1, AppMain.appRepository.getCurrentUser().getUserId(), errorContent, errors);
            if (result == ServerStatus.OK) {
                String buf = errorContent.toString();
                String[] fields = new String[2];
                StringUtils.splitIntoArray(buf, '\u001e', fields);
                String token = fields[0];
                if (token != null && token.length() > 0) {
                    // The first field is a JSON array whose first element is the token, e.g.
                    // ["T1"] gives T1.
                    JSONArray tokenArray = new JSONArray(token);
                    ticket = tokenArray.getString(0);
                }
            } else {
                // An error reply with exactly two entries uses the second as the message; any
                // other failure falls back to the status code text.
                if (result == ServerStatus.ErrorReply && errors.size() == 2) {
                    errorMessage = errors.get(1);
                } else {
                    errorMessage = result.getCode();
                }
            }
        } catch (Exception ex) {
            Log.e("AnalyticsViewHelper", "Error getting token for Analytics View ", ex);
            errorMessage = ex.toString();
            AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "Fetch analytics cancelled for: %s. %s", reportId, ex.getMessage());
            ex.printStackTrace();
        }
        return ticket;
    }

    /**
     * Gets a trusted ticket by posting encrypted user and site data to the analytics service;
     * returns null when encryption yields nothing or the request throws.
     */
    private String fetchTicket() {
        HttpURLConnection urlConn = null;
        String ticket = null;
        StringBuffer sbuf = new StringBuffer();
        Formatter f = new Formatter(sbuf, Locale.US);
        // Joins user name and site name with the 0x1F character, e.g. user u1 and site s1 give u1,
        // 0x1F, s1 as one string, which is then encrypted.
        String params = f.format("%s%c%s", userName, 0x1F, this.tenantId).toString();
        String encryptedParams = CryptoHelper.encryptString(params, CryptoHelper.getSecretKey());
        if (!StringUtils.isEmpty(encryptedParams)) {
            String getTicketURL = this.serverBaseUrl + ":81/Analytics/AnalyticsService.svc/GetTicket";
            AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "Sending get ticket request for Analytics to  %s", getTicketURL);
            Services.fileOptions.logError(2, encryptedParams, null);
            try {
                byte[] postData = encryptedParams.getBytes(Charset.forName("UTF-8"));
                URL url = new URL(getTicketURL);
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setRequestMethod("POST");
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConn.setRequestProperty("Content-Length", "" + postData.length);
                urlConn.setRequestProperty("Content-Language", "en-US");
                urlConn.setDoOutput(true);
                urlConn.setDoInput(true);
                OutputStream outStream = urlConn.getOutputStream();
                outStream.write(postData, 0, postData.length);
                outStream.close();
                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                // Response lines are joined without separators, then trimmed and unquoted so a
                // quoted reply yields the bare ticket.
                for (String line; (line = rd.readLine()) != null; )
                {
                    buffer.append(line);
                }
                ticket = AppDefinition.unquote(buffer.toString().trim());
                rd.close();
            } catch (Exception ex) {
                AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "Fetch analytics cancelled for: %s. %s", reportId, ex.getMessage());
                ex.printStackTrace();
            } finally {
                if (urlConn != null) {
                    // Runs after success or exception, so the connection is always released once
                    // opened.
                    urlConn.disconnect();
                }
            }
        }
        return ticket;
    }
    private String fetchAuthToken(){
        // Both fetchers return null on failure, which FetchTokenTask treats like an empty token.
        return domoMode ? fetchDomoToken() : fetchTicket();
    }
    private void configureWebView(){
        // Initial scale 1 with overview mode and a wide viewport opens the page zoomed out to fit
        // the view width.
        this.webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // The name HTMLOUT must match the window.HTMLOUT call injected in onPageFinished.
        this.webView.addJavascriptInterface(new JsBridge(), "HTMLOUT");
        // hands the loaded page to the JS bridge and rejects pages with SSL errors
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs script in the loaded page that wraps the html element's inner HTML in head
                // tags and passes it to JsBridge.processHTML.
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'" +
                        "+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the page load, and the shared client state records 403
                // Forbidden.
                handler.cancel();
                setErrorStatus(HttpURLConnection.HTTP_FORBIDDEN);
            }
        });
    }
    /**
     * Returns the error text: the stored server message in DOMO mode, or a localized message
     * formatted with user, view and report in ticket mode.
     */
    private String buildErrorHtml(){
        String errorMsg = null;
        if (domoMode) {
            errorMsg = errorMessage;
        } else {
            errorMsg = StringUtils.format(Messages.getMessage("AnalyticsError") + ": " +
                    Messages.getMessage("AnalyticsInvalidURL"), userName, viewName, reportId);
        }
        return errorMsg;
    }
    /**
     * DOMO mode is chosen when the profile's analytics type equals DOMO ignoring case; the token
     * fetch then runs on a background thread.
     */
    public void load(){
        String analyticsType = AppMain.appRepository.securityProfile.analyticsType;
        if (analyticsType != null && "DOMO".equalsIgnoreCase(analyticsType)) {
            domoMode = true;
        }
        new FetchTokenTask().execute();
    }
    /**
     * Copies a listed HTTP error code and a fixed message into the shared client state; unlisted
     * codes leave the state unchanged.
     */
    private void setErrorStatus(int responseCode) {
        ClientState current = AppMain.appRepository.clientState;
        switch (responseCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                current.statusCode = responseCode;
                current.statusMessage = "Analytics Error: Bad Request";
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                current.statusCode = responseCode;
                current.statusMessage = "Analytics Error: UnAuthorized";
                break;
            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                current.statusCode = responseCode;
                current.statusMessage = "Analytics Error: Payment Required";
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                current.statusCode = responseCode;
                current.statusMessage = "Analytics Error: Forbidden";
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                current.statusCode = responseCode;
                current.statusMessage = "Analytics Error: Page not found";
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                current.statusCode = responseCode;
                current.statusMessage = "Analytics Error: Internal error";
                break;
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                current.statusCode = responseCode;
                current.statusMessage = "Analytics Error: Not implemented error";
                break;
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                current.statusCode = responseCode;
                current.statusMessage = "Analytics Error: Service temporarily overloaded";
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                current.statusCode = responseCode;
                current.statusMessage = "Analytics Error: Gateway timeout";
                break;
            default:
                break;
        }
    }
    /**
     * Builds viewUrl from the token and the unquoted report id; if formatting throws, viewUrl
     * keeps its previous value.
     */
    private void buildViewUrl(String token) {
        try {
            String reportName = AppDefinition.unquote(reportId);
            if (this.domoMode) {
                // Starts a query string or extends an existing one, e.g. report r?a=1 gives
                // r?a=1&one_time_token=T, while report r gives r?one_time_token=T.
                String nextParam = (reportName.indexOf('?')!= -1)?"&":"?";
                this.viewUrl = StringUtils.format("{0}{1}{2}one_time_token={3}", this.analyticsBaseUrl, reportName, nextParam, token);
            } else {
                // Trusted form: base/trusted/token/t/site/views/view/report.
                this.viewUrl = StringUtils.format("{0}/trusted/{1}/t/{2}/views/{3}/{4}", this.serverBaseUrl, token, this.tenantId, this.viewName, reportName);
            }
        } catch (Exception ex) {
            Log.e("AnalyticsViewHelper", "Error constucting URL for Analytics View ", ex);
            AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "Fetch analytics cancelled for: %s. %s", reportId, ex.getMessage());
            ex.printStackTrace();
        }

    }
    /*
     * To parse HTML content for any error, and display HTML
     */
    private class JsBridge {
        /**
         * Called from page script, which WebView runs off the UI thread, so loading the
         * replacement page is posted to the view.
         */
        @JavascriptInterface
        public void processHTML(String html) {
            // looking for specific error
            if (html.contains("Could not locate unexpired trusted ticket")) {
                final String errorMsg = StringUtils.formatString(Messages.getMessage("AnalyticsNotAuth"), userName);
                String htmlPage = "<!DOCTYPE html>" +
                        "<html>" +
                        "<head>" +
                        "<title></title>" +
                        "</head>" +
                        "<body>" +
                        " <div style=\"position:absolute;top:0px;left:0px;width:100%;height:100%;\">{0}</div> " +
                        "</body>" +
                        " </html>";
                final String page = StringUtils.formatString(htmlPage, errorMsg);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadData(page, "text/html", "UTF-8");
                    }
                });
            }
        }
    }

    /**
     * Fetches the token off the UI thread, then loads viewUrl or the error page on the UI thread;
     * started with no parameters.
     */
    private class FetchTokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... param) {
            Log.d("AnalyticsAsyncTask", "Inside doInBackground method:" + param);
            String authToken = fetchAuthToken();
            // token received
            if (authToken != null && authToken.trim().length() > 0) {
                //construct view url and load the view
                buildViewUrl(authToken);
            } else {
                // Cleared so onPostExecute shows the error page rather than an earlier URL.
                viewUrl = null;
                String template =  "<!DOCTYPE html>" +
                        "<html>" +
                        "<head>" +
                        "<title></title>" +
                        "</head>" +
                        "<body>" +
                        " <div style=\"position:absolute;top:0px;left:0px;width:100%;height:100%;\">{0}</div> " +
                        "</body>" +
                        " </html>";
                htmlPage = StringUtils.formatString(template, buildErrorHtml());
            }
            // After a token is found this returns whatever htmlPage already held; onPostExecute
            // ignores it when viewUrl is non-empty.
            return htmlPage;
        }

        @Override
        protected void onPostExecute(String htmlPage) {
            Log.d("AnalyticsAsyncTask", "Inside onPostExecute method:" + htmlPage);
            if (!StringUtils.isEmpty(viewUrl)) {
                webView.loadUrl(viewUrl);
            } else {
                // Text autosizing is applied only on the error path; report URLs load with the
                // settings from configureWebView alone.
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                webView.loadData(htmlPage, "text/html", "UTF-8");
            }
        }
    }
}
