/*
 * Wraps a metrics string as a LogPlatformMetrics message request and, when the payload is built,
 * appends a record-separator character after that data.
 */
package app.comm.status;

/**
 * Represents a platform metric message request.
 */
public final class PlatformMetricsRequest extends MessageRequest {

    public PlatformMetricsRequest(RequestContext context,String metricsData)
    {
        super(MessageType2.LogPlatformMetrics , context);
        data=metricsData;
    }

    @Override
    protected String buildPayload() {
        // The payload is the stored data followed by one separator; a null data field is appended
        // by StringBuffer as the text null.
        StringBuffer bfr = new StringBuffer();
        try {
            bfr.append(data);
            // record separator
            bfr.append('\u001e');
            System.out.println("Prepared data  = " + bfr);
            return bfr.toString();
        }catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Fields
     */
    public String data = null;
}
