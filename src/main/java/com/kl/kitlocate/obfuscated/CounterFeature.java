/*
 * Turns a feature's enable and disable into reference counting on a stored integer, so only the
 * first enable and the matching last disable get past these gates.
 */
package com.kl.kitlocate.obfuscated;

public abstract class CounterFeature extends FeatureBase {

    public abstract ConfigKey<Integer> getCounterKey();

    @Override
    public final boolean shouldDisable(StorageAccessor storage) {
        boolean result = false;
        int counter = storage.getIntPref(getCounterKey());
        // Example: a counter of 3 drops to 2 and returns false, a counter of 1 goes to 0 and
        // returns true, and 0 or a negative value is left alone and returns false.
        if (counter > 1) {
            --counter;
            storage.setIntPref(getCounterKey(), counter);
        } else if (counter == 1) {
            result = true;
            storage.setIntPref(getCounterKey(), 0);
        }
        return result;
    }

    @Override
    public boolean shouldEnable(StorageAccessor storage) {
        boolean result = false;
        int counter = storage.getIntPref(getCounterKey());
        if (counter == 0) {
            result = true;
            storage.setIntPref(getCounterKey(), 1);
        } else if (counter > 0) { // If counter > 0 (enabled) -> add one and return false (already dispatched)
            counter++;
            storage.setIntPref(getCounterKey(), counter);
        }
        return result;
    }
}
