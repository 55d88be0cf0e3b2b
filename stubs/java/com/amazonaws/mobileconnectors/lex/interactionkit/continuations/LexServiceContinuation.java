// Stand-in for the AWS Lex interaction kit LexServiceContinuation (the AWS Android Lex SDK is not
// served by any registry): carries the next text of the user back into the same dialog.
package com.amazonaws.mobileconnectors.lex.interactionkit.continuations;

public interface LexServiceContinuation {
    void continueWithTextInForTextOut(String text);
}
