/*
 * Checks TaskStore's rules for accepting a task record, how it trims and cuts values, how it
 * replaces a record with the same id, how it drops the oldest records beyond MAX_TASKS, and how
 * take hands a record out only once. Records are built by task() with an id, a kind and a
 * conversation id. The store is opened on the Robolectric application context.
 */
package com.fenvotra.baizechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TaskStore's record checks, replacement, cap and take. */
@RunWith(RobolectricTestRunner.class)
public final class TaskStoreTest {
    private final TaskStore store = new TaskStore(RuntimeEnvironment.getApplication());

    @Test
    public void invalidRecordsAreRefusedAndTheModelIsCut() throws Exception {
        long now = System.currentTimeMillis();
        // Refused in turn: a blank id, an unknown kind, a 129-char id, a 129-char conversation id,
        // a createdAt of 1000 ms, one 25 hours ahead, and one that is not a number. Nothing is
        // stored.
        assertFalse(store.register(task(" ", "chat")));
        assertFalse(store.register(task("t", "video")));
        assertFalse(store.register(task(repeat(129), "chat")));
        assertFalse(store.register(task("t", "chat").put("conversationId", repeat(129))));
        assertFalse(store.register(task("t", "chat").put("createdAt", 1000L)));
        assertFalse(store.register(task("t", "chat").put("createdAt", now + 25L * 60L * 60L * 1000L)));
        assertFalse(store.register(task("t", "chat").put("createdAt", "soon")));
        assertEquals(0, store.count());

        // Accepted: the id is trimmed to "t", and a 90-char model is cut to 80.
        assertTrue(store.register(task(" t ", "image").put("model", repeat(90))));
        assertEquals(80, store.get("t").getString("model").length());
    }

    @Test
    public void registeringAgainReplacesAndTheOldestGoPastOneHundred() throws Exception {
        // Registers MAX_TASKS + 1 records, so the oldest, t0, is dropped to keep the cap.
        for (int index = 0; index <= TaskStore.MAX_TASKS; index++) store.register(task("t" + index, "chat"));
        assertEquals(TaskStore.MAX_TASKS, store.count());
        assertNull(store.get("t0"));

        // Registering the same id replaces the old record rather than adding one. It moves the
        // record to the end of the list with the new kind.
        store.register(task("t1", "image"));
        assertEquals(TaskStore.MAX_TASKS, store.count());
        assertEquals("t1", store.list().getJSONObject(TaskStore.MAX_TASKS - 1).getString("taskId"));
        assertEquals("image", store.get("t1").getString("kind"));
    }

    @Test
    public void takeRemovesTheRecordOnce() throws Exception {
        store.register(task("t", "chat"));
        // take returns the record and removes it, so a second take and a get both find nothing.
        assertEquals("t", store.take("t").getString("taskId"));
        assertNull(store.take("t"));
        assertNull(store.get("t"));
    }

    /**
     * No createdAt is put, and such records are still accepted.
     */
    private static JSONObject task(String taskId, String kind) throws Exception {
        return new JSONObject().put("taskId", taskId).put("kind", kind).put("conversationId", "c");
    }

    private static String repeat(int count) {
        return new String(new char[count]).replace('\0', 'x');
    }
}
