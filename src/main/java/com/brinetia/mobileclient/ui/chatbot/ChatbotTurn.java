/*
 * Pairs a prompt with its reply, plus an optional map of string attributes and a selected flag.
 * The attributes stay null until setAttributes is called, and selected starts false.
 */
package com.brinetia.mobileclient.ui.chatbot;

import java.util.HashMap;

public class ChatbotTurn {

    private String prompt;
    private String reply;
    private HashMap<String, String> attributes;
    private boolean selected;

    public ChatbotTurn(String prompt, String reply) {
        this.prompt = prompt;
        this.reply = reply;
    }

    public String getReply() {
        return reply;
    }

    public String getPrompt(){
        return prompt;
    }

    /**
     * Returns the stored map itself, so any change the caller makes shows up in this turn.
     */
    public HashMap<String, String> getAttributes(){
        return attributes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
