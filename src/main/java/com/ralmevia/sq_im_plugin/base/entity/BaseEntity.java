/*
 * Holds an error message and an integer error code, and carries the keep marker.
 */
package com.ralmevia.sq_im_plugin.base.entity;

import com.ralmevia.sq_im_plugin.base.ProguardKeep;

public class BaseEntity implements ProguardKeep {

    public String error_msg;
    public int dm_error;
}
