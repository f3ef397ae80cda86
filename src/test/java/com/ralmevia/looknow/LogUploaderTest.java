/*
 * Exercises inke_log_uploader end to end against LogUploadService. A folder holding a.log and
 * b.tmp is registered with addPath before init. Init, given the token, status and result URLs,
 * lets the upload the server asks for run by itself; it is seen when RESULTS gains the
 * "looknow-test" key. Then a filter leaving out .tmp files is set and an upload is started by
 * hand. Its events on inke_log_uploader_url run start, rising progress, result, and the archive
 * named in the result holds a.log but not b.tmp.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.server.LogUploadService;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serverAskedUploadThenDartUploadZipTheFilteredLogs() throws Exception {
        DartExecutor dart = Dart.startApp();
        Dart.call(dart, "inke_atom", "init", null);
        Dart.call(dart, "inke_network", "init", null);
        // The listener is attached before anything else so that the first "start" event is not
        // missed.
        List<Object> events = Dart.listen(dart, "inke_log_uploader_url");
        File logs = folder.newFolder("logs");
        byte[] lines = new byte[12_000];
        // Seed 3 gives the same 12000 bytes on every run, and random bytes barely shrink when
        // zipped, so the archive stays large.
        new Random(3).nextBytes(lines);
        Files.write(new File(logs, "a.log").toPath(), lines);
        Files.write(new File(logs, "b.tmp").toPath(), "scratch".getBytes(StandardCharsets.UTF_8));
        assertEquals("success true", Dart.call(dart, "inke_log_uploader", "addPath", logs.getPath()).toString());

        Map<String, Object> init = new HashMap<>();
        init.put("bizName", "looknow-test");
        init.put("tokenUrl", StandInServer.BASE + "/log/token");
        init.put("queryStatusUrl", StandInServer.BASE + "/log/status");
        init.put("updateResultUrl", StandInServer.BASE + "/log/result");
        assertEquals("success true", Dart.call(dart, "inke_log_uploader", "init", init).toString());
        // The server asks for logs (status 1): they are uploaded and the result confirmed.
        for (int i = 0; i < 200 && !LogUploadService.RESULTS.containsKey("looknow-test"); i++) {
            Dart.idle(100);
        }
        // The stored value is the URL of that upload's archive, which entries() opens.
        String asked = LogUploadService.RESULTS.get("looknow-test");
        assertTrue(entries(asked).contains("a.log"));

        // "bad[" is not a valid regex, with its class left unclosed, so the call answers with an
        // error reply and the next setFilter still works.
        assertEquals("error", Dart.call(dart, "inke_log_uploader", "setFilter", "bad[").kind);
        // The filter names files to leave out: .tmp files are excluded from the next upload.
        assertEquals("success true", Dart.call(dart, "inke_log_uploader", "setFilter", ".*\\.tmp").toString());
        assertEquals("success true", Dart.call(dart, "inke_log_uploader", "upload", null).toString());
        for (int i = 0; i < 200 && !events.toString().contains("result"); i++) {
            Dart.idle(100);
        }
        Map<?, ?> last = (Map<?, ?>) events.get(events.size() - 1);
        assertEquals("start", ((Map<?, ?>) events.get(0)).get("event"));
        assertEquals("result", last.get("event"));
        // Progress rises chunk by chunk to 100.
        int before = 0;
        // The first (start) and last (result) events are skipped. Each progress must be strictly
        // above the one before, starting from 0, and the last must be 100. For example, 40, 80,
        // 100 passes, while 50, 50, 100 fails.
        for (Object event : events.subList(1, events.size() - 1)) {
            int progress = (Integer) ((Map<?, ?>) event).get("progress");
            assertTrue(events.toString(), progress > before);
            before = progress;
        }
        assertEquals(events.toString(), 100, before);
        List<String> uploaded = entries((String) last.get("url"));
        assertTrue(uploaded.toString(), uploaded.contains("a.log") && !uploaded.contains("b.tmp"));
    }

    /** The file names inside the archive stored at the given effect URL, without their serials. */
    private static List<String> entries(String effectUrl) throws Exception {
        // The text after the last '/' of the URL is the key into FILES.
        byte[] zip = LogUploadService.FILES.get(effectUrl.substring(effectUrl.lastIndexOf('/') + 1));
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Drops everything up to the first underscore, so "1_a.log" becomes "a.log". A
                // name without an underscore stays whole, because indexOf gives -1 and the
                // substring starts at 0.
                names.add(entry.getName().substring(entry.getName().indexOf('_') + 1));
            }
        }
        return names;
    }
}
