/*
 * Caches the app id, channel and device name from AtomSdk's environment at construction. A
 * callback that reports a value different from the cached one first updates the cache and then
 * runs the Runnable. Equal values, including two nulls, do not trigger it.
 */
package tech.fenmeria.autotrack.util;

import android.text.TextUtils;

import app.atom.model.AtomSdk;

public class StringChangeWatcher  implements AtomSdk.AppEnvListener {

    private final Runnable onChange;


    /**
     * These initialisers query AtomSdk while the object is being built, before the constructor
     * assigns onChange.
     */
    private String appId = AtomSdk.getInstance().getEnv().getAppId();
    private String channelName = AtomSdk.getInstance().getEnv().getChannel();
    private String deviceName = AtomSdk.getInstance().getEnv().getDeviceName();

    public StringChangeWatcher(Runnable onChange) {
        this.onChange = onChange;
    }

    @Override
    public void onDeviceNameChanged(String rawName) {
        if (!TextUtils.equals(this.deviceName, rawName)) {
            deviceName = rawName;
            onChange.run();
        }
    }

    @Override
    public void onChannelChanged(String channelName) {
        if(!TextUtils.equals(this.channelName, channelName)){
            this.channelName = channelName;
            onChange.run();
        }
    }

    @Override
    public void onAppIdChanged(String appIdString) {
        if(!TextUtils.equals(this.appId, appIdString)){
            this.appId = appIdString;
            onChange.run();
        }
    }
}
