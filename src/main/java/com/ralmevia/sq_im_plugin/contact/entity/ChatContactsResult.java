/*
 * A batch of ChatContactEntity objects, returned together with next_update_time and
 * next_version_id values.
 */
package com.ralmevia.sq_im_plugin.contact.entity;

import com.ralmevia.sq_im_plugin.base.ProguardKeep;

import java.util.List;

public class ChatContactsResult implements ProguardKeep {

    public long next_update_time;

    public long next_version_id;

    public List<ChatContactEntity> contacts;
}
