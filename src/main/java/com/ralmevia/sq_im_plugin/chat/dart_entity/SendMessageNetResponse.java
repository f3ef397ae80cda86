/*
 * Response envelope holding an error code, an error message and a seq_id holder as data.
 */
package com.ralmevia.sq_im_plugin.chat.dart_entity;

import com.ralmevia.sq_im_plugin.base.ProguardKeep;

public class SendMessageNetResponse implements ProguardKeep {
    public int dm_error;
    public String error_msg;
    public SendMessageNetMessage data;
}
