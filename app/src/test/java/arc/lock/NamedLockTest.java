package arc.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NamedLockTest {

    @Test
    void locksWithTheSameNameAreOneMapKey() {
        Map locks = new HashMap();
        locks.put(new NamedLock("a"), "x");
        assertEquals("x", locks.get(new NamedLock("a")));
    }
}
