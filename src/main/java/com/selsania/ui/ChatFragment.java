/*
 * Shows a chat room. Incoming messages and the user's own sends are appended as white TextViews to
 * a layout, and the send button passes text to the MessagingSystem singleton. onAttach reads the
 * room from the host's intent and, when one is given, registers a MessageHandler and a Controller
 * with the singleton and subscribes; onDetach unregisters both. The Controller's availability
 * reports drive canSend and enable or disable the input.
 */
package com.selsania.ui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.util.MessagingSystem;
import com.selsania.util.NoValidUserExcpetion;

import org.json.JSONException;

public class ChatFragment extends Fragment {
	
	private LinearLayout messages;
	private EditText newMessage;
	
	private boolean isStreaming = false;
	
	private MessagingSystem pusher;
	private String session;
	private String type;
	private String token;
	private Activity mactivity;
    private MessageHandler messageHandler = null;
    private Controller messageController = null;
    /**
     * Changes only through Controller.isAvailable, so sending is refused with a toast until the
     * singleton reports the chat as available.
     */
    private boolean canSend = false;
    private String room;
    private ImageButton sendButton;


	/***
	 * Called for creating the View for this fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
        View chatView = inflater.inflate(R.layout.chat_fragment, container, false);

        messages = (LinearLayout) chatView.findViewById(R.id.chatStackLayout);
        newMessage = (EditText) chatView.findViewById(R.id.chat_controls_Input);
        sendButton = (ImageButton) chatView.findViewById(R.id.chat_controls_sendButton);


        /* Set up send button to send message on click*/

		sendButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View view)
            {
                if (canSend)
                {
                    String message = newMessage.getText().toString();
                    if (!TextUtils.isEmpty(message))
                    {
                        // Stored as the last sent text before send runs, so it is set even when
                        // sending throws.
                        MessagingSystem.getInstance().setLastSend(message);
                        try
                        {
                            MessagingSystem.getInstance().send(message, isStreaming);
                            // The local echo, prefixed "Me: ", is added and the input cleared only
                            // after send returns without throwing; a failed send leaves the typed
                            // text in place.
                            ChatFragment.this.getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    TextView newMessageTextView = new TextView(getActivity());
                                    newMessageTextView.setTextColor(Color.WHITE);
                                    newMessageTextView.setText("Me: " + message);
                                    messages.addView(newMessageTextView);
                                    newMessage.setText("");
                                }
                            });


                        } catch (JSONException e)
                        {
                            // A JSON failure only shows a toast; the no-valid-user case also logs
                            // the text and the user.
                            Toast.makeText(Selsania.getAppContext(), "Sorry, sending the message failed!", Toast.LENGTH_LONG).show();
                        } catch (NoValidUserExcpetion e)
                        {
                            Toast.makeText(Selsania.getAppContext(), "Sorry, sending the message failed!", Toast.LENGTH_LONG).show();
                            Log.e("SELSANIA_CHAT", "Failed sending chat-message : " + newMessage.getEditableText().toString() + " with user " + Selsania.loggedInUser, e);
                        }
                    }
                } else
                {
                    Toast.makeText(getActivity(), "Sorry, the chat is not connected yet.", Toast.LENGTH_LONG).show();
                }
            }
		});

		return chatView;
	}

	/***
	 * Called for attaching this Fragment to an Activity (setting the context)
	 */
	@Override
	public void onAttach(Activity activity) {
		//Get Parameters from intent	
		type = "stream";
		token = activity.getIntent().getStringExtra("stream_token");
        // Only chat_room decides whether a subscription happens. A missing or empty room leaves
        // pusher null, so onDetach has nothing to remove.
        room = activity.getIntent().getStringExtra("chat_room");
		//Try to initialize Channel correctly
        if(!TextUtils.isEmpty(room)){
            pusher = MessagingSystem.getInstance();
            // Drops a handler left from an earlier attach, so this fragment does not receive each
            // message twice.
            if (messageHandler!=null)
            {
                pusher.removeMessageReceiver(messageHandler);
            }
            messageHandler = new MessageHandler();
            pusher.addMessageReceiver(messageHandler);
            // Status listeners are cleared as a whole before this Controller is added, while
            // message receivers are removed one at a time.
            pusher.clearStatusListeners();
            messageController = new Controller();
            pusher.addStatusListener(messageController);
            // subscribe runs before mactivity is set below. A callback in that window finds
            // mactivity null: MessageHandler drops the message and Controller's catch logs the
            // failure.
            pusher.subscribe(room);
        }




		//Set activity
		this.mactivity = activity;

		super.onAttach(activity);
	}

	/***
	 * Called for detaching this Fragment; the singleton no longer reports to its handlers
	 */
	@Override
	public void onDetach() {
		if (pusher != null) {
			pusher.removeMessageReceiver(messageHandler);
			pusher.removeStatusListener(messageController);
		}
		messageHandler = null;
		messageController = null;
		super.onDetach();
	}
	
	public boolean isStreaming() {
		return isStreaming;
	}

	/**
	 * Sets the context to a stream when it is true, and to a location when else.
	 * @param streamcontext true for streamcontext, false for locationcontext
	 */
	public void setStreaming(boolean streamcontext) {
		this.isStreaming = streamcontext;
	}

    private class Controller implements MessagingSystem.ChatStatusListener {
        @Override
        public void isAvailable(boolean available)
        {
            canSend = available;
            Log.d("CHAT", "isAvailable: " + String.valueOf(canSend));
            try {
                ChatFragment.this.mactivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {/**Handle enabling of send-UIElements **/
                        //We need to check if the UI-Objects have been created
                        if (sendButton != null && newMessage != null)
                        {
                            // The views exist only after onCreateView. A report that comes earlier
                            // just sets canSend, and the button and input keep their layout state
                            // until the next report.
                            sendButton.setEnabled(canSend);
                            newMessage.setEnabled(canSend);
                        }
                    }
                });
            }catch (Exception e){
                Log.e("Pusher", "Error while pusher got available",e);
            }

        }

    }
    /**
     * Handler for incoming Chat Events
     */
    private class MessageHandler implements MessagingSystem.MessageReceivedListener {
        @Override
        public void handleMessage(final String author, final String message) {
            // A message that arrives while no activity is attached is dropped, not queued.
            if(mactivity!=null){
                mactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView newMessageTextView = new TextView(mactivity);
                        newMessageTextView.setTextColor(Color.WHITE);
                        newMessageTextView.setGravity(Gravity.LEFT);
                        // Remote messages read "author: message", for example "a: hi" for author
                        // "a" and text "hi".
                        newMessageTextView.setText(author+": "+message);
                        messages.addView(newMessageTextView);
                    }
                });
            }
        }
    }
}
