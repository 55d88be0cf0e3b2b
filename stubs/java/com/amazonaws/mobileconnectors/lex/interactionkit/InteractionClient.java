// Stand-in for the AWS Lex interaction kit InteractionClient (the AWS Android Lex SDK is not served
// by any registry, and the cloud bot is not reachable here). The bot's side of the conversation
// comes from the run: it sets `service`, which answers each text of the dialog. The answer reaches
// the listener on the main thread, as the real client's callbacks do; with no service set, every
// text ends in an interaction error.
package com.amazonaws.mobileconnectors.lex.interactionkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.lex.interactionkit.continuations.LexServiceContinuation;
import com.amazonaws.mobileconnectors.lex.interactionkit.listeners.InteractionListener;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.lexrts.model.DialogState;

import java.util.Map;

public class InteractionClient {

    /** The bot: answers one text of a dialog with the bot's response. */
    public interface BotService {
        Response postText(String botName, String botAlias, String text, Map<String, String> sessionAttributes) throws Exception;
    }

    public static BotService service;

    private final String botName;
    private final String botAlias;
    private InteractionListener listener;

    public InteractionClient(Context context, CognitoCredentialsProvider credentialsProvider, Regions region, String botName, String botAlias) {
        this.botName = botName;
        this.botAlias = botAlias;
    }

    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

    public void textInForTextOut(final String text, final Map<String, String> sessionAttributes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Response response;
                try {
                    if (service == null)
                        throw new IllegalStateException("No bot service");
                    response = service.postText(botName, botAlias, text, sessionAttributes);
                } catch (Exception e) {
                    listener.onInteractionError(null, e);
                    return;
                }
                String state = response.getDialogState();
                if (DialogState.ReadyForFulfillment.toString().equals(state) || DialogState.Fulfilled.toString().equals(state)) {
                    listener.onReadyForFulfillment(response);
                } else if (DialogState.Failed.toString().equals(state)) {
                    listener.onInteractionError(response, new Exception(response.getTextResponse()));
                } else {
                    listener.promptUserToRespond(response, new LexServiceContinuation() {
                        public void continueWithTextInForTextOut(String next) {
                            textInForTextOut(next, sessionAttributes);
                        }
                    });
                }
            }
        });
    }
}
