/*
 * Checks that LruMap(2) drops the least recently used key: reading a makes b the oldest, so adding
 * c leaves keys a then c.
 */
package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LruMapTest {

    @Test
    void keepsTheMostRecentlyUsedEntries() {
        LruMap map = new LruMap(2);
        map.put("a", 1);
        map.put("b", 2);
        map.get("a");
        map.put("c", 3);
        assertEquals("[a, c]", map.keySet().toString());
    }
}
