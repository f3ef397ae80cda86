/*
 * Outgoing message fields; sendMessageToServer sets msgId to the local send timestamp and content
 * to the JSON of the message map.
 */
package im.chat.model;

import com.ralmevia.chatdata.entity.ChatContact;
import com.ralmevia.chatdata.entity.IChatMessage;

public class SendMessageRequest {
    public IChatMessage message;
    public long msgId;
    public long peerId;
    public String senderId;
    public String content;
    public ChatContact contact;
    public int type;
}
