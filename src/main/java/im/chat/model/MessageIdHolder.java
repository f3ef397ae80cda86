/*
 * Mutable holder for a single long message id, shared by reference.
 */
package im.chat.model;

public class MessageIdHolder {
    public long id;
}
