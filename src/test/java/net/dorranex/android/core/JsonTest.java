package net.dorranex.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonTest {
    @Test
    public void readsEachTypeAndKeepsOrderAndNulls() throws Exception {
        Map<String, Object> object = Json.asObject(Json.parse(
                "{\"z\":1,\"a\":-2.5,\"big\":1e3,\"t\":true,\"n\":null,\"s\":\"x\",\"l\":[1,{}]}"));
        assertEquals(Arrays.asList("z", "a", "big", "t", "n", "s", "l"), new ArrayList<>(object.keySet()));
        assertEquals(1L, object.get("z"));
        assertEquals(-2.5, object.get("a"));
        assertEquals(1000L, (long) Json.integer(object.get("big")));
        assertNull(Json.integer(object.get("a")));
        assertEquals(1.0, Json.number(object.get("z")), 0);
        assertEquals(Boolean.TRUE, Json.bool(object, "t"));
        assertTrue(object.containsKey("n"));
        assertNull(Json.str(object, "z"));
        assertNull(Json.str(null, "s"));
        assertEquals(2, Json.asArray(object.get("l")).size());
        assertEquals("{\"z\":1,\"a\":-2.5,\"big\":1000.0,\"t\":true,\"n\":null,\"s\":\"x\",\"l\":[1,{}]}",
                Json.write(object));
    }

    @Test
    public void escapedStringsReadBack() throws Exception {
        String tricky = "quote \" back \\ slash / tab \t line \n nul \u0000 bell \u0007 \u2028 é 😀";
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("k\"ey", tricky);
        List<Object> list = new ArrayList<>();
        list.add(object);
        String written = Json.write(list);
        assertEquals(list, Json.parse(written));
        assertEquals("a\u00e9", Json.parse("\"a\\u00e9\""));
    }

    @Test
    public void parseObjectGivesNullForAnythingButAnObject() {
        for (String bad : new String[] {null, "", "  ", "[1]", "\"s\"", "{\"a\":", "{\"a\":1", "{\"a\" 1}",
                "{\"a\":1}x", "{\"a\":tru}", "{\"a\":\"\\q\"}", "{'a':1}"}) {
            assertNull(bad, Json.parseObject(bad));
        }
        assertEquals(1L, Json.parseObject(" {\"a\":1} ").get("a"));
    }
}
