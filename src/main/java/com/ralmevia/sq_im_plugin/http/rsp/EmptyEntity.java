package com.ralmevia.sq_im_plugin.http.rsp;

import androidx.annotation.Keep;

import com.ralmevia.sq_im_plugin.base.ProguardKeep;

/**
 * Reply data of endpoints that answer an empty object.
 */
@Keep
public class EmptyEntity implements ProguardKeep {
}
