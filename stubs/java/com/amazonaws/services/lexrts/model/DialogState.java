// Stand-in for the AWS Lex runtime DialogState enum (the AWS Android Lex SDK is not served by any registry).
package com.amazonaws.services.lexrts.model;

public enum DialogState {
    ElicitIntent, ConfirmIntent, ElicitSlot, Fulfilled, ReadyForFulfillment, Failed
}
