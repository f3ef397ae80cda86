/*
 * Profile of one user, which ContactExchange fills from a contact's JSON user string. VipInfo
 * declares no fields, so no VIP values are kept.
 */
package com.ralmevia.sq_im_plugin.base.entity;

import com.ralmevia.sq_im_plugin.base.ProguardKeep;

public class UserInfo implements ProguardKeep {

    public long uid;
    public String nick;
    public String portrait;
    public int gender;
    public int face_verified;
    public String pre_portrait;
    public VipInfo vip_info;

    public static class VipInfo {
    }
}
