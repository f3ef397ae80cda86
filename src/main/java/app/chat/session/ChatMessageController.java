/*
 * Connects the chat screen to the chat data layer. It loads first-screen, history and new
 * messages, sends messages and edits stored content. Results go to the event sink as maps of a
 * "method" name and a JSON "data" string. Each load gives ChatApi a function that runs the
 * ChatMessageApi request and maps a good response to a Need object (null on failure), plus a
 * callback that serializes the result. ChatViewState is the shared state: versionId is the history
 * cursor, msgId the new-message cursor, and pending/ready serialize refreshes. First-screen and
 * new-message results also report the open peer's latest message as read.
 */
package app.chat.session;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ralmevia.chatdata.entity.ChatMessage;
import com.ralmevia.chatdata.entity.IChatMessage;
import com.ralmevia.chatdata.entity.MessageSorter;
import com.ralmevia.chatdata.entity.MsgFirstNeed;
import com.ralmevia.chatdata.entity.MsgFirstResult;
import com.ralmevia.chatdata.entity.MsgHistoryNeed;
import com.ralmevia.chatdata.entity.MsgHistoryResult;
import com.ralmevia.chatdata.entity.MsgNewNeed;
import com.ralmevia.chatdata.entity.MsgNewResult;
import com.ralmevia.chatdata.entity.MsgSendNeed;
import com.ralmevia.chatdata.entity.MsgSendResult;
import com.ralmevia.sq_im_plugin.base.PluginStrings;
import com.ralmevia.sq_im_plugin.chat.dart_entity.ChatMessageResponse;
import com.ralmevia.sq_im_plugin.chat.dart_entity.SendMessageNetMessage;
import com.ralmevia.sq_im_plugin.chat.dart_entity.SendMessageNetResponse;
import com.ralmevia.sq_im_plugin.chat.dart_entity.SendMessageResponse;
import com.ralmevia.sq_im_plugin.chat.entity.MSExtra;

import app.log.Logger;
import app.chat.api.ChatApi;
import im.chat.model.NewMessageRequest;
import im.chat.model.SendMessageRequest;
import app.chat.send.SendCallback;
import app.im.EventSinkHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;

public class ChatMessageController {

    /**
     * Results reach the screen through HistoryCallback, not through this subscriber;
     * onBackpressureBuffer buffers emissions the subscriber has not yet requested.
     */
    public static void loadHistoryMessages(int peerId){
        loadHistory(peerId, new HistoryCallback()).onBackpressureBuffer().subscribe();
    }

    /**
     * Passes itself as the ready callback. A call made while a refresh is pending only sets the
     * ready flag. When the pending refresh emits or fails, that flag triggers one more refresh, so
     * several calls during one request collapse into a single rerun.
     */
    public static void refreshNewMessages(int peerId){
        loadNewMessages(peerId,new NewMessageCallback(),(o)->refreshNewMessages(peerId)).subscribe();
    }

    /**
     * Pairs a send payload with its type and a millisecond creation time; that time also serves as
     * the message's local id.
     */
    public static class SendRequest{
        public Object payload;
        public long timestamp;
        public int type;
    }

    public static SendRequest buildSendRequest(Object object,int type){
        SendRequest sendRequest = new SendRequest();
        sendRequest.payload = object;
        sendRequest.type = type;
        sendRequest.timestamp = System.currentTimeMillis();
        return sendRequest;
    }

    public static void sendMessage(Map<String, Object> content, int type, int peerId, int confirm){
        Logger.info("IM_SDK","sendMessage content:" + content.toString());
        SendRequest request = buildSendRequest(content,type);
        // The payload was set from content just above, so the cast back to a map holds; the same
        // timestamp goes to the server request and to both callbacks so their replies can be
        // matched to this send.
        sendMessageToServer((Map<String, Object>) request.payload, request.type, peerId,
                        request.timestamp, confirm,
                        new SendResultCallback(request.timestamp,false),
                        new SendNetCallback(request.timestamp,false)).subscribe();
    }

    /**
     * Scans from the end for the newest message whose peer matches the open chat, and reports it
     * as read unless its msgid equals lastMsgId. Returns the reported msgid, or -1000 when nothing
     * is reported: null or empty list, no match, or a repeat. Example: lastMsgId -1000 and a
     * newest matching msgid of 57 reports 57 and returns 57; calling again with 57 reports nothing
     * and returns -1000.
     */
    private static long reportLastMessage(List<? extends IChatMessage> messages,long lastMsgId) {
        if (messages != null && messages.size() > 0) {
            for (int i = messages.size() - 1; i >= 0; i --) {
                IChatMessage message = messages.get(i);
                if (message.getPeer_id() == ChatViewState.INSTANCE.getPeerId()) {
                    if (lastMsgId != message.getMsgid()) {
                        Logger.info("IM_SDK", "find last message report==" + message.getMsgid());
                        ChatMessageApi.INSTANCE.reportRead(ChatViewState.INSTANCE.getPeerId(), message.getMsgid()).subscribe();
                        lastMsgId = message.getMsgid();
                    } else {
                        Logger.info("IM_SDK", " have reported ,no need report ==" + message.getMsgid());
                        lastMsgId = -1000;
                    }
                    return lastMsgId;
                }
            }
        }
        return -1000;
    }

    /**
     * Returns an empty observable, and sends nothing, when content is null, its JSON is empty or
     * ChatViewState has no contact user. Otherwise ChatApi.sendMessage gets a request whose msgId
     * is the timestamp, a function that runs the network send, and sendCallback for the final
     * result.
     */
    public static Observable<IChatMessage> sendMessageToServer(Map<String, Object> content, int type, long peerId, long timestamp, int confirm, SendResultCallback sendCallback, SendNetListener sendNetListener) {
        Logger.info("IM_SDK", "sendMessage :1");
        if (content == null) {
            return Observable.empty();
        }
        String json = JSON.toJSONString(content);
        Logger.info("IM_SDK", "sendMessage :2");

        Logger.info("IM_SDK", "sendMessage content:" + json);
        if (!TextUtils.isEmpty(json) && !TextUtils.isEmpty(ChatViewState.INSTANCE.getContactUser())) {
            SendMessageRequest message = new SendMessageRequest();
            message.peerId = peerId;
            message.msgId = timestamp;
            message.type = type;
            message.senderId = ChatViewState.INSTANCE.getContactUser();
            message.contact = ChatViewState.INSTANCE.getContact();
            message.content = json;
            return ChatApi.INSTANCE.sendMessage(message, (messageParams -> {
                Logger.info("IM_SDK", "sendMessage :4");
                // content is passed both as the display copy and as the payload, and the send type
                // is fixed to 0 here.
                return requestSendMessage(content, messageParams, content, peerId, timestamp, sendNetListener, 0, confirm);
            }), sendCallback);
        }
        Logger.info("IM_SDK", "sendMessage :3");
        return Observable.empty();
    }

    /**
     * Network send step. The listener hears every response, failed or not, before mapping. A
     * success with data becomes a MsgSendNeed whose content is replaced by the stringified caller
     * content, so the stored message carries what the caller sent. Any other response maps to
     * null.
     */
    private static Observable<MsgSendNeed> requestSendMessage(Object chatViewMessageContent, IChatMessage messageParams, Map<String, Object> content, long peerId, long timestamp, SendNetListener sendNetListener, int sendType, int confirm) {
        // MSExtra carries the confirm value from sendMessage into the network request.
        MSExtra mExtra = new MSExtra();
        mExtra.confirm = confirm;
        return ChatMessageApi.INSTANCE.sendMessage(content, messageParams.getType(), peerId, timestamp, sendType, mExtra).map(response -> {
            if (sendNetListener != null) {
                sendNetListener.onSendNetResult(messageParams, response.getData(), response.getCode(), response.getErrorMessage());
            }
            if (response.isSuccess() && response.getData() != null) {
                ChatMessage msgNew = response.getData();
                msgNew.setContent(PluginStrings.stringify(chatViewMessageContent));
                return new MsgSendNeed(msgNew);
            } else {
                return null;
            }
        });
    }

    /**
     * The mapper sorts the page with MessageSorter. It then sets the history cursor (versionId)
     * from the first message's msgid and the new-message cursor (msgId) from the last message's
     * version_id; an empty page leaves both cursors unchanged. Each load builds a fresh
     * FirstScreenCallback, so its read-report memory starts at -1000.
     */
    public static void loadFirstScreen(int peerId) {
        ChatApi.INSTANCE.getFirstMessages(peerId, (next) ->
                ChatMessageApi.INSTANCE.fetchFirstScreen(peerId).map((response -> {
                    if (response.isSuccess() && response.getData() != null) {
                        List<ChatMessage> messages = response.getData().msgs;
                        if (messages != null && messages.size() > 0) {
                            Collections.sort(response.getData().msgs, new MessageSorter());
                            ChatViewState.INSTANCE.setVersionId(response.getData().msgs.get(0).getMsgid());
                            ChatViewState.INSTANCE.setMsgId(response.getData().msgs.get(response.getData().msgs.size() - 1).getVersion_id());
                        }
                        return new MsgFirstNeed(messages);
                    } else {
                        return null;
                    }
                })), new FirstScreenCallback(), true).subscribe();

    }

    /**
     * Forwards a sent ChatMessage to the sink as imChatViewSendNewMsg; a null result, or one
     * holding another message type, sends nothing.
     */
    private static class SendResultCallback implements SendCallback {
        SendResultCallback(long timestamp,boolean isFile){

        }
        @Override
        public void onSendResult(MsgSendResult result, int timestamp) {
            if(result != null && result.message instanceof ChatMessage){
                SendMessageResponse sendMessageResponse = new SendMessageResponse();
                sendMessageResponse.data = (ChatMessage) result.message;
                Logger.info("IM_SDK","chatView send message  call back :" + JSON.toJSONString(sendMessageResponse.data));
                if (EventSinkHolder.getSink() != null) {
                    Map<String, Object> eventParam = new HashMap<>();
                    eventParam.put("method", "imChatViewSendNewMsg");
                    eventParam.put("data", JSON.toJSONString(sendMessageResponse));
                    EventSinkHolder.getSink().success(eventParam);
                }
            }
        }
    }

    /**
     * Reports the network outcome as imChatViewSendNewMsgNetCallBack, carrying the error code, the
     * error text and the local msgId given at construction, so the screen can match it to the send
     * with that timestamp.
     */
    public static class SendNetCallback implements SendNetListener {
        long msgId;
        SendNetCallback(long timestamp,boolean isFile){
            msgId = timestamp;
        }
        @Override
        public void onSendNetResult(IChatMessage iMessage, ChatMessage message, int error, String msg) {
            Logger.info("IM_SDK","chatView send message net call back ,error_code:" + error + "error_message" + msg);
            Logger.info("IM_SDK","chatView send message net call back ,messages:" + iMessage);
            SendMessageNetResponse sendMessageResponse = new SendMessageNetResponse();
            sendMessageResponse.dm_error = error;
            sendMessageResponse.error_msg = msg;
            sendMessageResponse.data = new SendMessageNetMessage(msgId);
            Logger.info("IM_SDK","chatView send message  net call back :" + JSON.toJSONString(sendMessageResponse.data));
            if (EventSinkHolder.getSink() != null) {
                Map<String, Object> eventParam = new HashMap<>();
                eventParam.put("method", "imChatViewSendNewMsgNetCallBack");
                eventParam.put("data", JSON.toJSONString(sendMessageResponse));
                EventSinkHolder.getSink().success(eventParam);
            }
        }
    }

    /**
     * Sends the first page as imChatViewLoadFirstScreenMsgList, then reports the open peer's
     * newest message as read; lastMsgId lives on this instance, so two calls in a row do not
     * report the same id twice in a row.
     */
    private static class FirstScreenCallback implements Action1<MsgFirstResult>{
        private long lastMsgId = -1000;
        @Override
        public void call(MsgFirstResult msgFirstResult) {
            ChatMessageResponse chatMessageResponse = new ChatMessageResponse();
            ChatMessageResponse.Messages result = new ChatMessageResponse.Messages();
            result.msgs = msgFirstResult.messages;
            chatMessageResponse.data = result;
            String resultStr =  JSON.toJSONString(chatMessageResponse);
            Logger.info("IM_SDK", "first screen message data callback:" + resultStr);
            if (EventSinkHolder.getSink() != null) {
                Map<String, Object> eventParam = new HashMap<>();
                eventParam.put("method", "imChatViewLoadFirstScreenMsgList");
                eventParam.put("data", resultStr);
                EventSinkHolder.getSink().success(eventParam);
            }
            List<? extends IChatMessage> messages = msgFirstResult.messages;
            if (messages != null) {
                lastMsgId = reportLastMessage(messages, lastMsgId);
            }
        }
    }

    /**
     * Sends a history page as imChatViewLoadHistoryMsgList; unlike the other loads, it makes no
     * read report.
     */
    private static class HistoryCallback implements Action1<MsgHistoryResult>{
        @Override
        public void call(MsgHistoryResult msgHistoryResult) {
            ChatMessageResponse chatMessageResponse = new ChatMessageResponse();
            ChatMessageResponse.Messages result = new ChatMessageResponse.Messages();
            result.msgs = msgHistoryResult.messages;
            chatMessageResponse.data = result;
            String resultStr =  JSON.toJSONString(chatMessageResponse);
            Logger.info("IM_SDK", "history message data callback:" + resultStr);
            if (EventSinkHolder.getSink() != null) {
                Map<String, Object> eventParam = new HashMap<>();
                eventParam.put("method", "imChatViewLoadHistoryMsgList");
                eventParam.put("data", resultStr);
                EventSinkHolder.getSink().success(eventParam);
            }
        }
    }

    /**
     * Sends new messages as imChatViewLoadNewMsgList and reports the open peer's newest one;
     * passing -1000 as lastMsgId means any matching message gets reported.
     */
    private static class NewMessageCallback implements Action1<MsgNewResult>{
        @Override
        public void call(MsgNewResult msgNewResult) {
            ChatMessageResponse chatMessageResponse = new ChatMessageResponse();
            ChatMessageResponse.Messages result = new ChatMessageResponse.Messages();
            result.msgs = msgNewResult.messages;
            chatMessageResponse.data = result;
            String resultStr =  JSON.toJSONString(chatMessageResponse);
            Logger.info("IM_SDK", "new message data callback:" + resultStr);
            if (EventSinkHolder.getSink() != null) {
                Map<String, Object> eventParam = new HashMap<>();
                eventParam.put("method", "imChatViewLoadNewMsgList");
                eventParam.put("data", resultStr);
                EventSinkHolder.getSink().success(eventParam);
            }
            if (msgNewResult != null) {
                reportLastMessage(msgNewResult.messages, -1000);
            }
        }
    }

    /**
     * Fetches only when params say hasMore; otherwise it emits a single null. A fromMsgId of 0
     * means start from the stored versionId cursor, and each successful page moves that cursor to
     * next_msgid. Example: fromMsgId 0 with versionId 900 fetches from 900; a response with
     * next_msgid 850 leaves 850 for the next call that passes 0.
     */
    private static Observable<List<IChatMessage>> loadHistory(int peerId, Action1<MsgHistoryResult> resultCallback) {
        return ChatApi.INSTANCE.getHistoryMessages(peerId, (params -> {
            if (params != null && params.hasMore) {
                long msgId = params.fromMsgId;
                if (msgId == 0) {
                    msgId = ChatViewState.INSTANCE.getVersionId();
                }
                return ChatMessageApi.INSTANCE.fetchHistoryList(peerId, msgId, params.limit).map(response -> {
                    if (response.isSuccess() && response.getData() != null) {
                        ChatViewState.INSTANCE.setVersionId(response.getData().next_msgid);
                        List<ChatMessage> messages = response.getData().msgs;
                        return new MsgHistoryNeed(messages);
                    } else {
                        return null;
                    }
                });
            }
            return Observable.just(null);
        }), resultCallback, 100);
    }

    public static Observable<List<IChatMessage>> loadNewMessages(int peerId,Action1<MsgNewResult> resultCallback,
                                                                 Action1<Boolean> readyCallback) {
        // Only one new-message request runs at a time: while one is pending, a call just records
        // that a rerun is wanted and returns an empty observable.
        if (ChatViewState.INSTANCE.getPending()) {
            ChatViewState.INSTANCE.setReady(true);
            return Observable.empty();
        }
        ChatViewState.INSTANCE.setPending(true);

        NewMessageRequest newMessageRequest = new NewMessageRequest();
        // The cursor is read once here, before the request, so a cursor moved while the request is
        // in flight does not change what this request asks for.
        long msgId = ChatViewState.INSTANCE.getMsgId();
        newMessageRequest.requestId = peerId;
        newMessageRequest.userId = ChatViewState.INSTANCE.getContactUser();
        newMessageRequest.contact = ChatViewState.INSTANCE.getContact();
        return ChatApi.INSTANCE.getNewMessages(newMessageRequest, (params -> ChatMessageApi.INSTANCE.fetchNewList(peerId, msgId).map(response -> {
            if (response.isSuccess() && response.getData() != null) {
                List<ChatMessage> messages = response.getData().msgs;
                // Advancing msgId only on a non-empty page keeps the cursor in place when nothing
                // new arrived.
                if (messages != null && !messages.isEmpty()) {
                    Collections.sort(messages, new MessageSorter());
                    ChatViewState.INSTANCE.setMsgId(messages.get(messages.size() - 1).getVersion_id());
                }
                return new MsgNewNeed(messages);
            } else {
                return null;
            }
        })), resultCallback).doOnNext((messages -> {
            // Clearing pending before the ready check lets the readyCallback's rerun pass the
            // guard above; ready is reset after that call, so one rerun is made per request.
            ChatViewState.INSTANCE.setPending(false);
            if (ChatViewState.INSTANCE.getReady() && readyCallback != null) {
                readyCallback.call(ChatViewState.INSTANCE.getReady());
                ChatViewState.INSTANCE.setReady(false);
            }
        })).doOnError(e->{
            // Same release on error, so a failed request does not leave later refreshes blocked
            // behind the pending flag.
            ChatViewState.INSTANCE.setPending(false);
            if (ChatViewState.INSTANCE.getReady() && readyCallback != null) {
                readyCallback.call(ChatViewState.INSTANCE.getReady());
                ChatViewState.INSTANCE.setReady(false);
            }
        });
    }

    /**
     * Loads one stored message by peer, msgId and versionId, replaces its content and saves it
     * back as a one-item list; if no message comes back, nothing is saved.
     */
    public static void updateMessageContent(long peerId, long msgId, long versionId, String messageContent) {
        ChatApi.INSTANCE.getMessage(peerId,msgId,versionId).flatMap((chatMessage -> {
            if (chatMessage != null) {
                chatMessage.setContent(messageContent);
                Logger.info("IM_SDK","updateMsg:msg" + JSON.toJSONString(chatMessage));
                return ChatApi.INSTANCE.saveMessages(peerId, Arrays.asList(chatMessage));
            }
            return Observable.empty();
        })).subscribe();
    }
}
