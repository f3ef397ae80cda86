/*
 * Holds the tracker's senders in order, starts them together and decides which one uploads.
 * Senders that are not EventSenders take part in start and isAvailable but never flush.
 */
package app.tracker.pipeline;

import app.tracker.event.Priority;
import app.tracker.sender.EventSender;
import app.tracker.sender.base.Sender;

/**
 * The tracker's senders together.
 */
public class SenderChain {

    private final Sender[] senders;

    public SenderChain(Sender[] senders) {
        this.senders = senders;
    }

    public void start() {
        for (Sender sender : senders) {
            sender.start();
        }
    }

    /**
     * True while any sender can send.
     */
    public boolean isAvailable() {
        for (Sender sender : senders) {
            if (sender.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uploads the stored events of every priority through the first available sender that can.
     */
    public void flush() {
        for (Priority priority : Priority.values()) {
            for (Sender sender : senders) {
                // Example: with senders A and B where A is unavailable, each priority is flushed
                // by B alone, because the break stops after the first match.
                if (sender instanceof EventSender && sender.isAvailable()) {
                    ((EventSender) sender).flush(priority);
                    break;
                }
            }
        }
    }
}
