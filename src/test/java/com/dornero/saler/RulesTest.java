/*
 * Plain rule tests that need no server or activity. They cover Protocol's parsing of bridge URLs
 * into decoded parameters and its chat-id prefix. They also cover EResponse's reading of the
 * status, message and data envelope on success, on failure and for text that is not JSON.
 */
package com.dornero.saler;

import com.dorvolin.lib.Protocol;
import com.dorvolin.lib.http.EResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Target type for object() and list(); only its name field is mapped.
     */
    public static class Item {
        String name;
    }

    @Test
    public void protocolParsesAndDecodesItsArguments() {
        // Percent escapes are decoded as UTF-8, so %E5%BC%A0 yields 张.
        Map<String, String> params = Protocol.parse("chat?user_id=9&headimgurl=%2Fb.png&nickname=%E5%BC%A0");
        assertEquals(3, params.size());
        assertEquals("9", params.get("user_id"));
        assertEquals("/b.png", params.get("headimgurl"));
        assertEquals("张", params.get("nickname"));
        // A bare action with no query gives an empty map rather than null.
        assertTrue(Protocol.parse("upgrade").isEmpty());
        assertEquals("yjwy9", Protocol.ease("9"));
    }

    @Test
    public void responseReadsItsEnvelope() {
        EResponse ok = new EResponse("{\"status\":200000,\"message\":\"\",\"data\":{\"session_id\":\"s2\",\"page\":2,"
                + "\"item\":{\"name\":\"a\"},\"list\":[{\"name\":\"b\"},{\"name\":\"c\"}]}}");
        // Status 200000 counts as success, and the data's session_id, page, item and list fields
        // are read from it.
        assertTrue(ok.successful());
        assertEquals("s2", ok.session);
        assertEquals(2, ok.page);
        assertEquals("a", ok.object("item", Item.class).name);
        assertEquals("c", ok.list(Item.class).get(1).name);
        // Keys that are missing fall back to the given default.
        assertEquals("x", ok.string("missing", "x"));

        EResponse failed = new EResponse("{\"status\":400001,\"message\":\"缺少参数\"}");
        assertFalse(failed.successful());
        assertEquals("缺少参数", failed.message);
        // Without data, object() gives null and list() gives an empty list.
        assertNull(failed.object("item", Item.class));
        assertTrue(failed.list(Item.class).isEmpty());
        // Text that is not JSON is read as a failure instead of throwing.
        assertFalse(new EResponse("<html>").successful());
    }
}
