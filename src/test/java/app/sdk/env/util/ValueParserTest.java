/*
 * Checks that ValueParser.parse turns JSON into plain Java maps, lists, numbers and booleans. It
 * also checks that canParse accepts a whole JSON array or object, but rejects bare words, strings,
 * null, trailing text and unquoted keys.
 */
package app.sdk.env.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class ValueParserTest {

    @Test
    public void jsonBecomesCodecValuesAndTextThatIsNotJsonStaysText() {
        Map<?, ?> value = (Map<?, ?>) ValueParser.parse("{\"n\":3,\"big\":5000000000,\"d\":2.0,\"on\":true,\"l\":[1,\"x\",null]}");
        assertEquals(3, value.get("n"));
        // 5000000000 is above Integer.MAX_VALUE, so it comes back as a Long while 3 stays an
        // Integer.
        assertEquals(5000000000L, value.get("big"));
        assertEquals(2.0, value.get("d"));
        assertEquals(true, value.get("on"));
        assertEquals(Arrays.asList(1, "x", null), value.get("l"));

        assertTrue(ValueParser.canParse("[1]"));
        assertFalse(ValueParser.canParse("production"));
        assertFalse(ValueParser.canParse("\"quoted\""));
        assertFalse(ValueParser.canParse("null"));
        assertFalse(ValueParser.canParse("{\"a\":1} trailing"));
        assertFalse(ValueParser.canParse("{a:1}"));
    }
}
