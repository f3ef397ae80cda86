/*
 * Uploads a file through the inke_uploader channel against StandInServer in two ways: a single
 * upload after init with a token URL, and a sliced upload after configFragmentParam. Each test
 * then checks that UploadService.FILES holds exactly the file's bytes under the name the reply URL
 * ends with. Progress events from the inke_uploader_event channel are collected before the upload
 * starts and must climb to 1.0 without falling.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.atom.model.AtomSdk;
import app.network.NetworkManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.server.StandInServer;
import standin.server.UploadService;

@RunWith(RobolectricTestRunner.class)
public class UploaderPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DartExecutor dart;

    @Before
    public void setUp() throws Exception {
        // The server is started before the app so that token and upload requests sent from Dart
        // find it running.
        StandInServer.start();
        // What Launcher.init does before Dart can call: the app environment and the HTTP client.
        AtomSdk.getAppEnv().init(RuntimeEnvironment.getApplication());
        NetworkManager.getInstance().init(RuntimeEnvironment.getApplication());
        // A fresh app per test, started only after both inits above.
        dart = Dart.startApp();
    }

    @Test
    public void uploadPutsTheFileWhereTheTokenSaysAndAnswersTheEffectUrl() throws Exception {
        // Listening starts before the upload call, so events sent while the upload runs land in
        // the list.
        List<Object> events = Dart.listen(dart, "inke_uploader_event");
        byte[] bytes = new byte[5009];
        // A seeded Random writes the same bytes on every run, so a failing comparison can be
        // reproduced.
        new Random(5).nextBytes(bytes);
        File file = folder.newFile("photo.jpg");
        Files.write(file.toPath(), bytes);
        assertEquals("success true", Dart.call(dart, "inke_uploader", "init",
                Collections.singletonMap("tokenUrl", StandInServer.BASE + "/upload/token")).toString());
        Map<String, Object> upload = new HashMap<>();
        upload.put("type", "jpg");
        upload.put("filePath", file.getPath());
        upload.put("listenerId", "L2");
        Dart.Reply reply = Dart.call(dart, "inke_uploader", "upload", upload);

        assertEquals(reply.toString(), "success", reply.kind);
        String url = (String) reply.value;
        // The stored file is keyed by the URL's last path segment; for example, …/upload/files/abc
        // is looked up as abc.
        assertArrayEquals(bytes, UploadService.FILES.get(url.substring(url.lastIndexOf('/') + 1)));
        assertRisesToOne(events);
    }

    @Test
    public void slicedUploadSendsEveryPartAndAnswersTheEffectUrl() throws Exception {
        List<Object> events = Dart.listen(dart, "inke_uploader_event");
        byte[] bytes = new byte[10_000];
        new Random(7).nextBytes(bytes);
        File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), bytes);

        Map<String, Object> config = new HashMap<>();
        config.put("tokenUrl", StandInServer.BASE + "/MULTI_UPLOAD_TOKEN");
        // With 4096-byte fragments, 10 000 bytes split as 4096 + 4096 + 1808, so the last part is
        // short and several progress steps are expected.
        config.put("fragmentSize", 4096);
        assertEquals("success true", Dart.call(dart, "inke_uploader", "configFragmentParam", config).toString());
        Map<String, Object> upload = new HashMap<>();
        upload.put("type", "mp4");
        upload.put("filePath", file.getPath());
        upload.put("listenerId", "L1");
        Dart.Reply reply = Dart.call(dart, "inke_uploader", "mutilFragmentUpload", upload);

        assertEquals(reply.toString(), "success", reply.kind);
        String url = (String) reply.value;
        // The sliced upload must answer with a URL under the server's /upload/files/ path, not
        // just any URL.
        assertTrue(url, url.startsWith(StandInServer.BASE + "/upload/files/"));
        assertArrayEquals(bytes, UploadService.FILES.get(url.substring(url.lastIndexOf('/') + 1)));
        assertRisesToOne(events);
    }

    /** The progress events never fall, chunk by chunk, and end at 1.0. */
    private static void assertRisesToOne(List<Object> events) {
        // Progress starts from 0, so a first event below zero fails the climb check.
        double before = 0;
        for (Object event : events) {
            // Each event is a JSON string with a numeric progress field; a missing field makes get
            // return null, and getAsDouble then throws.
            double progress = JsonParser.parseString((String) event).getAsJsonObject().get("progress").getAsDouble();
            assertTrue(events.toString(), progress >= before);
            before = progress;
        }
        // There must be more than one event and the last must be exactly 1.0; an empty list fails
        // here, since before would stay 0.
        assertTrue(events.toString(), events.size() > 1 && before == 1.0);
    }
}
