/*
 * Holds the text view of one received-message row and styles it from the app's config store when
 * the holder is created. Font size and typeface are set only in the constructor, so a recycled
 * holder keeps the font that was configured when it was made; bind only swaps the text.
 */
package com.brinetia.mobileclient.ui.chatbot;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.view.TextStyleUtils;

public class ReceivedMessageHolder extends RecyclerView.ViewHolder {
    TextView messageText;

    public ReceivedMessageHolder(View itemView) {
        super(itemView);
        messageText = (TextView) itemView.findViewById(R.id.text_message_body);

        // TextView.setTextSize(float) takes scaled pixels, so the configured font height is
        // applied as an sp value.
        messageText.setTextSize(AppMain.appRepository.configStore.getAppFontHeight());
        messageText.setTypeface(TextStyleUtils.parseTypeface(AppMain.appRepository.configStore.getAppFontName()));
    }

    void bind(ChatMessage message) {
        messageText.setText(message.getMessageText());
    }

}
