/*
 * Holds one chat line: its text and the id of the user who sent it, both fixed at construction.
 * ChatAdapter compares that id with the current user to pick the bubble style.
 */
package com.brinetia.mobileclient.ui.chatbot;

public class ChatMessage {

    private String senderId;
    private String messageText;

    public ChatMessage(String chatString, String sendID, String sendName){        
        this.messageText = chatString;
        this.senderId = sendID;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getMessageText() {
        return messageText;
    }
}
