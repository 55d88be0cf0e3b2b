// Stand-in for the AWS Lex interaction kit Response (the AWS Android Lex SDK is not served by any registry).
package com.amazonaws.mobileconnectors.lex.interactionkit;

import java.util.HashMap;
import java.util.Map;

public class Response {
    private final String intentName;
    private final String dialogState;
    private final String textResponse;
    private final Map<String, String> slots;

    public Response(String intentName, String dialogState, String textResponse, Map<String, String> slots) {
        this.intentName = intentName;
        this.dialogState = dialogState;
        this.textResponse = textResponse;
        this.slots = slots == null ? new HashMap<String, String>() : slots;
    }

    public String getIntentName() {
        return intentName;
    }

    public String getDialogState() {
        return dialogState;
    }

    public String getTextResponse() {
        return textResponse;
    }

    public Map<String, String> getSlots() {
        return slots;
    }
}
