/*
 * Tests ChatBotActivity against a scripted bot set on the static InteractionClient.service. setUp
 * starts a device session, gives it a current app, a chatbot pool and region, and empty "city" and
 * "choice" properties, then installs a bot that records every postText call in heard. turn()
 * builds the launch intent, and say() types a line, taps send and drains the main looper. Each
 * test then checks what the session holds once the screen finishes: the filled properties, the
 * saved conversation or the error status. tearDown clears the static service so no bot outlives
 * its test.
 */
package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.login.ClientSession;
import app.scanner.DeviceTestSession;

import com.amazonaws.mobileconnectors.lex.interactionkit.InteractionClient;
import com.amazonaws.mobileconnectors.lex.interactionkit.Response;
import com.brinetia.mobileclient.honeywell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A chatbot turn of a running app: the conversation runs through the Lex stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class ChatBotActivityTest {
    private ClientSession session;
    /**
     * Each postText call appends "bot/alias:text" here, and the list's size also picks the bot's
     * reply, so it must start empty; JUnit builds a new instance for each test method.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        session = DeviceTestSession.start();
        session.currentApp = new AppInfoWrapper(new AppInfo("trips", "TRIPS", "PROD", "A", "", "Trips", "Trips"));
        session.securityProfile.chatbotIdentityPoolId = "us-east-1:pool";
        session.securityProfile.chatbotRegion = "us-east-1";
        session.clientState.properties.put("city", "");
        session.clientState.properties.put("choice", "");
        // The bot: asks for the city once, then is ready with the intent and the city slot.
        InteractionClient.service = new InteractionClient.BotService() {
            public Response postText(String bot, String alias, String text, Map<String, String> attributes) {
                heard.add(bot + "/" + alias + ":" + text);
                // The first message gets an ElicitSlot question with no slots. Any later message
                // is ReadyForFulfillment with City set to that text, so "Lisbon" gives
                // City=Lisbon.
                if (heard.size() == 1)
                    return new Response("BookTrip", "ElicitSlot", "Which city?", null);
                Map<String, String> slots = new HashMap<>();
                slots.put("City", text);
                return new Response("BookTrip", "ReadyForFulfillment", null, slots);
            }
        };
    }

    @After
    public void tearDown() {
        // The service is static, so a bot set in one test would otherwise answer in the next.
        InteractionClient.service = null;
    }

    private Intent turn() {
        HashMap<String, String> values = new HashMap<>();
        // Keys name a slot or "intent", and values name client-state properties. The test expects
        // City to land in "city" and the intent name in "choice".
        values.put("City", "city");
        values.put("intent", "choice");
        return new Intent(RuntimeEnvironment.getApplication(), ChatBotActivity.class)
                .putExtra("CHAT_BOT_NAME", "Trips").putExtra("CHAT_BOT_ALIAS", "prod")
                .putExtra("CHAT_BOT_CLEAR_CHAT", false).putExtra("CHAT_BOT_VALUES_MAP", values);
    }

    private static void say(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.edittext_chatbox)).setText(text);
        ((Button) screen.findViewById(R.id.button_send_chatbox)).performClick();
        // Runs the UI work posted by the send, so assertions see the bot's reply.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void conversationFillsTheSlotVariablesAndReturns() {
        ChatBotActivity screen = Robolectric.buildActivity(ChatBotActivity.class, turn()).setup().get();

        say(screen, "book a trip");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.reyclerview_chatbox);
        // After one turn the list holds the user's line and the bot's question.
        assertEquals(2, list.getAdapter().getItemCount());
        say(screen, "Lisbon");

        assertEquals("Trips/prod:book a trip", heard.get(0));
        assertEquals("Trips/prod:Lisbon", heard.get(1));
        // The second reply is ReadyForFulfillment, so the screen ends the turn with RESULT_OK
        // after copying the slot and intent into the properties.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Lisbon", session.clientState.properties.get("city"));
        assertEquals("BookTrip", session.clientState.properties.get("choice"));
        // The conversation is kept under the bot name "Trips" with three entries.
        assertEquals(3, session.clientState.views.get("Trips").size());
    }

    @Test
    public void aBotThatCannotStartKeepsTheSavedConversation() {
        com.brinetia.mobileclient.ui.chatbot.ChatMessageList saved = new com.brinetia.mobileclient.ui.chatbot.ChatMessageList();
        session.clientState.views.put("Trips", saved);
        // With an unusable region the bot cannot start, so the screen finishes at once and leaves
        // the stored list object untouched (assertSame).
        session.securityProfile.chatbotRegion = "nowhere-1";
        ChatBotActivity screen = Robolectric.buildActivity(ChatBotActivity.class, turn()).setup().get();

        assertTrue(screen.isFinishing());
        assertSame(saved, session.clientState.views.get("Trips"));
    }

    @Test
    public void unreachableBotEndsTheTurnWithAServerError() {
        // With no service, sending fails and the turn ends with the ServerError status. The delta
        // of 0 compares the codes exactly.
        InteractionClient.service = null;
        ChatBotActivity screen = Robolectric.buildActivity(ChatBotActivity.class, turn()).setup().get();

        say(screen, "hello");

        assertTrue(screen.isFinishing());
        assertEquals(app.login.ErrorCode.ServerError.getCode(), session.clientState.getStatusCode(), 0);
    }
}
