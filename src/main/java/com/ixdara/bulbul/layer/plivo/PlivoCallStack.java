package com.ixdara.bulbul.layer.plivo;

import com.ixdara.bulbul.models.Call;

import java.util.LinkedList;
import java.util.Objects;

/**
 * The calls in progress, newest first. The newest call is the current one; when it is removed,
 * the call before it becomes current again. Calls are told apart by their id. Endpoint events
 * arrive on other threads, so every method is synchronized.
 */
public class PlivoCallStack {

    private final LinkedList<Call> calls = new LinkedList<>();

    /**
     * Returns null when no call has this id.
     */
    public synchronized Call getCall(String callId) {
        for (Call call : calls) {
            if (Objects.equals(call.getId(), callId)) {
                return call;
            }
        }
        return null;
    }

    /**
     * Puts the call on top, making it current. Returns false, and changes nothing, when a call
     * with the same id is already on the stack.
     */
    public synchronized boolean addToCallStack(Call call) {
        if (call == null || getCall(call.getId()) != null) {
            return false;
        }
        calls.addFirst(call);
        return true;
    }

    /**
     * Returns false when no call with this id is on the stack.
     */
    public synchronized boolean removeFromCallStack(Call call) {
        return call != null && calls.remove(getCall(call.getId()));
    }

    /**
     * Returns null when there is no call.
     */
    public synchronized Call getCurrentCall() {
        return calls.peekFirst();
    }
}
