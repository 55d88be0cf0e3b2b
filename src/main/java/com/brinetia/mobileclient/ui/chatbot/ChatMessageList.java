/*
 * Wraps a list of chat messages that is created lazily, so size and getMessage can be called
 * before any message exists; they return 0 and null.
 */
package com.brinetia.mobileclient.ui.chatbot;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageList {
    private List<ChatMessage> currentListOfMessages;

    /**
     * Drops every message by swapping in a new empty list. addMessage also calls it to create the
     * list on first use.
     */
    public void clearMessages(){
        currentListOfMessages = new ArrayList<ChatMessage>();
    }

    public int size()
    {
        if (currentListOfMessages == null)
        {
            return 0;
        }
        else
        {
            return currentListOfMessages.size();
        }
    }

    public void addMessage(ChatMessage message){
        if (currentListOfMessages == null)
            clearMessages();
        currentListOfMessages.add(message);
    }

    /**
     * On a non-null list, an out-of-range position throws IndexOutOfBoundsException from List.get.
     */
    public ChatMessage getMessage(int position){
        if (currentListOfMessages == null)
            return null;
        else
            return currentListOfMessages.get(position);
    }

}
