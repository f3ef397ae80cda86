/*
 * Drives the flutter_security_tool channel through a started Dart app and checks each reply: the
 * two masking methods return their input unchanged, decrypting an empty string succeeds with empty
 * text, and real encrypt or decrypt requests come back as error replies.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;

/** The tool's keys and patterns are hidden (blank) in the code; it answers as the code then does. */
@RunWith(RobolectricTestRunner.class)
public class SecurityToolTest {

    @Test
    public void blankPatternsLeaveTextAloneAndBlankKeysFailAsAnErrorReply() throws Exception {
        // Each test starts its own app, and every call below goes through this executor on the
        // named channel.
        DartExecutor dart = Dart.startApp();
        // A reply's text is its kind followed by the quoted value, so a success must carry exactly
        // the input string.
        assertEquals("success \"13812345678\"",
                Dart.call(dart, "flutter_security_tool", "securityPhone", "13812345678").toString());
        assertEquals("success \"Li Lei\"", Dart.call(dart, "flutter_security_tool", "securityName", "Li Lei").toString());
        assertEquals("success \"\"", Dart.call(dart, "flutter_security_tool", "stringDecrypt", "").toString());
        // Only the kind is compared, so the error's code and message can change without failing
        // the test.
        assertEquals("error", Dart.call(dart, "flutter_security_tool", "stringEncrypt", "secret").kind);
        assertEquals("error", Dart.call(dart, "flutter_security_tool", "stringDecrypt", "c2VjcmV0").kind);
    }
}
