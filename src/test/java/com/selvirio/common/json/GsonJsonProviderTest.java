/*
 * Tests the Gson-backed JSON providers built by one factory. A typed provider must read objects
 * from a String, an InputStream and a Reader. It writes every field by default and only
 * @Expose-marked fields when asked. The map provider must pick the narrowest Java number type that
 * keeps every digit, keep null values, and refuse duplicate keys.
 */
package com.selvirio.common.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvirio.common.json.impl.gson.GsonJsonProviderImplFactory;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class GsonJsonProviderTest {
    private final GsonJsonProviderImplFactory factory = new GsonJsonProviderImplFactory();

    static class Account {
        /**
         * Only name is marked, so only name survives the exposed-only output.
         */
        @Expose
        String name;
        String secret;
    }

    @Test
    void objectsFromEverySourceAndExposedOnlyOutput() throws Exception {
        JsonProvider<Account> json = factory.createJsonProvider(Account.class);
        String text = "{\"name\":\"ann\",\"secret\":\"s\"}";
        Account account = json.toObject(text);
        assertEquals("ann", json.toObject(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).name);
        assertEquals("s", json.toObject(new StringReader(text)).secret);
        assertEquals(text, json.toJsonString(account));
        // The second argument selects exposed-only output, which drops secret.
        assertEquals("{\"name\":\"ann\"}", json.toJsonString(account, true));
    }

    @Test
    void mapsNarrowNumbersAndRejectDuplicateKeys() {
        MapJsonProvider maps = factory.getMapJsonProvider();
        Map<String, ?> map = maps.toMap("{\"o\":{\"a\":[1,2.5,\"x\",true]},\"l\":5000000000,\"n\":null,\"id\":9007199254740993,\"big\":1e300,\"f\":0.123456789}");
        // 1 fits an Integer and 2.5 fits a Float exactly, so both are narrowed that far.
        assertEquals(Map.of("a", Arrays.asList(1, 2.5f, "x", true)), map.get("o"));
        assertEquals(List.of(Integer.class, Float.class), List.of(((List<?>) ((Map<?, ?>) map.get("o")).get("a")).get(0).getClass(),
                ((List<?>) ((Map<?, ?>) map.get("o")).get("a")).get(1).getClass()));
        // 5000000000 exceeds the int range, so it becomes a Long.
        assertEquals(5000000000L, map.get("l"));
        // 9007199254740993 is 2^53 + 1, which a double cannot hold, so it must stay a Long. 1e300
        // is beyond float range, and 0.123456789 has more digits than a float keeps, so both
        // become Double.
        assertEquals(List.of(9007199254740993L, 1e300, 0.123456789), List.of(map.get("id"), map.get("big"), map.get("f")), "no digit is lost");
        assertTrue(map.containsKey("n"));
        assertNull(map.get("n"));
        assertThrows(IllegalArgumentException.class, () -> maps.toMap("{\"k\":1,\"k\":2}"));
    }
}
