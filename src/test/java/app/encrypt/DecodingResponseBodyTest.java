/*
 * Frames three RC4-then-Base64 chunks into an okio Buffer and checks that DecodingResponseBody
 * yields their joined text. The Buffer is cast to Source to pick Okio.buffer's Source overload,
 * since Buffer is both a Source and a Sink.
 */
package app.encrypt;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.ResponseBody;
import okio.Buffer;
import okio.Okio;
import okio.Source;

@RunWith(RobolectricTestRunner.class)
public class DecodingResponseBodyTest {

    /** One chunk as the server frames it: [length:4 BE][Base64(RC4(key, text))]. */
    private static void frame(Buffer out, String text, byte[] key) {
        byte[] encoded = Crypto.newEncoder().encode(Rc4.crypt(text.getBytes(StandardCharsets.UTF_8), key));
        // Buffer.writeInt writes big-endian, matching the length prefix.
        out.writeInt(encoded.length).write(encoded);
    }

    @Test
    public void chunkedEncryptedBodyDecodesBackToTheText() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        // The middle chunk is 13890 characters, from 0, to 2999, — far larger than the small
        // chunks around it.
        StringBuilder large = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            large.append(i).append(',');
        }
        Buffer framed = new Buffer();
        frame(framed, "{\"dm_error\":0,", key);
        frame(framed, large.toString(), key);
        // é takes two bytes in UTF-8, so multi-byte text must survive decoding.
        frame(framed, "\"end\":\"é\"}", key);

        // A network body is a buffered source, which ends with EOFException.
        ResponseBody body = new DecodingResponseBody(ResponseBody.create(null, -1, Okio.buffer((Source) framed)), key);

        assertEquals("{\"dm_error\":0," + large + "\"end\":\"é\"}", body.string());
    }
}
