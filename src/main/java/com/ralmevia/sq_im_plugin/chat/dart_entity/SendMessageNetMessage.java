/*
 * Carries only the seq_id of a sent message, which is set at construction.
 */
package com.ralmevia.sq_im_plugin.chat.dart_entity;

import com.ralmevia.sq_im_plugin.base.ProguardKeep;

public class SendMessageNetMessage implements ProguardKeep {
    public long seq_id;

    public SendMessageNetMessage(long seq_id) {
        this.seq_id = seq_id;
    }
}
