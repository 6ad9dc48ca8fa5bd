/*
 * Sends a new message, using the message's own map form as the parameters. The outcome goes to a
 * MessageListener: a MessageNew reply delivers the message built from that reply, and any other
 * reply delivers its error.
 */
package net.velvitro.instantmessage.request.message;

import net.velvitro.instantmessage.enums.BMessengerError;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.message.BMessengerMessage;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.event.conversation.MessageListener;
import net.velvitro.instantmessage.event.message.MessageEvent;
import net.velvitro.instantmessage.request.ConversationRequest;

public class MessageNewRequest extends ConversationRequest {
    public MessageNewRequest(BMessengerMessage message, final MessageListener listener) {
        super(BMessengerEventType.MessageNew, message.toMap(), new ResponseListener() {
            @Override
            public void onResponse(ResponseEvent event) {
                // Any reply type other than MessageNew is treated as failure, and its error is
                // forwarded without being logged.
                if(event.getType().equals(BMessengerEventType.MessageNew)) {
                    // The cast relies on MessageNew replies being delivered as MessageEvent
                    // instances.
                    MessageEvent messageEvent = (MessageEvent) event;
                    listener.onMessage(messageEvent.getMessage());
                } else
                    listener.onError(event.getError());
            }

            @Override
            public void onError(BMessengerError error) {
                listener.onError(error);
            }
        });
    }
}
