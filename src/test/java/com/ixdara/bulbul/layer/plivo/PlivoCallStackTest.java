package com.ixdara.bulbul.layer.plivo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixdara.bulbul.models.Call;

import org.junit.Test;

public class PlivoCallStackTest {

    private static Call call(String id) {
        return new Call.Builder().setId(id).build();
    }

    @Test
    public void newestCallIsCurrentAndRemovingItBringsBackTheOneBefore() {
        PlivoCallStack stack = new PlivoCallStack();
        Call first = call("a");
        Call second = call("b");
        assertNull(stack.getCurrentCall());

        assertTrue(stack.addToCallStack(first));
        assertTrue(stack.addToCallStack(second));
        assertSame(second, stack.getCurrentCall());
        assertSame(first, stack.getCall("a"));
        assertNull(stack.getCall("c"));

        // A call already on the stack (same id) is not added twice, and doesn't become current.
        assertFalse(stack.addToCallStack(call("a")));
        assertSame(second, stack.getCurrentCall());

        // Removal goes by id.
        assertTrue(stack.removeFromCallStack(call("b")));
        assertSame(first, stack.getCurrentCall());
        assertFalse(stack.removeFromCallStack(second));

        assertTrue(stack.removeFromCallStack(first));
        assertNull(stack.getCurrentCall());
    }
}
