package com.ralmevia.sq_im_plugin.base;

/**
 * 混淆时不会被混淆的标识，该接口只起到标识作用
 */

public interface ProguardKeep {
}
