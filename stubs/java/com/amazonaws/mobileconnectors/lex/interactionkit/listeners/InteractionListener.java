// Stand-in for the AWS Lex interaction kit InteractionListener (the AWS Android Lex SDK is not served by any registry).
package com.amazonaws.mobileconnectors.lex.interactionkit.listeners;

import com.amazonaws.mobileconnectors.lex.interactionkit.Response;
import com.amazonaws.mobileconnectors.lex.interactionkit.continuations.LexServiceContinuation;

public interface InteractionListener {
    void onReadyForFulfillment(Response response);

    void promptUserToRespond(Response response, LexServiceContinuation continuation);

    void onInteractionError(Response response, Exception e);
}
