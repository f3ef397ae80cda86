/*
 * Checks that AtomSdk init reads the app settings from the manifest. It also checks that editor
 * changes reach the session config, the params and the user id listeners.
 */
package app.atom.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.atom.model.util.Codec;

@RunWith(RobolectricTestRunner.class)
public class AtomSdkTest {

    @Test
    public void initReadsTheAppSettingsAndEditsReachParamsAndListeners() {
        AtomSdk sdk = AtomSdk.getAppEnv();
        sdk.init(RuntimeEnvironment.getApplication());
        // ah_appid "looknow:LN", ah_version 1.0.0, ah_token in the manifest.
        assertEquals("LN1.0.0_Android", sdk.getAtomModel().getCv());
        assertEquals("looknow", sdk.getAtomModel().getAppName());
        assertEquals("looknow-atom-token", sdk.config().appSecret());

        // Records every user id the listener hears; two edits with uid 7 must give only one entry.
        List<String> uids = new ArrayList<>();
        AtomSdk.AppEnvListener listener = new AtomSdk.AppEnvListener() {
            @Override
            public void onUserIdChanged(String userId) {
                uids.add(userId);
            }
        };
        sdk.addListener(listener);
        AtomSdk.AtomEditor editor = sdk.edit();
        editor.setUidSid("7", "s1");
        editor.setDevi("dev-1");
        editor.apply();
        // A second edit keeps the uid and changes the session, so no uid callback fires but the
        // session id becomes s2.
        sdk.edit().setUidSid("7", "s2").apply();
        sdk.removeListener(listener);

        assertEquals("[7]", uids.toString());
        assertEquals("s2", sdk.getConfig().getSessionId());
        Map<String, String> params = sdk.getSettings().getParams();
        // setDevi is stored encoded under evid, and no devi key appears.
        assertEquals(Codec.encode("dev-1"), params.get("evid"));
        assertFalse(params.containsKey("devi"));
    }
}
