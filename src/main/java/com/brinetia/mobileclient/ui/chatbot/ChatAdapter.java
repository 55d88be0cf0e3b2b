/*
 * Shows a ChatMessageList in a RecyclerView, with a sent or a received bubble for each row. The
 * bubble is chosen by comparing each message's sender id with the current user id, which is read
 * from AppMain.appRepository when the adapter is built. getItemViewType returns 1 or 2,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder casts the
 * holder back by the same number and copies the message text in. Every count and lookup reads the
 * shared list directly.
 */
package com.brinetia.mobileclient.ui.chatbot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ChatMessageList messageList;
    private String currentUserId;

    public ChatAdapter(Context context, ChatMessageList messageList){
        this.messageList = messageList;
        LayoutInflater messageInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The user id is read only once, here. If the current user changes later, rows are not
        // re-split into sent and received until a new adapter is built.
        currentUserId = AppMain.appRepository.getCurrentUser().getUserId();
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A message with a null sender id makes the equals call below throw.
        ChatMessage message = messageList.getMessage(position);

        if (message.getSenderId().equals(currentUserId)) {
            // If the current user is the sender of the message
            return 1;
        } else {
            // If some other user sent the message
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatbot_message_sent, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatbot_message_response, parent, false);
            return new ReceivedMessageHolder(view);
        }

        // getItemViewType yields only 1 or 2, so this line is reached only for a view type that
        // came from somewhere else.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = messageList.getMessage(position);

        // The holder's own view type decides the cast, so the holder class always matches the
        // layout that onCreateViewHolder made for it.
        switch (holder.getItemViewType()) {
            case 1:
                ((SentMessageHolder) holder).bind(message);
                break;
            case 2:
                ((ReceivedMessageHolder) holder).bind(message);
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the item id.
        return position;
    }

}
