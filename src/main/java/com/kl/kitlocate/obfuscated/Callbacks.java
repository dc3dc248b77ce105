package com.kl.kitlocate.obfuscated;

import android.os.Bundle;

/**
 * ResultListener receives one CallbackResult. Callback receives bundles through onBundle and a
 * separate onFinished signal.
 */
public interface Callbacks {
    public interface ResultListener {
        void onResult(CallbackResult result);
    }

    public interface Callback {
        void onBundle(Bundle result);

        void onFinished();
    }
}
