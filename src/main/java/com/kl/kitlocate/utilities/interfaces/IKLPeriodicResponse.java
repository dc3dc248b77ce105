package com.kl.kitlocate.utilities.interfaces;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLLocationValue;

/**
 * Receives the periodic locations.
 */
@KitLocateInterface
public interface IKLPeriodicResponse extends IKLAbstractResponse {
    /**
     * Called by KitLocate when the time or distance trigger of the periodic location fires
     */
    @KitLocateInterface
    void onPeriodicLocation(Context context, KLLocationValue location);
}
