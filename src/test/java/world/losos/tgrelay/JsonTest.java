/* Json's rules: nesting and order, escapes, exact long ids, and refusal of malformed text. */
package world.losos.tgrelay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

final class JsonTest {

    @Test
    void parsesNestedValuesInDocumentOrderWithExactIds() {
        Map<String, Object> map = Json.parseObject(
                " {\"z\": [-1001234567890, 2.5, 1e3, true, false, null, {\"x\": []}], \"a\": {}} ");
        assertEquals(List.of("z", "a"), new ArrayList<>(map.keySet()));
        assertEquals(Arrays.asList(-1001234567890L, 2.5, 1000.0, true, false, null, Map.of("x", List.of())), map.get("z"));
        assertEquals("-1001234567890", String.valueOf(((List<?>) map.get("z")).get(0)));
    }

    @Test
    void decodesEveryEscapeAndQuoteRoundTrips() {
        assertEquals("\"\\/\b\f\n\r\té😀", Json.parseObject(
                "{\"k\":\"\\\"\\\\\\/\\b\\f\\n\\r\\t\\u00e9\\ud83d\\ude00\"}").get("k"));
        String tricky = "a\"b\\c\n\u0001é";
        assertEquals(tricky, Json.parseObject("{\"k\":" + Json.quote(tricky) + "}").get("k"));
        assertEquals("null", Json.quote(null));
    }

    @Test
    void refusesMalformedTextTrailingGarbageAndNonObjects() {
        for (String bad : List.of("", "[1]", "\"s\"", "{", "{\"a\":1} x", "{\"a\":1,}", "{'a':1}", "{\"a\":tru}",
                "{\"a\":\"\\x\"}", "{\"a\":\"\\u12\"}", "{\"a\":-}", "{\"a\":\"open}", "{\"a\" 1}")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parseObject(bad), bad);
        }
    }
}
