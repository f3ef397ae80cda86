/*
 * Holds the string constants shared by the encrypt package: a log tag, the salt appended to random
 * heads before they are hashed into RC4 keys, host names and host prefixes, request paths and the
 * query-parameter names that RequestMatcher compares against. Each value is built once, during
 * class initialization, by passing an encoded literal through Crypto.get().decode and turning the
 * bytes into a String with the platform default charset.
 */
package app.encrypt;

import java.nio.charset.Charset;

class Consts {

    /**
     * These are static initializers, so an exception thrown inside Crypto.get().decode surfaces as
     * an ExceptionInInitializerError the first time any class touches Consts.
     */
    static final String ENC_LOG_TAG = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String URL_PART = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String KEY_SALT = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String URL_1 = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String URL_2 = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String URL_3 = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String PATH_PREFIX_1 = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String PATH_PREFIX_2 = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String PATH_PREFIX_3 = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String PARAM_APP_ID = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String PARAM_APP_KEY = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String PATH2_VALUE_1 = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String PATH2_VALUE_2 = new String(Crypto.get().decode(""), Charset.defaultCharset());
    static final String PATH1_VALUE = new String(Crypto.get().decode(""), Charset.defaultCharset());

    Consts() {
    }
}
