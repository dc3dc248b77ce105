package com.kl.kitlocate.obfuscated;

import android.content.Context;

/**
 * A source of locations that works with the app's context.
 */
public abstract class LocationProviderBase {

    private final Context context;

    protected LocationProviderBase(final Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
