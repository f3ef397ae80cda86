/*
 * Holds a single integer field named confirm.
 */
package com.ralmevia.sq_im_plugin.chat.entity;

import com.ralmevia.sq_im_plugin.base.ProguardKeep;

public class MSExtra implements ProguardKeep {
    public int confirm;
}
