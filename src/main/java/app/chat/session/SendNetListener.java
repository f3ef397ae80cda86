/*
 * Callback for the network result of a send: the local message, the server message, an error code
 * and the error text.
 */
package app.chat.session;

import com.ralmevia.chatdata.entity.ChatMessage;
import com.ralmevia.chatdata.entity.IChatMessage;

public interface SendNetListener {
    void onSendNetResult(IChatMessage iMessage, ChatMessage message, int error, String msg);
}
