/*
 * Serialises any object to a JSON string by handing it to JsonUtils.toJson.
 */
package com.ralmevia.sq_im_plugin.base;

import app.json.JsonUtils;

public class PluginStrings {

    public static String stringify(Object object) {
        return JsonUtils.toJson(object);
    }
}
