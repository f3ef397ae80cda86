/*
 * Checks that luban_launcher init turns the channel maps sent from Dart into Android notification
 * channels. An empty list answers false. A list holding one complete entry and a copy with an
 * empty channelId answers true. After the auth switch, exactly one channel exists: "chats" in
 * group "social", with importance 4 read back as IMPORTANCE_HIGH.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void startCreatesTheCompleteNotificationChannelsInTheirGroups() throws Exception {
        DartExecutor dart = Dart.startApp();
        // With no channels to create, init answers false.
        assertEquals("success false", Dart.call(dart, "luban_launcher", "init",
                Collections.singletonMap("channels", Collections.emptyList())).toString());

        Map<String, Object> chats = new HashMap<>();
        chats.put("groupId", "social");
        chats.put("groupName", "Social");
        chats.put("channelId", "chats");
        chats.put("channelName", "Chats");
        chats.put("importance", 4);
        // The copy differs only by its blank channelId. It must be skipped, which the channel
        // count of 1 at the end proves.
        Map<String, Object> incomplete = new HashMap<>(chats);
        incomplete.put("channelId", "");
        assertEquals("success true", Dart.call(dart, "luban_launcher", "init",
                Collections.singletonMap("channels", Arrays.asList(chats, incomplete))).toString());
        assertEquals("success true", Dart.call(dart, "luban_launcher", "setAuthStatus", true).toString());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = null;
        // Polls up to 50 rounds of Dart.idle(100), since the channel need not exist right after
        // the calls return.
        for (int i = 0; i < 50 && channel == null; i++) {
            Dart.idle(100);
            channel = manager.getNotificationChannel("chats");
        }
        assertNotNull(channel);
        assertEquals("Chats", channel.getName().toString());
        assertEquals("social", channel.getGroup());
        // The importance value 4 sent from Dart is stored as IMPORTANCE_HIGH.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Only one channel exists, so the incomplete entry was dropped.
        assertEquals(1, manager.getNotificationChannels().size());
    }
}
