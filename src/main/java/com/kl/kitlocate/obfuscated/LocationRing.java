/*
 * Fixed-size circular buffer of LocationCandidate slots. push writes at head and advances it
 * modulo capacity, overwriting and returning the oldest entry once the buffer is full. findInRange
 * scans every slot without regard to insertion order. count rises only when an empty slot is
 * filled, so it never exceeds capacity.
 */
package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.class_interface.KLLocationValue;

import java.util.ArrayList;

public class LocationRing {

    private LocationCandidate[] slots;
    private final int capacity;
    private int count;
    private int head;

    public LocationRing(int size) {
        this.capacity = size;
        reset();
    }

    public LocationRing(LocationRing source) {
        // Array clone is shallow: the copy gets its own slot array but shares the candidate
        // objects.
        this.slots = (LocationCandidate[]) source.slots.clone();
        this.capacity = source.capacity;
        this.count = source.count;
        this.head = source.head;
    }

    public ArrayList<LocationCandidate> findInRange(long start, long end) {
        ArrayList<LocationCandidate> results = new ArrayList<>();
        for (LocationCandidate candidate : slots) {
            if (candidate != null && KLLocationValue.isLocationFound(candidate.getLocation())) {
                // Any negative bound, or start after end, turns the time filter off, so
                // findInRange(-1, 0) returns every found location; otherwise both bounds are
                // inclusive.
                if (start < 0 || end < 0 || start > end) {
                    results.add(candidate);
                } else if (candidate.getLocation().getTimestamp() >= start && candidate.getLocation().getTimestamp() <= end) {
                    results.add(candidate);
                }
            }
        }
        return results;
    }

    public LocationCandidate push(LocationCandidate item) {
        LocationCandidate evicted = null;
        // A null item is ignored and returns null, so it takes no slot and does not move head.
        // Example with capacity 3: the fourth push lands at index 0 and returns the first item.
        if (item != null) {
            evicted = slots[head];
            if (evicted == null) {
                count++;
            }
            slots[head] = item;
            head = (head + 1) % capacity;
        }
        return evicted;
    }

    public void reset() {
        // Replaces the array rather than clearing it, so rings copied earlier keep their own
        // slots.
        this.slots = new LocationCandidate[this.capacity];
        this.head = 0;
        this.count = 0;
    }

    public int getCount() {
        return count;
    }
}
