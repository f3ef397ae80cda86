/*
 * Initializes the auto-track manager with a config whose biz field is the app name that AppIdMeta
 * reads for the given context.
 */
package app.launcher.track;

import android.content.Context;

import app.atom.meta.AppIdMeta;
import tech.fenmeria.autotrack.AutoTrackConfig;
import tech.fenmeria.autotrack.AutoTrackManager;

public class AutoTrackInit {

    public static void initAutoTrack(Context context) {

        AutoTrackConfig config = new AutoTrackConfig();
        config.biz = AppIdMeta.getInstance(context).appName;
        AutoTrackManager.getInstance().initWithConfig(context, config);

    }

}
