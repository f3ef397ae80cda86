/*
 * Holder type constructed from a list of chat messages.
 */
package im.chat.model;

import com.ralmevia.chatdata.entity.IChatMessage;

import java.util.List;

public class MessageListHolder {
    public MessageListHolder(List<IChatMessage> seriesMessages) {
    }
}
