/*
 * Push backend contract: initialization, user registration and removal, and registration by device
 * id.
 */
package tech.fenmeria.comm.protocol;

import android.content.Context;

public interface VendorPushPlugin {

    String name();

    void init(Context c);

    void registerWithUser(Context c, long uid);

    void unregisterWithUser(Context c, long uid);

    void registerByDeviceId(Context c);

}
