/*
 * Wraps java.util.Base64 in small decoder and encoder objects: get hands out one shared decoder,
 * while newDecoder and newEncoder build fresh ones; none of them hold state.
 */
package app.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The Base64 codec (standard alphabet, no line breaks) of the request and response encryption.
 */
final class Crypto {

    private static final Decoder DECODER = new Decoder();

    private Crypto() {
    }

    static Decoder get() {
        return DECODER;
    }

    static Decoder newDecoder() {
        return new Decoder();
    }

    static Encoder newEncoder() {
        return new Encoder();
    }

    static final class Decoder {
        /**
         * Malformed Base64 input makes java.util.Base64 throw IllegalArgumentException, which
         * propagates to the caller.
         */
        byte[] decode(String text) {
            return Base64.getDecoder().decode(text);
        }

        byte[] decode(byte[] data) {
            return Base64.getDecoder().decode(data);
        }
    }

    static final class Encoder {
        byte[] encode(byte[] data) {
            return Base64.getEncoder().encode(data);
        }

        String encodeToString(byte[] data) {
            // Base64 output is pure ASCII, so reading it as US-ASCII loses nothing.
            return new String(encode(data), StandardCharsets.US_ASCII);
        }
    }
}
