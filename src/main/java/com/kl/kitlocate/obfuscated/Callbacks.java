package com.kl.kitlocate.obfuscated;

import android.os.Bundle;

/**
 * ResultListener receives one PlayConnectionResult. Callback receives bundles through onBundle and a
 * separate onFinished signal.
 */
public interface Callbacks {
    public interface ResultListener {
        void onResult(PlayConnectionResult result);
    }

    public interface Callback {
        void onBundle(Bundle result);

        void onFinished();
    }
}
