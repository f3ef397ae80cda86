/*
 * Image message body: preview text, height and width stored as longs, a url, and separate local
 * and network source URLs.
 */
package com.ralmevia.sq_im_plugin.chat.entity;

import com.ralmevia.sq_im_plugin.base.ProguardKeep;

public class MsgImage implements ProguardKeep {
    public String preview_text;
    public long height;
    public long width;
    public String url;
    public String sourceLocalUrl;
    public String sourceNetUrl;
}
