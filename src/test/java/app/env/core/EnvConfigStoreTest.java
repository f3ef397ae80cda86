/*
 * Checks how EnvConfigStore.create chooses the current environment from shared preferences. An env
 * written to ikenv_config is used when the other file holds none. An env name it does not know
 * makes creation throw an Error. Each test writes the preference with store before calling create,
 * because create reads it then.
 */
package app.env.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvConfigStoreTest {

    private static void store(Context context, String file, String env) {
        // commit rather than apply writes synchronously, so the value is saved before the next
        // call to create reads it.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString("current_env", env).commit();
    }

    @Test
    public void theOldPrefsFileIsReadWhenTheNewOneHasNoEnv() {
        Context context = RuntimeEnvironment.getApplication();
        store(context, "ikenv_config", "beta");
        EnvConfigStore store = EnvConfigStore.create(context);
        assertEquals(Environment2.Beta, store.getCurrentEnv());
        assertEquals("looknow-beta-token", store.getCurrentToken());
        assertEquals("http://127.0.0.1:18080/serviceinfo/beta", store.getCurrentServiceUrl());
    }

    @Test
    public void anUnknownStoredEnvIsRejected() {
        Context context = RuntimeEnvironment.getApplication();
        store(context, "ahenv_config", "staging");
        try {
            EnvConfigStore.create(context);
            fail("an unknown stored env must not be accepted");
        } catch (Error expected) {
            assertEquals("暂未支持该类型的环境: staging", expected.getMessage());
        }
    }
}
