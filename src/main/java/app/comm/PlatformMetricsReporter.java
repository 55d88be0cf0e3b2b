/*
 * Posts a metrics string over HTTP to the configured host's /HttpTC path and returns the HTTP
 * status code. Each call creates its own HTTP client and shuts down its connection manager
 * afterwards. Any reply body is decoded after checking for a UTF-16 byte-order mark, then traced.
 * Exceptions are caught and traced, not thrown.
 */
package app.comm;

import app.cache.list.ConfigStore;
import app.cache.list.SessionTracer;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Sends platform metrics data to a server via HTTP post.
 */
public class PlatformMetricsReporter {

    public int reportMetrics(String metricsData) {
        // Get URL of destination server
        String destinationUrl = buildReportUrl();
        // Get the read timeout from config data (seconds)
        ConfigStore configStore = AppMain.appRepository.configStore;
        // Falls back to 30 seconds when the config store is absent; a configured value of 20 gives
        // 20000 ms.
        int readTimeoutMillis = configStore != null ? configStore.getCommTimeOut() * 1000 : 30 * 1000;
        // Log the metrics data and URL
        AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "Reporting Platform Metrics data to %s", destinationUrl);
        Services.fileOptions.logError(2, metricsData, null);

        // Establish the connection
        BasicHttpParams params = new BasicHttpParams();
        // Connecting must finish within 500 ms, while waiting for response data uses the
        // configured read timeout.
        HttpConnectionParams.setConnectionTimeout(params, 500);
        HttpConnectionParams.setSoTimeout(params, readTimeoutMillis);
        AbstractHttpClient httpClient = new DefaultHttpClient();
        httpClient.setParams(params);
        HttpPost post = new HttpPost(destinationUrl);
        // Stays -1 unless execute returns a response, so the caller receives -1 when the post
        // fails before a status line arrives.
        int statusCode = -1;

        try {
            StringEntity payload = new StringEntity(metricsData, "UTF-8");
            post.addHeader("content-type", "application/x-www-form-urlencoded");
            post.setEntity(payload);
            HttpResponse response = httpClient.execute(post);
            statusCode = response.getStatusLine().getStatusCode();
            AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "Platform Metrics data reported. Server returned %d", statusCode);

            // Get response if there is one
            String responseString = new String();
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null) {
                byte[] responseBuffer = EntityUtils.toByteArray(httpEntity);
                String encoding;
                int headerSize = 0;
                // Check endianness
                if ((responseBuffer.length >= 2) && (responseBuffer[0] == (byte)0xFF) && (responseBuffer[1] == (byte)0xFE)) {
                    // Little-endian
                    encoding = "UTF-16LE";
                    // A leading FF FE marks little-endian UTF-16, and headerSize skips it; e.g.
                    // bytes FF FE 41 00 decode to A.
                    headerSize = 2;
                }
                else if ((responseBuffer.length >= 2) && (responseBuffer[0] == (byte)0xFE) && (responseBuffer[1] == (byte)0xFF)) {
                    // Big-endian
                    encoding = "UTF-16";
                    // Java's UTF-16 charset decodes big-endian when no mark is present, and the FE
                    // FF mark itself is skipped here.
                    headerSize = 2;
                }
                else {
                    // Probably UTF-8
                    encoding = "UTF-8";
                }
                // With no mark, headerSize stays 0 and the whole buffer is decoded as UTF-8. An
                // empty body gives an empty string, which is not traced.
                responseString = new String(responseBuffer, headerSize, responseBuffer.length - headerSize, encoding);
            }

            if (responseString.length() > 0) {
                // Log the server response
                AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "Platform Metrics report response from server: %s", responseString);
            }
        }
        catch (Exception e) {
            AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "Exception reporting Platform Metrics data: %s", e.getMessage());
            e.printStackTrace();
        }
        finally {
            // Runs whether or not the post succeeded, releasing the connections of this per-call
            // client.
            httpClient.getConnectionManager().closeExpiredConnections();
            httpClient.getConnectionManager().shutdown();
        }

        return statusCode;
    }

    /**
     * Assembles the scheme (https when usesHttps, else http), host, a colon, the port and the
     * fixed /HttpTC path. The port comes from getHostHttpPort, not from the getHostPort value that
     * MessageExchangeFactory uses for sockets.
     */
    private String buildReportUrl() {
        String hostName = AppMain.appRepository.configStore.getHostIp();
        int port = AppMain.appRepository.configStore.getHostHttpPort();
        StringBuffer buffer = new StringBuffer();
        if (AppMain.appRepository.configStore.usesHttps()) {
            buffer.append("https://");
        } else {
            buffer.append("http://");
        }
        buffer.append(hostName).append(":").append(port);
        buffer.append("/HttpTC");
        return buffer.toString();
    }
}
