/*
 * Runnable that hides the chat bubble held by its owner, setting it to GONE so it stops taking
 * layout space.
 */
package com.selsania.activities;

import android.view.View;

class ChatBubbleHideTask implements Runnable {

    final MainActivity.HideChatBubbleRunnable owner;

    ChatBubbleHideTask(MainActivity.HideChatBubbleRunnable owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.chatBubble.setVisibility(View.GONE);
    }
}
