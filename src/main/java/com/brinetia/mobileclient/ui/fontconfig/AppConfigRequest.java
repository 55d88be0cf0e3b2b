/*
 * Builds a GetConfigValues message whose payload carries the given app value under the key APP.
 * The inherited appendValue writes the text when buildPayload is called.
 */
package com.brinetia.mobileclient.ui.fontconfig;

import app.comm.status.MessageRequest;
import app.comm.status.MessageType2;
import app.comm.status.RequestContext;

public class AppConfigRequest extends MessageRequest {
    private String appValue;

    public AppConfigRequest(RequestContext requestContext, String appVals){
        super(MessageType2.GetConfigValues,requestContext,true);
        this.appValue = appVals;
    }

    @Override
    protected String buildPayload() {
        StringBuilder payload = new StringBuilder();
        this.appendValue("APP",this.appValue,payload);
        return payload.toString();
    }
}
