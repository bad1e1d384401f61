/*
 * Bounded list of pending jobs whose add returns false instead of growing past capacity.
 */
package com.igaworks.adbrix.internal.json;

import java.util.LinkedList;

/**
 * A LinkedList that takes no more than its capacity; what comes beyond that is refused.
 */
public class JobQueue extends LinkedList<Object> {

    private final int capacity;

    public JobQueue(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(Object command) {
        // E.g. with capacity 2, a third add is refused and the list keeps its first two items.
        if (size() >= capacity) {
            return false;
        }
        return super.add(command);
    }
}
