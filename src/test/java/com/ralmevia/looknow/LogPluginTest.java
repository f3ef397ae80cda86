/*
 * Configures inke_log from Dart with a directory, the file prefix "dart" and level 4, then logs at
 * w, d and e and reads back the single file written. The w line passes the level and is written
 * with a "W/" marker. The d line is accepted with true but never written. An e call without a
 * message answers false. Logger.flush runs before the directory is read so that the written line
 * is on disk.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.log.Logger;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class LogPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void linesFromDartAreWrittenAboveTheLevelIntoTheConfiguredDirectory() throws Exception {
        DartExecutor dart = Dart.startApp();
        File dir = new File(folder.getRoot(), "logs");
        Map<String, Object> init = new HashMap<>();
        init.put("logPath", dir.getPath());
        init.put("namePrefix", "dart");
        // Level 4 is the threshold here: the w call is written and the d call is not.
        init.put("logLevel", 4);
        assertEquals("success true", Dart.call(dart, "inke_log", "init", init).toString());
        assertEquals("success \"" + dir.getPath() + "\"", Dart.call(dart, "inke_log", "getLogPath", null).toString());

        assertEquals("success true", Dart.call(dart, "inke_log", "w", "disk almost full").toString());
        assertEquals("success true", Dart.call(dart, "inke_log", "d", "below the level").toString());
        // A null message is refused with false rather than logged.
        assertEquals("success false", Dart.call(dart, "inke_log", "e", null).toString());
        Logger.flush();

        File[] files = dir.listFiles();
        // Only one file exists, and its name starts with the prefix and an underscore.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("dart_"));
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("W/") && text.contains("disk almost full"));
        assertTrue(text, !text.contains("below the level"));
    }
}
