/*
 * Text message body holding the content plus a separate preview text.
 */
package com.ralmevia.sq_im_plugin.chat.entity;

import com.ralmevia.sq_im_plugin.base.ProguardKeep;

public class MsgText implements ProguardKeep {
    public String preview_text;
    public String content;
}
