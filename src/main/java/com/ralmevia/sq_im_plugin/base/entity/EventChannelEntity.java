/*
 * Pairs a method name with its string data. Both fields are public and can still be changed after
 * construction.
 */
package com.ralmevia.sq_im_plugin.base.entity;

import com.ralmevia.sq_im_plugin.base.ProguardKeep;

public class EventChannelEntity implements ProguardKeep {

    public String method;
    public String data;

    public EventChannelEntity(String method, String data) {
        this.method = method;
        this.data = data;
    }
}
