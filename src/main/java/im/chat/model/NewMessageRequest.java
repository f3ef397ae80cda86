/*
 * Request fields for a new-message fetch; loadNewMessages sets requestId to the peer id and fills
 * userId and contact.
 */
package im.chat.model;

import com.ralmevia.chatdata.entity.ChatContact;
import com.ralmevia.chatdata.entity.IChatMessage;

public class NewMessageRequest {
    public IChatMessage message;
    public long requestId;
    public String userId;
    public ChatContact contact;
}
