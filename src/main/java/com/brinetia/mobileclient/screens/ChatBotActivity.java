package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.list.SecurityProfile;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.lex.interactionkit.InteractionClient;
import com.amazonaws.mobileconnectors.lex.interactionkit.Response;
import com.amazonaws.mobileconnectors.lex.interactionkit.continuations.LexServiceContinuation;
import com.amazonaws.mobileconnectors.lex.interactionkit.listeners.InteractionListener;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.lexrts.model.DialogState;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.chatbot.ChatAdapter;
import com.brinetia.mobileclient.ui.chatbot.ChatMessage;
import com.brinetia.mobileclient.ui.chatbot.ChatMessageList;

import app.login.ErrorCode;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs a text conversation with an Amazon Lex bot through InteractionClient, using credentials
 * from a Cognito identity pool. The history is stored per bot name in clientState.views
 * unless clearChat is set. Slot values returned by the bot are written into
 * clientState.properties through valuesMap.
 */
public class ChatBotActivity extends MCActivity implements InteractionListener
{
    private String				identityPoolId;
    private String				botName;
    private String				botAlias;
    private String				region;
    private boolean				clearChat;
    private Context				context;
    private EditText			messageInput;
    private Button				sendButton;
    private RecyclerView		chatRecyclerView;
    private ChatAdapter			chatAdapter;
    private ChatMessageList		chatHistory;
    private LexServiceContinuation lexContinuation;
    private InteractionClient	lexClient;
    /**
     * True while a dialog is in progress, so the next typed text continues that dialog instead of
     * clearing the history and starting a new one.
     */
    private boolean				awaitingResponse;
    private String				userName = null;
    private HashMap<String, String> valuesMap;

	// Clear out the text field.
	private void clearInput()
	{
		messageInput.setText("");
	}

	// Get the current date and time as a formatted string.
	private String currentTimestamp()
	{
		Date date = new Date();
	    return DateFormat.getDateTimeInstance().format(date);
	}

	// If a history of this exchange exists from a previous entry,
	// use it so the user doesn't have to start from scratch.
	private ChatMessageList loadConversation()
	{
		ChatMessageList chatMessages = null;
		// A stored history also marks the conversation as in progress, so the user's next message
		// continues it instead of wiping it.
		if (AppMain.appRepository.clientState.views.containsKey(botName))
		{
			chatMessages = AppMain.appRepository.clientState.views.get(botName);
			awaitingResponse = true;
		}
		return chatMessages;
	}
    
	// Initialize the ChatAdapter with the message history for this activity.
    private void initChatAdapter()
    {
        Log.d("ChatBotActivity", "Initializing Chat------- ");
        userName = AppMain.appRepository.getCurrentUser().getUserId();
        
        chatHistory = loadConversation();
        if (chatHistory == null)
        	chatHistory = new ChatMessageList();
        
        chatAdapter = new ChatAdapter(context, chatHistory);
        chatRecyclerView.setAdapter(chatAdapter);
        
        messageInput.requestFocus();
        // After 800 ms, adds the stored output message, if any, to the conversation. The Runnable
        // runs on the UI thread through the view's message queue.
        chatRecyclerView.postDelayed(new Runnable()
        {
            @Override
            public void run() 
            {
                showOutputMessage();
            }
        }, 800);
    }
    
    // Create a client object that will make service calls for us.
    private void initLexClient()
    {
        Log.d("ChatBotActivity", "Initializing Lex Client");
        // Regions.fromName throws on a region name it doesn't know. That error, like any failure
        // building the credentials or client, goes to failWithMessage, which closes the activity.
        try
        {
            // Retrieve Amazon Cognito credentials.
            CognitoCredentialsProvider credentialsProvider = new CognitoCredentialsProvider(
                identityPoolId,
                Regions.fromName(region));
    
            // Create an InteractionClient
            lexClient = new InteractionClient(
                context,
                credentialsProvider,
                Regions.fromName(region),
                botName,
                botAlias);
            
            lexClient.setInteractionListener(this);
        }
        catch (Exception e) { failWithMessage(e.getMessage()); }
    }

    // Initialize all the action buttons on this activity.
    private void initViews()
    {
        Log.d("ChatBotActivity", "Initializing Views ------- ");
        messageInput = findViewById(R.id.edittext_chatbox);
        sendButton = findViewById(R.id.button_send_chatbox);
        
        // Initialize the chat panel.
        chatRecyclerView = findViewById(R.id.reyclerview_chatbox);
        chatRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        messageInput.setOnKeyListener(new View.OnKeyListener()
        {
        	@Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Only the ACTION_DOWN of Enter sends, so the matching key-up doesn't send again.
                // Returning true consumes the key, so no newline goes into the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_ENTER)
                {
                	// User has pressed the Enter key. Send the typed text.
                	sendUserMessage();
                    return true;
                }
                return false;
            }
        });

    	// User has clicked the send button. Send the typed text.
        sendButton.setOnClickListener(new View.OnClickListener()
        {
        	@Override
            public void onClick(View view)
            {
            	sendUserMessage();
            }
        });
    }
    
    // Show the stored output message, if any.
    private void showOutputMessage()
    {
    	// If an output message variable is defined and has a value, add it to the conversation.
    	if (awaitingResponse && valuesMap.containsKey("output_message"))
    	{
    		String responseKey = valuesMap.get("output_message");
    		if (responseKey != null)
    		{
    			String responseText = (String)AppMain.appRepository.clientState.properties.get(responseKey);
    			if (responseText != null && responseText.trim().length() > 0)
    			{
    				appendMessage(new ChatMessage(responseText, "Server", currentTimestamp()));
    			}
    		}
    	}
    }
    
    // Read the intent extras and the chatbot settings.
    private void readIntentExtras()
    {
    	Bundle extras = getIntent().getExtras();
    	botName = extras.getString("CHAT_BOT_NAME");
    	botAlias = extras.getString("CHAT_BOT_ALIAS");
    	clearChat = extras.getBoolean("CHAT_BOT_CLEAR_CHAT");
    	// This cast is unchecked. The map's keys are bot slot names plus the special keys "intent"
    	// and "output_message", and each value names a key in clientState.properties.
    	valuesMap = (HashMap<String, String>)extras.getSerializable("CHAT_BOT_VALUES_MAP");
    	
    	SecurityProfile profile = AppMain.appRepository.securityProfile;
    	identityPoolId = profile.chatbotIdentityPoolId;
    	region = profile.chatbotRegion;
    }
    
    // Clear the message list.
    private void resetConversation()
    {
        // Starting a new conversation clears any restored history rather than appending to it.
        chatHistory.clearMessages();
        awaitingResponse = false;
        clearInput();
    }

    // Save the current messages so the user can return to the conversation where it left off.
    private void saveConversation()
    {
    	// With clearChat set, nothing is stored, so the next launch of this bot starts empty.
    	if (!clearChat && chatHistory != null)
    	{
    		AppMain.appRepository.clientState.views.put(botName, chatHistory);
    	}
    }

    private void sendUserMessage()
    {
        String message = messageInput.getText().toString();
        ChatMessage chatMessage = new ChatMessage(message, userName, currentTimestamp());

        // The first message clears the history and opens a new dialog. After that, the
        // continuation from the bot's last prompt is used so the reply stays in the same dialog.
        // Empty text is sent as is.
        if (!awaitingResponse)
        {
            Log.d("ChatBotActivity", "Starting New Conversation");
            resetConversation();
            appendMessage(chatMessage);

            // Send the message to the Amazon Web service.
            lexClient.textInForTextOut(message, null);
            
        	// Mark the conversation as started.
            awaitingResponse = true;
        }
        else
        {
            Log.d("ChatBotActivity", " -- Responding with text: " + message);
            appendMessage(chatMessage);

            // Send the message to the Amazon Web service.
	        if (lexContinuation != null)
	        {
	            // Continue the current dialog.
	        	lexContinuation.continueWithTextInForTextOut(message);
	        }
	        else
	        	lexClient.textInForTextOut(message, null);
        }
                    
        clearInput();
    }

    // Save the conversation, report the error and close the activity.
    private void failWithMessage(String message)
    {
		// The history is stored before closing so the user can resume the conversation. The error
		// is recorded on clientState as ErrorCode.ServerError.
		saveConversation();
		
        AppMain.appRepository.clientState.setError(ErrorCode.ServerError, message);
		finish();
    }
    
	// Refresh the task name.
    public void updateTitle()
    {
    	TextView titleLabel = findViewById(R.id.title_text);
    	titleLabel.setText(AppMain.appRepository.currentApp.getDisplayName());
    }

    /**
     * Unlike the fulfilment and failure paths, Back does not store the conversation.
     */
    @Override
    public void onBackPressed()
    {
        // Return a cancelled result to the host activity.
		setResult(Activity.RESULT_CANCELED);
		finish();
    	super.onBackPressed();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    
        context = getApplicationContext();
    	getIntent().getStringExtra("ID");

		// Inflate the layout for this activity.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chatbot_activity_layout);

		// Update the layout information.
		readIntentExtras();
        initViews();
		updateTitle();
        initLexClient();
        initChatAdapter();
    }

    @Override
    public void onInteractionError(Response botResponse, Exception e)
    {
        // With a bot response, a Failed dialog state shows the bot's text and closes with it as
        // the error. Any other state shows "Please Retry" and keeps the dialog open. With no
        // response, the exception message is shown as a toast and the activity closes.
        if (botResponse != null)
        {
            // Use the DialogState to take different actions based
            // on the bot's response state
            if (DialogState.Failed.toString().equals(botResponse.getDialogState()))
            {
                appendMessage(new ChatMessage(botResponse.getTextResponse(),
                    "Server", currentTimestamp()));

                awaitingResponse = false;
            	failWithMessage(botResponse.getTextResponse());
            }
            else
            {
                appendMessage(new ChatMessage("Please Retry",
                    "Server", currentTimestamp()));
            }
        } else
        {
            Toast.makeText(getApplicationContext(),
                "Error :" + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("ChatBotActivity", "Interaction error", e);
            awaitingResponse = false;
        	failWithMessage(e.getMessage());
        }
    }

    // This message is sent when the bot is ready to fulfill the request.
    // Copy the returned values to the form.
    @Override
    public void onReadyForFulfillment(Response response)
    {
        Log.d("ChatBotActivity", "Transaction completed successfully");
        // Fulfilment ends the dialog, so a resumed conversation starts a new one.
        awaitingResponse = false;
		finishWithResponse(response);
    }

    // This message is sent from the bot when more information is required from the user.
    @Override
    public void promptUserToRespond(Response response,
        LexServiceContinuation continuation)
    {
        // A blank prompt adds no message, but the continuation is still kept so the user's next
        // text answers this prompt.
        if (response.getTextResponse() != null && response.getTextResponse().trim().length() > 0)
	        appendMessage(new ChatMessage(response.getTextResponse(),
	            "Server", currentTimestamp()));
	        
	    lexContinuation = continuation;
        awaitingResponse = true;
    }

    private void appendMessage(ChatMessage chatMessage)
    {
    	chatHistory.addMessage(chatMessage);
        chatAdapter.notifyDataSetChanged();
        chatRecyclerView.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
    }
    
    // Save the chat log and return to the host activity.
	private void finishWithResponse(Response response)
    {
		saveConversation();

		// Write the response back to the form.
		int resultCode = Activity.RESULT_OK;
		String selection = null;
		// A null response still finishes with RESULT_OK and writes null to the intent variable. An
		// intent named "cancel", in any case, returns RESULT_CANCELED, skips copying slots, and
		// still writes the intent name.
		if (response != null)
		{
			selection = response.getIntentName();
			if (selection.equalsIgnoreCase("cancel"))
				resultCode = Activity.RESULT_CANCELED;
			else
				copySlotsToValues(response);
		}

		// If an intent variable is defined, write the matching intent to it. 
		String responseKey = valuesMap.get("intent");
		// Only a variable that already exists in the properties is written. Unknown names are ignored,
		// not added.
		if (responseKey != null && responseKey.trim().length() > 0 && AppMain.appRepository.clientState.properties.containsKey(responseKey))
		{
			AppMain.appRepository.clientState.properties.put(responseKey, selection);
		}
		
		setResult(resultCode);
		finish();
    }

	// If a variable has been defined in the cache for this slot,
	// copy its value back into that variable.
	private void copySlotsToValues(Response response)
	{
		// Slots with no entry in valuesMap, or whose mapped variable isn't already in the properties,
		// are skipped. A null slot value is copied as null and overwrites the variable.
		if (response != null && response.getSlots().size() > 0)
		{
			Map<String, String> scriptSlots = response.getSlots();
			Iterator<String> it = scriptSlots.keySet().iterator();
			while (it.hasNext())
			{
				// Read the slot name and its value.
				String slotName = it.next();
				String slotValue = scriptSlots.get(slotName);

				if (valuesMap.containsKey(slotName))
				{
					String responseKey = valuesMap.get(slotName);
					if (responseKey != null && responseKey.trim().length() > 0 && AppMain.appRepository.clientState.properties.containsKey(responseKey))
						AppMain.appRepository.clientState.properties.put(responseKey, slotValue);
				}
			}
		}
	}
}
